package kd.scm.bid.business.bill;

import java.util.Map;

/**
 * 定标服务
 */
public interface IBidDecisionService {

    /**
     * 按供应商id加上给定数（负数即减）供应商统计（statisticEntity）中的推荐次数
     */
    void insertRecommendStatisticSubOne(Map<Long, Integer> dataMap, String statisticEntity);

    /**
     * 作废立项的定标单；已审核的退回其计入供应商统计的推荐次数
     */
    void invalidBidDecision(Long projectId, String statisticEntity);
}
