/*
 * Bid-opening order choices: joint opening, technical first or commercial first. Each stored value
 * is the same as its constant's name.
 */
package kd.scm.bid.common.enums;

/**
 * 开标方式（招标立项 bidopentype 字段的取值）
 */
public enum BidOpenSelectTypeEnum {
    /** 联合开标 */
    UNIONOPEN("UNIONOPEN"),
    /** 先技术标后商务标 */
    TECHBUSINESS("TECHBUSINESS"),
    /** 先商务标后技术标 */
    BUSSINESSTECH("BUSSINESSTECH");

    private final String value;

    BidOpenSelectTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
