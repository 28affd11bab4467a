package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 供应商统计服务
 */
public interface ISupplierStatisticService {

    /**
     * 供应商在供应商统计（statisticEntity）中的记录；没有时新建一条（各次数为0）
     */
    DynamicObject getSupplierStatistic(long supplierId, String statisticEntity);
}
