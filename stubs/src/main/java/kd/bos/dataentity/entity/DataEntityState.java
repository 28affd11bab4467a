package kd.bos.dataentity.entity;

/**
 * Stand-in for the host platform: the state of a data object; getFromDatabase tells whether the
 * object was loaded from the store (a new object, not yet loaded, is not).
 */
public class DataEntityState {

    private boolean fromDatabase;

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
