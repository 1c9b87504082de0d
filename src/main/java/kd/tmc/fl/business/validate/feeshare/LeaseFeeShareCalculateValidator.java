/*
 * Guards the fee share calculation. It adds contract, period-entry, amount and rate fields to the
 * field list the parent validator supplies, then rejects each bill whose status is not the saved
 * status. The two methods are independent, and only validate decides the outcome.
 */
package kd.tmc.fl.business.validate.feeshare;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

public class LeaseFeeShareCalculateValidator extends AbstractTmcBizOppValidator{

    @Override
    public List<String> getSelector() {
        // Adds to the list returned by the parent rather than building a new one, so the parent's
        // fields stay included.
        List<String> selector = super.getSelector();
        selector.add("conbillno");
        selector.add("bizdate");
        selector.add("expiredate");
        selector.add("currency");
        selector.add("entryentity");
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
        selector.add("e_actualamount");
        selector.add("e_endcostamt");
        selector.add("e_guaincomeamt");
        selector.add("e_guabalanceamt");
        selector.add("e_isvoucher");
        selector.add("e_islock");
        selector.add("amount");
        selector.add("basis");
        selector.add("feeamount");
        selector.add("irr");
        selector.add("sharefrequency");
        return selector;
    }

    /**
     * Rejection is per bill: a failing bill gets an error message and the loop goes on, so one
     * call can flag several bills.
     */
    public void validate(ExtendedDataEntity[] dataEntitys) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntitys) {
            DynamicObject bill = dataEntity.getDataEntity();
            String billStatus = bill.getString("billstatus");
            // The comparison is called on the enum's value, so a null status also fails the check
            // and the bill is rejected.
            if(!BillStatusEnum.SAVE.getValue().equals(billStatus)){
                addErrorMessage(dataEntity, FlBusinessResourceEnum.LeaseFeeShareCalculateValidator_0.loadKDString());
            }
        }
    }
}
