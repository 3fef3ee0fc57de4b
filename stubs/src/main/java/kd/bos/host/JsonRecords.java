/* Stand-in for the host platform (not the real one): turns scenario JSON into records and records back into JSON. */
package kd.bos.host;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class JsonRecords {

    private JsonRecords() {
    }

    /** Stores the host records: entity key to a list of records, each with its "id". */
    public static void loadData(JSONObject data) {
        for (String entity : data.keySet()) {
            for (Object rec : data.getJSONArray(entity)) {
                JSONObject json = (JSONObject) rec;
                DynamicObject obj = json.containsKey("id") ? DataStore.record(entity, json.getLong("id")) : null;
                if (obj == null) {
                    obj = new DynamicObject(DataStore.type(entity));
                    DataStore.save(entity, obj);
                }
                fill(obj, json);
            }
        }
    }

    public static DynamicObject toObject(DynamicObjectType type, JSONObject json) {
        DynamicObject obj = new DynamicObject(type);
        fill(obj, json);
        return obj;
    }

    private static void fill(DynamicObject obj, JSONObject json) {
        DynamicObjectType type = obj.getDynamicObjectType();
        for (Map.Entry<String, Object> e : json.entrySet()) {
            String key = e.getKey();
            Object v = e.getValue();
            if (v instanceof JSONArray && !((JSONArray) v).isEmpty() && ((JSONArray) v).get(0) instanceof JSONObject
                    || v instanceof JSONArray && ((JSONArray) v).isEmpty()) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(key));
                for (Object row : (JSONArray) v) {
                    rows.add(toObject(rows.getDynamicObjectType(), (JSONObject) row));
                }
                obj.set(key, rows);
            } else {
                obj.set(key, value(type, key, v));
            }
        }
    }

    /** A nested object naming a stored record (entity and id) is that record; one keyed by zh_CN is a text. */
    private static Object value(DynamicObjectType type, String key, Object v) {
        if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            if (json.size() == 2 && json.containsKey("entity") && json.containsKey("id")) {
                return DataStore.record(json.getString("entity"), json.getLong("id"));
            }
            if (json.containsKey(LocaleString.CURRENT)) {
                LocaleString text = new LocaleString();
                json.forEach((lang, s) -> text.put(lang, String.valueOf(s)));
                return text;
            }
            return toObject(type.getEntryType(key), json);
        }
        if (v instanceof Integer || v instanceof BigInteger) {
            return ((Number) v).longValue();
        }
        if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?")) {
            String s = (String) v;
            try {
                return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
            } catch (ParseException e) {
                throw new IllegalArgumentException(s, e);
            }
        }
        return v;
    }

    /** A record as JSON; a stored record it refers to is shown by its number, or else its id. */
    public static JSONObject toJson(DynamicObject obj) {
        JSONObject json = new JSONObject(true);
        obj.getValues().forEach((key, v) -> json.put(key, plain(v)));
        return json;
    }

    private static Object plain(Object v) {
        if (v instanceof DynamicObjectCollection) {
            JSONArray rows = new JSONArray();
            ((DynamicObjectCollection) v).forEach(row -> rows.add(toJson(row)));
            return rows;
        }
        if (v instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) v;
            // a stored record, or a fresh copy of one, shows as its number
            boolean stored = ref.getPkValue() != null && DataStore.records(ref.getDynamicObjectType().getName()).stream()
                    .anyMatch(record -> ref.getPkValue().equals(record.getPkValue()));
            return !stored ? toJson(ref) : ref.get("number") != null ? ref.getString("number") : ref.getPkValue();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        if (v instanceof LocaleString) {
            return ((LocaleString) v).getLocaleValue();
        }
        return v instanceof BigDecimal ? ((BigDecimal) v).stripTrailingZeros().toPlainString() : v;
    }
}
