/*
 * Recalculates each fee-share bill: it sets the total fee amount, rebuilds the detail entries from
 * the calculated share schedule and stores the resulting irr, then saves the bills. Contracts are
 * loaded once for all referenced ids. They only supply the currency and org that go, with the
 * bill's expiry date, to the fee lookup, and they are not saved here. The same per-fee amount map
 * feeds both the fee total and LeaseFeeShareHelper.getLeaseShareDetails.
 */
package kd.tmc.fl.business.opservice.feeshare;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.constant.Constants;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fl.common.bean.LeaseShareInfo;
import kd.tmc.fl.common.helper.LeaseFeeHelper;
import kd.tmc.fl.common.helper.LeaseFeeShareHelper;

public class LeaseFeeShareCalculateService extends AbstractTmcBizOppService {
    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        Set<Object> contractIds = Arrays.stream(dataEntities).map(o -> o.getDynamicObject("conbillno").getLong("id")).collect(Collectors.toSet());
        DynamicObject[] contractBills = TmcDataServiceHelper.load(
                "fl_leasecontractbill",
                "id,feedetail.feeamt,bizdate,org,currency",
                new QFilter[]{
                        new QFilter("id", "in", contractIds)
                });
        Map<Object, DynamicObject> contractMap = Arrays.stream(contractBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        for (DynamicObject bill : dataEntities) {
            Long conId = bill.getDynamicObject("conbillno").getLong("id");
            DynamicObject contractBill = contractMap.get(conId);
            Date endDate = bill.getDate("expiredate");
            Map<String, BigDecimal> feeAmountMap = LeaseFeeHelper.getFeeAmountMap(conId, endDate, contractBill.getDynamicObject("currency").getLong("id"),  contractBill.getDynamicObject("org").getLong("id"));
            // 费用金额 = 各项费用金额合计 + 付款计划金额
            BigDecimal feeAmount = feeAmountMap.values().stream().reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            BigDecimal payPlanAmount = LeaseFeeHelper.getPayPlanAmount(conId);
            // E.g. fee amounts of 100 and 50 sum to 150, or to zero when the map is empty, and a
            // pay plan amount of 1000 makes feeamount 1150.
            bill.set("feeamount", feeAmount.add(payPlanAmount));

            List<LeaseShareInfo> leaseShareDetails = LeaseFeeShareHelper.getLeaseShareDetails(bill, feeAmountMap);
            DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
            // Existing entries, locked ones included, are replaced by the freshly calculated
            // schedule.
            entrys.clear();
            // 当前计算时，计算返回的明细是按照日期正序的，因此才有这个getYtm的写法
            BigDecimal ytm = BigDecimal.ZERO;
            for (LeaseShareInfo info : leaseShareDetails) {
                // Overwritten on each pass, so after the loop ytm holds the last detail's value;
                // an empty schedule leaves it zero, so irr becomes zero.
                ytm = info.getYtm();
                DynamicObject entry = entrys.addNew();
                // The label is the start and end dates, each formatted yyyy-MM-dd, joined by a
                // hyphen.
                entry.set("e_period", DateUtils.formatString(info.getStartDate(), "yyyy-MM-dd") + "-" + DateUtils.formatString(info.getEndDate(), "yyyy-MM-dd"));
                entry.set("e_startdate", info.getStartDate());
                entry.set("e_enddate", info.getEndDate());
                entry.set("e_day", info.getDays());
                entry.set("e_begincostamt", info.getBegincostamt());
                entry.set("e_curfeeamt", info.getCurfeeamt());
                entry.set("e_curguaamt", info.getCurguaamt());
                entry.set("e_currepurchaseamt", info.getCurrepurchaseamt());
                entry.set("e_rentamt", info.getRentamt());
                entry.set("e_principal", info.getPrincipal());
                entry.set("e_intamt", info.getIntamt());
                entry.set("e_accrualinterest", info.getAccrualinterest());
                entry.set("e_repayamt", info.getRepayamt());
                entry.set("e_actualamount", info.getAccrualinterest());
                entry.set("e_endcostamt", info.getEndcostamt());
                entry.set("e_guaincomeamt", info.getGuaincomeamt());
                entry.set("e_guabalanceamt", info.getGuabalanceamt());
                entry.set("e_isvoucher", info.isVoucher());
                // The audit service splits out only the entries whose flag is false here.
                entry.set("e_islock", info.isLock());
            }
            // Scaled by Constants.ONE_HUNDRED before it is stored as the bill's irr.
            ytm = ytm.multiply(Constants.ONE_HUNDRED);
            bill.set("irr", ytm);
        }
        // One batch save of all bills; the contract bills loaded above stay unsaved.
        SaveServiceHelper.save(dataEntities);
    }

}
