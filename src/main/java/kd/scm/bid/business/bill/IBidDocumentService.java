package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 标书编制服务
 */
public interface IBidDocumentService {

    /**
     * 立项最新的未作废标书（只取给定字段），没有时为null
     */
    DynamicObject getBidDocumentByProjectId(Long projectId, String fields);

    /**
     * 按id加载完整的标书
     */
    DynamicObject getBidDocumentById(Long id);

    /**
     * 按id加载标书（只取给定字段）
     */
    DynamicObject getBidDocumentById(Long id, String fields);

    /**
     * 生成给定环节之后的环节的单据，并存为当前环节
     */
    void createNextStep(DynamicObject project, BidStepEnum step);

    /**
     * 删除给定环节之后的环节中未开始的单据，当前环节回到给定环节
     */
    void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * 给定环节之后的环节是否都未开始
     */
    boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * 为立项重新生成一张未开始的标书
     */
    void createByLastStep(DynamicObject project, BidStepEnum lastStep);

    /**
     * 原标书能否修订：不能时为提示，能时为null
     */
    String checkReviseDocument(Long parentId);

    /**
     * 立项在给定实体上是否有该状态的单据
     */
    boolean checkBillIsStatus(Object projectId, String entityName, BillStatusEnum status);

    /**
     * 立项的标书是否都已审核（没有未作废、未审核的标书）
     */
    boolean checkDocumentAudited(Long projectId);
}
