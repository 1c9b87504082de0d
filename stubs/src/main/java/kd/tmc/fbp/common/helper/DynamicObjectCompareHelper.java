// Stand-in for the Kingdee Cosmic treasury class of this name: the properties whose values differ between two objects.
package kd.tmc.fbp.common.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectCompareHelper {
    public static Map<String, List<Object>> entriesDiffering(DynamicObject a, DynamicObject b) {
        Map<String, List<Object>> differing = new LinkedHashMap<>();
        a.getValues().forEach((name, value) -> {
            Object other = b == null ? null : b.get(name);
            if (b == null || !same(value, other)) {
                differing.put(name, Arrays.asList(value, other));
            }
        });
        if (b != null) {
            b.getValues().forEach((name, value) -> {
                if (!a.getValues().containsKey(name) && value != null) {
                    differing.put(name, Arrays.asList(null, value));
                }
            });
        }
        return differing;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Number && b instanceof Number) {
            return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString())) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof List && b instanceof List) {
            List<?> x = (List<?>) a;
            List<?> y = (List<?>) b;
            if (x.size() != y.size()) {
                return false;
            }
            for (int i = 0; i < x.size(); i++) {
                if (!entriesDiffering((DynamicObject) x.get(i), (DynamicObject) y.get(i)).isEmpty()) {
                    return false;
                }
            }
            return true;
        }
        return Objects.equals(a, b);
    }
}
