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

    /** Joins the running transaction: a rollback of either undoes both. */
    public static TXHandle required() {
        return new TXHandle(DataStore.snapshot());
    }

    static void restore(Map<String, Map<Object, DynamicObject>> snapshot) {
        DataStore.restore(snapshot);
    }
}
