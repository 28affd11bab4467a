package kd.scm.bid.business.bill;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;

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

    /**
     * 按id加载完整的入围邀请单
     */
    DynamicObject getSupplierInvitationById(Long id);

    /**
     * 给定环节之后的环节是否都未开始
     */
    boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * 生成给定环节之后的环节的单据，并存为当前环节
     */
    void createNextStep(DynamicObject project, BidStepEnum step);

    /**
     * 同上；params 中 "isAgain" 为 "1" 时，生成的发标单记为立项最新一轮的发标单
     */
    void createNextStep(DynamicObject project, Map<String, Object> params, BidStepEnum step);

    /**
     * 删除给定环节之后的环节中未开始的单据，当前环节回到给定环节
     */
    void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * 立项未作废的邀请函（任取一张），没有时为null
     */
    DynamicObject getInvitationByProjectId(long projectId);

    /**
     * 把立项未作废的邀请函的确认截止时间改为给定时间
     */
    void changeInvitationDeadLine(long projectId, Date deadline);
}
