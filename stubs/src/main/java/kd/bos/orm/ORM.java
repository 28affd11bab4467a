package kd.bos.orm;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.id.ID;

/** Stand-in for the host platform: the ORM session; here it only gives ids. */
public class ORM {

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(DynamicObjectType type) {
        return ID.genLongId();
    }
}
