package kd.scm.bid.common.enums.bidassinvite;

/**
 * 评标邀请确认状态（邀请函 surestatus 与抽取结果 bidevaluationinvite 字段的取值；
 * 抽取结果未发邀请时为 "0"）
 */
public enum BidAssInviteSureStatusEnum {
    /** 待确认 */
    StaySure("1"),
    /** 确认参加 */
    Sure("2"),
    /** 确认回避 */
    SureAvoid("3");

    /**
     * Values start at "1" while ordinals start at 0; for example, StaySure is ordinal 0 with value
     * "1". Always compare with getValue.
     */
    private final String value;

    BidAssInviteSureStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
