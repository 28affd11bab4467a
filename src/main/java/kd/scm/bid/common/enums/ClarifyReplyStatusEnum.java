/*
 * Reply status for clarifications. The one constant, B, marks a reply as already made.
 */
package kd.scm.bid.common.enums;

/**
 * 澄清回复状态（replystatus 字段的取值）
 */
public enum ClarifyReplyStatusEnum {
    /** 已回复 */
    B("B");

    private final String value;

    ClarifyReplyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
