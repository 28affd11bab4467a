/*
 * Values of the enable field: "1" marks a record enabled and "0" marks it disabled.
 */
package kd.scm.bid.common.enums;

/**
 * 使用状态（enable 字段的取值）
 */
public enum Enable {
    /** 已启用 */
    ENABLE("1"),
    /** 已禁用 */
    DISABLE("0");

    private final String val;

    Enable(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
