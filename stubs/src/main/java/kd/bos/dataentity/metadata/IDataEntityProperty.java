package kd.bos.dataentity.metadata;

import kd.bos.dataentity.entity.ILocaleString;

/** Stand-in for the host platform: a property (field) of an entity type. */
public interface IDataEntityProperty {

    ILocaleString getDisplayName();
}
