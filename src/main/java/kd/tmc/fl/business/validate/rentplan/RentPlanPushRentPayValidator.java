/*
 * Validates rent plans before they are pushed down to rent payment bills. For each plan, validate
 * checks the audit status and the plan rows in memory, then runs three existence queries against
 * receipt bills, contract change applications and rent payment bills. Each query matches the
 * plan's own primary key against their loancontractbill field. Every check adds its own error and
 * none returns early, so one plan can collect several errors.
 */
package kd.tmc.fl.business.validate.rentplan;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;
import kd.tmc.fl.common.enums.ApplyBizStatusEnum;
import kd.tmc.fl.common.enums.ConfirmStatusEnum;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;

/**
 * @description: 租金支付计划下推租金支付单校验
 * 
 */
public class RentPlanPushRentPayValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        // These fields cover what validate and validateDifCurrency read: status, the plan entry
        // with its paydate and executestatus, and currency.
        List<String> selector = super.getSelector();
        selector.add("billstatus");
        selector.add("entry_rentplan");
        selector.add("paydate");
        selector.add("executestatus");
        selector.add("currency");
        return selector;
    }

    @Override
    public void validate(ExtendedDataEntity[] dataEntity) throws KDBizException {
        for (ExtendedDataEntity extData : dataEntity) {
            DynamicObject rentPlan = extData.getDataEntity();
            //校验租金支付计划状态是否已审核
            if (!BillStatusEnum.isAudit(rentPlan.getString("billstatus"))) {
                addErrorMessage(extData, FlBusinessResourceEnum.RentPlanPushRentPayValidator_1.loadKDString());
            }
            //需存在未执行且预计付款日期不为空、不晚于当前日期的计划行
            DynamicObjectCollection planCols = rentPlan.getDynamicObjectCollection("entry_rentplan");
            // A row qualifies only when it is unexecuted, has a paydate, and that paydate is not
            // after DateUtils.getCurrentDate(), so an unexecuted row due later, or one with no
            // paydate, is not counted; the empty check must stay before compareTo, or a missing
            // paydate would throw.
            List<DynamicObject> rowList = planCols.stream().filter(r -> ExecuteStatusEnum.isUnExecuted(r.getString("executestatus"))
                    && EmptyUtil.isNoEmpty(r.getDate("paydate")) && r.getDate("paydate").compareTo(DateUtils.getCurrentDate()) <= 0).collect(Collectors.toList());
            if (EmptyUtil.isEmpty(rowList)) {
                addErrorMessage(extData, FlBusinessResourceEnum.RentPlanPushRentPayValidator_2.loadKDString());
            }
            //该合同存在未确认的租金支付单时，不予下推
            validateExistsDoing(extData, rentPlan);
            //该合同存在币别与计划不同的已审核收款单时，不予下推
            validateDifCurrency(extData, rentPlan);
            //当该租金支付计划存在申请中或处理中的合同变更申请时，将提示错误，阻止该操作
            validateOnModifying(extData, rentPlan);
        }
    }
    
    /**
     * 校验合同下是否存在与计划币别不同的已审核收款单
     */
    private void validateDifCurrency(ExtendedDataEntity extData, DynamicObject rentPlan) {
        // The plan's primary key is used as the contract reference for the receipt bill query.
        QFilter qFilter = new QFilter("loancontractbill", "=", rentPlan.getPkValue());
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        DynamicObject currency = rentPlan.getDynamicObject("currency");
        // Only audited receipt bills whose currency differs from the plan's are counted; the
        // plan's currency is dereferenced, so a plan without one would throw here.
        qFilter.and(new QFilter("currency", "!=", currency.getPkValue()));
        boolean exists = TmcDataServiceHelper.exists("fl_receiptbill", qFilter.toArray());
        if (exists) {
            addErrorMessage(extData, FlBusinessResourceEnum.RentPlanPushRentPayValidator_3.loadKDString());
        }
    }
    
    /**
     * 当该租金支付计划存在申请中或处理中的合同变更申请时，将提示错误，阻止该操作
     */
    private void validateOnModifying(ExtendedDataEntity extData, DynamicObject rentPlan) {
        QFilter qFilter = new QFilter("loancontractbill", "=", rentPlan.getPkValue());
        // Only applications in the APPLYING or HANDING business status block the push; any other
        // status is ignored.
        qFilter.and("bizstatus", "in", new String[] {ApplyBizStatusEnum.APPLYING.getValue(), ApplyBizStatusEnum.HANDING.getValue()});
        boolean exists = QueryServiceHelper.exists("fl_contract_apply", qFilter.toArray());
        if (exists) {
            addErrorMessage(extData, FlBusinessResourceEnum.RentPlanPushRentPayValidator_4.loadKDString());
        }
    }
    
    /**
     * 校验租赁合同下是否存在未确认的租金支付单
     */
    private void validateExistsDoing(ExtendedDataEntity extData, DynamicObject rentPlan) {
        // Any rent payment bill on the contract whose confirm status is anything but YETCONFIRM
        // counts, so a single unconfirmed bill blocks the push for the whole plan.
        QFilter repayFilter = new QFilter("loancontractbill", "=", rentPlan.getPkValue())
            .and(new QFilter("confirmstatus", "!=", ConfirmStatusEnum.YETCONFIRM.getValue()));
        boolean isHasIngRepayBill = TmcDataServiceHelper.exists("fl_rentpaybill", repayFilter.toArray());
        if (isHasIngRepayBill) {
            addErrorMessage(extData, FlBusinessResourceEnum.RentPlanPushRentPayValidator_5.loadKDString());
        }
        
    }
    
}
