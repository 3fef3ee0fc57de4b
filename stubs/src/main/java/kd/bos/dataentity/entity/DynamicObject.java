/* Stand-in for the host platform (not the real one): a data record of an entity type. */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /** Reads a field; a dotted path walks through references, "x_id" gives reference x's id. */
    public Object get(String prop) {
        int dot = prop.indexOf('.');
        if (dot > 0) {
            Object head = get(prop.substring(0, dot));
            return head instanceof DynamicObject ? ((DynamicObject) head).get(prop.substring(dot + 1)) : null;
        }
        if (!values.containsKey(prop) && prop.endsWith("_id")) {
            Object ref = values.get(prop.substring(0, prop.length() - 3));
            if (ref instanceof DynamicObject) {
                return ((DynamicObject) ref).getPkValue();
            }
        }
        return values.get(prop);
    }

    public void set(String prop, Object value) {
        int dot = prop.indexOf('.');
        if (dot > 0) {
            getDynamicObject(prop.substring(0, dot)).set(prop.substring(dot + 1), value);
            return;
        }
        type.addProperty(prop);
        values.put(prop, value);
    }

    public String getString(String prop) {
        Object v = get(prop);
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd").format((Date) v);
        }
        return v instanceof DynamicObject ? String.valueOf(((DynamicObject) v).getPkValue()) : v.toString();
    }

    public LocaleString getLocaleString(String prop) {
        Object v = get(prop);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : v.toString());
    }

    public boolean getBoolean(String prop) {
        Object v = get(prop);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public long getLong(String prop) {
        Object v = get(prop);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().isEmpty() ? 0L : Long.parseLong(v.toString());
    }

    public int getInt(String prop) {
        return (int) getLong(prop);
    }

    /** A decimal field that was never set (or is empty) reads 0, as on the host. */
    public BigDecimal getBigDecimal(String prop) {
        Object v = get(prop);
        if (v == null || v.toString().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    public Date getDate(String prop) {
        Object v = get(prop);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v.toString().isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat("yyyy-MM-dd").parse(v.toString());
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + v, e);
        }
    }

    public DynamicObject getDynamicObject(String prop) {
        Object v = get(prop);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    /** An entry collection; a missing one is an empty collection whose row type is known. */
    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object v = values.get(prop);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(type.getEntryType(prop));
        values.put(prop, rows);
        return rows;
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
