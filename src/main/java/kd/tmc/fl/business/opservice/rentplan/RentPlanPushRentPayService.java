/*
 * Pushes one rent payable bill per rent plan from the plan's audited receipt bills, using the
 * earliest unexecuted plan row that is already due. process reads the target bill status from the
 * operation variables, groups audited receipt bill ids by their source plan, and calls
 * pushRentPayBill for each plan that has a due row. That method requires the push to yield exactly
 * one bill and copies the row's date and amounts onto it. It then spreads the amount and interest
 * over the loan entries with shareAmtInPro and sets interest flags with setInstCalc. Finally it
 * saves the bill and, depending on the target status, submits and audits it.
 */
package kd.tmc.fl.business.opservice.rentplan;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.helper.OperateResultHelper;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;

/**
 * @Description: 租金收款计划下推承租应付单
 */
public class RentPlanPushRentPayService extends AbstractTmcBizOppService {

    @Override
    public List<String> getSelector(){
        List<String> selector = super.getSelector();
        selector.add("entry_rentplan");
        selector.add("rentamt");
        selector.add("principal");
        selector.add("intamt");
        selector.add("paydate");
        selector.add("payacct");
        return selector;
    }

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // The billstatus_param operation variable overrides the default save status; when it is
        // empty, pushed bills are only saved.
        Map<String, String> opMap = this.getOperationVariable();
        // 应付单目标状态
        String targetBillStatus = BillStatusEnum.SAVE.getValue();
        String billstatusParam = opMap.get("billstatus_param");
        if (EmptyUtil.isNoEmpty(billstatusParam)) {
            targetBillStatus = billstatusParam;
        }
        List<Object> contractIds = Arrays.stream(dataEntities).map(e -> e.getPkValue()).collect(Collectors.toList());
        // Receipt bills are matched by sourcebillid against the primary keys of the selected
        // plans, and only audited ones count.
        QFilter loanFilter = new QFilter("sourcebillid", "in", contractIds);
        loanFilter.and(new QFilter("billstatus", "=", BillStatusEnum.AUDIT.getValue()));
        // 查询所有已审核的回款单
        DynamicObjectCollection loanCols = QueryServiceHelper.query("fl_receiptbill",
                "sourcebillid,id",
                new QFilter[]{loanFilter},
                "");
        // 按合同分组
        Map<Long, List<Long>> contractMap = loanCols.stream().collect(Collectors.groupingBy(
                l -> l.getLong("sourcebillid"),
                Collectors.mapping(l -> l.getLong("id"),Collectors.toList())));
        for (DynamicObject rentPlan : dataEntities) {
            // A plan with no audited receipt bills gets an empty list, which is still handed to
            // the push if one of its rows is due.
            List<Long> loanBills = contractMap.getOrDefault(rentPlan.getLong("ID"), Collections.emptyList());
            DynamicObjectCollection planCols = rentPlan.getDynamicObjectCollection("entry_rentplan");
            // 取未执行&已到支付日的计划（基于计划日期排序）
            Optional<DynamicObject> firstOp = planCols.stream()
                    .filter(plan -> ExecuteStatusEnum.isUnExecuted(plan.getString("executestatus")))
                    .filter(plan -> plan.getDate("paydate").compareTo(DateUtils.getCurrentDate()) <= 0)
                    .sorted(Comparator.comparing(t -> t.getDate("paydate"))).findFirst();
            // Only one row per plan is pushed per run: the earliest by pay date among unexecuted
            // rows due on or before today; if none qualifies, the plan is skipped.
            if (firstOp.isPresent()) {
                this.pushRentPayBill(rentPlan, firstOp.get(), loanBills, targetBillStatus);
            }
        }
    }

    /**
     * 下推租金支付单
     * @param rentPlan - 租金收款计划
     * @param row - 计划分录
     * @param loanBills - 回款单
     * @param targetBillStatus - 目标单据状态
     */
    private void pushRentPayBill(DynamicObject rentPlan, DynamicObject row, List<Long> loanBills, String targetBillStatus) {
        // One option object is shared by save, submit and audit, so the WF variable set before
        // submit also applies to audit.
        OperateOption option = OperateOption.create();
        // 多对一关联下推
        DynamicObject[] targetBills = TmcBotpHelper.batchPush(loanBills.toArray(), "fl_receiptbill", "fl_rentpaybill");
        // All receipt bills must merge into a single target bill; an empty result or more than one
        // bill throws and stops the whole operation.
        if (EmptyUtil.isEmpty(targetBills) || targetBills.length > 1) {
            throw new KDBizException(ResManager.loadKDString("回款单多对一下推租金支付单异常，请检查！", "RentPlanPushRentPayService_1", "tmc-fl-business"));
        }
        // 抬头赋值
        for (DynamicObject targetBill : targetBills) {
            // Header values come from the chosen plan row: rent amount becomes the total,
            // principal becomes the amount, and interest goes to instamt.
            targetBill.set("bizdate", row.getDate("paydate"));
            targetBill.set("totalamt", row.getBigDecimal("rentamt"));
            targetBill.set("amount", row.getBigDecimal("principal"));
            targetBill.set("instamt", row.getBigDecimal("intamt"));
            targetBill.set("accountbank", row.get("payacct"));
            // 分摊金额分录：执行金额/换汇后执行金额
            this.shareAmtInPro(targetBill, "amount", "e_repayamount");
            this.shareAmtInPro(targetBill, "amount", "e_convertrepayamt");
            // 设置支付利息字段：融资信息中的起始利率不为空
            this.setInstCalc(targetBill);
            // 分摊利息分录：实际付息=申请付息
            this.shareAmtInPro(targetBill, "instamt", "e_actintamt");
        }
        // 保存应付单
        OperationResult result = TmcOperateServiceHelper.execOperate("save", "fl_rentpaybill", targetBills, option);
        if (EmptyUtil.isEmpty(result) || !result.isSuccess()) {
            throw new KDBizException(OperateResultHelper.getErrorMessage(result));
        }
        if (BillStatusEnum.isSave(targetBillStatus)) {
            return;
        }
        // The saved bill is found again by contract, business date and saved status, taking only
        // the most recently created one; if none matches, the method returns without submitting.
        QFilter qFilter = new QFilter("loancontractbill", "=", rentPlan.getPkValue());
        qFilter.and(new QFilter("bizdate", "=", row.getDate("paydate")));
        qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.SAVE.getValue()));
        List<Object> targetIds = QueryServiceHelper.queryPrimaryKeys("fl_rentpaybill", new QFilter[]{qFilter}, "createtime desc", 1);
        if (EmptyUtil.isEmpty(targetIds)) {
            return;
        }
        // 提交应付单
        option.setVariableValue("WF", "TRUE");
        OperationResult submitResult = TmcOperateServiceHelper.execOperate("submit", "fl_rentpaybill", targetIds.toArray(), option);
        if (EmptyUtil.isEmpty(submitResult) || !submitResult.isSuccess()) {
            throw new KDBizException(OperateResultHelper.getErrorMessage(submitResult));
        }
        // 审核应付单
        if (BillStatusEnum.isAudit(targetBillStatus)) {
            // Audit runs only for an audit target status; for any other non-save status the bill
            // is left submitted.
            TmcOperateServiceHelper.execOperate("audit", "fl_rentpaybill", targetIds.toArray(), option);
        }
    }

    /**
     * Splits the header field over the loan entries in proportion to each entry's
     * e_repayableamount, writing the result into shareField. Example: amount 10, three entries of
     * 1 each, scale 2: the first two get 1*10/3 = 3.33 and the last gets 10 - 6.66 = 3.34, so the
     * entries sum to the header amount.
     */
    private void shareAmtInPro(DynamicObject repayBill, String amountField, String shareField) {
        DynamicObjectCollection loans = repayBill.getDynamicObjectCollection("loans");
        // 本次应付金额
        BigDecimal rePayAbleAmt = loans.stream()
                .map(v -> v.getBigDecimal("e_repayableamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal totalAmt = repayBill.getBigDecimal(amountField);
        int rowCount = loans.size();
        BigDecimal sharedAmt = BigDecimal.ZERO;
        // 金额精度 币别表上设置的
        int scale = Optional.ofNullable(repayBill.getDynamicObject("currency")).map(c -> c.getInt("amtprecision")).orElse(2);
        // Every row but the last is computed by ratio and rounded HALF_UP; the last row takes the
        // remainder instead.
        for (int rowIndex = 0; rowIndex < rowCount - 1; rowIndex++) {
            DynamicObject row = loans.get(rowIndex);
            BigDecimal payAmt = row.getBigDecimal("e_repayableamount");
            // 分摊金额 = 行本次应付/应付总额*单据金额
            BigDecimal shareAmt = payAmt.multiply(totalAmt).divide(rePayAbleAmt, scale, RoundingMode.HALF_UP);
            row.set(shareField, shareAmt);
            sharedAmt = sharedAmt.add(shareAmt);
        }
        // 最后一行 = 单据金额-其它行分摊金额之和
        loans.get(rowCount - 1).set(shareField, totalAmt.subtract(sharedAmt));
    }

    /**
     * 设置支付利息
     */
    private void setInstCalc(DynamicObject repayBill) {
        // Without a linked contract, the interest flags on the loan entries are left unchanged.
        DynamicObject contractBill = repayBill.getDynamicObject("loancontractbill");
        if (EmptyUtil.isEmpty(contractBill)) {
            return;
        }
        DynamicObject contract = QueryServiceHelper.queryOne("fl_leasecontractbill", "startinterestrate", new QFilter("ID", "=", contractBill.getPkValue()).toArray());
        BigDecimal startInstRate = contract.getBigDecimal("startinterestrate");
        // Interest is marked payable ("1") unless the contract's start interest rate counts as
        // empty to EmptyUtil.
        String isPayInst = EmptyUtil.isEmpty(startInstRate) ? "0" : "1";
        DynamicObjectCollection loanCols = repayBill.getDynamicObjectCollection("loans");
        for (int i = 0; i < loanCols.size(); i++) {
            DynamicObject row = loanCols.get(i);
            // Every loan entry gets the same value for both the pay-interest and combined-interest
            // flags.
            row.set("e_ispayinst", isPayInst);
            row.set("e_combineinst", isPayInst);
        }
    }
}
