/*
 * Checks lease fee-share bills before submission. A bill is flagged if it has no entries, or its
 * lease contract is missing or not audited. It is also flagged if another fee-share bill on the
 * same contract starts after its latest locked entry, if it has no currency, if its fee amount is
 * not the contract fees plus the payment-plan amount, or if its entry count differs from the share
 * periods between bizdate and expiredate. getSelector loads the fields that validate reads. Each
 * failure is added with addErrorMessage rather than thrown, so one bill can collect several
 * errors.
 */
package kd.tmc.fl.business.validate.feeshare;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.CostShareServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;
import kd.tmc.fl.common.helper.LeaseFeeHelper;

import org.apache.commons.lang3.tuple.Pair;

public class LeaseFeeShareSubmitValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        // Adds every header and entry field that validate reads, including the entry fields
        // e_startdate and e_islock, on top of the base selector.
        List<String> selector = super.getSelector();
        selector.add("bizdate");
        selector.add("expiredate");
        selector.add("feeamount");
        selector.add("amount");
        selector.add("conbillno");
        selector.add("billno");
        selector.add("org");
        selector.add("currency");
        selector.add("entryentity");
        selector.add("sharefrequency");
        selector.add("e_startdate");
        selector.add("e_islock");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject data = dataEntity.getDataEntity();
            BigDecimal feeAmount = data.getBigDecimal("feeamount");
            DynamicObject contractBill = data.getDynamicObject("conbillno");
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            if(EmptyUtil.isEmpty(entrys)){
                this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_0.loadKDString());
            } else {
				// Picks the locked entry with the latest start date, or null when no entry is
				// locked; its start date narrows the check for other bills below.
				DynamicObject lastVoucherEntry = entrys.parallelStream().filter(e -> e.getBoolean("e_islock")).max(Comparator.comparing(o -> o.getDate("e_startdate"))).orElse(null);
                // Contract status is queried from fl_leasecontractbill by id rather than read from
                // the bill's reference, so the stored status is what gets checked.
                DynamicObjectCollection conArr = QueryServiceHelper.query("fl_leasecontractbill", "billstatus",
                    new QFilter[]{new QFilter("id", QCP.equals, contractBill.getLong("ID"))});
                // An empty result means no contract row matches the referenced id.
                if (EmptyUtil.isEmpty(conArr)){
                    this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_1.loadKDString(data.getString("billno")));
                } else if(!BillStatusEnum.AUDIT.getValue().equals(conArr.get(0).get("billstatus"))){
                    this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_2.loadKDString(data.getString("billno")));
                } else{
                    // Any other fee-share bill on the same contract blocks submission. Excluding
                    // this bill's own id keeps a resubmitted bill from matching itself.
                    QFilter filter = new QFilter("conbillno", QCP.equals, contractBill.getLong("id"));
                    filter.and("id", QCP.not_equals, data.getPkValue());
                    // With a dated locked entry, only other bills whose period starts strictly
                    // after that date still block. A bill starting on or before the last locked
                    // period is allowed.
                    if(lastVoucherEntry != null && lastVoucherEntry.getDate("e_startdate") != null){
                        filter.and("periodstartdate", QCP.large_than, lastVoucherEntry.getDate("e_startdate"));
                    }
                    boolean isHasCost = TmcDataServiceHelper.exists("fl_leasefeeshare", new QFilter[]{filter});
                    if(isHasCost){
                        this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_3.loadKDString());
                    }
                    // The duplicate check above does not stop these checks, so a bill can report
                    // both errors.
                    DynamicObject currency = data.getDynamicObject("currency");
                    if(currency == null){
                        this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_4.loadKDString());
                    } else {
                        // 因为单据上会输入一个手续费，所以计息基数 = 手续费金额  + 需要生成租赁付款计划的费用计划的金额
                        BigDecimal feeTotalAmt = LeaseFeeHelper.getFeeAmount(contractBill.getLong("ID"), data.getDate("expiredate"), currency.getLong("id"),data.getDynamicObject("org").getLong("id"));
                        BigDecimal payPlanAmount = LeaseFeeHelper.getPayPlanAmount(contractBill.getLong("ID"));
                        // compareTo ignores scale, so 100.00 and 100 are equal. Any other
                        // difference, even in a low decimal place, is an error.
                        if (feeAmount.compareTo(feeTotalAmt.add(payPlanAmount)) != 0){
                            // The expected total is rounded half-up to the currency's amtprecision
                            // only for the message text; the comparison above uses the unrounded
                            // sum.
                            this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_6.loadKDString(feeTotalAmt.add(payPlanAmount).setScale(currency.getInt("amtprecision"), RoundingMode.HALF_UP)));
                        }
                        // Builds one date pair per share period from bizdate to expiredate at the
                        // bill's share frequency, and the bill must have exactly one entry per
                        // pair.
                        List<Pair<Date,Date>> dateList = CostShareServiceHelper.getDateList("", data.getDate("bizdate"),data.getDate("expiredate"), data.getString("sharefrequency"));
                        if (entrys.size() != dateList.size()){
                            this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_7.loadKDString());
                        }
                    }
                }
            }
        }
    }
}
