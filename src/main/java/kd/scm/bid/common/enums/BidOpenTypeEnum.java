/*
 * Open types for technical, commercial or combined bids. Each stored value is the same as its
 * constant's name.
 */
package kd.scm.bid.common.enums;

/**
 * 开标类型（opentype、evaltype、doctype 字段的取值）
 */
public enum BidOpenTypeEnum {
    /** 技术标 */
    TECHNICAL("TECHNICAL"),
    /** 商务标 */
    BUSSINESS("BUSSINESS"),
    /** 技术标+商务标 */
    MULTI("MULTI");

    private final String value;

    BidOpenTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
