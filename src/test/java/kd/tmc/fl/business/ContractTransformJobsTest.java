/*
 * Tests submit, audit and unaudit of lease contract change bills against the fixture's contract
 * 101 and receipt 201. Each test writes a change bill as single-quoted JSON through transform and
 * row. It may first alter the contract, then runs one operation. It then checks either the
 * contract and receipt afterwards, or the exact ordered list of loaded validation messages.
 */
package kd.tmc.fl.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * 租赁合同变更单的操作
 */
public class ContractTransformJobsTest extends Fixture {

    /**
     * Every generated rent plan row points its pay account at bank account 501.
     */
    private static final String ACCOUNT = "'payacct':{'id':501}";

    /** 变更单701：两期租金计划，金额3000，利率5，租赁物“设备B” */
    private static void transform(String status, String amount, String... rows) {
        transform(701, status, amount, rows);
    }

    private static void transform(long id, String status, String amount, String... rows) {
        // Links the bill to contract 101. The audit test expects rate 5, term 12 and the leasehold
        // to be copied onto the contract. Tests call this again with the same id to restate the
        // bill between runs.
        data("{'fl_contracttransform':[{'id':" + id + ",'billstatus':'" + status + "','loancontractbill':{'id':101},'amount':" + amount
                + ",'interestrate':5.00,'term':12,'leasehold':'设备B','entry_rentplan':[" + String.join(",", rows) + "]}]}");
    }

    private static String row(String payDate, String start, String end, String principal, String intAmt, String status) {
        // Rent is principal plus interest, added as doubles, so 1500.00 and 50.00 give the text
        // 1550.0; the executed-row test replaces that exact rendering.
        return "{'paydate':'" + payDate + "','startrevdate':'" + start + "','endrevdate':'" + end + "','principal':" + principal
                + ",'intamt':" + intAmt + ",'rentamt':" + (Double.parseDouble(principal) + Double.parseDouble(intAmt))
                + ",'executestatus':'" + status + "'," + ACCOUNT + "}";
    }

    /**
     * These two unexecuted rows have principals summing to 3000, the amount the valid bills
     * declare: rent 1550 for January to May, then 1525 for June to November.
     */
    private static final String FIRST = row("2026-06-01", "2026-01-01", "2026-05-31", "1500.00", "50.00", "0");
    private static final String SECOND = row("2026-12-01", "2026-06-01", "2026-11-30", "1500.00", "25.00", "0");

    @Test
    void auditUpdatesContractAndReceipts() {
        transform("B", "3000.00", FIRST, SECOND);
        assertTrue(run("audit", "fl_contracttransform", 701L).isSuccess());
        DynamicObject contract = contract();
        assertAmount("5", contract.get("startinterestrate"));
        assertEquals("设备B", contract.getString("leasehold"));
        assertEquals(12, contract.getInt("term"));
        DynamicObjectCollection plans = contract.getDynamicObjectCollection("entry_rentplan");
        assertEquals(2, plans.size());
        assertEquals(date("2026-12-01"), plans.get(1).getDate("paydate"));
        // The second row's rent is 1500 principal plus 25 interest.
        assertAmount("1525", plans.get(1).get("rentamt"));
        DynamicObjectCollection repay = load("fl_receiptbill", 201).getDynamicObjectCollection("repayplan_entry");
        assertEquals(2, repay.size());
        // Receipt 201's repay plan follows the two rows, drawing each row's 1500 principal.
        assertAmount("1500", repay.get(1).get("exdrawamount"));
        assertEquals("C", load("fl_contracttransform", 701).getString("billstatus"));
    }

    @Test
    void submitChecksPlansAndLeasehold() {
        DynamicObject contract = contract();
        contract.set("haspushcard", true);
        save(contract);
        // Compared with the passing case, this differs in three ways: the pushed-card flag, an
        // amount of 2900 against principals of 3000, and a second row paid and started before the
        // first row's pay date. The row messages carry row number 2.
        transform("A", "2900.00", FIRST, row("2026-05-01", "2026-05-01", "2026-11-30", "1500.00", "25.00", "0"));
        assertEquals(Arrays.asList(FlBusinessResourceEnum.ContractTransformSubmitValidator_1.loadKDString(),
                FlBusinessResourceEnum.ContractTransformSubmitValidator_2.loadKDString(),
                FlBusinessResourceEnum.ContractTransformSubmitValidator_4.loadKDString(2),
                FlBusinessResourceEnum.ContractTransformSubmitValidator_5.loadKDString(2)),
                messages(run("submit", "fl_contracttransform", 701L)));
    }

    @Test
    void submitRefusesRepeatedPayDatesAndChangedExecutedPlans() {
        // Bill 701 repeats one row, so both rows share a pay date; bill 702 is valid.
        transform("A", "3000.00", FIRST, FIRST);
        transform(702, "A", "3000.00", FIRST, SECOND);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.ContractTransformSubmitValidator_4.loadKDString(2),
                FlBusinessResourceEnum.ContractTransformSubmitValidator_5.loadKDString(2),
                FlBusinessResourceEnum.ContractTransformSubmitValidator_3.loadKDString()),
                messages(run("submit", "fl_contracttransform", 701L, 702L)));
        // Both bills run in one submit, and the valid one still reaches status B despite the
        // other's messages.
        assertEquals("B", load("fl_contracttransform", 702).getString("billstatus"));
        // Once the contract's first plan is executed, a change row restating it as unexecuted is
        // refused.
        executePlans("1");
        transform("A", "3000.00", FIRST, SECOND);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.ContractTransformSubmitValidator_0.loadKDString()),
                messages(run("submit", "fl_contracttransform", 701L)));
    }

    @Test
    void auditKeepsExecutedPlans() {
        executePlans("1");
        // The row's rent text 1045.0 is swapped for 1045.00 plus tax figures, matching the
        // executed first plan. The second row takes 2000 principal, so principals still total
        // 3000.
        String executed = row("2026-04-01", "2026-01-01", "2026-03-31", "1000.00", "45.00", "1")
                .replace("'rentamt':1045.0", "'rentamt':1045.00,'taxamt':2.55,'excludetaxamt':42.45");
        transform("B", "3000.00", executed, row("2026-12-01", "2026-04-01", "2026-11-30", "2000.00", "25.00", "0"));
        assertTrue(run("audit", "fl_contracttransform", 701L).isSuccess());
        // Changing the executed row's interest from 45 to 40 makes the audit fail with two
        // messages.
        transform("B", "3000.00", row("2026-04-01", "2026-01-01", "2026-03-31", "1000.00", "40.00", "1"), SECOND);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.ContractTransformSubmitValidator_2.loadKDString(),
                FlBusinessResourceEnum.ContractTransformSubmitValidator_0.loadKDString()),
                messages(run("audit", "fl_contracttransform", 701L)));
    }

    @Test
    void unauditRefusesChangedContract() {
        transform("C", "3000.00", FIRST, SECOND);
        // With the contract unchanged, a completed change bill can be unaudited.
        assertTrue(run("unaudit", "fl_contracttransform", 701L).isSuccess());
        DynamicObject contract = executePlans("1");
        contract.set("haspushcard", true);
        save(contract);
        // Bill 701 is restated in status C after that unaudit, now facing an executed plan and the
        // pushed-card flag.
        transform("C", "3000.00", FIRST, SECOND);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.ContractTransformUnAuditValidator_0.loadKDString(),
                FlBusinessResourceEnum.ContractTransformUnAuditValidator_1.loadKDString()),
                messages(run("unaudit", "fl_contracttransform", 701L)));
    }
}
