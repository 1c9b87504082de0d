/*
 * Tests the fee share bill. Calculate builds an effective-interest schedule from contract 101's
 * plans, and submit checks the calculation and the contract. Audit splits the calculated entries
 * into one audited bill per period. Unaudit gathers bills back, locking vouchered periods.
 * calculateAndAudit chains calculate, submit and audit on bill 301 and requires each step to
 * succeed.
 */
package kd.tmc.fl.business;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.tmc.fl.business.resource.FlBusinessResourceEnum;

/**
 * 费用均摊单的操作
 */
public class LeaseFeeShareJobsTest extends Fixture {

    private static DynamicObject shareBill() {
        return load("fl_leasefeeshare", 301);
    }

    private static void calculateAndAudit() {
        assertTrue(run("calculate", "fl_leasefeeshare", 301L).isSuccess());
        assertTrue(run("submit", "fl_leasefeeshare", 301L).isSuccess());
        assertTrue(run("audit", "fl_leasefeeshare", 301L).isSuccess());
    }

    @Test
    void calculateBuildsEffectiveInterestSchedule() {
        assertTrue(run("calculate", "fl_leasefeeshare", 301L).isSuccess());
        DynamicObject bill = shareBill();
        // Calculation fills in the fee, 90, and four schedule rows.
        assertAmount("90", bill.get("feeamount"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        assertEquals(4, entries.size());
        // irr is a percentage; dividing by 100 gives the yearly rate as a fraction.
        BigDecimal ytm = bill.getBigDecimal("irr").divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
        DynamicObject first = entries.get(0);
        assertAmount("2910", first.get("e_begincostamt"));
        assertEquals(90, first.getInt("e_day"));
        // Accrual = opening cost × rate × days / 365, rounded to two places; for the first period
        // that is 2910 × rate × 90 / 365.
        assertAmount(new BigDecimal(2910).multiply(ytm).multiply(new BigDecimal(90)).divide(new BigDecimal(365), 2, RoundingMode.HALF_UP).toPlainString(),
                first.get("e_accrualinterest"));
        DynamicObject second = entries.get(1);
        // Each period opens at the previous period's closing cost.
        assertAmount(first.getBigDecimal("e_endcostamt").toPlainString(), second.get("e_begincostamt"));
        assertAmount("1045", second.get("e_repayamt"));
        // Fee share plus guarantee share equals the accrual less the 45 of interest in the 1045
        // repayment.
        assertAmount(second.getBigDecimal("e_accrualinterest").subtract(new BigDecimal(45)).toPlainString(),
                second.getBigDecimal("e_curfeeamt").add(second.getBigDecimal("e_curguaamt")));
        DynamicObject last = entries.get(3);
        // The last period closes with cost and guarantee balance at zero, releases 60 of guarantee
        // income, and is labelled with its two dates.
        assertAmount("0", last.get("e_endcostamt"));
        assertAmount("60", last.get("e_guaincomeamt"));
        assertAmount("0", last.get("e_guabalanceamt"));
        assertEquals("2026-10-01-2026-12-31", last.getString("e_period"));
    }

    @Test
    void calculateFindsTheYearlyRate() {
        // A one-year contract: 1000 at the start, then 1000 rent plus 100 repurchase at the end.
        data("{'fl_leasecontractbill':[{'id':102,'billstatus':'C','org':{'id':1},'currency':{'id':1},'repurchaseamt':100.00,"
                + "'entry_rentplan':[{'paydate':'2026-12-31','rentamt':1000.00,'principal':1000.00}]}],"
                + "'fl_leasefeeshare':[{'id':302,'conbillno':{'id':102},'bizdate':'2026-01-01','expiredate':'2026-12-31',"
                + "'amount':1000.00,'basis':365,'sharefrequency':'year','currency':{'id':1,'amtprecision':2}}]}");
        assertTrue(run("calculate", "fl_leasefeeshare", 302L).isSuccess());
        DynamicObject bill = load("fl_leasefeeshare", 302);
        // 1100 / 1000 − 1 = 10%, checked to six places; 1000 × 10% = 100 is the period's fee.
        assertAmount("10", bill.getBigDecimal("irr").setScale(6, RoundingMode.HALF_UP));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        assertAmount("100", entry.get("e_currepurchaseamt"));
        assertAmount("100", entry.get("e_curfeeamt"));
    }

    @Test
    void calculateOnlyInSavedStatus() {
        DynamicObject bill = shareBill();
        // Calculation is refused once the bill is not in status A.
        bill.set("billstatus", "B");
        save(bill);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareCalculateValidator_0.loadKDString()),
                messages(run("calculate", "fl_leasefeeshare", 301L)));
    }

    @Test
    void submitChecksTheCalculation() {
        // Submitting before any calculation is refused.
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_0.loadKDString()),
                messages(run("submit", "fl_leasefeeshare", 301L)));
        run("calculate", "fl_leasefeeshare", 301L);
        DynamicObject bill = shareBill();
        // The in-memory fee and frequency differ from the calculation, and bill 303 is a second
        // share of contract 101. The fee message quotes the calculated 90.00.
        bill.set("feeamount", 80);
        bill.set("sharefrequency", "month");
        data("{'fl_leasefeeshare':[{'id':303,'conbillno':{'id':101}}]}");
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_3.loadKDString(),
                FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_6.loadKDString("90.00"),
                FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_7.loadKDString()),
                messages(run("submit", "fl_leasefeeshare", bill)));
        // A missing currency and an unaudited contract then give only the contract message with
        // the bill number.
        bill.set("currency", null);
        DynamicObject contract = contract();
        contract.set("billstatus", "B");
        save(contract);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_2.loadKDString("FLS-2026-001")),
                messages(run("submit", "fl_leasefeeshare", bill)));
        contract.set("billstatus", "C");
        save(contract);
        // Without bill 303 a single message remains; deleting the contract changes it again.
        Store.delete("fl_leasefeeshare", 303L);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_4.loadKDString()),
                messages(run("submit", "fl_leasefeeshare", bill)));
        Store.delete("fl_leasecontractbill", 101L);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareSubmitValidator_1.loadKDString("FLS-2026-001")),
                messages(run("submit", "fl_leasefeeshare", bill)));
    }

    @Test
    void auditSplitsEntriesIntoAuditedBills() {
        run("calculate", "fl_leasefeeshare", 301L);
        // irr and entries are read before audit, since audit splits the bill.
        BigDecimal irr = shareBill().getBigDecimal("irr");
        List<DynamicObject> entries = shareBill().getDynamicObjectCollection("entryentity");
        calculateAndAudit();
        assertAmount(irr.toPlainString(), contract().get("irr"));
        List<DynamicObject> bills = all("fl_leasefeeshare");
        assertEquals(4, bills.size());
        for (int i = 0; i < 4; i++) {
            DynamicObject bill = bills.get(i);
            assertEquals("C", bill.getString("billstatus"));
            assertEquals(entries.get(i).getDate("e_startdate"), bill.getDate("periodstartdate"));
            assertAmount(entries.get(i).getBigDecimal("e_endcostamt").toPlainString(), bill.get("endcostamt"));
            assertTrue(bill.getDynamicObjectCollection("entryentity").isEmpty());
        }
        // Three relation rows link contract 101 to fee share bills.
        assertEquals(3, query("botp_relation", new QFilter("sourceid", "=", 101L).and("targetentity", "=", "fl_leasefeeshare")).size());
    }

    @Test
    void unauditGathersBillsBack() {
        calculateAndAudit();
        // Unaudit gathers the four bills into one saved bill with four unlocked entries and resets
        // the contract irr to 0.
        assertTrue(run("unaudit", "fl_leasefeeshare", 301L).isSuccess());
        List<DynamicObject> bills = all("fl_leasefeeshare");
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        assertEquals("A", bill.getString("billstatus"));
        DynamicObjectCollection entries = bill.getDynamicObjectCollection("entryentity");
        assertEquals(4, entries.size());
        assertAmount("0", entries.get(3).get("e_endcostamt"));
        assertFalse(entries.get(0).getBoolean("e_islock"));
        assertAmount("0", contract().get("irr"));
    }

    @Test
    void unauditKeepsVoucheredPeriodsAndRecalculatesTheRest() {
        calculateAndAudit();
        List<DynamicObject> bills = all("fl_leasefeeshare");
        DynamicObject vouchered = bills.get(1);
        // With the second period vouchered and its bill at B, unaudit of bill 301 fails with two
        // messages.
        vouchered.set("isvoucher", true);
        vouchered.set("billstatus", "B");
        save(vouchered);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareUnAuditValidator_1.loadKDString(),
                FlBusinessResourceEnum.LeaseFeeShareUnAuditValidator_2.loadKDString()),
                messages(run("unaudit", "fl_leasefeeshare", 301L)));
        vouchered.set("billstatus", "C");
        save(vouchered);
        long lastId = bills.get(3).getLong("id");
        // Unauditing the last bill leaves three bills; its entry for the vouchered period is
        // locked and flagged, the next one is not.
        assertTrue(run("unaudit", "fl_leasefeeshare", lastId).isSuccess());
        assertEquals(3, all("fl_leasefeeshare").size());
        DynamicObjectCollection entries = load("fl_leasefeeshare", lastId).getDynamicObjectCollection("entryentity");
        assertTrue(entries.get(1).getBoolean("e_islock"));
        assertTrue(entries.get(1).getBoolean("e_isvoucher"));
        assertFalse(entries.get(2).getBoolean("e_islock"));

        DynamicObject contract = contract();
        // Recalculation keeps the locked period's closing cost, which the next period opens with.
        // The last row takes the new 1020 rent and still runs down to zero.
        contract.getDynamicObjectCollection("entry_rentplan").get(2).set("rentamt", 1020.00);
        save(contract);
        assertTrue(run("calculate", "fl_leasefeeshare", lastId).isSuccess());
        entries = load("fl_leasefeeshare", lastId).getDynamicObjectCollection("entryentity");
        assertEquals(4, entries.size());
        assertAmount(bills.get(1).getBigDecimal("endcostamt").toPlainString(), entries.get(1).get("e_endcostamt"));
        assertAmount(bills.get(1).getBigDecimal("endcostamt").toPlainString(), entries.get(2).get("e_begincostamt"));
        assertAmount("1020", entries.get(3).get("e_repayamt"));
        assertAmount("0", entries.get(3).get("e_endcostamt"));

        DynamicObject recalculated = load("fl_leasefeeshare", lastId);
        // With every entry locked, recalculation changes neither irr nor the accrual.
        recalculated.getDynamicObjectCollection("entryentity").forEach(e -> e.set("e_islock", true));
        save(recalculated);
        assertTrue(run("calculate", "fl_leasefeeshare", lastId).isSuccess());
        DynamicObject allLocked = load("fl_leasefeeshare", lastId);
        assertAmount(recalculated.getBigDecimal("irr").toPlainString(), allLocked.get("irr"));
        assertAmount(entries.get(2).getBigDecimal("e_accrualinterest").toPlainString(),
                allLocked.getDynamicObjectCollection("entryentity").get(2).get("e_accrualinterest"));
    }

    @Test
    void initBillFindsVouchersByTracking() {
        DynamicObject bill = shareBill();
        // On an init bill, a tracking record naming the third bill locks its period after unaudit
        // while the last stays open.
        bill.set("isinit", true);
        save(bill);
        calculateAndAudit();
        List<DynamicObject> bills = all("fl_leasefeeshare");
        DynamicObject flagged = bills.get(1);
        flagged.set("isvoucher", true);
        save(flagged);
        data("{'ai_daptracker':[{'id':1301,'sourcebillid':" + bills.get(2).getLong("id") + ",'billtype':'fl_leasefeeshare'}]}");
        long lastId = bills.get(3).getLong("id");
        assertTrue(run("unaudit", "fl_leasefeeshare", lastId).isSuccess());
        DynamicObjectCollection entries = load("fl_leasefeeshare", lastId).getDynamicObjectCollection("entryentity");
        assertTrue(entries.get(2).getBoolean("e_islock"));
        assertFalse(entries.get(3).getBoolean("e_islock"));
        // Unaudit of bill 301 is then refused with one message.
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareUnAuditValidator_2.loadKDString()),
                messages(run("unaudit", "fl_leasefeeshare", 301L)));
    }

    @Test
    void unauditRefusesUnauditedBill() {
        // A saved bill cannot be unaudited; the message names its status.
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareUnAuditValidator_3.loadKDString("暂存")),
                messages(run("unaudit", "fl_leasefeeshare", 301L)));
    }

    @Test
    void pushFeeShareNeedsFeesAndNoShareBill() {
        // Pushing a share is refused while bill 301 exists, passes once it is deleted, and is
        // refused again with no fee details.
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareValidator_1.loadKDString()),
                messages(run("pushfeeshare", "fl_leasecontractbill", 101L)));
        Store.delete("fl_leasefeeshare", 301L);
        assertTrue(run("pushfeeshare", "fl_leasecontractbill", 101L).isSuccess());
        DynamicObject contract = contract();
        contract.getDynamicObjectCollection("feedetail").clear();
        save(contract);
        assertEquals(Arrays.asList(FlBusinessResourceEnum.LeaseFeeShareValidator_0.loadKDString()),
                messages(run("pushfeeshare", "fl_leasecontractbill", 101L)));
    }
}
