package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;


/**
 * 缴费服务
 */
public interface IBidPayService {

    /**
     * 把缴费经办人（用户id，逗号分隔）写到立项的所有缴费单上
     */
    void updateAllPayRespbusiness(long projectId, String userIds);

    /**
     * 立项给定类型（"0"标书费，"1"保证金）的一张缴费单，没有时为null
     */
    DynamicObject getPayByBidProjectIdAndType(long projectId, String type);

    /**
     * 按发标单的供应商生成缴费单：立项收标书费时每个供应商一张"0"类，收保证金时一张"1"类；未启用供应商协同（enable为否）时不生成
     */
    void createPayByBidPublish(DynamicObject bidPublish, boolean enable, String appId);
}
