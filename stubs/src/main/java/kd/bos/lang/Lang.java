package kd.bos.lang;

/** Stand-in for the host platform: the user's language. */
public enum Lang {
    /**
     * Only these two languages exist in this stub; the host's Lang also has en_US.
     */
    zh_CN, zh_TW
}
