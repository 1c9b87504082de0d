// Stand-in for the Kingdee Cosmic class of this name: a condition on a property path, evaluated over bills in memory.
package kd.bos.orm.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;
    private final List<QFilter> ands = new ArrayList<>();

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        ands.add(filter);
        return this;
    }

    public QFilter and(String property, String compare, Object value) {
        return and(new QFilter(property, compare, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public boolean matches(DynamicObject bill) {
        List<Object> actuals = new ArrayList<>();
        collect(bill, property.toLowerCase().split("\\."), 0, actuals);
        boolean matched = actuals.stream().anyMatch(this::test);
        return matched && ands.stream().allMatch(f -> f.matches(bill));
    }

    private static void collect(Object current, String[] path, int index, List<Object> out) {
        if (current instanceof Collection) {
            ((Collection<?>) current).forEach(row -> collect(row, path, index, out));
        } else if (index == path.length) {
            out.add(current instanceof DynamicObject ? ((DynamicObject) current).getPkValue() : current);
        } else if (current instanceof DynamicObject) {
            collect(((DynamicObject) current).get(path[index]), path, index + 1, out);
        }
    }

    private boolean test(Object actual) {
        switch (compare) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                Collection<?> values = value instanceof Collection ? (Collection<?>) value : Arrays.asList((Object[]) value);
                return values.stream().anyMatch(v -> same(actual, v));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int order = order(actual, value);
                return compare.equals(">") ? order > 0 : compare.equals(">=") ? order >= 0
                        : compare.equals("<") ? order < 0 : order <= 0;
        }
    }

    private static boolean same(Object actual, Object expected) {
        if (expected instanceof DynamicObject) {
            expected = ((DynamicObject) expected).getPkValue();
        }
        if (isFlag(expected) && (actual == null || isFlag(actual))) {
            return flag(actual) == flag(expected);
        }
        if (actual == null || expected == null || actual instanceof Boolean) {
            return actual == expected;
        }
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).getTime() == ((Date) expected).getTime();
        }
        BigDecimal a = decimal(actual);
        BigDecimal b = decimal(expected);
        if (a != null && b != null) {
            return a.compareTo(b) == 0;
        }
        return String.valueOf(actual).equals(String.valueOf(expected));
    }

    private static int order(Object actual, Object expected) {
        if (actual instanceof Date && expected instanceof Date) {
            return ((Date) actual).compareTo((Date) expected);
        }
        BigDecimal a = decimal(actual);
        BigDecimal b = decimal(expected);
        if (a != null && b != null) {
            return a.compareTo(b);
        }
        return String.valueOf(actual).compareTo(String.valueOf(expected));
    }

    private static boolean isFlag(Object value) {
        return value instanceof Boolean || "1".equals(value) || "0".equals(value);
    }

    private static boolean flag(Object value) {
        return value != null && (Boolean.TRUE.equals(value) || "1".equals(value) || "true".equals(value));
    }

    private static BigDecimal decimal(Object value) {
        if (value instanceof Number || value instanceof String) {
            try {
                return new BigDecimal(value.toString());
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
