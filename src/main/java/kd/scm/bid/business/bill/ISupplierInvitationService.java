package kd.scm.bid.business.bill;

/**
 * 入围邀请服务
 */
public interface ISupplierInvitationService {

    /**
     * 按入围邀请单的推荐供应商增减供应商统计（statisticEntity）中的邀请次数：审核加一，反审核减一
     */
    void handleInvitedQty(Long[] invitationIds, boolean isAudit, String statisticEntity);

    /**
     * 作废立项的入围邀请单；已审核的退回其计入供应商统计的邀请次数
     */
    void invalidInvitation(Long projectId, String statisticEntity);
}
