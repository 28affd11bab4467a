package kd.bos.dataentity.entity;

/** Stand-in for the host platform: a multi-language text value. */
public interface ILocaleString {

    String getLocaleValue();
}
