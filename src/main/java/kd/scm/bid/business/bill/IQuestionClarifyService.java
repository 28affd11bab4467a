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

    /**
     * 立项同一开标类型下，是否已有别的质疑澄清单用了这个主题（同一多情况质疑单生成的除外）
     */
    Boolean checkRepeatedClarifytheme(Object projectId, String openType, String clarifyTheme, Object billId, String multiQuestClarifyId);

    /**
     * 立项同一开标类型下，该供应商是否有待澄清（未澄清）的质疑澄清单
     */
    Boolean checkRepeatedSupplier(Object projectId, String openType, Long supplierId);

    /**
     * 同一立项、开标类型下，别的多情况质疑单生成的该供应商该标段的质疑澄清单是否仍待澄清
     */
    Boolean checkRepeatedSupplierAndSection(Object projectId, Object multiQuestClarifyId, String openType, Object supplierId, String sectionName);

    /**
     * 立项是否有未处理完的质疑澄清（未澄清或已提交）：有时为提示，没有时为空串
     */
    String checkQueryIsProcess(Long projectId, String appId);

    /**
     * 评标单的立项是否有未处理完的质疑澄清：有时为提示，没有时为空串
     */
    String checkQueryIsProcess(DynamicObject bidEvaluation);

    /**
     * 把立项已澄清的质疑澄清单的澄清税额、费率（pricevat、rate）回写到立项未作废的决标单上该供应商的行
     * （supplier_pricevat、supplier_rate）
     */
    void clarifyWriteBackBidDesicion(String appId, DynamicObject project);
}
