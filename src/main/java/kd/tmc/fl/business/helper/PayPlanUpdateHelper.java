/*
 * Writes rent payment results back into lease contracts and receipt bills, and rebuilds receipt
 * bills' principal and interest schedules from a contract's rent plan. updateContractRentPayPlan
 * loads contracts through loadContracts, marks one rent plan row per bill through writeBackPlan,
 * recomputes paid and unpaid rent, then saves. updateReceiptPayPlan marks receipt plan rows whose
 * dates equal each bill's business date, then saves. updateReceiptPlan gathers a contract's
 * receipts, drops their rows in state "0", and appends new rows split by each receipt's draw
 * amount share; it saves nothing and returns the list to its caller.
 */
package kd.tmc.fl.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.common.enums.BillStatusEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;
import kd.tmc.fl.common.enums.FinanceLeaseTypeEnum;

public class PayPlanUpdateHelper {
    /**
     * 更新租金支付计划
     */
    public static void updateContractRentPayPlan(DynamicObject[] rentPayBills, String executeStatus) {
        //1、获取租赁合同
        Map<Object, DynamicObject> contractMap = PayPlanUpdateHelper.loadContracts(rentPayBills);
        // A contract is added once per bill that finds it, so a contract shared by several bills
        // can appear more than once in the saved array.
        List<DynamicObject> writeBackContracts = new ArrayList<>();
        //2、更新租赁合同租金支付计划
        for (DynamicObject rentPayBill : rentPayBills) {
            // Bills whose contract was not among the loaded contracts get no contract here and are
            // skipped.
            DynamicObject contract = contractMap.get(rentPayBill.getDynamicObject("loancontractbill").getPkValue());
            if (EmptyUtil.isNoEmpty(contract)) {
                // The map holds one instance per contract, so status changes from several bills
                // build up on the same object before the save.
                PayPlanUpdateHelper.writeBackPlan(rentPayBill, contract, executeStatus);
                writeBackContracts.add(contract);
            }
        }
        //3、保存租赁合同数据
        if (EmptyUtil.isNoEmpty(writeBackContracts)) {
            TmcDataServiceHelper.save(writeBackContracts.toArray(new DynamicObject[0]));
        }
    }

    public static void updateReceiptPayPlan(DynamicObject[] rentPayBills, String executeStatus) {
        //1、获取收款单
        List<Object> receiptBillIds = new ArrayList<>();
        for (DynamicObject rentPayBill : rentPayBills) {
            // Receipt ids from every loan entry of every bill are gathered into a single "in"
            // query.
            DynamicObjectCollection entry = rentPayBill.getDynamicObjectCollection("loans");
            receiptBillIds.addAll(entry.stream().map(v -> v.getDynamicObject("e_loanbill").getPkValue()).collect(Collectors.toList()));
        }
        String queryFields = "id,repayplan_entry,exrepaymentdate,repaystate,interest_entry,interesdate,intstate";
        DynamicObject[] receiptBills = TmcDataServiceHelper.load("fl_receiptbill", queryFields, new QFilter[]{
                new QFilter("id", "in", receiptBillIds)
        });
        // Keys are primary keys of loaded bills, so each key appears once and toMap sees no
        // duplicates.
        Map<Object, DynamicObject> dataMap = Arrays.stream(receiptBills)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        //2、更新收款单租金支付计划
        for (DynamicObject rentPayBill : rentPayBills) {
            Date payDate = rentPayBill.getDate("bizdate");
            DynamicObjectCollection loans = rentPayBill.getDynamicObjectCollection("loans");
            // Ids that did not load are dropped; a receipt named by several bills is updated once
            // per bill, each time with that bill's date.
            loans.stream()
                    .map(v -> dataMap.get(v.getDynamicObject("e_loanbill").getPkValue()))
                    .filter(EmptyUtil::isNoEmpty)
                    .forEach(r -> writeBackReceipt(payDate, r, executeStatus));
        }
        //3、保存收款单数据
        if (EmptyUtil.isNoEmpty(receiptBills)) {
            // Every loaded receipt is written, including those in which no row matched.
            SaveServiceHelper.update(receiptBills);
        }
    }

    /**
     * @param payDate       支付日期
     * @param receiptBill   收款单
     * @param executeStatus 状态
     */
    private static void writeBackReceipt(Date payDate, DynamicObject receiptBill, String executeStatus) {
        //更新本金计划
        DynamicObjectCollection rePayPlans = receiptBill.getDynamicObjectCollection("repayplan_entry");
        // Only the first row whose expected repayment date equals payDate is changed;
        // Date.compareTo includes the time of day, so the same day at another time does not match.
        for (DynamicObject rePayPlan : rePayPlans) {
            if (rePayPlan.getDate("exrepaymentdate").compareTo(payDate) == 0) {
                rePayPlan.set("repaystate", executeStatus);
                break;
            }
        }
        //更新利息计划
        DynamicObjectCollection instPlans = receiptBill.getDynamicObjectCollection("interest_entry");
        // Same first-match rule as the principal rows, applied to the interest date.
        for (DynamicObject instPlan : instPlans) {
            if (instPlan.getDate("interesdate").compareTo(payDate) == 0) {
                instPlan.set("intstate", executeStatus);
                break;
            }
        }
    }

    public static Map<Object, DynamicObject> loadContracts(DynamicObject[] rentPayBills) {
        // Bills with no contract reference are skipped, so the query only gets real ids.
        Object[] contractBillIds = Arrays.stream(rentPayBills).map(v -> v.getDynamicObject("loancontractbill"))
                .filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue)
                .toArray();
        // The field list covers the rent plan entry fields that writeBackPlan reads and sets.
        String queryFields = "startrevdate,endrevdate,startinterestrate,amount,intamt,payacct,principal,notes,contractstatus,paydate,payedrent,unpayedrent,totalamt,entry_rentplan,paydate,rentamt,executestatus";
        DynamicObject[] contracts = TmcDataServiceHelper.load("fl_leasecontractbill", queryFields, new QFilter[]{new QFilter("id", "in", contractBillIds)});
        return Arrays.stream(contracts).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
    }


    public static boolean isFinLeaseTypeContract(Object contractId) {
        // Only the finance product is loaded; the result is true only when a product is set and
        // its financeleasetype passes FinanceLeaseTypeEnum.isFinanceLease.
        DynamicObject contract = TmcDataServiceHelper.loadSingle("fl_leasecontractbill", "finproduct", new QFilter("ID", "=", contractId).toArray());
        DynamicObject finProduct = contract.getDynamicObject("finproduct");
        if(EmptyUtil.isEmpty(finProduct)) {
            return false;
        }

        String finLeaseType =  finProduct.getString("financeleasetype");
        return FinanceLeaseTypeEnum.isFinanceLease(finLeaseType);
    }

    /**
     * 根据租赁合同未执行的租金计划重新生成收款单的还本、付息计划
     */
    public static List<DynamicObject> updateReceiptPlan(DynamicObject contractBill, DynamicObject receiptBill) {
        DynamicObjectCollection plans = contractBill.getDynamicObjectCollection("entry_rentplan");
        List<DynamicObject> planList = plans.stream()
                .filter(r -> ExecuteStatusEnum.isUnExecuted(r.getString("executestatus")))
                .collect(Collectors.toList());
        // With no unexecuted rent plan rows, nothing is loaded or changed and an empty list is
        // returned, even when receiptBill is an initial bill.
        if (EmptyUtil.isEmpty(planList)) {
            return new ArrayList<>();
        }
        // loadReceipts excludes receiptBill, so adding it next does not list it twice.
        List<DynamicObject> receiptList = loadReceipts(contractBill, receiptBill);
        if (null != receiptBill) {
            receiptList.add(receiptBill);
            //期初单据使用全部租金计划
            if (receiptBill.getBoolean("isinit")) {
                // An initial bill switches every receipt in the list to all plan rows, executed
                // ones included.
                planList = new ArrayList<>(plans);
            }
        }
        //移除未执行的还本、付息计划
        receiptList.forEach(v -> v.getDynamicObjectCollection("repayplan_entry")
                .removeIf(r -> StringUtils.equals(r.getString("repaystate"), "0")));
        receiptList.forEach(v -> v.getDynamicObjectCollection("interest_entry")
                .removeIf(r -> StringUtils.equals(r.getString("intstate"), "0")));
        // Sorting by creation time makes the most recently created receipt the last one, which
        // takes the remainder when the contract is settled.
        receiptList.sort(Comparator.comparing(r -> r.getDate("createtime")));
        BigDecimal amount = contractBill.getBigDecimal("amount");
        BigDecimal startInstRate = contractBill.getBigDecimal("startinterestrate");
        boolean isSettled = StringUtils.equals(contractBill.getString("contractstatus"), "D");
        for (DynamicObject plan : planList) {
            genRePayPlan(plan, receiptList, amount, isSettled);
            // A zero starting interest rate means no interest rows are generated for any plan.
            if (startInstRate.compareTo(BigDecimal.ZERO) != 0) {
                genInstPlan(plan, receiptList, amount, isSettled);
            }
        }
        return receiptList;
    }

    /**
     * 按提款金额占比拆分本金，生成还本计划
     */
    private static void genRePayPlan(DynamicObject plan, List<DynamicObject> receiptList, BigDecimal amount, boolean isSettled) {
        BigDecimal principal = plan.getBigDecimal("principal");
        BigDecimal residueAmt = principal;
        int len = receiptList.size();
        for (int index = 0; index < len; index++) {
            DynamicObject receipt = receiptList.get(index);
            // divide(amount, HALF_UP) keeps the scale of drawamount: 300.00/900.00 gives 0.33, so
            // a principal of 1000 gives 330.0000, but 300/900 at scale 0 gives 0.
            BigDecimal ratio = receipt.getBigDecimal("drawamount").divide(amount, RoundingMode.HALF_UP);
            DynamicObject addNew = receipt.getDynamicObjectCollection("repayplan_entry").addNew();
            //已结清时最后一张单据取剩余金额
            BigDecimal payAmt = index == len - 1 && isSettled ? residueAmt : principal.multiply(ratio);
            // A negative amount, for example a remainder that earlier shares used up, is set to
            // zero.
            payAmt = payAmt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : payAmt;
            addNew.set("exrepaymentdate", plan.getDate("paydate"));
            addNew.set("exdrawamount", payAmt);
            addNew.set("erepayamount", BigDecimal.ZERO);
            addNew.set("enotrepayamount", payAmt);
            addNew.set("repaystate", "0");
            addNew.set("repayaccount", plan.getDynamicObject("payacct"));
            addNew.set("repaymentdesc", plan.getString("notes"));
            // The remainder tracks the principal minus every amount assigned so far in this plan.
            residueAmt = residueAmt.subtract(payAmt);
        }
    }

    /**
     * 按提款金额占比拆分利息，生成付息计划
     */
    private static void genInstPlan(DynamicObject plan, List<DynamicObject> receiptList, BigDecimal amount, boolean isSettled) {
        BigDecimal intAmt = plan.getBigDecimal("intamt");
        BigDecimal residueAmt = intAmt;
        int len = receiptList.size();
        for (int index = 0; index < len; index++) {
            DynamicObject receipt = receiptList.get(index);
            BigDecimal ratio = receipt.getBigDecimal("drawamount").divide(amount, RoundingMode.HALF_UP);
            DynamicObjectCollection entry = receipt.getDynamicObjectCollection("interest_entry");
            DynamicObject addNew = entry.addNew();
            //已结清时最后一张单据取剩余金额
            BigDecimal payInstAmt = index == len - 1 && isSettled ? residueAmt : intAmt.multiply(ratio);
            payInstAmt = payInstAmt.compareTo(BigDecimal.ZERO) < 0 ? BigDecimal.ZERO : payInstAmt;
            addNew.set("intway", "payprinandinte");
            // The size is read after addNew, so the new row counts itself: with two kept rows the
            // new one gets sequence 3.
            addNew.set("interestseq", entry.size());
            addNew.set("intstartdate", plan.getDate("startrevdate"));
            addNew.set("intenddate", plan.getDate("endrevdate"));
            addNew.set("interesdate", plan.getDate("paydate"));
            addNew.set("interestcalamount", payInstAmt);
            addNew.set("intstate", "0");
            addNew.set("instdescription", plan.getString("notes"));
            addNew.set("intaccount", plan.getDynamicObject("payacct"));
            residueAmt = residueAmt.subtract(payInstAmt);
        }
    }

    /**
     * 是否没在合同区间范围内
     */
    public static boolean isNotBetweenDate(DynamicObject leaseContract, Date date) {
        // The range is inclusive: a date equal to startdate or enddate is inside. A null date
        // counts as outside.
        if (null != date) {
            Date startDate = leaseContract.getDate("startdate");
            Date endDate = leaseContract.getDate("enddate");
            return startDate.compareTo(date) > 0 || endDate.compareTo(date) < 0;
        }
        return true;
    }

    /**
     * 获取合同下非暂存状态的其他收款单
     */
    private static List<DynamicObject> loadReceipts(DynamicObject contractBill, DynamicObject receiptBill) {
        String queryFields = "bizdate,interest_entry,createtime,repayplan_entry,drawamount,exrepaymentdate,exdrawamount,erepayamount,enotrepayamount,isinit,repaystate,repaymentdesc,repayaccount,intway,interestseq,intstartdate,intenddate,interesdate,interestcalamount,intstate,instdescription,intaccount";
        // Selects the contract's other receipts by source bill id, leaving out draft bills and the
        // receipt being edited.
        QFilter qFilter = new QFilter("sourcebillid", "=", contractBill.getPkValue());
        qFilter.and("billstatus", "!=", BillStatusEnum.SAVE.getValue());
        if (null != receiptBill) {
            qFilter.and("id", "!=", receiptBill.getPkValue());
        }
        return Arrays.stream(TmcDataServiceHelper.load("fl_receiptbill", queryFields, new QFilter[]{qFilter}))
                .collect(Collectors.toList());
    }

    private static void writeBackPlan(DynamicObject rentPayBill, DynamicObject contract, String executeStatus) {
        Date payDate = rentPayBill.getDate("bizdate");
        //更新租赁合同租金计划
        DynamicObjectCollection rentPlans = contract.getDynamicObjectCollection("entry_rentplan");
        for (DynamicObject rentPlan : rentPlans) {
            // A row matches only when both the date and the bill amount equal to the plan
            // principal agree; if none match, no status changes but the totals below are still
            // recomputed.
            if (payDate.compareTo(rentPlan.getDate("paydate")) == 0 && rentPayBill.getBigDecimal("amount").compareTo(rentPlan.getBigDecimal("principal")) == 0) {
                rentPlan.set("executestatus", executeStatus);
                break;
            }
        }
        //已付租金=sum（已执行租金计划）租金
        BigDecimal payedRent = rentPlans.stream()
                .filter(v -> ExecuteStatusEnum.isExecuted(v.getString("executestatus")))
                .map(r -> r.getBigDecimal("rentamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        contract.set("payedrent", payedRent);
        //未付租金=sum（未执行租金计划）租金
        BigDecimal unPayedRent = rentPlans.stream()
                .filter(v -> ExecuteStatusEnum.isUnExecuted(v.getString("executestatus")))
                .map(r -> r.getBigDecimal("rentamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        contract.set("unpayedrent", unPayedRent);
    }

}
