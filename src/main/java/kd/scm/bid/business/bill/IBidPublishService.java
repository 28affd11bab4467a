package kd.scm.bid.business.bill;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 发标服务
 */
public interface IBidPublishService {

    /**
     * 把答疑截止时间写到立项的发标单的给定字段上
     */
    void saveAnswerDeadline(String projectId, Date deadline, String field);

    /**
     * 为立项重新生成一张未开始的发标单
     */
    void createByLastStep(DynamicObject project, BidStepEnum step);

    /**
     * 生成给定环节之后的环节的单据，并存为当前环节
     */
    void createNextStep(DynamicObject project, BidStepEnum step);

    /**
     * 按id加载完整的发标单
     */
    DynamicObject getBidPublishById(Long id);

    /**
     * 把发标单的单据状态改为给定状态
     */
    void updateBidPublishStatusById(Object id, String billStatus);

    /**
     * 发标单已发标：单据状态置为已发布
     */
    void saveBidPublishPublishStatus(String id);

    /**
     * 立项在给定实体上是否有该状态的单据
     */
    boolean checkBillIsStatus(Object projectId, String entityName, BillStatusEnum status);
}
