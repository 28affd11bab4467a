package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Stand-in for the host platform: writes objects to the in-memory store. */
public class SaveServiceHelper {

    public static Object[] save(DynamicObject[] dataEntities) {
        return BusinessDataServiceHelper.save(dataEntities);
    }

    public static Object[] save(List<DynamicObject> dataEntities) {
        return save(dataEntities.toArray(new DynamicObject[0]));
    }

    public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
        return BusinessDataServiceHelper.save(type, dataEntities);
    }

    public static void update(DynamicObject[] dataEntities) {
        save(dataEntities);
    }

    public static void update(DynamicObject dataEntity) {
        save(new DynamicObject[] {dataEntity});
    }
}
