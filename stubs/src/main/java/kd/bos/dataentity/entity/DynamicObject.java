package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform: a schemaless data object. It holds its type and an ordered map of
 * values, keyed without regard to case as the host's properties are; the getters convert. A value that
 * refers to a stored object is resolved when first read.
 */
public class DynamicObject {

    private DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();
    private Map<String, Object> loaded;

    public DynamicObject() {
        this(new DynamicObjectType(null));
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        if (type instanceof EntityType) {
            // An entity's or entry's new object carries the long pk's default value until it is saved.
            values.put("id", 0L);
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The values as they were when loaded or last saved, or null for a new object. */
    public Map<String, Object> loadedValues() {
        return loaded;
    }

    public void setLoadedValues(Map<String, Object> loaded) {
        this.loaded = loaded;
    }

    /** The keys and values as stored, references unresolved. */
    public Map<String, Object> values() {
        return values;
    }

    public boolean containsProperty(String key) {
        return values.containsKey(key(key)) || type.getProperties().containsKey(key(key));
    }

    /** The key as stored: property names are read without regard to case. */
    public static String key(String key) {
        return key.toLowerCase(Locale.ROOT);
    }

    public Object get(String key) {
        key = key(key);
        if (!values.containsKey(key) && key.contains(".")) {
            return DataStore.pathValue(this, key);
        }
        Object value = values.get(key);
        if (value instanceof DataStore.Ref) {
            value = ((DataStore.Ref) value).resolve();
            values.put(key, value);
        }
        return value;
    }

    public void set(String key, Object value) {
        key = key(key);
        values.put(key, value);
        type.registerProperty(key, value);
    }

    public Object getPkValue() {
        Object pk = get("id");
        return pk == null ? 0L : pk;
    }

    public String getString(String key) {
        Object value = get(key);
        if (value == null) {
            return null;
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) value).getPkValue());
        }
        return value.toString();
    }

    public long getLong(String key) {
        return toNumber(get(key)).longValue();
    }

    public int getInt(String key) {
        return toNumber(get(key)).intValue();
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String key) {
        Object value = get(key);
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        return new BigDecimal(toNumber(value).toString());
    }

    public Date getDate(String key) {
        Object value = get(key);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    public DynamicObject getDynamicObject(String key) {
        Object value = get(key);
        if (value == null || value instanceof DynamicObject) {
            return (DynamicObject) value;
        }
        // A raw id set by the code resolves to the stored object with that id.
        Number id = toNumber(value);
        return id.longValue() == 0L ? null : DataStore.loadAny(id.longValue());
    }

    public DynamicObjectCollection getDynamicObjectCollection(String key) {
        Object value = get(key);
        if (value instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) value;
        }
        DynamicObjectCollection collection = new DynamicObjectCollection(type.getEntryType(key), this);
        set(key, collection);
        return collection;
    }

    public ILocaleString getLocaleString(String key) {
        Object value = get(key);
        if (value instanceof ILocaleString) {
            return (ILocaleString) value;
        }
        OrmLocaleValue locale = new OrmLocaleValue(value == null ? null : value.toString());
        set(key, locale);
        return locale;
    }

    private static Number toNumber(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text);
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
