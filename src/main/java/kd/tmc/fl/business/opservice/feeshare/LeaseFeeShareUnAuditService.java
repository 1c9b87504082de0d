/*
 * On unaudit, gathers every audited fee-share bill of a contract back into one bill's detail
 * entries, ordered by period start, with only the first bill seen per contract doing this. Entries
 * up to the latest period that already has a voucher are locked and their bills kept. The bills
 * behind unlocked entries, other than the unaudited bill itself, are deleted through the
 * deletedetail operation. After all bills, each contract's irr is reset from the conirr held on
 * that first bill and the contracts are saved. getSelector lists the header and entry fields these
 * steps read and write, so they are loaded onto dataEntities.
 */
package kd.tmc.fl.business.opservice.feeshare;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BaseEnableEnum;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.common.helper.LeaseFeeShareHelper;

public class LeaseFeeShareUnAuditService extends AbstractTmcBizOppService {
    @Override
    public List<String> getSelector() {
        // Appends to the base selector; the e_ fields are needed because setEntryToBill rebuilds
        // the entries and reads e_islock.
        List<String> selector = super.getSelector();
        selector.add("conbillno");
        selector.add("entryentity");
        selector.add("periodstartdate");
        selector.add("periodenddate");
        selector.add("day");
        selector.add("begincostamt");
        selector.add("curfeeamt");
        selector.add("curguaamt");
        selector.add("currepurchaseamt");
        selector.add("rentamt");
        selector.add("principal");
        selector.add("intamt");
        selector.add("accrualinterest");
        selector.add("repayamt");
        selector.add("adjustmentamount");
        selector.add("actualamount");
        selector.add("endcostamt");
        selector.add("guabalanceamt");
        selector.add("guaincomeamt");
        selector.add("isvoucher");
        // conirr is what process writes back to the contract's irr.
        selector.add("conirr");
        selector.add("e_period");
        selector.add("e_startdate");
        selector.add("e_enddate");
        selector.add("e_day");
        selector.add("e_begincostamt");
        selector.add("e_curfeeamt");
        selector.add("e_curguaamt");
        selector.add("e_currepurchaseamt");
        selector.add("e_rentamt");
        selector.add("e_principal");
        selector.add("e_intamt");
        selector.add("e_accrualinterest");
        selector.add("e_repayamt");
        selector.add("e_adjustmentamount");
        selector.add("e_actualamount");
        selector.add("e_endcostamt");
        selector.add("e_guabalanceamt");
        selector.add("e_guaincomeamt");
        selector.add("e_isvoucher");
        selector.add("e_islock");
        // isinit decides how setEntryToBill finds the latest vouchered period.
        selector.add("isinit");
        return selector;
    }

    public void process(DynamicObject[] dataEntities) throws KDException {
        // Also records which contracts are handled: a later bill on the same contract is skipped,
        // so only the first one seen gathers the details and supplies the irr.
        Map<Long, BigDecimal> contractIrrMap = new HashMap<>(dataEntities.length);
        Set<Long> contractIds = new HashSet<>();
        for (DynamicObject bill : dataEntities) {
            Long sourceBillId = bill.getDynamicObject("conbillno").getLong("id");
            // 查询相同来源单号的其他均摊单据
            if (!contractIrrMap.containsKey(sourceBillId)) {
                contractIds.add(sourceBillId);
                contractIrrMap.put(sourceBillId, bill.getBigDecimal("conirr"));
                // Only audited bills of the contract are loaded; each header holds one period's
                // values.
                DynamicObject[] costBills = TmcDataServiceHelper.load(
                        "fl_leasefeeshare",
                        "id,periodstartdate,periodenddate,day,begincostamt,curfeeamt,curguaamt,currepurchaseamt,rentamt,principal," +
                                "intamt,accrualinterest,repayamt,adjustmentamount,actualamount,endcostamt,guaincomeamt,guabalanceamt,isvoucher",
                        new QFilter[]{
                                new QFilter("conbillno", "=", sourceBillId)
                                        .and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
                        });
                // 均摊的明细最终汇总到均摊维护的分录中
                List<DynamicObject> costList = Arrays.stream(costBills).sorted(Comparator.comparing(o -> o.getDate("periodstartdate")))
                        .collect(Collectors.toList());
                // Sorted ascending by period start, so the rebuilt entries run in date order.
                setEntryToBill(costList, bill);
            }
        }
        // contractIds and contractIrrMap hold the same keys, and the filter uses the map's key
        // set.
        if (contractIds.size() > 0) {
            DynamicObject[] contractBills = TmcDataServiceHelper.load(
                    "fl_leasecontractbill",
                    "id,irr",
                    new QFilter[]{
                            new QFilter("id", "in", contractIrrMap.keySet())
                    });
            for (DynamicObject contractBill : contractBills) {
                contractBill.set("irr", contractIrrMap.get(contractBill.getLong("id")));
            }
            SaveServiceHelper.save(contractBills);
        }
    }

    private void setEntryToBill(List<DynamicObject> costList, DynamicObject bill) {
        DynamicObject lastVoucherEntry = null;
        // 期初单据按凭证关联查找已生成凭证的均摊单，否则按凭证标识查找
        if (bill.getBoolean("isinit")) {
            Set<Long> voucherBills = LeaseFeeShareHelper.getVoucherBills(costList.parallelStream().map(o -> o.getLong("id")).collect(Collectors.toSet()), "fl_leasefeeshare");
            lastVoucherEntry = costList.stream().filter(o -> voucherBills.contains(o.getLong("id")))
                    .max(Comparator.comparing(o -> o.getDate("periodstartdate"))).orElse(null);
        } else {
            lastVoucherEntry = costList.stream().filter(o -> o.getBoolean("isvoucher"))
                    .max(Comparator.comparing(o -> o.getDate("periodstartdate"))).orElse(null);
        }
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
        // The header is reset to no period, zero days and amounts and no voucher, since the
        // gathered values now live only in the entries.
        bill.set("periodstartdate", null);
        bill.set("periodenddate", null);
        bill.set("day", 0);
        bill.set("begincostamt", BigDecimal.ZERO);
        bill.set("curfeeamt", BigDecimal.ZERO);
        bill.set("curguaamt", BigDecimal.ZERO);
        bill.set("currepurchaseamt", BigDecimal.ZERO);
        bill.set("rentamt", BigDecimal.ZERO);
        bill.set("principal", BigDecimal.ZERO);
        bill.set("intamt", BigDecimal.ZERO);
        bill.set("accrualinterest", BigDecimal.ZERO);
        bill.set("repayamt", BigDecimal.ZERO);
        bill.set("adjustmentamount", BigDecimal.ZERO);
        bill.set("actualamount", BigDecimal.ZERO);
        bill.set("endcostamt", BigDecimal.ZERO);
        bill.set("guaincomeamt", BigDecimal.ZERO);
        bill.set("guabalanceamt", BigDecimal.ZERO);
        bill.set("isvoucher", false);

        // Old entries are dropped first, so each loaded bill maps to exactly one entry.
        entrys.clear();
        Set<Long> deleteIds = new HashSet<>(costList.size());
        for (DynamicObject cost : costList) {
            DynamicObject entry = entrys.addNew();
            Date startDate = cost.getDate("periodstartdate");
            Date endDate = cost.getDate("periodenddate");
            entry.set("e_period", DateUtils.formatString(startDate, "yyyy-MM-dd") + "-" + DateUtils.formatString(endDate, "yyyy-MM-dd"));
            entry.set("e_startdate", startDate);
            entry.set("e_enddate", endDate);
            entry.set("e_day", cost.getInt("day"));
            entry.set("e_begincostamt", cost.getBigDecimal("begincostamt"));
            entry.set("e_curfeeamt", cost.getBigDecimal("curfeeamt"));
            entry.set("e_curguaamt", cost.getBigDecimal("curguaamt"));
            entry.set("e_currepurchaseamt", cost.getBigDecimal("currepurchaseamt"));
            entry.set("e_rentamt", cost.getBigDecimal("rentamt"));
            entry.set("e_principal", cost.getBigDecimal("principal"));
            entry.set("e_intamt", cost.getBigDecimal("intamt"));
            entry.set("e_accrualinterest", cost.getBigDecimal("accrualinterest"));
            entry.set("e_repayamt", cost.getBigDecimal("repayamt"));
            entry.set("e_adjustmentamount", cost.getBigDecimal("adjustmentamount"));
            entry.set("e_actualamount", cost.getBigDecimal("actualamount"));
            entry.set("e_endcostamt", cost.getBigDecimal("endcostamt"));
            entry.set("e_guaincomeamt", cost.getBigDecimal("guaincomeamt"));
            entry.set("e_guabalanceamt", cost.getBigDecimal("guabalanceamt"));
            entry.set("e_isvoucher", cost.getBoolean("isvoucher"));

            // Every entry starting on or before the latest vouchered period is locked; e.g.
            // periods P1 to P4 with P2 the latest vouchered lock P1 and P2 and leave P3 and P4
            // unlocked. With no vouchered bill nothing is locked.
            if (lastVoucherEntry != null && lastVoucherEntry.getDate("periodstartdate").compareTo(startDate) >= 0) {
                entry.set("e_islock", BaseEnableEnum.ENABLE.getValue());
            }
            // The unaudited bill is never deleted, even when it is among the loaded bills and
            // unlocked; in the example the bills for P3 and P4 are deleted unless one of them is
            // this bill.
            if (!entry.getBoolean("e_islock") && cost.getLong("id") != bill.getLong("id")) {
                deleteIds.add(cost.getLong("id"));
            }
        }
        if (EmptyUtil.isNoEmpty(deleteIds)) {
            // All deletions go through one deletedetail operation on fl_leasefeeshare, skipped
            // above when every other bill's entry is locked.
            TmcOperateServiceHelper.execOperate("deletedetail", "fl_leasefeeshare", deleteIds.toArray(), OperateOption.create());
        }
    }
}
