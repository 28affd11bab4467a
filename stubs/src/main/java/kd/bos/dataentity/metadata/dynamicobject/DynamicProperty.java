package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Stand-in for the host platform: a property known to a type; its display name is its key. */
public class DynamicProperty implements IDataEntityProperty {

    private final String name;

    public DynamicProperty(String name) {
        this.name = name;
    }

    @Override
    public ILocaleString getDisplayName() {
        return new OrmLocaleValue(name);
    }
}
