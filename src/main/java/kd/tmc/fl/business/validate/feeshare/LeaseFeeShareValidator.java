/*
 * Checks audited bills before fee sharing. A bill is flagged when its fee total plus its pay plan
 * amount counts as empty. It is flagged again when an fl_leasefeeshare record's conbillno already
 * points to it. Bills in any other status pass without checks.
 */
package kd.tmc.fl.business.validate.feeshare;

import java.math.BigDecimal;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;
import kd.tmc.fl.common.helper.LeaseFeeHelper;

public class LeaseFeeShareValidator extends AbstractTmcBizOppValidator{

    @Override
    public Set<String> preparePropertys() {
        // Adds the end date and status on top of the parent's properties, since validate reads
        // both.
        Set<String> sel = super.preparePropertys();
        sel.add("enddate");
        sel.add("billstatus");
        return sel;
    }

    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            if (BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))){
               // Both lookups are keyed by the bill id, and the fee total is also bounded by the
               // bill's end date.
               BigDecimal feeTotalAmt = LeaseFeeHelper.getFeeAmount(bill.getLong("id"), bill.getDate("enddate"), 0L,0L);
               BigDecimal payPlanAmount = LeaseFeeHelper.getPayPlanAmount(bill.getLong("id"));
               // Only the sum is tested, so one amount can make up for the other being empty.
               if(EmptyUtil.isEmpty(feeTotalAmt.add(payPlanAmount))){
                    this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareValidator_0.loadKDString());
                }

                // This check runs regardless of the first one, so one bill can get two error
                // messages.
                boolean isHasCost = TmcDataServiceHelper.exists("fl_leasefeeshare", new QFilter[]{new QFilter("conbillno", QCP.equals,  bill.getPkValue())});
                if(isHasCost){
                    this.addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareValidator_1.loadKDString());
                }
            }
        }
    }
}
