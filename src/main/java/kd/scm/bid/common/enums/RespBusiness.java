package kd.scm.bid.common.enums;

/**
 * 招标小组成员的经办业务（respbusiness 字段中逗号分隔的编码）
 */
public enum RespBusiness {
    /** 招标立项 */
    BidProject("01"),
    /** 入围邀请 */
    SupplierInvitation("02"),
    /** 技术标编制 */
    TechnicalDoc("03"),
    /** 商务标编制 */
    CommercialDoc("04"),
    /** 发标 */
    BidPublish("05"),
    /** 开标 */
    BidOpen("06"),
    /** 评标 */
    BidEvaluation("07"),
    /** 定标 */
    BidDecision("08"),
    /** 标书编制 */
    RespCreateDoc("09"),
    /** 答疑 */
    BidAnswerQuestion("10"),
    /** 技术标开标 */
    TechnicalOpen("11"),
    /** 商务标开标 */
    BusinessOpen("12"),
    /** 技术标评标 */
    TechnicalEval("13"),
    /** 商务标评标 */
    BusinessEval("14"),
    /** 商务谈判 */
    BidBustalk("15"),
    /** 缴费 */
    BidPay("16"),
    /** 智能清标 */
    BidClear("17"),
    /** 招标交底 */
    Clarificaiton("18"),
    /** 标底编制 */
    BidBottomMake("19");

    /**
     * Codes are two-digit and zero-padded, for example "09". In the comma-separated respbusiness
     * field, match each whole code after splitting, keeping the leading zero.
     */
    private final String val;

    RespBusiness(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
