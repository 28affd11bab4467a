package kd.bos.entity;

/** Stand-in for the host platform: the type of a base-data entity. */
public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name) {
        super(name);
    }
}
