/*
 * Detects forbidden edits when a lease contract change is compared with its stored lease contract:
 * executed rent plan rows must stay the same, and leasehold fields must not change once the
 * contract has pushed cards. loadContractDataMap loads the referenced contracts so callers can
 * pair each change with its contract before running the two checks. Both checks rely on
 * compareTransform, which reports a change whenever any listed field is among the differing
 * entries. The three field lists are filled once when the class loads.
 */
package kd.tmc.fl.business.helper;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.tmc.fbp.common.helper.DynamicObjectCompareHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fl.common.enums.ExecuteStatusEnum;

/**
 * 租赁合同变更
 */
public class ContractTransformHelper {
    /**
     * Rent plan entry fields that must not differ between an executed row of the contract and its
     * matching row in the change.
     */
    public static List<String> RENTPLAN_FIELDS = new ArrayList<>();
    //比较租赁物相关的字段
    public static List<String> LEASEHOLD_FIELDS = new ArrayList<>();
    //比较变更头上需要校验的字段
    public static List<String> HEAD_FIELDS = new ArrayList<>();

    static {
        RENTPLAN_FIELDS.add("paydate");
        RENTPLAN_FIELDS.add("startrevdate");
        RENTPLAN_FIELDS.add("endrevdate");
        RENTPLAN_FIELDS.add("rentamt");
        RENTPLAN_FIELDS.add("principal");
        RENTPLAN_FIELDS.add("intamt");
        RENTPLAN_FIELDS.add("taxrate");
        RENTPLAN_FIELDS.add("taxamt");
        RENTPLAN_FIELDS.add("excludetaxamt");
        RENTPLAN_FIELDS.add("residueamt");
        RENTPLAN_FIELDS.add("payacct");
        RENTPLAN_FIELDS.add("notes");
        RENTPLAN_FIELDS.add("executestatus");

        LEASEHOLD_FIELDS.add("leaseholdtype");
        LEASEHOLD_FIELDS.add("leaseholdtypeid");
        LEASEHOLD_FIELDS.add("leasehold");
        LEASEHOLD_FIELDS.add("leaseholdid");
        LEASEHOLD_FIELDS.add("repurchaseamt");
        LEASEHOLD_FIELDS.add("assetcount");
        LEASEHOLD_FIELDS.add("unit");
        LEASEHOLD_FIELDS.add("repurchase");
        LEASEHOLD_FIELDS.add("address");

        HEAD_FIELDS.add("term");
        HEAD_FIELDS.add("enddate");
        HEAD_FIELDS.add("startinterestrate");
        HEAD_FIELDS.add("referencerate");
        HEAD_FIELDS.add("ratesign");
        HEAD_FIELDS.add("ratefloatpoint");
    }

    /**
     * Returns true as soon as one executed rent plan row of the contract differs from the change's
     * row with the same pay date; false means every executed row is unchanged.
     */
    public static boolean checkPayPlanChange(DynamicObject contractTransform, DynamicObject contractBill) {
        //已执行租金计划不能变更
        DynamicObjectCollection planEntry = contractBill.getDynamicObjectCollection("entry_rentplan");
        List<DynamicObject> executedPlans = planEntry.stream()
                .filter(v -> ExecuteStatusEnum.isExecuted(v.getString("executestatus"))).collect(Collectors.toList());
        DynamicObjectCollection newPlanEntry = contractTransform.getDynamicObjectCollection("entry_rentplan");
        // New rows are keyed by pay date, so Collectors.toMap throws IllegalStateException if two
        // rows in the change share a pay date.
        Map<Date, DynamicObject> newPlanMap = newPlanEntry.stream().collect(Collectors.toMap(v -> v.getDate("paydate"), Function.identity()));
        for (DynamicObject executedPlan : executedPlans) {
            Date payDate = executedPlan.getDate("paydate");
            // Timestamp.equals accepts only other Timestamps, so the pay date is turned into a
            // plain Date to let it match the map's keys.
            if (payDate instanceof Timestamp) {
                payDate = new Date(payDate.getTime());
            }
            // Null when no row in the change has this pay date; it is passed to the comparison as
            // is.
            DynamicObject newPlan = newPlanMap.get(payDate);
            if (!compareTransform(executedPlan, newPlan, RENTPLAN_FIELDS)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the contract has haspushcard set and at least one leasehold field differs.
     */
    public static boolean checkLeaseHoldChange(DynamicObject contractTransform, DynamicObject contractBill) {
        //如果租赁合同引用了租赁物，不允许修改租赁物档案或其他相关信息
        return contractBill.getBoolean("haspushcard") && !compareTransform(contractTransform, contractBill, LEASEHOLD_FIELDS);
    }

    /**
     * Change rows without a loancontractbill are skipped; the result maps each loaded contract's
     * primary key to the contract, or is empty when nothing loads.
     */
    public static Map<Object, DynamicObject> loadContractDataMap(List<DynamicObject> contractTransforms) {
        //获取租赁合同并将数据放入map
        Object[] ids = contractTransforms.stream().map(v -> v.getDynamicObject("loancontractbill"))
                .filter(EmptyUtil::isNoEmpty)
                .map(DataEntityBase::getPkValue)
                .toArray();
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("fl_leasecontractbill");
        DynamicObject[] contractBills = TmcDataServiceHelper.load(ids, type);
        if (EmptyUtil.isNoEmpty(contractBills)) {
            return Arrays.stream(contractBills).collect(Collectors.toMap(DataEntityBase::getPkValue, Function.identity()));
        }
        return Collections.emptyMap();
    }

    /**
     * Returns true when none of the given fields appear among the differing entries; for example,
     * if only "notes" differs, the RENTPLAN_FIELDS check returns false while the LEASEHOLD_FIELDS
     * check returns true.
     */
    private static boolean compareTransform(DynamicObject oldObj, DynamicObject newObj, List<String> fields) {
        Map<String, List<Object>> differMap = DynamicObjectCompareHelper.entriesDiffering(oldObj, newObj);
        for (String field : fields) {
            if (differMap.containsKey(field)) {
                return false;
            }
        }
        return true;
    }
}
