package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 我的投标服务
 */
public interface IMyTenderService {

    /**
     * 把立项的单据状态刷新到其我的投标记录的招标状态（biddingstatus）上
     */
    void refreshMyTenderBiddingStatus(Object projectId);

    /**
     * 供应商在立项下的我的投标，没有时为null
     */
    DynamicObject getMyTenderByBidProjectAndSupplier(Long projectId, Long supplierId);
}
