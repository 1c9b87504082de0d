/*
 * On the pay-rent operation, flags each lease contract whose drawamount differs from its amount.
 * getSelector requests these fields, and also finproduct, so that validate can read them from each
 * data entity. Every mismatching contract gets its own error, and the loop carries on through the
 * rest.
 */
package kd.tmc.fl.business.validate.contractbill;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * @Description: 支付租金校验器
 */
public class LeaseContractPayRentValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("finproduct");
        selector.add("drawamount");
        selector.add("amount");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject leaseContract = data.getDataEntity();
            BigDecimal drawAmt = leaseContract.getBigDecimal("drawamount");
            BigDecimal amount = leaseContract.getBigDecimal("amount");
            // compareTo ignores scale, so 100.0 and 100.00 match. Any difference fails in either
            // direction: drawamount 80 against amount 100 gives -1, and 120 against 100 gives 1,
            // and both add the error.
            if (drawAmt.compareTo(amount) != 0) {
                this.addErrorMessage(data, FlBusinessResourceEnum.LeaseContractPayRentValidator_1.loadKDString());
            }
        }
    }


}
