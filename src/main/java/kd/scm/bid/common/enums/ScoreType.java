/*
 * Score types: either one total score, or separate technical and commercial scores. Each value is
 * the same as its constant name.
 */
package kd.scm.bid.common.enums;

/**
 * 评分类型（scoretype 字段的取值）
 */
public enum ScoreType {
    /** 总分 */
    SUM("SUM"),
    /** 技术标、商务标分别计分 */
    PART("PART");

    private final String val;

    ScoreType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
