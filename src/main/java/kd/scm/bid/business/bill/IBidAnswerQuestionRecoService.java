package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 答疑记录服务
 */
public interface IBidAnswerQuestionRecoService {

    /**
     * 立项的答疑记录（id、单据状态）
     */
    DynamicObjectCollection getRecordByProjectId(Long projectId);

    /**
     * 作废立项的答疑记录
     */
    void saveRecoInvalidStatus(Long projectId);
}
