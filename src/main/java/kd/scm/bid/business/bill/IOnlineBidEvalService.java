package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 在线评标服务
 */
public interface IOnlineBidEvalService {

    /**
     * 作废立项的在线评标单
     */
    void saveOnlineBidEvalInvalidStatus(Long projectId);

    /**
     * 按id加载在线评标单
     */
    DynamicObject getOnlineBidEval(Long id);

    /**
     * 为立项已开标（且在线评标）的开标单的每位评标专家生成未开始的在线评标单（已有未作废的则跳过）
     */
    void createByLastStep(DynamicObject project);

    /**
     * 删除在线评标单时，为该开标单的该评标专家重新生成一张未开始的在线评标单
     */
    void createByLastStepWhenDelete(DynamicObject project, long bidEvaluatorId, long bidOpenId, String operationKey);

    /**
     * 删除立项未开始（未开始、暂存）的在线评标单及其评分明细、供应商明细
     */
    void deleteNextStepUnStarted(DynamicObject project);

    /**
     * 该评标类型的评标单是否尚未开始（没有已提交、审核中或已审核的）
     */
    boolean checkBidEvaluationUnStarted(DynamicObject project, String evalType);

    /**
     * 把在线评标单的供应商得分（bid_onlinesupplierdetail.score）记入该评标类型的评标单的评分明细
     * （bid_bidevalscoredetail），并把各供应商的平均分写到评标单的供应商汇总（bid_bidevaluationentry.score）
     */
    void updateBidEvaluationSupplierScore(DynamicObject project, long onlineBidEvalId, String evalType);

    /**
     * 撤回该在线评标单记入评标单的评分明细，并重算供应商汇总
     */
    void deleteBidEvaluationSupplierScore(DynamicObject project, Long onlineBidEvalId, String evalType);
}
