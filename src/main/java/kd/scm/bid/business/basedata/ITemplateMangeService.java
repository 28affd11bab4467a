package kd.scm.bid.business.basedata;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 消息模板服务
 */
public interface ITemplateMangeService {

    /**
     * 设为同类型的默认模板
     */
    void updateDefault(DynamicObject templateManage);
}
