/*
 * Purchase-model codes for the purmodel field: "1" for project, "2" for group and "3" for
 * strategic-sourcing purchasing.
 */
package kd.scm.bid.common.enums;

/**
 * 采购模式（purmodel 字段的取值）
 */
public enum PurchaseModel {
    /** 项目采购 */
    ProjectProcurement("1"),
    /** 集团采购 */
    ConsortiumPurchasing("2"),
    /** 战略寻源 */
    StrategySourcing("3");

    private final String val;

    PurchaseModel(String val) {
        this.val = val;
    }

    public String getVal() {
        return val;
    }
}
