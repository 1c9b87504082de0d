/*
 * Blocks submission of a rent payment application when any of amount, currency, prerepaydate or
 * org is empty. It records a localized error on that entity instead of throwing. getSelector adds
 * these four fields to the parent's list so that they are loaded before validate reads them.
 */
package kd.tmc.fl.business.validate.apply.rentpay;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: 提交校验器
 */
public class RentPayApplyBillSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The parent's selector list is extended in place and returned, so the parent's fields
        // stay loaded.
        List<String> selector = super.getSelector();
        selector.add("amount");
        selector.add("currency");
        selector.add("prerepaydate");
        selector.add("org");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity data : dataEntity) {
            DynamicObject rentPayApply = data.getDataEntity();
            // The four checks are joined with OR inside one if, so an entity missing several
            // fields still gets only one message.
            if (EmptyUtil.isEmpty(rentPayApply.get("amount"))
                    || EmptyUtil.isEmpty(rentPayApply.get("currency"))
                    || EmptyUtil.isEmpty(rentPayApply.get("prerepaydate"))
                    || EmptyUtil.isEmpty(rentPayApply.get("org"))) {
                // The message is resolved through ResManager by its key and the tmc-fl-business
                // resource module.
                this.addErrorMessage(data, ResManager.loadKDString("请进行租金支付选单。", "RentPayApplyBillSubmitValidator_0" , "tmc-fl-business" , new Object[0]));
            }
        }
    }
}
