/*
 * Runs on submit the same checks, in the same order, as the audit validator. It loads each bill's
 * loan contract in one batch call. For each bill it then tests lease-hold change, checks that plan
 * principals sum to the bill amount and that row dates strictly increase, requires unique pay
 * dates, and finally runs the plan-change check. Errors are recorded on the bill and accumulate. A
 * duplicate pay date ends that bill's checks before the plan-change step, and a bill whose
 * contract is missing from the map is skipped entirely.
 */
package kd.tmc.fl.business.validate.transform;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fl.business.helper.ContractTransformHelper;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * 合同变更提交校验器
 */
public class ContractTransformSubmitValidator extends AbstractTmcBizOppValidator {
    @Override
    public List<String> getSelector() {
        // Appends the rent-plan and lease-hold fields to the parent's list; validate itself reads
        // the contract reference, the plan entries, their three dates and principal.
        List<String> selector = super.getSelector();
        selector.add("loancontractbill");
        selector.add("entry_rentplan");
        selector.add("paydate");
        selector.add("startrevdate");
        selector.add("endrevdate");
        selector.add("rentamt");
        selector.add("principal");
        selector.add("intamt");
        selector.add("taxrate");
        selector.add("taxamt");
        selector.add("excludetaxamt");
        selector.add("residueamt");
        selector.add("payacct");
        selector.add("notes");
        selector.add("leaseholdtype");
        selector.add("leaseholdtypeid");
        selector.add("leasehold");
        selector.add("leaseholdid");
        selector.add("repurchaseamt");
        selector.add("assetcount");
        selector.add("unit");
        selector.add("repurchase");
        selector.add("address");
        return selector;
    }

    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        // All bills are passed together so the referenced contracts are loaded in a single helper
        // call rather than once per bill.
        List<DynamicObject> contractTransformList = Arrays.stream(dataEntity).map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        // 获取融资合同信息
        Map<Object, DynamicObject> contractDataMap = ContractTransformHelper.loadContractDataMap(contractTransformList);
        for (ExtendedDataEntity extendedDataEntity : dataEntity) {
            DynamicObject contractTransform = extendedDataEntity.getDataEntity();
            Object loanContractId = contractTransform.getDynamicObject("loancontractbill").getPkValue();
            DynamicObject contractBill = contractDataMap.get(loanContractId);
            // A bill whose contract is not in the map gets no error at all, so it passes this
            // validator.
            if (null == contractBill) {
                continue;
            }
            // 租赁形式变更校验
            if (ContractTransformHelper.checkLeaseHoldChange(contractTransform, contractBill)) {
                this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_1.loadKDString());
            }
            // 校验变更后，变更金额与还款计划本金总和是否相等
            DynamicObjectCollection rentPlan = contractTransform.getDynamicObjectCollection("entry_rentplan");
            // 所有还款计划本金总和
            BigDecimal principal = rentPlan.stream().map(o -> o.getBigDecimal("principal")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
            // 变更金额
            BigDecimal amount = contractTransform.getBigDecimal("amount");
            // Equality uses compareTo, which ignores scale: principals 60.00 and 40 sum to 100.00
            // and match an amount of 100. An empty plan sums to zero.
            if (principal.compareTo(amount) != 0) {
                this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_2.loadKDString());
            }
            // 校验还款计划租赁开始日期有交叉日(后面的租赁开始日期必须大于前面租赁截至日期)、还租日在租赁周期之后(后面的还租日期必须大于前面还租日期)
            for (int i = 1; i < rentPlan.size(); i++) {
                // 上一条数据 结束日期
                Date lastEndRevDate = rentPlan.get(i - 1).getDate("endrevdate");
                // 后一条数据 开始日期
                Date startRevDate = rentPlan.get(i).getDate("startrevdate");
                // Each row is compared only with the row before it, and every offending row adds
                // its own message numbered i + 1. A plan with three overlapping rows therefore
                // yields separate errors for rows 2 and 3. Null dates skip the pair.
                if (null != startRevDate && null != lastEndRevDate && startRevDate.compareTo(lastEndRevDate) <= 0) {
                    this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_4.loadKDString(i + 1));
                }
                // 上一条数据 还款日期
                Date lastPayDate = rentPlan.get(i - 1).getDate("paydate");
                // 后一条数据 还款日期
                Date payDate = rentPlan.get(i).getDate("paydate");
                if (null != payDate && null != lastPayDate && payDate.compareTo(lastPayDate) <= 0) {
                    this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_5.loadKDString(i + 1));
                }
            }
            // 还款计划日期不能重复
            long count = rentPlan.stream().map(o -> o.getDate("paydate")).distinct().count();
            // distinct() keeps one null, so two rows without a pay date also count as a repeat.
            // Three rows with two equal dates give a count of 2 and fail.
            if (count != rentPlan.size()) {
                this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_3.loadKDString());
                // Leaving here keeps the plan-change check from running on a plan with repeated
                // pay dates.
                continue;
            }
            // 判断是否有新增/修改/删除还款计划
            if (ContractTransformHelper.checkPayPlanChange(contractTransform, contractBill)) {
                this.addErrorMessage(extendedDataEntity, FlBusinessResourceEnum.ContractTransformSubmitValidator_0.loadKDString());
            }
        }
    }
}
