package kd.bos.dataentity.entity;

/** Stand-in for the host platform: a multi-language text value holding the current language's text. */
public class OrmLocaleValue implements ILocaleString {

    private String value;

    public OrmLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }
}
