/*
 * On audit, copies each fee-share bill's irr onto its lease contract, then splits the bill so each
 * unlocked detail entry becomes a bill of its own. process loads the referenced contracts with
 * only id and irr, sets their irr in memory, runs setEntryToBill, and saves the contracts last.
 * setEntryToBill moves the first unlocked entry into the audited bill's header. It clones the bill
 * for each further unlocked entry, links each clone to its contract with a source-target relation,
 * and saves all these bills in one batch.
 */
package kd.tmc.fl.business.opservice.feeshare;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

import org.apache.commons.lang3.tuple.Pair;

public class LeaseFeeShareAuditService extends AbstractTmcBizOppService {
	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		Set<Object> contractIds = Arrays.stream(dataEntities).map(o -> o.getDynamicObject("conbillno").getLong("ID")).collect(Collectors.toSet());
		final DynamicObject[] contractBills = TmcDataServiceHelper.load(
				"fl_leasecontractbill",
				"id,irr",
				new QFilter[]{
						new QFilter("id", "in", contractIds)
				});
		Map<Object, DynamicObject> contractMap = Arrays.stream(contractBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));

		// 循环将均摊单的IRR赋值到对应融资合同的IRR
		for (DynamicObject bill : dataEntities) {
			long contractId = bill.getDynamicObject("conbillno").getLong("ID");
			// When several bills share a contract, the one latest in dataEntities decides its irr,
			// because each bill overwrites the same loaded object.
			DynamicObject contractBill = contractMap.get(contractId);
			contractBill.set("irr", bill.get("irr"));
		}
		// The split bills are saved inside this call, so the contract irr is only saved after
		// them.
		setEntryToBill(dataEntities);
		SaveServiceHelper.save(contractBills);
	}

	/**
	 * 审核的明细数据为非锁住状态时，拆分为新的单据保存数据
	 */
	private void setEntryToBill(DynamicObject[] datas) {
		List<DynamicObject> dataList = new ArrayList<>();
		// Only clones get a pair of contract id and clone id; the audited bill itself is never
		// added.
		List<Pair<Long, Long>> srcTarIds = new ArrayList<>(datas.length);
		for (DynamicObject data : datas) {
			DynamicObject contractBill = data.getDynamicObject("conbillno");
			DynamicObjectCollection entryColls = data.getDynamicObjectCollection("entryentity");
			// Collecting an ordered parallel stream keeps entry order, so the first unlocked entry
			// by position is the one that stays on this bill.
			List<DynamicObject> entrys = entryColls.parallelStream()
					.filter(o -> !o.getBoolean("e_islock"))
					.collect(Collectors.toList());
			if (EmptyUtil.isNoEmpty(entrys)) {
				// 将第一条赋值到当前的单据上
				DynamicObject entry = entrys.get(0);
				dataList.add(createBillFromEntry(entry, data));
				// Removed so the clone loop covers only the rest; e.g. entries A locked and B, C,
				// D unlocked leave B on this bill and make two clones, for C and D.
				entrys.remove(entry);
			}

			// One fresh id per clone; zero are requested when no unlocked entry remains.
			long[] idsArr = DB.genLongIds(data.getDynamicObjectType().getAlias(), entrys.size());
			// 其余非锁住状态的明细数据，拆分为新单据
			for (int i = 0; i < entrys.size(); i++) {
				DynamicObject entry = entrys.get(i);
				// The clone is taken after this bill already carries the first entry's header
				// values, which createBillFromEntry then overwrites.
				DynamicObject newBill = TmcDataServiceHelper.clone(data);
				newBill.set("id", idsArr[i]);
				newBill.getDynamicObjectCollection("entryentity").clear();
				dataList.add(createBillFromEntry(entry, newBill));
				srcTarIds.add(Pair.of(contractBill.getLong("id"), newBill.getLong("id")));
			}
			// Every entry leaves the audited bill, locked ones included, and locked entries'
			// values are carried to no bill.
			entryColls.clear();
		}
		if (srcTarIds.size() > 0) {
			TmcBotpHelper.batchSaveRelation("fl_leasecontractbill", "fl_leasefeeshare", srcTarIds);
		}
		// Bills without any unlocked entry are not in this list.
		SaveServiceHelper.save(dataList.toArray(new DynamicObject[0]));
	}

	/**
	 * Copies the entry's period, day count, amounts and voucher flag onto data's header and
	 * returns the same object; e_islock is not copied.
	 */
	private DynamicObject createBillFromEntry(DynamicObject entry, DynamicObject data) {
		data.set("periodstartdate", entry.getDate("e_startdate"));
		data.set("periodenddate", entry.getDate("e_enddate"));
		data.set("day", entry.getInt("e_day"));
		data.set("begincostamt", entry.getBigDecimal("e_begincostamt"));
		data.set("curfeeamt", entry.getBigDecimal("e_curfeeamt"));
		data.set("curguaamt", entry.getBigDecimal("e_curguaamt"));
		data.set("currepurchaseamt", entry.getBigDecimal("e_currepurchaseamt"));
		data.set("rentamt", entry.getBigDecimal("e_rentamt"));
		data.set("principal", entry.getBigDecimal("e_principal"));
		data.set("intamt", entry.getBigDecimal("e_intamt"));
		data.set("accrualinterest", entry.getBigDecimal("e_accrualinterest"));
		data.set("repayamt", entry.getBigDecimal("e_repayamt"));
		data.set("adjustmentamount", entry.getBigDecimal("e_adjustmentamount"));
		data.set("actualamount", entry.getBigDecimal("e_actualamount"));
		data.set("endcostamt", entry.getBigDecimal("e_endcostamt"));
		data.set("guaincomeamt", entry.getBigDecimal("e_guaincomeamt"));
		data.set("guabalanceamt", entry.getBigDecimal("e_guabalanceamt"));
		data.set("isvoucher", entry.getBoolean("e_isvoucher"));
		return data;
	}

}
