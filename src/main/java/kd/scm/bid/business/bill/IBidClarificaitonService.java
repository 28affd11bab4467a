package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 招标交底服务
 */
public interface IBidClarificaitonService {

    /**
     * 为立项重新生成一张未开始的招标交底单
     */
    void createByLastStep(DynamicObject project, BidStepEnum step);

    /**
     * 招标交底单发布后通知立项的成员
     */
    void sendMessage(DynamicObject project, Object clarificaitonId);
}
