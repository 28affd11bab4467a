/*
 * Bid-type codes for the bidtype field: "2" for resource bids and "3" for engineering bids.
 */
package kd.scm.bid.common.enums;

/**
 * 招标类型（bidtype 字段的取值）
 */
public enum BidTypeEnum {
    /** 资源类 */
    RESOURCE("2"),
    /** 工程类 */
    PROJECT("3");

    private final String value;

    BidTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
