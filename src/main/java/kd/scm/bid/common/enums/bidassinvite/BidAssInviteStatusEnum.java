/*
 * Bill status of an evaluation invitation letter. Only the audited value "C" is defined here.
 */
package kd.scm.bid.common.enums.bidassinvite;

/**
 * 评标邀请函单据状态（billstatus 字段的取值）
 */
public enum BidAssInviteStatusEnum {
    /** 已审核 */
    C("C");

    private final String value;

    BidAssInviteStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
