package kd.scm.bid.business.bill;

/**
 * 在线评标服务
 */
public interface IOnlineBidEvalService {

    /**
     * 作废立项的在线评标单
     */
    void saveOnlineBidEvalInvalidStatus(Long projectId);
}
