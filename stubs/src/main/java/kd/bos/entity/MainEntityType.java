package kd.bos.entity;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: the type of a main entity (a bill or base data). Like the
 * metadata of every bill, it knows the entity type field "entitytypeid" from the start.
 */
public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
        registerProperty("entitytypeid", null);
    }

    /** The part of the entity name before the first "_". */
    public String getAppId() {
        String name = getName();
        int index = name.indexOf('_');
        return index < 0 ? name : name.substring(0, index);
    }

    /** The entry types by key; an entry asked for is created. */
    public Map<String, EntityType> getAllEntities() {
        return new AbstractMap<String, EntityType>() {
            @Override
            public EntityType get(Object key) {
                return getEntryType(String.valueOf(key));
            }

            @Override
            public boolean containsKey(Object key) {
                return entryTypes().containsKey(DynamicObject.key(String.valueOf(key)));
            }

            @Override
            public Set<Entry<String, EntityType>> entrySet() {
                return new LinkedHashMap<>(entryTypes()).entrySet();
            }
        };
    }
}
