/*
 * Status values of a question-clarification bill, running from saved or unsent to submitted and
 * clarified, or expired without a reply. Each stored string is the same as its constant name.
 */
package kd.scm.bid.common.enums;

/**
 * 质疑澄清单状态（billstatus 字段的取值）
 */
public enum ClarifyStatusEnum {
    /** 已保存 */
    SAVED("SAVED"),
    /** 未发送 */
    UNSENT("UNSENT"),
    /** 已提交 */
    SUBMITTED("SUBMITTED"),
    /** 未澄清 */
    UNCLARIFIED("UNCLARIFIED"),
    /** 已澄清 */
    CLARIFIED("CLARIFIED"),
    /** 未澄清已失效 */
    NOCLARIFIED("NOCLARIFIED");

    private final String value;

    ClarifyStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
