/*
 * Runs operations on receipts, rent payment applies and rent payment bills through run, then reads
 * the stored bills back to check their effects. The tests cover how submitting a receipt splits
 * the plans not yet executed and which validator messages stop save, submit or audit. They also
 * cover how an apply is pushed into a rent payment bill, and how audit and unaudit move plan,
 * receipt and contract amounts forward and back. Each test first lays down its bills as JSON
 * through data or the rentPay helper. Message lists are compared whole, so an extra message fails
 * a test as surely as a missing one.
 */
package kd.tmc.fl.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * 收款单、租金付款申请与租金付款单的操作
 */
public class RentPayJobsTest extends Fixture {

    /**
     * Receipt 202 draws 1500 on contract 101, which it names both as sourcebillid and as the
     * loancontractbill reference. The tests that use it store it with data before running an
     * operation on id 202.
     */
    private static final String RECEIPT_202 = "{'fl_receiptbill':[{'id':202,'sourcebillid':101,'loancontractbill':{'id':101},"
            + "'org':{'id':1},'drawamount':1500.00,'createtime':'2026-02-01 09:00:00'}]}";

    /**
     * After executePlans("1"), two unexecuted plan rows are left for submitting 202 to split.
     * Billstatus becomes B and the first row takes 500 of the 1500 drawn. The second repayment row
     * stays at repaystate 0, and the second interest row carries 7.5 with interestseq 2.
     */
    @Test
    void receiptSubmitSplitsUnexecutedPlans() {
        executePlans("1");
        data(RECEIPT_202);
        assertTrue(run("submit", "fl_receiptbill", 202L).isSuccess());
        DynamicObject receipt = load("fl_receiptbill", 202);
        assertEquals("B", receipt.getString("billstatus"));
        DynamicObjectCollection repay = receipt.getDynamicObjectCollection("repayplan_entry");
        assertEquals(2, repay.size());
        assertAmount("500", repay.get(0).get("exdrawamount"));
        assertEquals(date("2026-07-01"), repay.get(0).getDate("exrepaymentdate"));
        assertEquals("0", repay.get(1).getString("repaystate"));
        DynamicObjectCollection interest = receipt.getDynamicObjectCollection("interest_entry");
        assertAmount("7.5", interest.get(1).get("interestcalamount"));
        assertEquals(2, interest.get(1).getInt("interestseq"));
    }

    @Test
    void receiptRefusesDirectFinanceLease() {
        // The contract's finance product is switched to financelease and saved before the receipt
        // is stored, so the save validator sees the changed product. The failed save returns that
        // one message and nothing else.
        DynamicObject contract = contract();
        contract.getDynamicObject("finproduct").set("financeleasetype", "financelease");
        save(contract);
        data(RECEIPT_202);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.ReceiptBillCommonValidator_0.loadKDString()),
                messages(run("save", "fl_receiptbill", 202L)));
    }

    @Test
    void applyPushesSavedRentPays() {
        // Apply 401 asks for 1000 of principal and 45 of interest, 1045 in all, against receipt
        // 201.
        data("{'fl_rentpay_apply':[{'id':401,'loancontractbill':{'id':101},'org':{'id':1},'currency':{'id':1},"
                + "'amount':1000.00,'instamt':45.00,'totalamt':1045.00,'prerepaydate':'2026-04-01',"
                + "'loans':[{'e_loanbill':{'id':201},'e_repayamount':1000.00,'e_preintamt':45.00}]}]}");
        // push2rentpay must create exactly one rent payment bill. It is dated from prerepaydate,
        // carries totalamt 1045 and the same contract, and has a loan row that keeps receipt 201
        // and the 45 of interest.
        assertTrue(run("push2rentpay", "fl_rentpay_apply", 401L).isSuccess());
        List<DynamicObject> rentPays = all("fl_rentpaybill");
        assertEquals(1, rentPays.size());
        DynamicObject rentPay = rentPays.get(0);
        assertEquals(date("2026-04-01"), rentPay.getDate("bizdate"));
        assertAmount("1045", rentPay.get("totalamt"));
        assertEquals(101L, rentPay.getDynamicObject("loancontractbill").getPkValue());
        DynamicObject loan = rentPay.getDynamicObjectCollection("loans").get(0);
        assertEquals(201L, loan.getDynamicObject("e_loanbill").getPkValue());
        assertAmount("45", loan.get("e_preintamt"));
    }

    @Test
    void applySubmitNeedsSelectedRentPay() {
        // An apply with amount 0 and no loans rows is refused on submit with only the message
        // asserted here.
        data("{'fl_rentpay_apply':[{'id':401,'org':{'id':1},'currency':{'id':1},'amount':0,'prerepaydate':'2026-04-01'}]}");
        assertEquals(Arrays.asList("请进行租金支付选单。"), messages(run("submit", "fl_rentpay_apply", 401L)));
    }

    /**
     * Runs saveplan on contract 101, then stores rent payment 601 as already submitted (billstatus
     * B). Amount is the bill total and repayAmount the repayment on receipt 201. Both are joined
     * into the JSON unquoted so they read as numbers, which lets the tests set them apart.
     */
    private static void rentPay(String amount, String repayAmount) {
        run("saveplan", "fl_leasecontractbill", 101L);
        data("{'fl_rentpaybill':[{'id':601,'billstatus':'B','loancontractbill':{'id':101},'bizdate':'2026-04-01',"
                + "'amount':" + amount + ",'loans':[{'e_loanbill':{'id':201},'e_repayamount':" + repayAmount + "}]}]}");
    }

    @Test
    void auditExecutesPlan() {
        // Paying 1000 on receipt 201 executes the first plan: payedrent becomes 1045 and
        // unpayedrent 2045, together 3090, the unpaid total that unaudit restores. Receipt 201's
        // first repayment row and first interest row turn to 1, while its second repayment row
        // stays 0.
        rentPay("1000.00", "1000.00");
        assertTrue(run("audit", "fl_rentpaybill", 601L).isSuccess());
        DynamicObject contract = contract();
        assertEquals("1", contract.getDynamicObjectCollection("entry_rentplan").get(0).getString("executestatus"));
        assertAmount("1045", contract.get("payedrent"));
        assertAmount("2045", contract.get("unpayedrent"));
        DynamicObject receipt = load("fl_receiptbill", 201);
        assertEquals("1", receipt.getDynamicObjectCollection("repayplan_entry").get(0).getString("repaystate"));
        assertEquals("0", receipt.getDynamicObjectCollection("repayplan_entry").get(1).getString("repaystate"));
        assertEquals("1", receipt.getDynamicObjectCollection("interest_entry").get(0).getString("intstate"));
    }

    @Test
    void unauditRevertsPlan() {
        // Unaudit after audit must undo the effects the audit test checks and send the rent
        // payment back to billstatus A.
        rentPay("1000.00", "1000.00");
        run("audit", "fl_rentpaybill", 601L);
        assertTrue(run("unaudit", "fl_rentpaybill", 601L).isSuccess());
        DynamicObject contract = contract();
        assertEquals("0", contract.getDynamicObjectCollection("entry_rentplan").get(0).getString("executestatus"));
        assertAmount("0", contract.get("payedrent"));
        assertAmount("3090", contract.get("unpayedrent"));
        DynamicObject receipt = load("fl_receiptbill", 201);
        assertEquals("0", receipt.getDynamicObjectCollection("repayplan_entry").get(0).getString("repaystate"));
        assertEquals("0", receipt.getDynamicObjectCollection("interest_entry").get(0).getString("intstate"));
        assertEquals("A", load("fl_rentpaybill", 601).getString("billstatus"));
    }

    @Test
    void auditRefusesAmountOffPlan() {
        // A bill amount of 900 against a repayment of 1000 fails audit with only the audit
        // validator's message. Setting isinit then lets the same bill through.
        rentPay("900.00", "1000.00");
        assertEquals(Arrays.asList(FlBusinessResourceEnum.RentPayBillAuditValidator_0.loadKDString()),
                messages(run("audit", "fl_rentpaybill", 601L)));
        DynamicObject rentPay = load("fl_rentpaybill", 601);
        // run is given only the id 601, so the flag has to be saved before the second audit can
        // see it.
        rentPay.set("isinit", true);
        save(rentPay);
        assertTrue(run("audit", "fl_rentpaybill", 601L).isSuccess());
    }

    @Test
    void submitRefusesAmountOverRepayments() {
        // A bill amount of 1000.01, one cent above the 1000.00 repaid, is enough for submit to
        // fail with only the submit validator's message.
        rentPay("1000.01", "1000.00");
        assertEquals(Arrays.asList(FlBusinessResourceEnum.RentPayBillSubmitValidator_0.loadKDString()),
                messages(run("submit", "fl_rentpaybill", 601L)));
    }
}
