package kd.scm.bid.business.bill;

/**
 * 缴费服务
 */
public interface IBidPayService {

    /**
     * 把缴费经办人（用户id，逗号分隔）写到立项的所有缴费单上
     */
    void updateAllPayRespbusiness(long projectId, String userIds);
}
