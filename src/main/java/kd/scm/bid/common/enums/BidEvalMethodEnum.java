/*
 * Evaluation-method codes, with each constant holding the string stored in the evaluatedmethod
 * field.
 */
package kd.scm.bid.common.enums;

/**
 * 评标方法（evaluatedmethod 字段的取值）
 */
public enum BidEvalMethodEnum {
    /** 定性评审 */
    DX("1"),
    /** 定量加定性评审 */
    DL_DX("2");

    private final String code;

    BidEvalMethodEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
