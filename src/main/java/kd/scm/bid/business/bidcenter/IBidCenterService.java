package kd.scm.bid.business.bidcenter;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 招标中心服务
 */
public interface IBidCenterService {

    /**
     * 立项成员（memberentity）中经办给定业务（respbusiness含该编码，或为负责人isdirector）的该用户的分录，
     * 没有时为null
     */
    DynamicObject getPermissionMember(String userId, Long bidProjectId, String respBusinessNo);

    /**
     * 立项是否有给定环节（立项上该环节的勾选，如"bidbustalk"）
     */
    boolean checkContainStep(Long bidProjectId, BidStepEnum step);

    /**
     * 立项未作废的技术标评标单（给定字段，null为全部），没有时为null
     */
    DynamicObject getTechEvalDataByBidId(Long bidProjectId, String selectFields);

    /**
     * 立项未作废的商务标评标单（给定字段，null为全部），没有时为null
     */
    DynamicObject getCommEvalDataByBidId(Long bidProjectId, String selectFields);
}
