/*
 * Scoring modes for the scoremode field, by standard score or by weight. Each value is the same as
 * its constant name.
 */
package kd.scm.bid.common.enums;

/**
 * 评分方式（scoremode 字段的取值）
 */
public enum ScoreMode {
    /** 标准分 */
    STANDARD("STANDARD"),
    /** 权重 */
    WEIGHT("WEIGHT");

    private final String val;

    ScoreMode(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
