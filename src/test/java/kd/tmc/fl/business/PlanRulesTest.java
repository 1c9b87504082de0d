/*
 * Checks two helpers against the shared fixture data: how PayPlanUpdateHelper.updateReceiptPlan
 * spreads a contract's rent plan rows and interest over the receipts that drew on it, and which
 * edits ContractTransformHelper counts as a change to the pay plan or to the leasehold. The split
 * tests all go through splitPlans, so each one varies only the contract status, the init flag of
 * receipt 202 or the contract's starting rate. Expected amounts are passed to assertAmount as
 * decimal strings.
 */
package kd.tmc.fl.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fl.business.helper.ContractTransformHelper;
import kd.tmc.fl.business.helper.PayPlanUpdateHelper;

/**
 * 收款单计划的拆分规则与合同变更的比较规则
 */
public class PlanRulesTest extends Fixture {

    /**
     * Builds the two-receipt case. Receipt 202 is added with a draw of 1000 and the given init
     * flag, and receipt 201 is set to draw 1000 too, so both receipts weigh the same in the split.
     * The contract returned by executePlans gets the status under test only on this object,
     * without a save, before the helper runs on receipt 202.
     */
    private static List<DynamicObject> splitPlans(String contractStatus, boolean isInit) {
        // The flag is joined into the JSON text unquoted, so it reads as a JSON true or false
        // rather than a string.
        data("{'fl_receiptbill':[{'id':202,'sourcebillid':101,'drawamount':1000.00,'isinit':" + isInit
                + ",'createtime':'2026-02-01 09:00:00'}]}");
        DynamicObject receipt = load("fl_receiptbill", 201);
        receipt.set("drawamount", 1000);
        save(receipt);
        DynamicObject contract = executePlans("1");
        contract.set("contractstatus", contractStatus);
        // The tests below index the returned list as receipt 201 first and receipt 202 second.
        return PayPlanUpdateHelper.updateReceiptPlan(contract, load("fl_receiptbill", 202));
    }

    private static DynamicObjectCollection repay(DynamicObject receipt) {
        return receipt.getDynamicObjectCollection("repayplan_entry");
    }

    /**
     * With status C and equal draws, receipt 201 gets two repayment rows. A row is shared evenly:
     * 333.3333333 as drawn amount for 201 and as unpaid amount for 202. Receipt 202's first
     * interest row comes to 9.999999999, with no rounding remainder moved onto it as status D does
     * below.
     */
    @Test
    void receiptsShareEachPlanByDrawAmount() {
        List<DynamicObject> receipts = splitPlans("C", false);
        assertEquals(201L, receipts.get(0).getPkValue());
        assertEquals(2, repay(receipts.get(0)).size());
        assertAmount("333.3333333", repay(receipts.get(0)).get(0).get("exdrawamount"));
        assertAmount("333.3333333", repay(receipts.get(1)).get(0).get("enotrepayamount"));
        assertAmount("9.999999999", receipts.get(1).getDynamicObjectCollection("interest_entry").get(0).get("interestcalamount"));
    }

    /**
     * With status D the last receipt takes what the earlier one leaves. Its second row is
     * 666.6666667, which with 201's 333.3333333 makes exactly 1000. Its interest of 20.000000001
     * plus the 9.999999999 share asserted above makes 30.
     */
    @Test
    void settledContractGivesTheLastReceiptTheRemainder() {
        List<DynamicObject> receipts = splitPlans("D", false);
        assertAmount("333.3333333", repay(receipts.get(0)).get(1).get("exdrawamount"));
        assertAmount("666.6666667", repay(receipts.get(1)).get(1).get("exdrawamount"));
        assertAmount("20.000000001", receipts.get(1).getDynamicObjectCollection("interest_entry").get(0).get("interestcalamount"));
    }

    /**
     * The zero starting rate is saved first, because splitPlans takes the contract from
     * executePlans and not from this object. The init receipt then holds three repayment rows,
     * against two for a non-init receipt, and gets no interest rows at all.
     */
    @Test
    void initReceiptTakesAllPlansAndZeroRateNoInterest() {
        DynamicObject contract = contract();
        contract.set("startinterestrate", 0);
        save(contract);
        List<DynamicObject> receipts = splitPlans("C", true);
        assertEquals(3, repay(receipts.get(1)).size());
        assertTrue(receipts.get(1).getDynamicObjectCollection("interest_entry").isEmpty());
    }

    @Test
    void onlyExecutedPlansAndPushedLeaseholdsAreFixed() {
        DynamicObject contract = executePlans("1");
        // A deep copy of the contract without ids on the bill or its rows serves as the transform
        // bill compared with the stored contract.
        DynamicObject transform = Store.copy(contract, false);
        DynamicObjectCollection plans = transform.getDynamicObjectCollection("entry_rentplan");
        // Rewrapping the first row's pay date as a Timestamp of the same instant must not count as
        // a change, and neither must a new principal on the second row.
        plans.get(0).set("paydate", new Timestamp(plans.get(0).getDate("paydate").getTime()));
        plans.get(1).set("principal", 1);
        assertFalse(ContractTransformHelper.checkPayPlanChange(transform, contract));
        // A changed note on the first row is a change, and so is removing that row altogether.
        plans.get(0).set("notes", "改");
        assertTrue(ContractTransformHelper.checkPayPlanChange(transform, contract));
        plans.remove(0);
        assertTrue(ContractTransformHelper.checkPayPlanChange(transform, contract));

        // A different leasehold counts only once the contract has haspushcard set. A null
        // leasehold on the transform is not taken as a change, even then.
        transform.set("leasehold", "设备B");
        assertFalse(ContractTransformHelper.checkLeaseHoldChange(transform, contract));
        contract.set("haspushcard", true);
        assertTrue(ContractTransformHelper.checkLeaseHoldChange(transform, contract));
        transform.set("leasehold", null);
        assertFalse(ContractTransformHelper.checkLeaseHoldChange(transform, contract));
    }
}
