package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 暗标服务
 */
public interface IBidDarkService {

    /**
     * 按开标单重新生成其暗标编号（appId_biddark）：每个标段的每个供应商一行，编号在标段内从1起，
     * 按供应商分录的顺序；开标单要求打乱顺序（rebackorderflag）时编号随机分配
     */
    void saveBidDark(DynamicObject bidOpen, String appId);
}
