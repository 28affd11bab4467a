/*
 * Holds the one evaluation base-price choice. Its value stored in evaluationbaseprice is the same
 * as its name.
 */
package kd.scm.bid.common.enums;

/**
 * 评标基准价（evaluationbaseprice 字段的取值）
 */
public enum EvaluationBasePriceEnum {
    /** 范围区间内报价的平均价 */
    RANGEAVG("RANGEAVG");

    private final String value;

    EvaluationBasePriceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
