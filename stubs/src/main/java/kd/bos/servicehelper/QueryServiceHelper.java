// Stand-in for the Kingdee Cosmic class of this name: queries over the in-memory store (whole bills, field lists ignored).
package kd.bos.servicehelper;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {
    /**
     * This query returns whole stored bills, whatever the field list says, whereas a Cosmic query
     * returns plain rows that hold only the listed fields, so a property left out of the list can
     * be read here but not there.
     */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters) {
        DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(entity));
        rows.addAll(Store.query(entity, filters));
        return rows;
    }

    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy) {
        DynamicObjectCollection rows = query(entity, fields, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(order(orderBy));
        }
        return rows;
    }

    public static DynamicObject queryOne(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> rows = Store.query(entity, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entity, QFilter[] filters) {
        return !Store.query(entity, filters).isEmpty();
    }

    public static List<Object> queryPrimaryKeys(String entity, QFilter[] filters, String orderBy, int top) {
        return query(entity, "id", filters, orderBy).stream().limit(top < 0 ? Long.MAX_VALUE : top)
                .map(DynamicObject::getPkValue).collect(Collectors.toList());
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparator<DynamicObject> order(String orderBy) {
        String[] parts = orderBy.trim().split("\\s+");
        Comparator<DynamicObject> comparator = Comparator.comparing(
                bill -> (Comparable) bill.get(parts[0]), Comparator.nullsFirst(Comparator.naturalOrder()));
        return parts.length > 1 && parts[1].equalsIgnoreCase("desc") ? comparator.reversed() : comparator;
    }
}
