package kd.bos.entity;

import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

/** Stand-in for the host platform: the type of an entity or of one of its entries. */
public class EntityType extends DynamicObjectType {

    public EntityType(String name) {
        super(name);
    }

    public Map<String, IDataEntityProperty> getFields() {
        return getProperties();
    }
}
