/*
 * Deletes the "return" usage records that rent payment bills left in the credit-limit and
 * guarantee usage entities, finding them by bill id. The matched rows are removed with one delete
 * operation per call.
 */
package kd.tmc.fl.common.helper;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;

/**
 * @Description: 租金付款单退回的信用额度、担保额度
 */
public class RepaymentbillHelper {
    //退回
    private static final String USE_TYPE_RETURN = "return";

    /**
     * 取消租金付款单退回的信用额度
     */
    public static void batchCancelReturnCreditLimit(DynamicObject rentPay) {
        // Wraps the single bill's id in an array and targets the credit-limit usage entity.
        cancelReturnUse("cfm_creditlimituse", new Object[]{rentPay.getPkValue()});
    }

    /**
     * 取消租金付款单退回的担保额度
     */
    public static void cancelReturnGuaranteeUse(DynamicObject[] rentPays) {
        cancelReturnUse("gm_guaranteeuse", Arrays.stream(rentPays).map(DynamicObject::getPkValue).toArray());
    }

    private static void cancelReturnUse(String entityName, Object[] billIds) {
        // Only rows whose usetype is "return" match; other usage rows of the same bills are kept.
        Object[] useIds = QueryServiceHelper.query(entityName, "id",
                new QFilter("billid", "in", billIds).and("usetype", "=", USE_TYPE_RETURN).toArray())
                .stream().map(DynamicObject::getPkValue).toArray();
        // No delete operation is run when nothing matched.
        if (useIds.length > 0) {
            TmcOperateServiceHelper.execOperate("delete", entityName, useIds, OperateOption.create());
        }
    }
}
