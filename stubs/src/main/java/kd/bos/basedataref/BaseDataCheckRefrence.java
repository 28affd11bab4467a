package kd.bos.basedataref;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.DataStore;

/**
 * Stand-in for the host platform: checks whether stored objects of other entities refer to
 * base-data objects. It scans the store: a field (or an entry row's field) holding one of the
 * objects, or its id, counts as a reference. Entities in getIgnoreRefEntityIds() are skipped; unless
 * setDraftValidReference(true), an object whose status ("billstatus" or "status") is "A", a draft,
 * does not count.
 */
public class BaseDataCheckRefrence {

    private final Set<String> ignoreRefEntityIds = new HashSet<>();
    private boolean draftValidReference;

    public Set<String> getIgnoreRefEntityIds() {
        return ignoreRefEntityIds;
    }

    public void setDraftValidReference(boolean draftValidReference) {
        this.draftValidReference = draftValidReference;
    }

    /** One result per id, in the order given. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
        Map<String, List<DynamicObject>> store = DataStore.all();
        Map<Object, BaseDataCheckRefrenceResult> results = new LinkedHashMap<>();
        for (Object id : ids) {
            boolean referred = false;
            for (Map.Entry<String, List<DynamicObject>> table : store.entrySet()) {
                if (table.getKey().equals(type.getName()) || ignoreRefEntityIds.contains(table.getKey())) {
                    continue;
                }
                for (DynamicObject obj : table.getValue()) {
                    if ((draftValidReference || !isDraft(obj)) && refersTo(obj, type.getName(), DataStore.key(id))) {
                        referred = true;
                        break;
                    }
                }
                if (referred) {
                    break;
                }
            }
            results.put(id, new BaseDataCheckRefrenceResult(referred));
        }
        return results;
    }

    private static boolean isDraft(DynamicObject obj) {
        Object status = obj.values().containsKey("billstatus") ? obj.values().get("billstatus") : obj.values().get("status");
        return "A".equals(status);
    }

    private static boolean refersTo(DynamicObject obj, String entity, Object pk) {
        for (Object value : obj.values().values()) {
            if (value instanceof DataStore.Ref) {
                DataStore.Ref ref = (DataStore.Ref) value;
                if (Objects.equals(pk, DataStore.key(ref.getPk()))) {
                    DynamicObject target = ref.resolve();
                    if (target != null && entity.equals(target.getDataEntityType().getName())) {
                        return true;
                    }
                }
            } else if (value instanceof DynamicObject) {
                DynamicObject target = (DynamicObject) value;
                if (entity.equals(target.getDataEntityType().getName())
                        && Objects.equals(pk, DataStore.key(target.values().get("id")))) {
                    return true;
                }
            } else if (value instanceof Number) {
                // A raw id set by the code refers to the stored object with that id.
                if (Objects.equals(pk, DataStore.key(value)) && DataStore.stored(entity, pk) != null) {
                    return true;
                }
            } else if (value instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (refersTo(row, entity, pk)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
