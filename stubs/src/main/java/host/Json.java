// Stand-in internals for the Kingdee Cosmic host: reads a data file into the store and writes the store out.
package host;

import java.io.Reader;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/**
 * The data file: {"entity": [bill, ...], ...}. In a bill, an object is a referenced record, an array the rows
 * of an entry, a number with a point a decimal, a whole number a long, "yyyy-MM-dd[ HH:mm:ss]" a date.
 */
public class Json {
    private static final String DAY = "yyyy-MM-dd";
    private static final String TIME = "yyyy-MM-dd HH:mm:ss";

    public static void load(Reader reader) {
        for (Map.Entry<String, JsonElement> table : JsonParser.parseReader(reader).getAsJsonObject().entrySet()) {
            for (JsonElement bill : table.getValue().getAsJsonArray()) {
                Store.save(toObject(table.getKey(), bill.getAsJsonObject()));
            }
        }
    }

    public static String dump() {
        JsonObject root = new JsonObject();
        Store.tables().forEach((entity, bills) -> {
            JsonArray rows = new JsonArray();
            bills.values().forEach(bill -> rows.add(toJson(bill)));
            root.add(entity, rows);
        });
        return new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().serializeNulls().create().toJson(root);
    }

    private static DynamicObject toObject(String type, JsonObject json) {
        DynamicObject object = new DynamicObject(new DynamicObjectType(type));
        json.entrySet().forEach(e -> object.set(e.getKey(), toValue(e.getKey(), e.getValue())));
        return object;
    }

    private static Object toValue(String name, JsonElement json) {
        if (json.isJsonObject()) {
            return toObject(name, json.getAsJsonObject());
        }
        if (json.isJsonArray()) {
            DynamicObjectCollection rows = new DynamicObjectCollection(new DynamicObjectType(name));
            json.getAsJsonArray().forEach(row -> rows.add(toObject(name, row.getAsJsonObject())));
            return rows;
        }
        if (json.isJsonNull()) {
            return null;
        }
        JsonPrimitive value = json.getAsJsonPrimitive();
        if (value.isBoolean()) {
            return value.getAsBoolean();
        }
        if (value.isNumber()) {
            String text = value.getAsString();
            return text.matches("-?\\d+") ? (Object) Long.valueOf(text) : new BigDecimal(text);
        }
        String text = value.getAsString();
        try {
            if (text.matches("\\d{4}-\\d{2}-\\d{2}")) {
                return new SimpleDateFormat(DAY).parse(text);
            }
            if (text.matches("\\d{4}-\\d{2}-\\d{2} \\d{2}:\\d{2}:\\d{2}")) {
                return new SimpleDateFormat(TIME).parse(text);
            }
        } catch (ParseException e) {
            throw new IllegalArgumentException(e);
        }
        return text;
    }

    private static JsonElement toJson(Object value) {
        if (value instanceof DynamicObjectCollection) {
            JsonArray rows = new JsonArray();
            ((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
            return rows;
        }
        if (value instanceof DynamicObject) {
            JsonObject object = new JsonObject();
            ((DynamicObject) value).getValues().forEach((k, v) -> object.add(k, toJson(v)));
            return object;
        }
        if (value instanceof BigDecimal) {
            BigDecimal number = ((BigDecimal) value).stripTrailingZeros();
            return new JsonPrimitive(number.scale() < 0 ? number.setScale(0) : number);
        }
        if (value instanceof Number) {
            return new JsonPrimitive((Number) value);
        }
        if (value instanceof Boolean) {
            return new JsonPrimitive((Boolean) value);
        }
        if (value instanceof Date) {
            String time = new SimpleDateFormat(TIME).format((Date) value);
            return new JsonPrimitive(time.endsWith(" 00:00:00") ? time.substring(0, 10) : time);
        }
        return value == null ? JsonNull.INSTANCE : new JsonPrimitive(value.toString());
    }
}
