package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.bid.common.enums.BidStepEnum;

/**
 * 招标立项服务；环节的先后与下一环节单据的生成见 BidStepInteractiveHelper
 */
public interface IBidProjectService {

    /**
     * 按id加载立项（只取给定字段）
     */
    DynamicObject getBidProjectById(Long id, String fields);

    /**
     * 按id加载完整的立项
     */
    DynamicObject getBidProjectAllById(Long id);

    /**
     * 按id查询立项的给定字段（平铺行，带id）
     */
    DynamicObjectCollection listBidProjectByIds(Long[] ids, String fields);

    /**
     * 把立项的当前环节（currentstep）存为给定环节，形如",BidDocument,Clarificaiton,"
     */
    void saveCurrentBidStep(Object projectId, BidStepEnum... steps);

    /**
     * 立项审核后生成下一环节的单据，并把下一环节存为当前环节
     */
    void generatorNextStepBill(String projectId);

    /**
     * 删除给定环节之后的环节中未开始的单据，当前环节回到给定环节
     */
    void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * 给定环节之后的环节是否都未开始
     */
    boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step);

    /**
     * 作废立项及其各环节单据
     */
    void saveProjectInvalidStatus(String projectId);

    /**
     * 把立项采购明细引用的采购项目汇总到表头（purprojectset）
     */
    void savePurProjectSet(String projectId);

    /**
     * 招标名称在该实体的其它单据中是否唯一
     */
    boolean checkUniqueName(String entityKey, Long id, String name);
}
