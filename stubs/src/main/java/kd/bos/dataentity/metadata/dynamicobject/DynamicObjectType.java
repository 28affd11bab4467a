package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.property.MuliLangTextProp;

/**
 * Stand-in for the host platform: a schemaless type. It knows its name, the keys that objects of
 * it have carried (its properties) and its entry types by key.
 */
public class DynamicObjectType {

    private final String name;
    private final Map<String, IDataEntityProperty> properties = new LinkedHashMap<>();
    private final Map<String, EntityType> entries = new LinkedHashMap<>();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Map<String, IDataEntityProperty> getProperties() {
        return properties;
    }

    /** The property of the key, or null when no object of this type has carried it. */
    public IDataEntityProperty getProperty(String key) {
        return properties.get(key);
    }

    /** Records that objects of this type carry the key; text in several languages makes it a MuliLangTextProp. */
    public void registerProperty(String key, Object value) {
        IDataEntityProperty known = properties.get(key);
        if (value instanceof ILocaleString && !(known instanceof MuliLangTextProp)) {
            properties.put(key, new MuliLangTextProp(key));
        } else if (known == null) {
            properties.put(key, new DynamicProperty(key));
        }
    }

    /** The type of the entry under the key, created when first asked for. */
    public EntityType getEntryType(String key) {
        return entries.computeIfAbsent(DynamicObject.key(key), EntityType::new);
    }

    protected Map<String, EntityType> entryTypes() {
        return entries;
    }

    @Override
    public String toString() {
        return name;
    }
}
