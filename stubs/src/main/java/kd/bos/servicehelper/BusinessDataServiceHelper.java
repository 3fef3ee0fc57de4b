/* Stand-in for the host platform (not the real one): reads records from the host's in-memory store. */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.DataStore;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    /** The records of an entity that pass every filter; the select list is not needed in memory. */
    private static List<DynamicObject> query(String entityName, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject obj : DataStore.records(entityName)) {
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(obj))) {
                found.add(obj);
            }
        }
        return found;
    }

    /**
     * selectFields is dropped in this stub, so the record comes back with all of its fields,
     * unlike the host, which loads only the listed ones.
     */
    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadSingleFromCache(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        List<DynamicObject> found = query(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    /** Reads the record afresh, as the host does: new objects for it, its entry rows and its references. */
    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject found = loadFromCache(new Object[] {pk}, entityName).get(((Number) pk).longValue());
        if (found == null) {
            throw new IllegalStateException("no record " + pk + " of " + entityName);
        }
        return fresh(found);
    }

    private static DynamicObject fresh(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
        for (Map.Entry<String, Object> value : obj.getValues().entrySet()) {
            Object fresh = value.getValue();
            if (fresh instanceof DynamicObjectCollection) {
                DynamicObjectCollection rows = new DynamicObjectCollection(((DynamicObjectCollection) fresh).getDynamicObjectType());
                ((DynamicObjectCollection) fresh).forEach(row -> rows.add(fresh(row)));
                fresh = rows;
            } else if (fresh instanceof DynamicObject) {
                fresh = fresh((DynamicObject) fresh);
            }
            copy.getValues().put(value.getKey(), fresh);
        }
        return copy;
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        return loadFromCache(entityName, filters);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        query(entityName, filters).forEach(obj -> byPk.put(obj.getPkValue(), obj));
        return byPk;
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkIds, String entityName) {
        return loadFromCache(entityName, new QFilter("id", "in", pkIds).toArray());
    }

    /** Loads fresh copies; a filter on an entry field keeps only the entry rows that match it. */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> loaded = new ArrayList<>();
        for (DynamicObject obj : query(entityName, filters)) {
            DynamicObject copy = new DynamicObject(obj.getDynamicObjectType());
            copy.getValues().putAll(obj.getValues());
            for (QFilter f : filters) {
                for (QFilter part : f.chain()) {
                    String entry = part.getProperty().split("\\.")[0];
                    if (copy.get(entry) instanceof DynamicObjectCollection) {
                        DynamicObjectCollection rows = new DynamicObjectCollection(copy.getDynamicObjectCollection(entry).getDynamicObjectType());
                        copy.getDynamicObjectCollection(entry).stream().filter(row -> part.matchesOwn(copy(copy, entry, row))).forEach(rows::add);
                        copy.getValues().put(entry, rows);
                    }
                }
            }
            loaded.add(copy);
        }
        return loaded.toArray(new DynamicObject[0]);
    }

    /** The object seen with a single entry row, so that the entry part of a filter is tested on that row alone. */
    private static DynamicObject copy(DynamicObject obj, String entry, DynamicObject row) {
        DynamicObject one = new DynamicObject(obj.getDynamicObjectType());
        one.getValues().putAll(obj.getValues());
        DynamicObjectCollection rows = new DynamicObjectCollection(row.getDynamicObjectType());
        rows.add(row);
        one.getValues().put(entry, rows);
        return one;
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(DataStore.type(entityName));
    }
}
