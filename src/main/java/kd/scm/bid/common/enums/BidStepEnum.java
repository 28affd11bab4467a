/*
 * Lists the bid project's steps, each with a numeric index and a localized display name. The index
 * runs 1 to 9 and then skips to 11 and 12, so it does not follow the declaration order. getAlias
 * loads the name from the scm-bid-common resources on each call.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 招标环节。常量名即招标立项 currentstep 字段中保存的环节名。
 */
public enum BidStepEnum {
    /** 招标立项 */
    BidProject(1),
    /** 入围邀请 */
    SupplierInvitation(2),
    /** 标书编制 */
    BidDocument(3),
    /** 发标 */
    BidPublish(4),
    /** 开标 */
    BidOpen(5),
    /** 评标 */
    BidEvaluation(6),
    /** 商务谈判 */
    BidBustalk(7),
    /** 定标 */
    BidDecision(8),
    /** 答疑 */
    BidAnswerQuestion(9),
    /** 招标交底 */
    Clarificaiton(11),
    /** 标底编制 */
    BidBottomMake(12);

    /**
     * Differs from ordinal(): Clarificaiton has ordinal 9 but index 11, and BidBottomMake has
     * ordinal 10 but index 12.
     */
    private final int index;

    BidStepEnum(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Each constant has its own case except BidBottomMake, which falls to the default branch.
     */
    public String getAlias() {
        switch (this) {
            case BidProject:
                return ResManager.loadKDString("招标立项", "BidStepEnum_0", "scm-bid-common");
            case SupplierInvitation:
                return ResManager.loadKDString("入围邀请", "BidStepEnum_1", "scm-bid-common");
            case BidDocument:
                return ResManager.loadKDString("标书编制", "BidStepEnum_2", "scm-bid-common");
            case BidPublish:
                return ResManager.loadKDString("发标", "BidStepEnum_3", "scm-bid-common");
            case BidOpen:
                return ResManager.loadKDString("开标", "BidStepEnum_4", "scm-bid-common");
            case BidEvaluation:
                return ResManager.loadKDString("评标", "BidStepEnum_5", "scm-bid-common");
            case BidBustalk:
                return ResManager.loadKDString("商务谈判", "BidStepEnum_6", "scm-bid-common");
            case BidDecision:
                return ResManager.loadKDString("定标", "BidStepEnum_7", "scm-bid-common");
            case BidAnswerQuestion:
                return ResManager.loadKDString("答疑", "BidStepEnum_8", "scm-bid-common");
            case Clarificaiton:
                return ResManager.loadKDString("招标交底", "BidStepEnum_9", "scm-bid-common");
            // A new constant added without its own case would also land here and be shown with the
            // bottom-price compilation name.
            default:
                return ResManager.loadKDString("标底编制", "BidStepEnum_10", "scm-bid-common");
        }
    }
}
