// Stand-in internals for the Kingdee Cosmic host: the in-memory database behind the service helpers.
package host;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

/** Entity → id → bill; every read and write is a deep copy. */
public class Store {
    private static final Map<String, Map<Long, DynamicObject>> TABLES = new TreeMap<>();
    private static final Map<String, Integer> NUMBERS = new HashMap<>();
    private static long nextId = 100000L;

    public static void reset() {
        TABLES.clear();
        NUMBERS.clear();
        nextId = 100000L;
    }

    public static Map<String, Map<Long, DynamicObject>> tables() {
        return TABLES;
    }

    public static long[] genIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = nextId++;
        }
        return ids;
    }

    public static String nextNumber(String entity) {
        int number = NUMBERS.merge(entity, 1, Integer::sum);
        return String.format("%s-%05d", entity.toUpperCase(), number);
    }

    /** Stores a copy of the bill: ids for the bill and its rows, createtime and billstatus when absent. */
    public static void save(DynamicObject bill) {
        assignIds(bill);
        if (bill.get("createtime") == null) {
            bill.set("createtime", new Date());
        }
        if (bill.get("billstatus") == null) {
            bill.set("billstatus", "A");
        }
        DynamicObject stored = copy(bill, true);
        TABLES.computeIfAbsent(bill.getDynamicObjectType().getName(), k -> new LinkedHashMap<>())
                .put(stored.getLong("id"), stored);
    }

    public static void delete(String entity, Object id) {
        TABLES.getOrDefault(entity, new HashMap<>()).remove(toLong(id));
    }

    public static DynamicObject load(String entity, Object id) {
        DynamicObject bill = TABLES.getOrDefault(entity, new HashMap<>()).get(toLong(id));
        return bill == null ? null : copy(bill, true);
    }

    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        return TABLES.getOrDefault(entity, new HashMap<>()).values().stream()
                .filter(bill -> filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.matches(bill)))
                .map(bill -> copy(bill, true))
                .collect(Collectors.toList());
    }

    public static DynamicObject reference(String entity, Object id) {
        DynamicObject ref = new DynamicObject(new DynamicObjectType(entity));
        ref.set("id", id);
        return ref;
    }

    public static Long toLong(Object id) {
        return id == null ? null : new BigDecimal(id.toString()).longValue();
    }

    /** A deep copy; without ids when keepIds is false. Decimals at scale 10, as the decimal columns give them. */
    public static DynamicObject copy(DynamicObject source, boolean keepIds) {
        DynamicObject target = new DynamicObject(source.getDynamicObjectType());
        source.getValues().forEach((name, value) -> {
            if (keepIds || !"id".equals(name)) {
                target.set(name, copyValue(value, keepIds));
            }
        });
        return target;
    }

    public static Object copyValue(Object value, boolean keepIds) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getRowType());
            rows.forEach(row -> copy.add(copy(row, keepIds)));
            return copy;
        }
        if (value instanceof DynamicObject) {
            return copy((DynamicObject) value, true);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).setScale(10, RoundingMode.HALF_UP);
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    private static void assignIds(DynamicObject bill) {
        if (bill.getPkValue() == null) {
            bill.set("id", genIds(1)[0]);
        } else {
            nextId = Math.max(nextId, bill.getLong("id") + 1);
        }
        bill.getValues().values().stream()
                .filter(v -> v instanceof DynamicObjectCollection)
                .flatMap(v -> ((Collection<?>) v).stream())
                .forEach(row -> assignIds((DynamicObject) row));
    }
}
