/*
 * Adds one error message for each bill in the batch whose isinit flag is true; bills with the flag
 * false pass, and no other field is checked.
 */
package kd.tmc.fl.business.validate.contractbill.init;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

public class BillIsInitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("isinit");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntities) throws KDBizException {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject bill = dataEntity.getDataEntity();
            // getBoolean reads the isinit field that getSelector adds to the loaded fields.
            if (bill.getBoolean("isinit")){
                this.addErrorMessage(dataEntity, FlBusinessResourceEnum.ReceiptBillIsInitValidator_1.loadKDString());
            }
        }
    }
}
