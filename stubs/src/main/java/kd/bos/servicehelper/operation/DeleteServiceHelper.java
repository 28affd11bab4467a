package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

/** Stand-in for the host platform: deletes objects from the in-memory store. */
public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> pks = new ArrayList<>();
        for (DynamicObject obj : DataStore.load(entityName, filters)) {
            pks.add(obj.getPkValue());
        }
        return DataStore.delete(entityName, pks);
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        return delete(type.getName(), pks);
    }

    public static int delete(String entityName, Object[] pks) {
        return DataStore.delete(entityName, Arrays.asList(pks));
    }
}
