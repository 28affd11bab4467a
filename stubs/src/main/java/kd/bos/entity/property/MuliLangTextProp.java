package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** Stand-in for the host platform: a property holding multi-language text. */
public class MuliLangTextProp extends DynamicProperty {

    public MuliLangTextProp(String name) {
        super(name);
    }
}
