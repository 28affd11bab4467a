package kd.scm.bid.business.bill;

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
}
