package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/**
 * Stand-in for the host platform: loads, saves and deletes whole objects in the in-memory store.
 * Field lists are ignored: whole objects are returned, each a fresh copy.
 */
public class BusinessDataServiceHelper {

    public static DynamicObject newDynamicObject(String entityName) {
        return DataStore.newObject(entityName);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectFields) {
        return DataStore.load(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return DataStore.load(type.getName(), pk);
    }

    public static DynamicObject loadSingle(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = DataStore.load(entityName, filters);
        return found.isEmpty() ? null : found.get(0);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectFields) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return DataStore.load(entityName, filters).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] found = load(entityName, selectFields, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first word of orderBy picks the sort field, and a following "desc" reverses
            // the order, unlike the platform, which takes a full order-by list of several fields.
            String[] words = orderBy.trim().split("\\s+");
            Arrays.sort(found, (a, b) -> QFilter.compare(a.get(words[0]), b.get(words[0])));
            if (words.length > 1 && "desc".equalsIgnoreCase(words[1])) {
                java.util.Collections.reverse(Arrays.asList(found));
            }
        }
        return found;
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> found = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject obj = DataStore.load(type.getName(), pk);
            if (obj != null) {
                found.add(obj);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectFields, QFilter[] filters) {
        Map<Object, DynamicObject> found = new LinkedHashMap<>();
        for (DynamicObject obj : DataStore.load(entityName, filters)) {
            found.put(obj.getPkValue(), obj);
        }
        return found;
    }

    public static Map<Object, DynamicObject> loadFromCache(DynamicObjectType type, QFilter[] filters) {
        return loadFromCache(type.getName(), null, filters);
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            DataStore.save(obj);
        }
        return dataEntities;
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        for (Object obj : dataEntities) {
            DataStore.save((DynamicObject) obj);
        }
        return dataEntities;
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        DataStore.delete(type.getName(), Arrays.asList(pks));
    }
}
