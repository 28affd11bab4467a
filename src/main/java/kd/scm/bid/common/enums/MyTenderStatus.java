package kd.scm.bid.common.enums;

/**
 * 我的投标状态（tenderstatus、sectionstatus 字段的取值）。保存的值即常量名，可用 valueOf 还原。
 */
public enum MyTenderStatus {
    /** 未邀请 */
    UNINVITED,
    /** 已邀请 */
    INVITED,
    /** 已接受邀请 */
    ACCEPT_INVITED,
    /** 已报名 */
    APPLIED,
    /** 未投标 */
    UNTENDERED,
    /** 待投标 */
    PRETENDERED,
    /** 已投标 */
    TENDERED,
    /** 未中标 */
    UNDECIDED,
    /** 部分中标 */
    SECTIONAL_DECIDED,
    /** 已中标 */
    DECIDED,
    /** 已流标 */
    FAILURE;

    /**
     * The stored value is the constant name. Renaming a constant changes what is written and
     * breaks valueOf on values already saved.
     */
    public String getValue() {
        return name();
    }
}
