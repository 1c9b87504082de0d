/*
 * On unaudit of initialized lease contracts, removes what was generated from them and resets their
 * rent totals. It first finds the receipts (fl_receiptbill) whose sourcebillid is a contract. From
 * those receipts it finds the rent payment bills linked through loans.e_loanbill and the
 * cfm_interestbill records whose sourcebillid is one of the receipts. Deletion runs interest bills
 * first, then rent payment bills after their credit and guarantee use is returned, then the
 * receipts, all through deleteinit with one shared option. Finally, each contract's credit limit
 * is returned and payedrent and unpayedrent are recomputed from its executed rent plan entries.
 */
package kd.tmc.fl.business.opservice.contract.init;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.CreditLimitServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;
import kd.tmc.fl.common.helper.RepaymentbillHelper;

/**
 * @Description: 初始化租赁合同未生效反审核，如果有已经生成的单据需要后台删除，放款和还款直接后台先删除，信用额度在反审核统一处理
 */
public class LeaseContractInitUnAuditService extends AbstractTmcBizOppService {

    private static Log logger = LogFactory.getLog(LeaseContractInitUnAuditService.class);

    public LeaseContractInitUnAuditService() {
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
        selector.add("payedrent");
        selector.add("unpayedrent");
        selector.add("amount");
        return selector;
    }

    /**
     * Fields read from each cfm_interestbill; only id is used below.
     */
    private final static String[] PAY_INIT_PROPS = new String[]{"id", "billno", "entrys.id"};
    /**
     * Fields loaded for rent payment bills, including the loans entry that links back to the
     * receipt.
     */
    private static final String[] REPAY_PROPS = new String[]{"loans", "loans.e_loanbill", "billno"};

    @Override
    public void process(DynamicObject[] dataEntities) throws KDException {
        // Primary keys are cast to Long, so each contract must carry a Long key.
        List<Long> contractPkList = Arrays.stream(dataEntities)
                .map(dyn -> (Long) dyn.getPkValue()).collect(Collectors.toList());

        DynamicObjectCollection receiptBills = QueryServiceHelper.query("fl_receiptbill",
                "id", new QFilter[]{new QFilter("sourcebillid", "in", contractPkList)});
        DynamicObject[] rentPayBills = null;
        DynamicObjectCollection interestBills = null;
        // With no receipts, rentPayBills and interestBills both stay null and the two delete steps
        // that use them are skipped.
        if (!EmptyUtil.isEmpty(receiptBills)) {
            Set<Long> loanPkList = receiptBills.stream()
                    .map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
            rentPayBills = TmcDataServiceHelper.load("fl_rentpaybill",
                    String.join(",", REPAY_PROPS), new QFilter[]{new QFilter("loans.e_loanbill", "in", loanPkList)});
            interestBills = QueryServiceHelper.query("cfm_interestbill",
                    String.join(",", PAY_INIT_PROPS), new QFilter[]{new QFilter("sourcebillid", "in", loanPkList)});
        }

        OperateOption option = OperateOption.create();
        // The same option, with byInit set to true, is passed to all three deleteinit calls.
        option.setVariableValue("byInit", "true");
        if (null != interestBills && !interestBills.isEmpty()) {
            Set<Long> interestPks = new HashSet<>(interestBills.size());
            for (DynamicObject interestBill : interestBills) {
                interestPks.add(interestBill.getLong("id"));
            }
            // 删除利息初始化数据
            TmcOperateServiceHelper.execOperate("deleteinit", "cfm_interestbill", interestPks.toArray(), option);
        }

        if (null != rentPayBills && rentPayBills.length > 0) {
            // 批量取消租金付款单信用额度占用
            for (DynamicObject repaymentBill : rentPayBills) {
                // Credit limit and guarantee use are returned on the bills loaded above before
                // those bills are deleted.
                RepaymentbillHelper.batchCancelReturnCreditLimit(repaymentBill);
            }
            // 收集租金付款单主键
            Set<Long> repaymentPks = new HashSet<>(rentPayBills.length);
            for (DynamicObject repaymentBill : rentPayBills) {
                repaymentPks.add((Long) repaymentBill.getPkValue());
            }
            // 批量回退抵押担保物额度减少已使用金额
            RepaymentbillHelper.cancelReturnGuaranteeUse(rentPayBills);
            logger.info("---delete repaymentDelBills--------------" + repaymentPks.size());
            // 删除租金付款
            TmcOperateServiceHelper.execOperate("deleteinit", "fl_rentpaybill",
                    repaymentPks.toArray(), option);
        }
        if (!EmptyUtil.isEmpty(receiptBills)) {
            // The receipt id set is rebuilt from the same query result, so it matches the ids used
            // to find rent payment and interest bills.
            Set<Long> loanPkList = receiptBills.stream()
                    .map(dyn -> dyn.getLong("id")).collect(Collectors.toSet());
            logger.info("---delete loanDelBills--------------" + loanPkList.size());
            //删除收单初始化
            TmcOperateServiceHelper.execOperate("deleteinit", "fl_receiptbill", loanPkList.toArray(), option);
        }

        // Runs for every contract, whether or not any receipts were found.
        for (DynamicObject contract : dataEntities) {
            cancelCreditLimit(contract);
            DynamicObjectCollection rentPlan = contract.getDynamicObjectCollection("entry_rentplan");
            List<DynamicObject> executedPlans = rentPlan.stream().filter(f -> ExecuteStatusEnum.isExecuted(f.getString("executestatus"))).collect(Collectors.toList());
            if (EmptyUtil.isNoEmpty(executedPlans)) {
                //已付租金
                BigDecimal payedRent = executedPlans.stream().map(o -> o.getBigDecimal("principal")).reduce(BigDecimal::add).get();
                contract.set("payedrent", payedRent);
                //未付租金
                contract.set("unpayedrent", contract.getBigDecimal("amount").subtract(payedRent));
            } else {
                //已付租金
                contract.set("payedrent", 0);
                //未付租金
                contract.set("unpayedrent", 0);
            }
        }
    }

    /**
     * Returns the contract's credit limit use through CreditLimitServiceHelper only when a
     * creditlimit object is set; the null and false arguments are passed as they stand.
     */
    private void cancelCreditLimit(DynamicObject contract) {
        // 如果有信用额度，则退回相应的额度
        if (EmptyUtil.isNoEmpty(contract.getDynamicObject("creditlimit"))) {
            CreditLimitServiceHelper.cancelCreditLimit(contract, null, false);
        }
    }

}
