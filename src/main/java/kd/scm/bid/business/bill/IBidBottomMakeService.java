package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 标底编制服务
 */
public interface IBidBottomMakeService {

    /**
     * 为立项生成未开始的标底编制单（已有未作废的则不再生成）
     */
    void createBottomMakeByBidProject(long projectId, String appId);

    /**
     * 删除立项未开始（未开始、暂存）的标底编制单
     */
    void deleteUnStartedBottomMakeByBidProjectId(long projectId, String appId);

    /**
     * 立项的标底编制单是否都未开始
     */
    boolean checkBottomMakeUnStartedByBidProjectId(long projectId, String appId);

    /**
     * 作废立项的标底编制单
     */
    void saveBidBottomMakeInvalidStatus(Long projectId, String appId);

    /**
     * 通知立项的标底编制经办人
     */
    void sendMessageToMember(DynamicObject project);
}
