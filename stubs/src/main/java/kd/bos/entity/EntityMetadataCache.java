package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for the host platform: one type per entity name, made when first asked for. */
public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entityName) {
        return TYPES.computeIfAbsent(entityName, BasedataEntityType::new);
    }
}
