// Stand-in for the Kingdee Cosmic treasury class of this name: app parameters, kept in the store as tmc_appparam records.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class TmcParameterHelper {
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        DynamicObject param = TmcDataServiceHelper.loadSingle("tmc_appparam", "value", new QFilter("appid", "=", appId)
                .and("orgid", "=", orgId).and("key", "=", key).toArray());
        return param != null && param.getBoolean("value");
    }
}
