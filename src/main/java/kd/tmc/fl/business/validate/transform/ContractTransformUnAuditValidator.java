/*
 * Checks contract transform bills on unaudit. It loads the referenced loan contracts in one batch
 * call. For each bill whose contract is found, it runs the helper's plan-change check and then its
 * lease-hold check, adding a separate unaudit message for each that returns true. Unlike submit
 * and audit, no amount, date or duplicate checks run here. Both checks run for every found bill,
 * so one bill can get two errors.
 */
package kd.tmc.fl.business.validate.transform;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fl.business.helper.ContractTransformHelper;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * 合同变更反审核校验器
 */
public class ContractTransformUnAuditValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // The same field list as the submit and audit validators, plus executestatus, which
        // validate does not read itself.
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("entry_rentplan");
        selector.add("paydate");
        selector.add("startrevdate");
        selector.add("rentamt");
        selector.add("endrevdate");
        selector.add("principal");
        selector.add("intamt");
        selector.add("taxrate");
        selector.add("taxamt");
        selector.add("excludetaxamt");
        selector.add("residueamt");
        selector.add("payacct");
        selector.add("notes");
        selector.add("leaseholdtypeid");
        selector.add("leaseholdtype");
        selector.add("leasehold");
        selector.add("leaseholdid");
        selector.add("repurchaseamt");
        selector.add("assetcount");
        selector.add("repurchase");
        selector.add("unit");
        selector.add("address");
        selector.add("executestatus");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {

        // All bills are collected first so the helper loads every referenced contract in one call.
        List<DynamicObject> contractTransforms = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.toList());

        // 获取融资合同信息
        Map<Object, DynamicObject> contractDataMap = ContractTransformHelper.loadContractDataMap(contractTransforms);

        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject contractTransform = extendedDataEntity.getDataEntity();
            // The contract is looked up by the primary key of the bill's loancontractbill
            // reference.
            Object loanContractId = contractTransform.getDynamicObject("loancontractbill").getPkValue();
            DynamicObject contractBill = contractDataMap.get(loanContractId);
            // A bill whose contract is not found gets no error and passes.
            if (null != contractBill) {

                // 判断是否有新增/修改/删除还款计划
                if (ContractTransformHelper.checkPayPlanChange(contractTransform, contractBill)) {
                    this.addErrorMessage(extendedDataEntity,
                            FlBusinessResourceEnum.ContractTransformUnAuditValidator_0.loadKDString());
                }

                // 租赁形式变更校验
                if (ContractTransformHelper.checkLeaseHoldChange(contractTransform, contractBill)) {
                    this.addErrorMessage(extendedDataEntity,
                            FlBusinessResourceEnum.ContractTransformUnAuditValidator_1.loadKDString());
                }
            }
        }
    }

}
