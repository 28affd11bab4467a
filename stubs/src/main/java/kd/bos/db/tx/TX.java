package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;

/** Stand-in for the host platform: opens transactions over the in-memory store. */
public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle(DataStore.snapshot());
    }

    /**
     * Joins the running transaction. The in-memory store keeps no separate commits, so this is the
     * same handle as requiresNew: a writer that rolls back rethrows, and the operation's own
     * rollback then undoes the rest.
     */
    public static TXHandle required() {
        return requiresNew();
    }

    static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        DataStore.restore(snapshot);
    }
}
