package kd.tmc.fl.business.opservice.contract.init;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcBotpHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.business.helper.OperateResultHelper;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;

/**
 * @Description:  租赁合同初始化审核后，根据租金计划（非未执行）生成租金付款单
 */
public class LeaseContractInitAuditSyncRentPayService extends AbstractTmcBizOppService {

  private static final Log logger = LogFactory.getLog(LeaseContractInitAuditSyncRentPayService.class);

  public LeaseContractInitAuditSyncRentPayService() {
  }

  @Override
  public List<String> getSelector() {
    List<String> selector = super.getSelector();
    selector.add("billstatus");
    selector.add("entry_rentplan");
    selector.add("paydate");
    selector.add("startrevdate");
    selector.add("endrevdate");
    selector.add("rentamt");
    selector.add("principal");
    selector.add("intamt");
    selector.add("executestatus");
    selector.add("isinitplan");
    selector.add("billno");
    selector.add("startinterestrate");
    return selector;
  }

  /**
   * Left empty because the rent pay bills are built in afterProcess.
   */
  @Override
  public void process(DynamicObject[] dataEntities) throws KDException {

  }

  @Override
  public void afterProcess(DynamicObject[] dataEntities) throws KDException {
    super.afterProcess(dataEntities);
    try {
      for (DynamicObject contract : dataEntities) {
        // Each contract is expected to have a receipt bill. An empty result throws at index 0, and
        // if there are several only the first is used. Only the DRAW_PROPS fields are loaded for
        // the push.
        DynamicObject[] receiptBills = TmcDataServiceHelper.load("fl_receiptbill",
                String.join(",", DRAW_PROPS),
                new QFilter[]{new QFilter("sourcebillid", "=", contract.getPkValue())});
        handleSyncRentPay(contract, receiptBills[0]);
      }

    } catch (Exception e) {
      logger.error(FlBusinessResourceEnum.LeaseContractInitAuditSyncRentPayService_0.loadKDString(), e);
      // Rethrown after logging so the operation still fails.
      throw e;
    }
  }

  private void handleSyncRentPay(DynamicObject contract, DynamicObject receipt) {
    /*
      由收单下推得到租金付款单模板
     */
    DynamicObject[] rentpayTemp = TmcBotpHelper.push(receipt, "fl_rentpaybill");

    DynamicObjectCollection rentPlans = contract.getDynamicObjectCollection("entry_rentplan");
    // compareTo treats 0 and 0.00 alike, which equals would not.
    boolean isZeroRate = contract.getBigDecimal("startinterestrate").compareTo(BigDecimal.ZERO) == 0;

    List<DynamicObject> rentpays = new ArrayList<>(rentPlans.size());
    for (int i = 0; i < rentPlans.size(); i++) {
      DynamicObject rentPlan = rentPlans.get(i);
      // Unexecuted plan rows are skipped, and every other status becomes one rent pay bill.
      if (ExecuteStatusEnum.isUnExecuted(rentPlan.getString("executestatus"))) {
        continue;
      }
      DynamicObject rentpay = TmcDataServiceHelper.clone(rentpayTemp[0]);
      // Each clone takes its own number from the coding rule for its org. Without this, every
      // clone would keep the template's number.
      rentpay.set("billno",
              CodeRuleServiceHelper.getNumber(
                      "fl_rentpaybill", rentpay, rentpay.getDynamicObject("org").getString("id")));

      rentpay.set("bizdate", rentPlan.getDate("paydate"));
      rentpay.set("totalamt", rentPlan.getBigDecimal("rentamt"));
      rentpay.set("amount", rentPlan.getBigDecimal("principal"));
      rentpay.set("instamt", rentPlan.getBigDecimal("intamt"));

      setTargetLoansEntry(rentPlan, rentpay, isZeroRate);

      // Marks the bill as an initial bill.
      rentpay.set("isinit", "1");

      rentpays.add(rentpay);
    }

    // When every plan row is unexecuted, no submit or audit runs.
    if (EmptyUtil.isEmpty(rentpays)) {
      return;
    }

    OperateOption option = OperateOption.create();
    //不走审批流标志
    option.setVariableValue("WF", "TRUE");
    //初始化标志
    option.setVariableValue("byInit", "true");
    OperationResult submitResult = null;
    try {
      submitResult = TmcOperateServiceHelper.execOperate("submit",
              "fl_rentpaybill", rentpays.toArray(new DynamicObject[0]), option);
      if (!submitResult.isSuccess()) {
        throw new KDBizException(OperateResultHelper.getErrorMessage(submitResult));
      }

      // Only the ids that submitted successfully are audited. Any submit failure has already
      // thrown above.
      Object[] rentPayIds = submitResult.getSuccessPkIds().toArray();
      OperationResult auditResult = TmcOperateServiceHelper.execOperate("audit",
              "fl_rentpaybill", rentPayIds, option);
      if (!auditResult.isSuccess()) {
        throw new KDBizException(OperateResultHelper.getErrorMessage(auditResult));
      }
    } catch (Exception e) {
      logger.error(FlBusinessResourceEnum.LeaseContractInitAuditSyncRentPayService_1.loadKDString(), e);
      throw e;
    }

  }

  /**
   * Removes the rent pay bills linked to these contracts through loancontractbill. It follows the
   * same order as the receipt bill cleanup: unaudit, then unsubmit, then delete every bill found.
   */
  public void afterProcessRollback(DynamicObject[] dataEntities) throws KDException {
    Set<Long> contractIds = Arrays.stream(dataEntities).map(dyn -> dyn.getLong("ID")).collect(Collectors.toSet());

    QFilter qFilter = new QFilter("loancontractbill", "in", contractIds);

    DynamicObjectCollection rentPays = QueryServiceHelper.query("fl_rentpaybill",
            "id,billstatus", qFilter.toArray());
    //所有需删除的租金付款单
    Object[] rentPayIds = rentPays.stream().map(v -> v.get("id")).toArray();
    //需要反审核的租金付款单
    Object[] auditBills = rentPays.stream().filter(
            v -> BillStatusEnum.isAudit(v.getString("billstatus"))).map(r -> r.get("id")).toArray();
    if (EmptyUtil.isNoEmpty(auditBills)) {
      TmcOperateServiceHelper.execOperate("unaudit",
              "fl_rentpaybill", auditBills, OperateOption.create());
    }
    //需要撤销的租金付款单
    Object[] submitBills = rentPays.stream().filter(
            v -> BillStatusEnum.isSubmit(v.getString("billstatus"))).map(r -> r.get("id")).toArray();
    if (EmptyUtil.isNoEmpty(submitBills)) {
      TmcOperateServiceHelper.execOperate("unsubmit",
              "fl_rentpaybill", submitBills, OperateOption.create());
    }
    if (EmptyUtil.isNoEmpty(rentPayIds)) {
      TmcOperateServiceHelper.execOperate("delete",
              "fl_rentpaybill", rentPayIds, OperateOption.create());
    }
  }

  private static final String[] DRAW_PROPS = {
          "id", "creditlimit", "billno",
          "repayplan_entry.id", "interest_entry.id", "interest_entry.interest_subentry.id"
  };

  /**
   * Writes only the first loans row, so the pushed template must have at least one.
   */
  private static void setTargetLoansEntry(DynamicObject rentPlan, DynamicObject rentpay, boolean isZeroRate) {
    DynamicObject loanEntry = rentpay.getDynamicObjectCollection("loans").get(0);

    //租金付款明细设置
    loanEntry.set("e_repayamount", rentPlan.getBigDecimal("principal"));
    // Both repayment fields take the plan's principal.
    loanEntry.set("e_convertrepayamt", rentPlan.getBigDecimal("principal"));
    loanEntry.set("e_actintamt", rentPlan.getBigDecimal("intamt"));

    // For a nonzero rate, e_ispayinst keeps the value from the template.
    if (isZeroRate) {
      loanEntry.set("e_ispayinst", "0");
    }

  }
}
