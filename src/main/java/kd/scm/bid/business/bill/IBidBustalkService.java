package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 商务谈判服务
 */
public interface IBidBustalkService {

    /**
     * 立项的商务谈判中谈判轮次（judge_num）最大的一张（带id），没有时为null
     */
    DynamicObject findMaxJudgenumBustalk(Long projectId);

    /**
     * 按id加载完整的商务谈判
     */
    DynamicObject getBustalkById(Long id);

    /**
     * 立项的未作废的商务谈判（带id）
     */
    DynamicObjectCollection findBustalkByBidprojectId(Long projectId);

    /**
     * 把给定的商务谈判改为给定状态，完成时间（completetime）改为给定时间
     */
    void updateBustalkComplete(DynamicObjectCollection bustalks, String billStatus, Date completeTime);

    /**
     * 立项除首轮（judge_num为0）外是否有未审核完成（暂存、已提交、审核中）的商务谈判
     */
    boolean findBustalkByUnauditExpFirst(Long projectId);
}
