/*
 * Blocks un-auditing of a lease fee-share bill that is not audited. It also blocks when a
 * later-period bill on the same contract already carries a voucher, or when any bill on that
 * contract is not audited. Initial bills (isinit) look up later audited bills flagged isvoucher
 * and block only if LeaseFeeShareHelper.getVoucherBills returns some of them. Other bills block on
 * the isvoucher flag of any later bill alone.
 */
package kd.tmc.fl.business.validate.feeshare;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;
import kd.tmc.fl.common.helper.LeaseFeeShareHelper;

public class LeaseFeeShareUnAuditValidator extends AbstractTmcBizOppValidator {

	@Override
	public List<String> getSelector() {
		// Adds the status, voucher, initial-bill, contract and period fields that validate reads.
		List<String> selector = super.getSelector();
		selector.add("billstatus");
		selector.add("isvoucher");
		selector.add("isinit");
		selector.add("conbillno");
		selector.add("periodstartdate");
		return selector;
	}

	public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
		for (ExtendedDataEntity dataEntity : dataEntitys) {
			DynamicObject bill = dataEntity.getDataEntity();
			// The status name is passed into the message so the user sees the bill's current
			// state.
			if (!BillStatusEnum.isAudit(bill.getString("billstatus"))) {
				addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareUnAuditValidator_3.loadKDString(BillStatusEnum.getName(bill.getString("billstatus"))));
			} else {
				DynamicObject conBill = bill.getDynamicObject("conbillno");
				Date periodDate = bill.getDate("periodstartdate");
				QFilter filter = new QFilter("conbillno", "=", conBill.getPkValue());
				if(bill.getBoolean("isinit")){
					// Later means a period start strictly after this bill's periodstartdate,
					// compared via DateUtils.getDataFormat.
					DynamicObjectCollection shareBills = QueryServiceHelper.query("fl_leasefeeshare", "id", new QFilter[]{filter.and("billstatus", "=", BillStatusEnum.AUDIT.getValue())
							.and("isvoucher", "=", "1").and("periodstartdate", ">", DateUtils.getDataFormat(periodDate, false))});
					if (EmptyUtil.isNoEmpty(shareBills)){
						// 已审核且已生成凭证的后续分摊单
						Set<Long> voucherBills = LeaseFeeShareHelper.getVoucherBills(shareBills.parallelStream().map(o -> o.getLong("id")).collect(Collectors.toSet()), "fl_leasefeeshare");
						// For initial bills, the isvoucher flag alone does not block; only ids
						// returned by the helper do.
						if(EmptyUtil.isNoEmpty(voucherBills)){
							this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareUnAuditValidator_1.loadKDString());
						}
					}
				} else{
					// Unlike the initial branch, this check does not require the later bill to be
					// audited.
					boolean isVoucher = QueryServiceHelper.exists("fl_leasefeeshare", new QFilter[]{filter.and("periodstartdate", ">", DateUtils.getDataFormat(periodDate, false)).and("isvoucher", "=", "1")});
					if (isVoucher){
						this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareUnAuditValidator_1.loadKDString());
					}
				}
				// Builds a fresh filter so the period and voucher conditions above do not apply
				// here. This bill is audited at this point, so it never matches itself.
				boolean isExist = QueryServiceHelper.exists("fl_leasefeeshare", new QFilter[]{new QFilter("conbillno", "=", conBill.getPkValue()).and("billstatus", "!=", BillStatusEnum.AUDIT.getValue())});
				if (isExist){
					this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareUnAuditValidator_2.loadKDString());
				}
			}
		}
	}
}
