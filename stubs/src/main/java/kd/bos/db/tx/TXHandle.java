package kd.bos.db.tx;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Stand-in for the host platform: a transaction over the in-memory store. markRollback() restores,
 * when the handle closes, the store as it was when the handle opened.
 */
public class TXHandle implements AutoCloseable {

    private final Map<String, Map<Object, DynamicObject>> snapshot;
    private boolean rollback;

    TXHandle(Map<String, Map<Object, DynamicObject>> snapshot) {
        this.snapshot = snapshot;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (rollback) {
            TX.restore(snapshot);
        }
    }
}
