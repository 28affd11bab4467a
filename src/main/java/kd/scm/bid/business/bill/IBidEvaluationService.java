package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 评标服务
 */
public interface IBidEvaluationService {

    /**
     * 按id加载评标单
     */
    DynamicObject getBidEvaluation(Long id);

    /**
     * 立项未作废的评标单（只取给定字段），没有时为null
     */
    DynamicObject getEvaluationByProjectId(Long projectId, String fields);

    /**
     * 评标单供应商汇总（bid_bidevaluationentry）里的供应商
     */
    DynamicObjectCollection listBidEvaluationEntrys(Long bidEvaluationId, String fields);

    /**
     * 立项是否有未审核（未作废）的在线评标单
     */
    boolean checkIsExistUnAuidtedOnlineBidEval(DynamicObject project);

    /**
     * 生成给定环节之后的环节的单据，并存为当前环节
     */
    void createNextStep(DynamicObject project, BidStepEnum step);

    /**
     * 删除给定环节之后的环节中未开始的单据，当前环节回到给定环节
     */
    void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * 给定环节之后的环节是否都未开始
     */
    boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * 为立项重新生成一张未开始的评标单
     */
    void createByLastStep(DynamicObject project, BidStepEnum step);

    /**
     * 删除评标单的供应商汇总
     */
    void deleteBidEvaluationEntry(Long bidEvaluationId);

    /**
     * 删除评标单的评分明细
     */
    void deleteBidEvalScoreDetail(Long bidEvaluationId);

    /**
     * 评标单删除后，让立项重新生成的评标单接替它（评标类型、开标单、评标方法），并记入立项已审核的在线评标单的得分
     */
    void updateEvalScoreDataByOnlineBidEvel(DynamicObject deletedEvaluation);
}
