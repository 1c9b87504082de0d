/*
 * Checks on submit that a rent payment bill's paid amount does not exceed the total of
 * e_repayamount over its loans entries; each failing bill gets an error and the loop goes on to
 * the next.
 */
package kd.tmc.fl.business.validate.rentpay;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * @description: 租金支付单-提交校验
 * 
 */
public class RentPayBillSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("amount");
        selector.add("loans");
        // The loans entry and its e_repayamount field are selected so the total below can be
        // computed.
        selector.add("e_repayamount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for(ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject rentPayBill = extendedDataEntity.getDataEntity();
            BigDecimal amount = rentPayBill.getBigDecimal("amount");
            DynamicObjectCollection loans = rentPayBill.getDynamicObjectCollection("loans");

            // 实付金额不可超过分录还款金额合计
            BigDecimal repaymentAmt = loans.stream().map(v -> v.getBigDecimal("e_repayamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
            // The sum starts at zero, so a bill with no loans rows totals 0 and fails for any
            // positive amount; with rows of 300 and 200 the total is 500, so 500 passes and 500.01
            // fails.
            if (amount.compareTo(repaymentAmt) > 0) {
                this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.RentPayBillSubmitValidator_0.loadKDString());
            }

        }
    }

}
