/*
 * Blocks audit of a rent payment bill whose date and amount match no unexecuted rent plan row of
 * its contract, unless the bill is flagged as initial. Contracts for the whole batch are loaded
 * once through PayPlanUpdateHelper.loadContracts, then looked up per bill by the primary key of
 * its loancontractbill reference.
 */
package kd.tmc.fl.business.validate.rentpay;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fl.business.helper.PayPlanUpdateHelper;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;

/**
 * @description: 起租后，支付金额、计划支付时间与计划不同，则不予审核
 * 
 */
public class RentPayBillAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("bizdate");
        selector.add("amount");
        selector.add("loancontractbill");
        selector.add("isinit");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // All bills are gathered first so their contracts can be fetched in one call for the whole
        // batch.
        DynamicObject[] rentPays = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        Map<Object, DynamicObject> contractBillMap = PayPlanUpdateHelper.loadContracts(rentPays);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject rentPay = extendedDataEntity.getDataEntity();
            Date payDate = rentPay.getDate("bizdate");
            BigDecimal amount = rentPay.getBigDecimal("amount");
            // The map is keyed by contract primary key, so a bill whose contract is missing from
            // it would give a null contractBill.
            DynamicObject contractBill = contractBillMap.get(rentPay.getDynamicObject("loancontractbill").getPkValue());
            //校验起租后，支付金额、计划支付时间与未执行的计划不同，则不予审核
            DynamicObjectCollection rentPlans = contractBill.getDynamicObjectCollection("entry_rentplan");
            // A row matches only if it is unexecuted and its paydate equals bizdate and its
            // principal equals amount under compareTo; so 100.00 matches 100, but a payment of 100
            // against a row of 100 due one day later does not match, and executed rows never
            // count.
            boolean noneMatch = rentPlans.stream().filter(r -> ExecuteStatusEnum.isUnExecuted(r.getString("executestatus"))).noneMatch(v -> v.getDate("paydate").compareTo(payDate) == 0 && v.getBigDecimal("principal").compareTo(amount) == 0);
            // Bills with isinit set skip this check even when no plan row matches.
            if (noneMatch && !rentPay.getBoolean("isinit")) {
                this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.RentPayBillAuditValidator_0.loadKDString());
            }
        }
    }

}
