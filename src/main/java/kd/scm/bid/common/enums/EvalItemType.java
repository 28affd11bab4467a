/*
 * Evaluation-item types, each with a stored value and a display label. DEFAULT marks an item that
 * is not split between technical and commercial bids.
 */
package kd.scm.bid.common.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * 评标项类型（评标项分录 type 字段的取值）
 */
public enum EvalItemType {
    /** 不分技术标、商务标 */
    DEFAULT("DEFAULT"),
    /** 技术标 */
    TECHNICAL("TECHNICAL"),
    /** 商务标 */
    COMMERCIAL("COMMERCIAL");

    private final String val;

    EvalItemType(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }

    /**
     * Labels are loaded from the scm-bid-common resources on each call.
     */
    public String getAlias() {
        switch (this) {
            case TECHNICAL:
                return ResManager.loadKDString("技术标", "EvalItemType_1", "scm-bid-common");
            case COMMERCIAL:
                return ResManager.loadKDString("商务标", "EvalItemType_2", "scm-bid-common");
            // DEFAULT has no label, so callers get an empty string for it, not a name.
            default:
                return "";
        }
    }
}
