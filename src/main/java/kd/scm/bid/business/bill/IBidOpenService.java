package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 开标服务
 */
public interface IBidOpenService {

    /**
     * 删除立项未开始（未开始、暂存）的开标单
     */
    void deleteUnStarted(Object projectId);

    /**
     * 作废立项的专家抽取单
     */
    void invalidProficients(Long projectId);

    /**
     * 立项未作废的开标单，没有时为null
     */
    DynamicObject getBidOpenByProjectId(Long projectId);

    /**
     * 为立项生成未开始的开标单：分开开标时技术标、商务标各一张，否则一张
     */
    void saveBidOpen(long projectId, boolean isTenNew);

    /**
     * 按id加载开标单
     */
    DynamicObject getBidOpenById(Long id);

    /**
     * 按id加载完整的开标单
     */
    DynamicObject getAllBidOpenById(Long id);

    /**
     * 按id加载该应用（bid、rebm）的开标单；不存在时为null
     */
    DynamicObject getBidOpenByIdAndType(Long id, String appId);

    /**
     * 生成给定环节之后的环节的单据，并存为当前环节
     */
    void createNextStep(DynamicObject project, BidStepEnum step);

    /**
     * 删除给定环节之后的环节中未开始的单据，当前环节回到给定环节
     */
    void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step);
}
