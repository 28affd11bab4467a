/*
 * Keeps every saved object in memory for the life of the process, with no database and no
 * transactions; snapshot and restore copy and swap the whole store. A save writes a copy of the
 * object. An object that came from a load writes back only the fields it changed since markLoaded
 * recorded them. Filters and queries are checked in memory by walking dotted paths through
 * references and entry rows.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform's database: one in-memory store for the process, entity name to
 * (pk to saved copy). Saving stores a deep copy, keeping a field that holds another saved object as a
 * reference; every load returns a fresh copy whose references resolve, when read, to the referred
 * object as it is stored then.
 */
public final class DataStore {

    private static Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();

    private DataStore() {
    }

    /** A field's reference to a saved object. */
    public static final class Ref {
        private final String entity;
        private final Object pk;

        Ref(String entity, Object pk) {
            this.entity = entity;
            this.pk = pk;
        }

        public DynamicObject resolve() {
            return load(entity, pk);
        }

        public Object getPk() {
            return pk;
        }
    }

    /** Empties the store. */
    public static synchronized void clear() {
        tables = new LinkedHashMap<>();
    }

    public static synchronized Map<String, Map<Object, DynamicObject>> snapshot() {
        Map<String, Map<Object, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, table) -> {
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            table.forEach((pk, obj) -> rows.put(pk, copy(obj, false)));
            copy.put(entity, rows);
        });
        return copy;
    }

    /**
     * Takes the given map itself, not a copy, so later saves change the snapshot passed in.
     */
    public static synchronized void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    /**
     * Makes 5, 5L and "5" find the same row: numbers and digit strings become Long, and an object
     * gives its own pk.
     */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof Number) {
            return ((Number) pk).longValue();
        }
        if (pk instanceof String && ((String) pk).matches("-?\\d+")) {
            return Long.valueOf((String) pk);
        }
        return pk;
    }

    private static boolean isEmptyPk(Object pk) {
        return pk == null || "".equals(pk) || (pk instanceof Number && ((Number) pk).longValue() == 0L);
    }

    private static Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, e -> new LinkedHashMap<>());
    }

    /** Saves a deep copy of each object, giving missing pks and entry-row ids. */
    public static synchronized void save(DynamicObject obj) {
        String entity = obj.getDataEntityType().getName();
        if (entity == null) {
            throw new IllegalArgumentException("An object without an entity type cannot be saved.");
        }
        // An id that is null, empty text or zero counts as missing and gets a new id from ID.
        if (isEmptyPk(obj.values().get("id"))) {
            obj.set("id", ID.genLongId());
        }
        giveRowIds(obj);
        Object pk = key(obj.getPkValue());
        DynamicObject stored = table(entity).get(pk);
        DynamicObject saved;
        if (stored != null && obj.loadedValues() != null) {
            // A loaded object writes only the fields changed since it was loaded, as the host writes
            // its dirty properties: what others saved meanwhile stays.
            saved = copy(stored, false);
            for (Map.Entry<String, Object> entry : obj.values().entrySet()) {
                Object loaded = obj.loadedValues().get(entry.getKey());
                if (!obj.loadedValues().containsKey(entry.getKey())
                        || !canonical(entry.getValue()).equals(canonical(loaded))) {
                    saved.values().put(entry.getKey(), copyValue(entry.getValue(), saved, true));
                }
            }
        } else {
            saved = copy(obj, true);
        }
        table(entity).put(pk, saved);
        markLoaded(obj);
    }

    /** Keeps what the object holds now, to tell later which fields it changed. */
    private static DynamicObject markLoaded(DynamicObject obj) {
        Map<String, Object> loaded = new LinkedHashMap<>();
        obj.values().forEach((key, value) -> loaded.put(key, copyValue(value, obj, false)));
        obj.setLoadedValues(loaded);
        return obj;
    }

    /** A value's content as text: references by pk, entries row by row. */
    private static String canonical(Object value) {
        if (value instanceof Ref) {
            return "ref:" + ((Ref) value).pk;
        }
        if (value instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) value;
            Object pk = key(obj.values().get("id"));
            String entity = obj.getDataEntityType().getName();
            // A saved object compares by its pk alone, so changes made inside it do not mark the
            // field as changed.
            if (!isEmptyPk(pk) && entity != null && tables.containsKey(entity) && tables.get(entity).containsKey(pk)) {
                return "ref:" + pk;
            }
            StringBuilder text = new StringBuilder("{");
            obj.values().forEach((k, v) -> text.append(k).append('=').append(canonical(v)).append(','));
            return text.append('}').toString();
        }
        if (value instanceof DynamicObjectCollection) {
            StringBuilder text = new StringBuilder("[");
            for (DynamicObject row : (DynamicObjectCollection) value) {
                text.append(canonical(row)).append(';');
            }
            return text.append(']').toString();
        }
        if (value instanceof ILocaleString) {
            return "text:" + ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Date) {
            return "date:" + ((Date) value).getTime();
        }
        return value == null ? "null" : value.getClass().getName() + ":" + value;
    }

    private static void giveRowIds(DynamicObject obj) {
        for (Object value : obj.values().values()) {
            if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (isEmptyPk(row.values().get("id"))) {
                        row.set("id", ID.genLongId());
                    }
                    giveRowIds(row);
                }
            }
        }
    }

    /**
     * A deep copy: entry rows are copied; with toStored, a field holding a saved object becomes a
     * reference to it, and any other object is copied in.
     */
    private static DynamicObject copy(DynamicObject source, boolean toStored) {
        DynamicObject target = new DynamicObject(source.getDataEntityType());
        target.getDataEntityState().setFromDatabase(!toStored);
        source.values().forEach((key, value) -> target.values().put(key, copyValue(value, target, toStored)));
        return target;
    }

    private static Object copyValue(Object value, DynamicObject owner, boolean toStored) {
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            DynamicObjectCollection copy = new DynamicObjectCollection(rows.getDynamicObjectType(), owner);
            for (DynamicObject row : rows) {
                copy.add(copy(row, toStored));
            }
            return copy;
        }
        if (value instanceof DynamicObject) {
            DynamicObject ref = (DynamicObject) value;
            String entity = ref.getDataEntityType().getName();
            Object pk = key(ref.values().get("id"));
            // Only an object already in the store becomes a Ref; an unsaved object is copied in
            // whole, so a later save of that object is not seen through this field.
            if (toStored && entity != null && pk != null && tables.containsKey(entity)
                    && tables.get(entity).containsKey(pk)) {
                return new Ref(entity, pk);
            }
            return copy(ref, toStored);
        }
        if (value instanceof ILocaleString) {
            return new OrmLocaleValue(((ILocaleString) value).getLocaleValue());
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }

    /** The stored copy itself (not to be changed), or null: it is replaced whenever the object is saved. */
    public static synchronized Object stored(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        return table == null ? null : table.get(key(pk));
    }

    /** A fresh copy of the stored object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<Object, DynamicObject> table = tables.get(entity);
        DynamicObject stored = table == null ? null : table.get(key(pk));
        return stored == null ? null : markLoaded(copy(stored, false));
    }

    /** A fresh copy of the stored object of any entity with that pk, or null. */
    public static synchronized DynamicObject loadAny(Object pk) {
        for (String entity : tables.keySet()) {
            DynamicObject obj = load(entity, pk);
            if (obj != null) {
                return obj;
            }
        }
        return null;
    }

    /** Fresh copies of the stored objects of the entity that match every filter, in saving order. */
    public static synchronized List<DynamicObject> load(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        Map<Object, DynamicObject> table = tables.get(entity);
        if (table == null) {
            return result;
        }
        for (DynamicObject stored : new ArrayList<>(table.values())) {
            DynamicObject obj = markLoaded(copy(stored, false));
            if (matches(obj, filters, new HashMap<>())) {
                result.add(obj);
            }
        }
        return result;
    }

    public static synchronized int delete(String entity, Collection<?> pks) {
        Map<Object, DynamicObject> table = tables.get(entity);
        int count = 0;
        for (Object pk : pks) {
            if (table != null && table.remove(key(pk)) != null) {
                count++;
            }
        }
        return count;
    }

    /** Every stored object of every entity, as stored (for scans of the store). */
    public static synchronized Map<String, List<DynamicObject>> all() {
        Map<String, List<DynamicObject>> all = new LinkedHashMap<>();
        tables.forEach((entity, table) -> all.put(entity, new ArrayList<>(table.values())));
        return all;
    }

    /** Sets a field on the stored objects or entry rows with one of the ids. */
    public static synchronized int update(String field, Object value, Collection<?> ids) {
        int count = 0;
        for (Map<Object, DynamicObject> table : tables.values()) {
            for (DynamicObject obj : table.values()) {
                count += update(obj, field, value, ids);
            }
        }
        return count;
    }

    private static int update(DynamicObject obj, String field, Object value, Collection<?> ids) {
        int count = 0;
        // The ids are matched after key(), so numeric ids passed in must be Long to match; the
        // stored copies are changed in place.
        if (ids.contains(key(obj.values().get("id")))) {
            obj.set(field, value);
            count++;
        }
        for (Object child : obj.values().values()) {
            if (child instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) child) {
                    count += update(row, field, value, ids);
                }
            }
        }
        return count;
    }

    private static boolean matches(DynamicObject obj, QFilter[] filters, Map<String, DynamicObject> bound) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.test(obj, bound)) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The value at a dotted path; through an entry, the value in its first row. */
    public static Object pathValue(DynamicObject obj, String path) {
        List<Object> values = pathValues(obj, path, new HashMap<>());
        return values.isEmpty() ? null : values.get(0);
    }

    /**
     * Every value at a dotted path: a reference field is followed, a raw id is resolved to the stored
     * object, and an entry gives each of its rows (or only the row bound to its path).
     */
    public static List<Object> pathValues(DynamicObject obj, String path, Map<String, DynamicObject> bound) {
        List<Object> out = new ArrayList<>();
        if (obj.values().containsKey(DynamicObject.key(path))) {
            out.add(obj.get(path));
        } else {
            collect(obj, path.split("\\."), 0, "", bound, out);
        }
        return out;
    }

    private static void collect(Object current, String[] segments, int index, String prefix,
            Map<String, DynamicObject> bound, List<Object> out) {
        if (index == segments.length || current == null) {
            out.add(current);
            return;
        }
        if (!(current instanceof DynamicObject)) {
            // A raw value with only "id" left in the path is the id itself; any other raw value is
            // taken as a pk and looked up in every entity.
            if ("id".equals(segments[index]) && index == segments.length - 1) {
                out.add(current);
                return;
            }
            current = loadAny(current);
            if (current == null) {
                out.add(null);
                return;
            }
        }
        String segment = segments[index];
        String path = prefix.isEmpty() ? segment : prefix + "." + segment;
        Object value = ((DynamicObject) current).get(segment);
        if (value instanceof DynamicObjectCollection && index < segments.length - 1) {
            if (bound.containsKey(path)) {
                collect(bound.get(path), segments, index + 1, path, bound, out);
                return;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            // An empty entry still gives one null, so a filter on its fields sees an unset value.
            if (rows.isEmpty()) {
                out.add(null);
            }
            for (DynamicObject row : rows) {
                collect(row, segments, index + 1, path, bound, out);
            }
            return;
        }
        collect(value, segments, index + 1, path, bound, out);
    }

    /** Flat query rows: one key per selected field, one row per row of the entry the fields go through. */
    public static synchronized DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String field : selectFields.split(",")) {
            String text = field.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("(?i)\\s+as\\s+");
            fields.add(new String[] {parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        DynamicObjectType rowType = new DynamicObjectType(entity);
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (DynamicObject obj : load(entity, (QFilter[]) null)) {
            List<String> chain = entryChain(obj, fields);
            // Each combination of rows along the deepest entry path gives one output row; for
            // example, a bill with two entry rows gives two rows.
            for (Map<String, DynamicObject> binding : bindings(obj, chain, 0, new HashMap<>())) {
                if (!matches(obj, filters, binding)) {
                    continue;
                }
                DynamicObject row = new DynamicObject(rowType);
                for (String[] field : fields) {
                    if ("*".equals(field[0])) {
                        obj.values().forEach((k, v) -> {
                            if (!(v instanceof DynamicObjectCollection)) {
                                row.values().put(k, flat(obj.get(k)));
                            }
                        });
                        continue;
                    }
                    List<Object> values = pathValues(obj, field[0], binding);
                    row.values().put(DynamicObject.key(field[1]), values.isEmpty() ? null : flat(values.get(0)));
                }
                rows.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            rows.sort(orderComparator(orderBy));
        }
        // A top of zero or less keeps every row, and the cut is made after sorting.
        while (top > 0 && rows.size() > top) {
            rows.remove(rows.size() - 1);
        }
        return rows;
    }

    private static Object flat(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** The entry paths (outer first) that the deepest selected field goes through. */
    private static List<String> entryChain(DynamicObject obj, List<String[]> fields) {
        List<String> longest = new ArrayList<>();
        for (String[] field : fields) {
            List<String> chain = new ArrayList<>();
            Object current = obj;
            String[] segments = field[0].split("\\.");
            String prefix = "";
            for (int i = 0; i < segments.length - 1 && current instanceof DynamicObject; i++) {
                prefix = prefix.isEmpty() ? segments[i] : prefix + "." + segments[i];
                Object value = ((DynamicObject) current).values().containsKey(DynamicObject.key(segments[i]))
                        ? ((DynamicObject) current).get(segments[i]) : null;
                if (value instanceof DynamicObjectCollection) {
                    chain.add(prefix);
                    DynamicObjectCollection rows = (DynamicObjectCollection) value;
                    current = rows.isEmpty() ? new DynamicObject(rows.getDynamicObjectType()) : rows.get(0);
                } else {
                    current = value;
                }
            }
            if (chain.size() > longest.size()) {
                longest = chain;
            }
        }
        return longest;
    }

    private static List<Map<String, DynamicObject>> bindings(DynamicObject owner, List<String> chain, int index,
            Map<String, DynamicObject> bound) {
        List<Map<String, DynamicObject>> result = new ArrayList<>();
        if (index == chain.size()) {
            result.add(bound);
            return result;
        }
        String path = chain.get(index);
        String key = index == 0 ? path : path.substring(chain.get(index - 1).length() + 1);
        Object value = owner == null ? null : owner.get(key);
        List<DynamicObject> rows = value instanceof DynamicObjectCollection
                ? (DynamicObjectCollection) value : new ArrayList<>();
        if (rows.isEmpty()) {
            // As a left join: one row with the entry's fields empty.
            Map<String, DynamicObject> next = new HashMap<>(bound);
            next.put(path, null);
            result.addAll(bindings(null, chain, index + 1, next));
        }
        for (DynamicObject row : rows) {
            Map<String, DynamicObject> next = new HashMap<>(bound);
            next.put(path, row);
            result.addAll(bindings(row, chain, index + 1, next));
        }
        return result;
    }

    private static Comparator<DynamicObject> orderComparator(String orderBy) {
        Comparator<DynamicObject> comparator = null;
        for (String part : orderBy.split(",")) {
            String[] words = part.trim().split("\\s+");
            String field = words[0];
            Comparator<DynamicObject> next = (a, b) -> QFilter.compare(a.get(field), b.get(field));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                next = next.reversed();
            }
            comparator = comparator == null ? next : comparator.thenComparing(next);
        }
        return comparator;
    }

    /** The entity's known type, for objects made by name. */
    public static DynamicObject newObject(String entity) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entity));
    }

}
