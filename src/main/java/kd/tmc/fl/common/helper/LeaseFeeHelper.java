/*
 * Loads one lease contract with its fee detail rows and totals the fee amounts in two ways. One
 * way takes the rows not flagged ispayplan, grouped by fee type and cut off at an end date; the
 * other takes the rows flagged ispayplan. Each public method reloads the contract through
 * loadContract, and a missing contract yields an empty map or zero.
 */
package kd.tmc.fl.common.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;

/**
 * @Description: 租赁合同费用明细（feedetail）的金额
 */
public class LeaseFeeHelper {

    /**
     * 截至结束日期、不生成付款计划的费用，按费用类型汇总；币别、组织不为0时须与合同一致
     */
    public static Map<String, BigDecimal> getFeeAmountMap(Long contractId, Date endDate, Long currencyId, Long orgId) {
        Map<String, BigDecimal> feeAmountMap = new HashMap<>();
        DynamicObject contract = loadContract(contractId);
        // A currency or org id of zero means no filter. A non-zero id that differs from the
        // contract's, or a contract without that base data, returns the empty map. None of the ids
        // may be null, because each is unboxed for the comparison.
        if (contract == null
                || (currencyId != 0L && !isSame(contract.getDynamicObject("currency"), currencyId))
                || (orgId != 0L && !isSame(contract.getDynamicObject("org"), orgId))) {
            return feeAmountMap;
        }
        for (DynamicObject fee : contract.getDynamicObjectCollection("feedetail")) {
            Date feeDate = fee.getDate("feedate");
            // A fee dated on the end date is included, and a null end date or a null fee date also
            // lets the fee through.
            if (!fee.getBoolean("ispayplan") && (endDate == null || feeDate == null || feeDate.compareTo(endDate) <= 0)) {
                // merge adds together the amounts of rows with the same fee type, e.g. two "gua"
                // rows of 100 and 50 give gua=150.
                feeAmountMap.merge(fee.getString("feetype"), fee.getBigDecimal("feeamt"), BigDecimal::add);
            }
        }
        return feeAmountMap;
    }

    public static BigDecimal getFeeAmount(Long contractId, Date endDate, Long currencyId, Long orgId) {
        // Sums every fee type in the map; an empty map gives zero.
        return getFeeAmountMap(contractId, endDate, currencyId, orgId).values().stream()
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    /**
     * 生成付款计划的费用金额合计
     */
    public static BigDecimal getPayPlanAmount(Long contractId) {
        DynamicObject contract = loadContract(contractId);
        if (contract == null) {
            return BigDecimal.ZERO;
        }
        // Only rows flagged ispayplan count, with no date, currency or org filter applied.
        return contract.getDynamicObjectCollection("feedetail").stream()
                .filter(fee -> fee.getBoolean("ispayplan"))
                .map(fee -> fee.getBigDecimal("feeamt"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
    }

    private static boolean isSame(DynamicObject baseData, Long id) {
        // Compares with Long.equals against the base data's id; missing base data counts as a
        // mismatch.
        return baseData != null && id.equals(baseData.getLong("id"));
    }

    private static DynamicObject loadContract(Long contractId) {
        return TmcDataServiceHelper.loadSingle("fl_leasecontractbill", "id,currency,org,feedetail",
                new QFilter("id", "=", contractId).toArray());
    }
}
