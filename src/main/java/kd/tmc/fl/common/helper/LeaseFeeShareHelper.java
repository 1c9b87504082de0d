/*
 * Builds the fee-sharing schedule of a lease fee-share bill by the effective-interest method.
 * getLeaseShareDetails splits the bill's date range into periods and keeps entry rows marked as
 * locked unchanged. For each later period, it sums the contract's rent plan rows whose pay date
 * falls in that period. solveYtm then uses bisection through endCost to find the annual rate at
 * which the amortised cost, starting from the bill amount minus its fees, runs down to zero. That
 * rate drives each open period's effective interest, fee amortisation and guarantee split, and it
 * is written to every returned period. getVoucherBills separately finds the bills that have
 * voucher tracking records.
 */
package kd.tmc.fl.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.tuple.Pair;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.CostShareServiceHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fl.common.bean.LeaseShareInfo;

/**
 * @Description: 费用均摊（实际利率法）
 */
public class LeaseFeeShareHelper {
    //担保费的费用类型
    private static final String GUA_FEE_TYPE = "gua";

    /**
     * 按实际利率法计算费用均摊单各期的摊余成本、实际利息及摊销费用；已锁定（已生成凭证）的期间保持不变，
     * 后续期间从最后锁定期间的期末摊余成本继续计算
     */
    public static List<LeaseShareInfo> getLeaseShareDetails(DynamicObject bill, Map<String, BigDecimal> feeAmountMap) {
        List<LeaseShareInfo> infos = new ArrayList<>();
        // Periods come from CostShareServiceHelper between bizdate and expiredate at the bill's
        // share frequency. With no periods, an empty list is returned, and locked rows are not
        // added to it either.
        List<Pair<Date, Date>> periods = CostShareServiceHelper.getDateList("", bill.getDate("bizdate"),
                bill.getDate("expiredate"), bill.getString("sharefrequency"));
        if (periods.isEmpty()) {
            return infos;
        }
        // conbillno must be set on the bill. If the contract is not found, every open period gets
        // zero rent and zero buy-back.
        DynamicObject contract = TmcDataServiceHelper.loadSingle("fl_leasecontractbill", "id,repurchaseamt,entry_rentplan",
                new QFilter("id", "=", bill.getDynamicObject("conbillno").getPkValue()).toArray());
        DynamicObject currency = bill.getDynamicObject("currency");
        // The amount scale defaults to 2 decimals when the currency or its precision is absent.
        int scale = currency == null || currency.get("amtprecision") == null ? 2 : currency.getInt("amtprecision");
        // A basis of zero falls back to 365 days; basis must not be null, since signum is called
        // on it.
        BigDecimal basis = bill.getBigDecimal("basis").signum() == 0 ? new BigDecimal(365) : bill.getBigDecimal("basis");
        BigDecimal feeAmount = bill.getBigDecimal("feeamount");
        BigDecimal guaAmount = feeAmountMap.getOrDefault(GUA_FEE_TYPE, BigDecimal.ZERO);

        //已锁定的期间
        List<DynamicObject> lockRows = bill.getDynamicObjectCollection("entryentity").stream()
                .filter(e -> e.getBoolean("e_islock"))
                .sorted(Comparator.comparing(e -> e.getDate("e_startdate")))
                .collect(Collectors.toList());
        // The opening amortised cost is the bill amount less the total fee, e.g. 1,000,000 -
        // 20,000 = 980,000.00 at scale 2.
        BigDecimal beginCost = bill.getBigDecimal("amount").subtract(feeAmount).setScale(scale, RoundingMode.HALF_UP);
        BigDecimal guaIncome = BigDecimal.ZERO;
        Date lastLockDate = null;
        // Locked rows are taken in start-date order, and each one overwrites the running cost and
        // guarantee income with its stored end values. The last locked row therefore seeds the
        // open periods.
        for (DynamicObject row : lockRows) {
            infos.add(lockInfo(row));
            beginCost = row.getBigDecimal("e_endcostamt");
            guaIncome = row.getBigDecimal("e_guaincomeamt");
            lastLockDate = row.getDate("e_startdate");
        }

        //未锁定的期间及其租金计划
        List<LeaseShareInfo> openInfos = new ArrayList<>();
        for (int i = 0; i < periods.size(); i++) {
            Pair<Date, Date> period = periods.get(i);
            // Periods starting on or before the last locked row's start date count as covered by
            // locked rows and are skipped.
            if (lastLockDate != null && period.getLeft().compareTo(lastLockDate) <= 0) {
                continue;
            }
            LeaseShareInfo info = new LeaseShareInfo();
            info.setStartDate(period.getLeft());
            info.setEndDate(period.getRight());
            // The day count includes both ends. Adding 12 hours before truncation absorbs a short
            // day, e.g. a one-hour daylight-saving shift; 1 to 31 January is 30 whole days apart,
            // plus 1 gives 31.
            info.setDays((int) TimeUnit.MILLISECONDS.toDays(period.getRight().getTime() - period.getLeft().getTime() + TimeUnit.HOURS.toMillis(12)) + 1);
            // Both period ends are included when matching pay dates, and plan rows without a pay
            // date are ignored.
            List<DynamicObject> plans = contract == null ? new ArrayList<>() : contract.getDynamicObjectCollection("entry_rentplan").stream()
                    .filter(p -> p.getDate("paydate") != null && p.getDate("paydate").compareTo(period.getLeft()) >= 0
                            && p.getDate("paydate").compareTo(period.getRight()) <= 0)
                    .collect(Collectors.toList());
            info.setRentamt(sum(plans, "rentamt"));
            info.setPrincipal(sum(plans, "principal"));
            info.setIntamt(sum(plans, "intamt"));
            // The buy-back goes only into the last period of the full list, so it is not added
            // when that period is locked.
            info.setCurrepurchaseamt(i == periods.size() - 1 && contract != null ? contract.getBigDecimal("repurchaseamt") : BigDecimal.ZERO);
            // Repayment is rent plus buy-back, and it is what reduces the amortised cost in
            // endCost and below.
            info.setRepayamt(info.getRentamt().add(info.getCurrepurchaseamt()));
            openInfos.add(info);
        }
        //各期均已锁定时沿用单据的实际利率
        BigDecimal ytm = openInfos.isEmpty() ? bill.getBigDecimal("irr").movePointLeft(2) : solveYtm(openInfos, beginCost, basis);

        // Each period's end cost becomes the next period's begin cost, so the periods must be
        // processed in order.
        for (int i = 0; i < openInfos.size(); i++) {
            LeaseShareInfo info = openInfos.get(i);
            boolean isLast = i == openInfos.size() - 1;
            info.setBegincostamt(beginCost);
            //实际利息 = 期初摊余成本 * 实际利率 * 天数 / 计息基数，最后一期取尾差使期末摊余成本为0
            BigDecimal accrual = isLast ? info.getRepayamt().subtract(beginCost)
                    : beginCost.multiply(ytm).multiply(new BigDecimal(info.getDays())).divide(basis, scale, RoundingMode.HALF_UP);
            // Non-last periods accrue, e.g., 980,000 × 0.05 × 31 / 365 = 4,161.64. The last open
            // period takes accrual = repayment - begin cost, which makes its end cost exactly zero
            // and absorbs all rounding.
            info.setAccrualinterest(accrual);
            info.setEndcostamt(beginCost.add(accrual).subtract(info.getRepayamt()));
            //本期摊销费用 = 实际利息 - 合同利息，其中担保费按其占费用金额的比例摊销
            BigDecimal shareAmt = accrual.subtract(info.getIntamt());
            // The guarantee share is split out only when both the guarantee fee and the total fee
            // are non-zero, which also avoids dividing by zero.
            BigDecimal guaAmt = BigDecimal.ZERO;
            if (guaAmount.signum() != 0 && feeAmount.signum() != 0) {
                // Non-last periods take the guarantee fee's proportion of the period's fee
                // amortisation, e.g. a share of 3,000 with a guarantee fee of 5,000 out of 20,000
                // gives 750. The last period takes whatever guarantee fee remains, so cumulative
                // income ends at the full guarantee fee.
                guaAmt = isLast ? guaAmount.subtract(guaIncome)
                        : shareAmt.multiply(guaAmount).divide(feeAmount, scale, RoundingMode.HALF_UP);
            }
            // guaIncome starts from the last locked row's stored income, so the cumulative income
            // and the balance continue across locked and open periods.
            guaIncome = guaIncome.add(guaAmt);
            info.setCurguaamt(guaAmt);
            info.setCurfeeamt(shareAmt.subtract(guaAmt));
            info.setGuaincomeamt(guaIncome);
            info.setGuabalanceamt(guaAmount.subtract(guaIncome));
            beginCost = info.getEndcostamt();
        }
        // Locked periods come first, followed by the open periods in period order.
        infos.addAll(openInfos);
        // Every period, locked ones included, gets the same rate: the solved rate, or the bill's
        // irr when no period is open.
        for (LeaseShareInfo info : infos) {
            info.setYtm(ytm);
        }
        return infos;
    }

    /**
     * 已生成凭证的单据
     */
    public static Set<Long> getVoucherBills(Set<Long> billIds, String entityName) {
        // Returns the ids in billIds that have an ai_daptracker row of the given bill type;
        // duplicate tracker rows collapse into the set.
        return QueryServiceHelper.query("ai_daptracker", "sourcebillid",
                new QFilter("sourcebillid", "in", billIds).and("billtype", "=", entityName).toArray())
                .stream().map(o -> o.getLong("sourcebillid")).collect(Collectors.toSet());
    }

    /**
     * 实际利率：使最后一期期末摊余成本为0的年利率（二分法）
     */
    private static BigDecimal solveYtm(List<LeaseShareInfo> infos, BigDecimal beginCost, BigDecimal basis) {
        // The bisection bracket starts at an annual rate between -99% and 100%.
        double low = -0.99;
        double high = 1;
        // A negative end cost at the upper bound means that bound is still too low, so it is
        // doubled (2, 4, 8 and so on) until the end cost turns non-negative or the bound reaches
        // 1e6.
        while (endCost(infos, beginCost, basis, high) < 0 && high < 1e6) {
            high *= 2;
        }
        // Runs 200 halvings. A negative end cost at mid moves low up, and anything else moves high
        // down; this relies on the end cost rising with the rate across the bracket.
        for (int i = 0; i < 200; i++) {
            double mid = (low + high) / 2;
            if (endCost(infos, beginCost, basis, mid) < 0) {
                low = mid;
            } else {
                high = mid;
            }
        }
        // Returns the midpoint of the final bracket as a fraction rounded to 10 decimals, e.g.
        // 0.0523 for 5.23%.
        return BigDecimal.valueOf((low + high) / 2).setScale(10, RoundingMode.HALF_UP);
    }

    private static double endCost(List<LeaseShareInfo> infos, BigDecimal beginCost, BigDecimal basis, double rate) {
        // The simulation runs in double precision without per-period rounding, so the rounded
        // BigDecimal schedule can leave a small residue, which the last period absorbs.
        double cost = beginCost.doubleValue();
        for (LeaseShareInfo info : infos) {
            // Applies simple interest per period to the running cost, e.g. cost 980,000 at rate
            // 0.05 for 31 days on basis 365 adds about 4,161.64 before the repayment is
            // subtracted.
            cost = cost + cost * rate * info.getDays() / basis.doubleValue() - info.getRepayamt().doubleValue();
        }
        return cost;
    }

    /**
     * Copies a stored entry row into a period as it is; ytm is not read here, because
     * getLeaseShareDetails overwrites it afterwards.
     */
    private static LeaseShareInfo lockInfo(DynamicObject row) {
        LeaseShareInfo info = new LeaseShareInfo();
        info.setStartDate(row.getDate("e_startdate"));
        info.setEndDate(row.getDate("e_enddate"));
        info.setDays(row.getInt("e_day"));
        info.setBegincostamt(row.getBigDecimal("e_begincostamt"));
        info.setCurfeeamt(row.getBigDecimal("e_curfeeamt"));
        info.setCurguaamt(row.getBigDecimal("e_curguaamt"));
        info.setCurrepurchaseamt(row.getBigDecimal("e_currepurchaseamt"));
        info.setRentamt(row.getBigDecimal("e_rentamt"));
        info.setPrincipal(row.getBigDecimal("e_principal"));
        info.setIntamt(row.getBigDecimal("e_intamt"));
        info.setAccrualinterest(row.getBigDecimal("e_accrualinterest"));
        info.setRepayamt(row.getBigDecimal("e_repayamt"));
        info.setEndcostamt(row.getBigDecimal("e_endcostamt"));
        info.setGuaincomeamt(row.getBigDecimal("e_guaincomeamt"));
        info.setGuabalanceamt(row.getBigDecimal("e_guabalanceamt"));
        info.setVoucher(row.getBoolean("e_isvoucher"));
        info.setLock(true);
        return info;
    }

    /**
     * Sums one BigDecimal field over the plan rows; no rows give zero.
     */
    private static BigDecimal sum(List<DynamicObject> plans, String field) {
        return plans.stream().map(p -> p.getBigDecimal(field)).reduce(BigDecimal.ZERO, BigDecimal::add);
    }
}
