/* Stand-in for the host platform (not the real one): the in-memory record store and entity types. */
package kd.bos.host;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.entity.MainEntityType;

public final class DataStore {

    private static final Map<String, MainEntityType> TYPES = new HashMap<>();
    private static final Map<String, Map<Object, DynamicObject>> RECORDS = new HashMap<>();
    private static final Set<DynamicObject> SAVED = new LinkedHashSet<>();
    private static final AtomicLong IDS = new AtomicLong(100000L);

    private DataStore() {
    }

    public static MainEntityType type(String entity) {
        return TYPES.computeIfAbsent(entity, MainEntityType::new);
    }

    /** The stored record of that entity and id; an empty one is kept there until its data arrives. */
    public static DynamicObject record(String entity, Object id) {
        Long pk = ((Number) id).longValue();
        return RECORDS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).computeIfAbsent(pk, k -> {
            DynamicObject obj = new DynamicObject(type(entity));
            obj.set("id", pk);
            return obj;
        });
    }

    public static List<DynamicObject> records(String entity) {
        return new ArrayList<>(RECORDS.getOrDefault(entity, Map.of()).values());
    }

    /** Keeps a record under its id, giving it a new one when it has none. */
    public static void save(String entity, DynamicObject obj) {
        if (obj.getPkValue() == null) {
            obj.set("id", newId());
        }
        RECORDS.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(((Number) obj.getPkValue()).longValue(), obj);
        SAVED.add(obj);
    }

    /** The records saved, new or updated, since the last call: each once, in the order first saved. */
    public static List<DynamicObject> takeSaved() {
        List<DynamicObject> saved = new ArrayList<>(SAVED);
        SAVED.clear();
        return saved;
    }

    public static long newId() {
        return IDS.incrementAndGet();
    }

    /** Empties the store and the database; new ids start again. */
    public static void clear() {
        TYPES.clear();
        RECORDS.clear();
        SAVED.clear();
        IDS.set(100000L);
        DB.reset();
    }
}
