/*
 * Publish state of the evaluation invitation summary, stored as "0" before publishing and "1"
 * after it.
 */
package kd.scm.bid.common.enums.bidassinvite;

/**
 * 评标邀请汇总发布状态（publishstatus 字段的取值）
 */
public enum BidAssInviteSumPublishEnum {
    /** 未发布 */
    noPublish("0"),
    /** 已发布 */
    publish("1");

    private final String value;

    BidAssInviteSumPublishEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
