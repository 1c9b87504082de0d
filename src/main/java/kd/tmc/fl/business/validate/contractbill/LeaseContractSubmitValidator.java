/*
 * Checks lease contracts on submit with two independent rules for each entity. The first is
 * guarantee-way consistency; the second requires that repurchaseamt not exceed amount. The
 * guarantee rule parses the comma-separated guarantee field. It also consults the GM application's
 * isrelatedebt parameter for the contract's main business organization. Failures add errors rather
 * than throwing, so one contract can collect several messages.
 */
package kd.tmc.fl.business.validate.contractbill;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.GuaranteeWayEnum;
import kd.tmc.fbp.common.enums.TmcAppEnum;
import kd.tmc.fbp.common.helper.TmcParameterHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * @Description: 提交校验器
 */
public class LeaseContractSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("amount");
        selector.add("repurchaseamt");
        selector.add("entry_rentplan");
        selector.add("startdate");
        selector.add("enddate");
        selector.add("paydate");
        selector.add("startrevdate");
        selector.add("endrevdate");
        selector.add("startinterestrate");
        selector.add("intamt");
        selector.add("guarantee");
        selector.add("isinit");
        selector.add("entry_gcontract");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            // Both checks always run for every entity; a failure in the first does not skip the
            // second.
            validateGuaranteeWay(extendedDataEntity);
            validateAmt(extendedDataEntity);
        }
    }

    /**
     * 验证担保方式与担保合同是否录入信息
     *
     * @param extendedDataEntity
     */
    private void validateGuaranteeWay(ExtendedDataEntity extendedDataEntity) {
        DynamicObject leaseContract = extendedDataEntity.getDataEntity();
        String guaranteeWay = leaseContract.getString("guarantee");
        // Splitting and then filtering out empty pieces turns a value like "a,,b," into [a, b].
        // Stray commas therefore never count as a guarantee way.
        List<String> guaWayList = Arrays.stream(guaranteeWay.split(",")).filter(r -> EmptyUtil.isNoEmpty(r)).collect(Collectors.toList());
        // NONE on its own passes; NONE together with any other way is contradictory and is
        // flagged.
        if (guaWayList.contains(GuaranteeWayEnum.NONE.getNumberValue()) && guaWayList.size() > 1) {
            this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.GuaranteeWayValidator_0.loadKDString());
        }
        // The parameter lookup runs for every contract, even when no secured way is selected.
        boolean relateDebt = isRelateDebt(leaseContract);
        // The error needs all four conditions at once: at least one of ENSURE, MORTGAGE or PLEDGE
        // is chosen, entry_gcontract has no rows, the org's isrelatedebt parameter is on, and
        // isinit is true.
        if ((guaWayList.contains(GuaranteeWayEnum.ENSURE.getNumberValue())
                || guaWayList.contains(GuaranteeWayEnum.MORTGAGE.getNumberValue())
                || guaWayList.contains(GuaranteeWayEnum.PLEDGE.getNumberValue()))
                && EmptyUtil.isEmpty(leaseContract.getDynamicObjectCollection("entry_gcontract"))
                && relateDebt
                && leaseContract.getBoolean("isinit")) {
            this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.GuaranteeWayValidator_1.loadKDString());
        }
    }

    /**
     * 根据业务单据主业务组织判断参数：是否关联债务
     *
     * @param bizBill
     * @return
     */
    private boolean isRelateDebt(DynamicObject bizBill) {
        // The main-org field name comes from the bill's entity metadata rather than a fixed field,
        // so this follows whichever bill type is passed in.
        DynamicObject mainBizOrg = bizBill.getDynamicObject(EntityMetadataCache.getDataEntityType(bizBill.getDataEntityType().getName()).getMainOrg());
        // With no main org the result is false, which means the missing-guarantee-contract error
        // cannot be raised.
        if (EmptyUtil.isEmpty(mainBizOrg))
            return false;
        return TmcParameterHelper.getAppBoolParameter(TmcAppEnum.GM.getId(), mainBizOrg.getLong("id"), "isrelatedebt");
    }

    /**
     * 验证：回购金额<=租赁物件合计金额
     */
    private void validateAmt(ExtendedDataEntity extendedDataEntity) {
        DynamicObject leaseContract = extendedDataEntity.getDataEntity();
        BigDecimal amount = leaseContract.getBigDecimal("amount");
        BigDecimal rePurchaseAmt = leaseContract.getBigDecimal("repurchaseamt");
        // Equal amounts pass. A repurchaseamt of 120 against an amount of 100 gives compareTo 1
        // and adds the error.
        if (rePurchaseAmt.compareTo(amount) > 0) {
            this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.LeaseContractSubmitValidator_1.loadKDString());
        }
    }


}
