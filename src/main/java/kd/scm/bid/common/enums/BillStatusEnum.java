package kd.scm.bid.common.enums;

/**
 * 单据状态（billstatus 字段的取值）
 */
public enum BillStatusEnum {
    /** 暂存 */
    SAVE("A"),
    /** 已提交 */
    SUBMIT("B"),
    /** 已审核 */
    AUDITED("C"),
    /** 未开始 */
    DISBEGIN("D"),
    /** 答疑结束 */
    ENDED("E"),
    /** 已完成 */
    COMPLETE("F"),
    /** 审核中 */
    AUDITING("I"),
    /** 修订中 */
    ADJUSTING("J"),
    /** 已开标 */
    OPEN("O"),
    /** 已发布 */
    PUBLISHED("P"),
    /** 答疑中 */
    QUESTIONING("Q"),
    /** 部分签约 */
    PARTSIGNED("PS"),
    /** 已签约 */
    SIGNED("S"),
    /** 作废 */
    INVALID("X"),
    /** 失效 */
    INVALIDXX("XX");

    /**
     * Most values are one letter, but PARTSIGNED is "PS" and INVALIDXX is "XX". Match the whole
     * value with equals, not by its first character.
     */
    private final String val;

    BillStatusEnum(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
