/*
 * Rejects receipt bills whose linked loan contract is a finance-lease contract: validate passes
 * each bill's loancontractbill primary key to PayPlanUpdateHelper and adds one error per matching
 * bill, continuing with the rest of the batch.
 */
package kd.tmc.fl.business.validate.receipt;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fl.business.helper.PayPlanUpdateHelper;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * @description: 融资收款，不能收融资租赁
 * 
 */
public class ReceiptBillCommonValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        // The contract reference is added to the selector so validate can read it from each data
        // entity.
        selector.add("loancontractbill");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject receiptBill = extendedDataEntity.getDataEntity();
            DynamicObject contractBill = receiptBill.getDynamicObject("loancontractbill");
            // Only the contract's primary key is passed, and a null reference here would fail on
            // getPkValue; a match records an error message rather than throwing.
            if (PayPlanUpdateHelper.isFinLeaseTypeContract(contractBill.getPkValue())) {
                this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ReceiptBillCommonValidator_0.loadKDString());
            }
        }
    }

}
