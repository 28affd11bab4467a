package kd.scm.bid.business.bill;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 问题澄清服务
 */
public interface IQuestionClarifyService {

    /**
     * 作废立项的问题澄清单
     */
    void setProjectClarifyDataInvalid(Long projectId);

    /**
     * 质疑单是否仍在进行：已提交、审核中或已审核，且尚未发送
     */
    boolean checkMultiquestclarifyIsEnable(DynamicObject multiQuestClarify);
}
