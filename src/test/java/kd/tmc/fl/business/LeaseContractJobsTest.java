/*
 * Checks lease contract operations: save totals, unaudit, init audit and unaudit, saving the plan
 * into receipt 201, pushing rent pay bills, and the submit, push and save validators. Tests change
 * contract 101 or receipt 201, sometimes add bills as JSON, and run the operation on ids or on an
 * unsaved in-memory contract. They then check stored bills or the exact ordered messages.
 * initContract prepares the state the init tests share.
 */
package kd.tmc.fl.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * 租赁合同与租金计划的操作
 */
public class LeaseContractJobsTest extends Fixture {

    @Test
    void saveSumsRents() {
        // Only the first of the three plans is executed.
        DynamicObject contract = executePlans("1");
        assertTrue(run("save", "fl_leasecontractbill", contract).isSuccess());
        DynamicObject saved = contract();
        // The totals come to 3090 in all, with 1045 for the executed first plan, leaving 3090 -
        // 1045 = 2045 unpaid.
        assertAmount("3090", saved.get("totalamt"));
        assertAmount("1045", saved.get("payedrent"));
        assertAmount("2045", saved.get("unpayedrent"));
    }

    @Test
    void unauditDeletesReceipts() {
        assertTrue(run("unaudit", "fl_leasecontractbill", 101L).isSuccess());
        // Unaudit deletes receipt 201 and returns the contract to status A.
        assertNull(load("fl_receiptbill", 201));
        assertEquals("A", contract().getString("billstatus"));
    }

    @Test
    void unauditRefusesInitContract() {
        DynamicObject contract = contract();
        // An init contract is refused by the receipt's init validator, and receipt 201 stays
        // audited.
        contract.set("isinit", true);
        save(contract);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.ReceiptBillIsInitValidator_1.loadKDString()),
                messages(run("unaudit", "fl_leasecontractbill", 101L)));
        assertEquals("C", load("fl_receiptbill", 201).getString("billstatus"));
    }

    private static DynamicObject initContract() {
        // Executes the first two plans, marks contract and receipt as init, and returns the
        // contract to status A before the init audit.
        DynamicObject contract = executePlans("1", "1");
        contract.set("isinit", true);
        contract.set("billstatus", "A");
        save(contract);
        DynamicObject receipt = load("fl_receiptbill", 201);
        receipt.set("isinit", true);
        save(receipt);
        return contract;
    }

    @Test
    void initAuditCreatesAuditedRentPays() {
        initContract();
        assertTrue(run("auditinit", "fl_leasecontractbill", 101L).isSuccess());
        List<DynamicObject> rentPays = all("fl_rentpaybill");
        // One rent pay bill per executed plan, two here. Each is audited, init, numbered with the
        // entity prefix, for 1000, and linked to receipt 201.
        assertEquals(2, rentPays.size());
        for (DynamicObject rentPay : rentPays) {
            assertEquals("C", rentPay.getString("billstatus"));
            assertTrue(rentPay.getBoolean("isinit"));
            assertTrue(rentPay.getString("billno").startsWith("FL_RENTPAYBILL-"));
            assertAmount("1000", rentPay.get("amount"));
            assertEquals(201L, rentPay.getDynamicObjectCollection("loans").get(0).getDynamicObject("e_loanbill").getPkValue());
        }
        // The second bill is dated at the second plan's pay date.
        assertEquals(date("2026-07-01"), rentPays.get(1).getDate("bizdate"));
    }

    @Test
    void initAuditFailureRollsBackRentPays() {
        initContract();
        // Contract 102 is init, with a zero rate and one executed plan but few other fields.
        data("{'fl_leasecontractbill':[{'id':102,'isinit':true,'org':{'id':1},'startinterestrate':0,"
                + "'entry_rentplan':[{'paydate':'2026-04-01','principal':10.00,'executestatus':'1'}]}]}");
        // Running both in one batch ends in the exception, and afterwards no rent pay bill is
        // left, not even contract 101's.
        assertThrows(ArrayIndexOutOfBoundsException.class, () -> run("auditinit", "fl_leasecontractbill", 101L, 102L));
        assertTrue(all("fl_rentpaybill").isEmpty());
    }

    @Test
    void initUnauditDeletesGeneratedBills() {
        initContract();
        // After the init setup, the second plan returns to unexecuted and the contract is audited
        // with credit limit 9.
        DynamicObject contract = executePlans("1", "0");
        contract.set("billstatus", "C");
        contract.set("creditlimit", Store.reference("cfm_creditlimit", 9L));
        save(contract);
        Store.delete("fl_leasefeeshare", 301L);
        // Adds bills around the contract: rent pay 601 on receipt 201, and an init interest bill
        // of the receipt. It also adds credit uses of 601, of 101 and of an unrelated bill 555,
        // plus a guarantee use of 601.
        data("{'fl_rentpaybill':[{'id':601,'isinit':true,'loancontractbill':{'id':101},'loans':[{'e_loanbill':{'id':201}}]}],"
                + "'cfm_interestbill':[{'id':901,'sourcebillid':201,'isinit':true}],"
                + "'cfm_creditlimituse':[{'id':1001,'billid':601,'usetype':'return'},{'id':1002,'billid':101,'usetype':'occupy'},"
                + "{'id':1003,'billid':555,'usetype':'occupy'}],"
                + "'gm_guaranteeuse':[{'id':1101,'billid':601,'usetype':'return'}]}");
        assertTrue(run("unauditinit", "fl_leasecontractbill", 101L).isSuccess());
        assertTrue(all("fl_receiptbill").isEmpty());
        assertTrue(all("fl_rentpaybill").isEmpty());
        assertTrue(all("cfm_interestbill").isEmpty());
        assertTrue(all("gm_guaranteeuse").isEmpty());
        // Only use 1003 survives, since its bill id is neither the contract nor its rent pay.
        assertEquals(Arrays.asList(1003L), Arrays.asList(all("cfm_creditlimituse").stream().map(DynamicObject::getPkValue).toArray()));
        assertAmount("1000", contract().get("payedrent"));
        assertAmount("2000", contract().get("unpayedrent"));
        assertEquals("A", contract().getString("billstatus"));
    }

    @Test
    void initUnauditRefusesLaterBills() {
        // Contract 102 is init and audited with its own init receipt 202; running it with 101
        // gives two messages.
        data("{'fl_leasecontractbill':[{'id':102,'isinit':true,'billstatus':'C'}],"
                + "'fl_receiptbill':[{'id':202,'isinit':true,'sourcebillid':102}]}");
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseContractInitUnAuditValidator_3.loadKDString(),
                FlBusinessResourceEnum.LeaseContractInitUnAuditValidator_0.loadKDString()),
                messages(run("unauditinit", "fl_leasecontractbill", 101L, 102L)));
        // The batch still unaudits contract 102, so one bill's refusal does not stop the other.
        assertEquals("A", load("fl_leasecontractbill", 102).getString("billstatus"));
        // With fee share 301 removed and receipt 201 made init, a non-init interest bill, then a
        // non-init rent pay bill from the receipt, each leave one message.
        Store.delete("fl_leasefeeshare", 301L);
        DynamicObject receipt = load("fl_receiptbill", 201);
        receipt.set("isinit", true);
        save(receipt);
        data("{'cfm_interestbill':[{'id':901,'sourcebillid':201,'isinit':false}]}");
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseContractInitUnAuditValidator_2.loadKDString()),
                messages(run("unauditinit", "fl_leasecontractbill", 101L)));
        data("{'fl_rentpaybill':[{'id':601,'isinit':false,'loans':[{'e_loanbill':{'id':201}}]}]}");
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseContractInitUnAuditValidator_1.loadKDString()),
                messages(run("unauditinit", "fl_leasecontractbill", 101L)));
    }

    @Test
    void savePlanRebuildsReceiptPlans() {
        // Saving the plan rebuilds receipt 201: one repay row per rent plan with principal 1000,
        // the third dated 2026-10-01, and interest 30 on the second interest row.
        assertTrue(run("saveplan", "fl_leasecontractbill", 101L).isSuccess());
        DynamicObject receipt = load("fl_receiptbill", 201);
        DynamicObjectCollection repay = receipt.getDynamicObjectCollection("repayplan_entry");
        assertEquals(3, repay.size());
        assertAmount("1000", repay.get(0).get("exdrawamount"));
        assertEquals(date("2026-10-01"), repay.get(2).getDate("exrepaymentdate"));
        assertAmount("30", receipt.getDynamicObjectCollection("interest_entry").get(1).get("interestcalamount"));
    }

    @Test
    void pushRentPayAuditsFirstDuePlan() {
        // With the first plan executed, the second plan is the first one due.
        executePlans("1");
        DynamicObject receipt = load("fl_receiptbill", 201);
        // A receipt that is not audited makes the push throw a business exception instead of
        // returning messages.
        receipt.set("billstatus", "B");
        save(receipt);
        assertEquals("回款单多对一下推租金支付单异常，请检查！",
                assertThrows(KDBizException.class, () -> run("pushrentpay", "fl_leasecontractbill", 101L)).getMessage());
        receipt.set("billstatus", "C");
        save(receipt);
        OperateOption option = OperateOption.create();
        // billstatus_param set to C yields an audited rent pay; without it the bill stays in
        // status A, as the next test shows.
        option.setVariableValue("billstatus_param", "C");
        assertTrue(run(option, "pushrentpay", "fl_leasecontractbill", 101L).isSuccess());
        DynamicObject rentPay = all("fl_rentpaybill").get(0);
        assertEquals("C", rentPay.getString("billstatus"));
        assertEquals(date("2026-07-01"), rentPay.getDate("bizdate"));
        // Amounts come from the second plan: principal 1000, interest 30.
        assertAmount("1000", rentPay.getDynamicObjectCollection("loans").get(0).get("e_repayamount"));
        assertAmount("30", rentPay.getDynamicObjectCollection("loans").get(0).get("e_actintamt"));
        assertEquals("1", contract().getDynamicObjectCollection("entry_rentplan").get(1).getString("executestatus"));
    }

    @Test
    void pushRentPaySharesAmountsOverReceiptsAndStopsAtSave() {
        // A second audited receipt 202 draws 2000 while receipt 201 is cut to 1000, so the first
        // plan is shared 1:2.
        data("{'fl_receiptbill':[{'id':202,'billstatus':'C','sourcebillid':101,'loancontractbill':{'id':101},"
                + "'org':{'id':1},'currency':{'id':1,'amtprecision':2},'drawamount':2000.00}]}");
        DynamicObject receipt = load("fl_receiptbill", 201);
        receipt.set("drawamount", 1000);
        save(receipt);
        assertTrue(run("pushrentpay", "fl_leasecontractbill", 101L).isSuccess());
        List<DynamicObject> rentPays = all("fl_rentpaybill");
        assertEquals(1, rentPays.size());
        assertEquals("A", rentPays.get(0).getString("billstatus"));
        DynamicObjectCollection loans = rentPays.get(0).getDynamicObjectCollection("loans");
        // The first loan row gets 1000 × 1000 / 3000 = 333.33 and the second gets 666.67, summing
        // to 1000.
        assertAmount("333.33", loans.get(0).get("e_repayamount"));
        assertAmount("666.67", loans.get(1).get("e_repayamount"));
        // The first plan's interest is 45 (rent 1045 less principal 1000), and 45 × 1/3 = 15.
        assertAmount("15", loans.get(0).get("e_actintamt"));
        assertEquals("1", loans.get(1).getString("e_ispayinst"));
    }

    @Test
    void pushRentPayValidators() {
        // An unaudited contract drawing 2000 with every plan executed gives three messages, from
        // the contract and plan validators.
        DynamicObject contract = contract();
        contract.set("drawamount", 2000);
        contract.set("billstatus", "B");
        contract.getDynamicObjectCollection("entry_rentplan").forEach(p -> p.set("executestatus", "1"));
        save(contract);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseContractPayRentValidator_1.loadKDString(),
                FlBusinessResourceEnum.RentPlanPushRentPayValidator_1.loadKDString(),
                FlBusinessResourceEnum.RentPlanPushRentPayValidator_2.loadKDString()),
                messages(run("pushrentpay", "fl_leasecontractbill", 101L)));
    }

    @Test
    void pushRentPayRefusesOpenBillsOfContract() {
        // Contract 101 already has a rent pay awaiting confirmation, a receipt in currency 2 and a
        // contract apply still in handling.
        data("{'fl_rentpaybill':[{'id':601,'loancontractbill':{'id':101},'confirmstatus':'yetconfirm'}],"
                + "'fl_receiptbill':[{'id':202,'billstatus':'C','loancontractbill':{'id':101},'currency':{'id':2}}],"
                + "'fl_contract_apply':[{'id':801,'loancontractbill':{'id':101},'bizstatus':'handing'}]}");
        assertEquals(Arrays.asList(FlBusinessResourceEnum.RentPlanPushRentPayValidator_3.loadKDString(),
                FlBusinessResourceEnum.RentPlanPushRentPayValidator_4.loadKDString()),
                messages(run("pushrentpay", "fl_leasecontractbill", 101L)));
        // A further rent pay 602 with no status fields adds another message to the list.
        data("{'fl_rentpaybill':[{'id':602,'loancontractbill':{'id':101}}]}");
        assertTrue(messages(run("pushrentpay", "fl_leasecontractbill", 101L))
                .contains(FlBusinessResourceEnum.RentPlanPushRentPayValidator_5.loadKDString()));
    }

    @Test
    void submitChecksGuaranteeAndRepurchase() {
        DynamicObject contract = contract();
        // The guarantee field is a comma-delimited list; none combined with ensure, plus a
        // repurchase of 3000.01, give two messages.
        contract.set("guarantee", ",none,ensure,");
        contract.set("repurchaseamt", 3000.01);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.GuaranteeWayValidator_0.loadKDString(),
                FlBusinessResourceEnum.LeaseContractSubmitValidator_1.loadKDString()),
                messages(run("submit", "fl_leasecontractbill", contract)));
    }

    @Test
    void submitAsksGuaranteeContractOnlyForInitDebtRelatedOrg() {
        DynamicObject contract = contract();
        contract.set("guarantee", ",ensure,");
        // Ensure passes on an init contract until isrelatedebt is set for org 1 under gm; a
        // guarantee contract row then satisfies it.
        contract.set("isinit", true);
        assertTrue(run("submit", "fl_leasecontractbill", contract).isSuccess());
        data("{'tmc_appparam':[{'id':1201,'appid':'gm','orgid':1,'key':'isrelatedebt','value':true}]}");
        assertEquals(Arrays.asList(FlBusinessResourceEnum.GuaranteeWayValidator_1.loadKDString()),
                messages(run("submit", "fl_leasecontractbill", contract)));
        // The submit runs on the in-memory contract, so the added row is checked without being
        // saved.
        contract.getDynamicObjectCollection("entry_gcontract").addNew().set("gcontract", Store.reference("gm_contract", 5L));
        assertTrue(run("submit", "fl_leasecontractbill", contract).isSuccess());
    }

    @Test
    void pushRealCardChecks() {
        DynamicObject contract = contract();
        // The fixture contract can push a real card. Status B, the pushed flag and an existing
        // card 801 as leasehold together give three messages.
        assertTrue(run("pushrealcard", "fl_leasecontractbill", contract).isSuccess());
        contract.set("billstatus", "B");
        contract.set("haspushcard", true);
        contract.set("leaseholdid", 801L);
        data("{'fa_card_real':[{'id':801}]}");
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseContractPushRealCardValidator_0.loadKDString(),
                FlBusinessResourceEnum.LeaseContractPushRealCardValidator_1.loadKDString(),
                FlBusinessResourceEnum.LeaseContractPushRealCardValidator_2.loadKDString()),
                messages(run("pushrealcard", "fl_leasecontractbill", contract)));
    }

    @Test
    void savePlanRefusesSettledContractAndMissingContract() {
        DynamicObject contract = contract();
        // Without a contract reference the plan save is refused, but the ordinary save passes.
        contract.set("contract", null);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.RentPlanBillSaveValidator_0.loadKDString()),
                messages(run("saveplan", "fl_leasecontractbill", contract)));
        assertTrue(run("save", "fl_leasecontractbill", contract).isSuccess());
        // Contract status D refuses save; with C and no rent plans, two other messages follow.
        contract.set("contractstatus", "D");
        assertEquals(Arrays.asList(FlBusinessResourceEnum.RentPlanBillSaveValidator_18.loadKDString()),
                messages(run("save", "fl_leasecontractbill", contract)));
        contract.set("contractstatus", "C");
        contract.getDynamicObjectCollection("entry_rentplan").clear();
        assertEquals(Arrays.asList(FlBusinessResourceEnum.RentPlanBillSaveValidator_1.loadKDString(),
                FlBusinessResourceEnum.RentPlanBillSaveValidator_2.loadKDString()),
                messages(run("save", "fl_leasecontractbill", contract)));
    }

    @Test
    void savePlanChecksEachRow() {
        // Makes faults on each row. Row 1's rent becomes 1040, and row 2 starts on 2026-03-31 and
        // pays on 2026-04-01. Row 3's account is closed, classified C, in currency 2 and owned by
        // company 2. The rate is zero.
        DynamicObject contract = executePlans("0", "1");
        DynamicObjectCollection plans = contract.getDynamicObjectCollection("entry_rentplan");
        plans.get(0).set("rentamt", 1040);
        plans.get(1).set("startrevdate", date("2026-03-31"));
        plans.get(1).set("paydate", date("2026-04-01"));
        DynamicObject account = plans.get(2).getDynamicObject("payacct");
        account.set("acctstatus", "closed");
        account.set("acctclassify", "C");
        account.getDynamicObjectCollection("currency").get(0).set("fbasedataid", Store.reference("bd_currency", 2L));
        contract.set("startinterestrate", 0);
        data("{'bd_accountbanks':[{'id':501,'company':{'id':2}}]}");
        // Messages come one per row, with each row's reasons joined into one text.
        assertEquals(Arrays.asList(
                FlBusinessResourceEnum.RentPlanBillSaveValidator_12.loadKDString(1,
                        FlBusinessResourceEnum.RentPlanBillSaveValidator_10.loadKDString()
                                + FlBusinessResourceEnum.RentPlanBillSaveValidator_7.loadKDString()
                                + FlBusinessResourceEnum.RentPlanBillSaveValidator_13.loadKDString()
                                + FlBusinessResourceEnum.RentPlanBillSaveValidator_16.loadKDString()),
                FlBusinessResourceEnum.RentPlanBillSaveValidator_12.loadKDString(2,
                        FlBusinessResourceEnum.RentPlanBillSaveValidator_9.loadKDString()
                                + FlBusinessResourceEnum.RentPlanBillSaveValidator_17.loadKDString()
                                + FlBusinessResourceEnum.RentPlanBillSaveValidator_7.loadKDString()
                                + FlBusinessResourceEnum.RentPlanBillSaveValidator_13.loadKDString()),
                FlBusinessResourceEnum.RentPlanBillSaveValidator_12.loadKDString(3,
                        FlBusinessResourceEnum.RentPlanBillSaveValidator_7.loadKDString()
                                + FlBusinessResourceEnum.RentPlanBillSaveValidator_23.loadKDString()
                                + FlBusinessResourceEnum.RentPlanBillSaveValidator_13.loadKDString()
                                + FlBusinessResourceEnum.RentPlanBillSaveValidator_14.loadKDString()
                                + FlBusinessResourceEnum.RentPlanBillSaveValidator_15.loadKDString())),
                messages(run("save", "fl_leasecontractbill", contract)));
        // The refused save stores nothing, so the contract still has no total.
        assertNull(contract().get("totalamt"));
    }
}
