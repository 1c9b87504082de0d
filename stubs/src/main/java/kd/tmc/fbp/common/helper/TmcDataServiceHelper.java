// Stand-in for the Kingdee Cosmic treasury class of this name: loads and saves through the in-memory store.
package kd.tmc.fbp.common.helper;

import java.util.Arrays;
import java.util.Objects;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class TmcDataServiceHelper {
    public static DynamicObject[] load(Object[] ids, DynamicObjectType type) {
        return Arrays.stream(ids).distinct().map(id -> Store.load(type.getName(), id)).filter(Objects::nonNull)
                .toArray(DynamicObject[]::new);
    }

    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        return Store.query(entity, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entity, String fields, QFilter[] filters) {
        return QueryServiceHelper.queryOne(entity, fields, filters);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return QueryServiceHelper.exists(entity, filters);
    }

    public static void save(DynamicObject[] bills) {
        SaveServiceHelper.save(bills);
    }

    public static DynamicObject clone(DynamicObject bill) {
        return Store.copy(bill, false);
    }
}
