package kd.scm.bid.business.bill;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 定标服务
 */
public interface IBidDecisionService {

    /**
     * 按供应商id加上给定数（负数即减）供应商统计（statisticEntity）中的推荐次数
     */
    void insertRecommendStatisticSubOne(Map<Long, Integer> dataMap, String statisticEntity);

    /**
     * 按供应商id加上给定数供应商统计（statisticEntity）中的推荐次数；没有统计行的供应商新增一行
     */
    void insertRecommendStatisticaddOne(Map<Long, Integer> dataMap, String statisticEntity);

    /**
     * 定标单所属立项的标书编制是否都已审批完成（没有暂存、已提交、审核中的）；未保存的定标单为true
     */
    boolean checkBidDocFinished(Object decisionId);

    /**
     * 按id加载完整的定标单
     */
    DynamicObject getBidDecisionById(Long id);

    /**
     * 作废立项的定标单；已审核的退回其计入供应商统计的推荐次数
     */
    void invalidBidDecision(Long projectId, String statisticEntity);

    /**
     * 删除立项未开始（未开始、暂存）的定标单
     */
    void deleteUnStarted(long projectId);
}
