/*
 * Checks and updates the question-and-clarification bills of a bid project. It invalidates a
 * project's clarifications, and it answers duplicate checks with QueryServiceHelper.exists. It
 * blocks a step while clarifications are still open, and it writes clarified prices back into the
 * project's decision bill. "clarifysupplier" is read as text that starts with the supplier id and
 * "&&", and the section checks also read it as ending with "&&" and the section name. The
 * write-back first has addSupplierRow make sure the decision holds each clarified section and
 * supplier row, then copies prices and saves the decision once.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;

public class QuestionClarifyServiceImpl implements IQuestionClarifyService {

    /**
     * Form id used by the checks that take no appId; the methods that take an appId build
     * "<appId>_questionclarify" themselves.
     */
    private final String questionClarifyKey = FormTypeConstants.getFormConstant("questionclarify", getClass());

    @Override
    public void setProjectClarifyDataInvalid(Long projectId) {
        // Only "billstatus" is loaded, since it is the one field changed; every clarification of
        // the project is set invalid, whatever its current status.
        DynamicObject[] clarifies = BusinessDataServiceHelper.load(questionClarifyKey, "billstatus",
                new QFilter[] { new QFilter("bidproject", "=", projectId) });
        for (DynamicObject clarify : clarifies) {
            clarify.set("billstatus", BillStatusEnum.INVALID.getVal());
        }
        SaveServiceHelper.save(clarifies);
    }

    @Override
    public boolean checkMultiquestclarifyIsEnable(DynamicObject multiQuestClarify) {
        // True only when the bill is submitted, under audit or audited and "publicstatis" is not
        // "S"; a null "publicstatis" counts as not "S".
        return Arrays.asList(BillStatusEnum.SUBMIT.getVal(), BillStatusEnum.AUDITING.getVal(), BillStatusEnum.AUDITED.getVal())
                .contains(multiQuestClarify.getString("billstatus")) && !"S".equals(multiQuestClarify.getString("publicstatis"));
    }

    @Override
    public Boolean checkRepeatedClarifytheme(Object projectId, String openType, String clarifyTheme, Object billId, String multiQuestClarifyId) {
        // Matches another bill of the same project, open type and theme, leaving out billId itself
        // and invalid bills.
        QFilter filter = new QFilter("bidproject", "=", projectId).and(new QFilter("opentype", "=", openType))
                .and(new QFilter("clarifytheme", "=", clarifyTheme)).and(new QFilter("id", "!=", billId))
                .and(new QFilter("billstatus", "!=", BillStatusEnum.INVALID.getVal()));
        // An empty or "0" parent id adds nothing; any other text must parse as a long, or
        // Long.valueOf throws.
        if (StringUtils.isNotEmpty(multiQuestClarifyId) && !"0".equals(multiQuestClarifyId)) {
            filter.and(new QFilter("multiquestclarifyid", "!=", Long.valueOf(multiQuestClarifyId)));
        }
        return QueryServiceHelper.exists(questionClarifyKey, filter.toArray());
    }

    @Override
    public Boolean checkRepeatedSupplier(Object projectId, String openType, Long supplierId) {
        // The pattern pins the id in front of "&&", so supplier 1001 gives "1001&&%", which
        // matches "1001&&..." but not "10012&&...". Only unclarified bills count.
        return QueryServiceHelper.exists(questionClarifyKey, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("opentype", "=", openType), new QFilter("clarifysupplier", "like", supplierId + "&&%"),
                new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue()) });
    }

    @Override
    public Boolean checkRepeatedSupplierAndSection(Object projectId, Object multiQuestClarifyId, String openType, Object supplierId, String sectionName) {
        // "1001&&%&&Lot A" matches text that starts with "1001&&" and ends with "&&Lot A"; bills
        // of the caller's own multi-question clarification are skipped.
        return QueryServiceHelper.exists(questionClarifyKey, new QFilter[] {
                new QFilter("bidproject", "=", projectId),
                new QFilter("opentype", "=", openType), new QFilter("multiquestclarifyid", "!=", multiQuestClarifyId),
                new QFilter("clarifysupplier", "like", supplierId + "&&%&&" + sectionName),
                new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue()) });
    }

    @Override
    public String checkQueryIsProcess(Long projectId, String appId) {
        // Unclarified or submitted bills of the project yield the localized message; an empty
        // string means none is open.
        if (QueryServiceHelper.exists(appId + "_questionclarify", new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "in", new String[] { ClarifyStatusEnum.UNCLARIFIED.getValue(), ClarifyStatusEnum.SUBMITTED.getValue() }) })) {
            return ResManager.loadKDString("存在未处理完的质疑/澄清，请先处理。", "QuestionClarifyServiceImpl_0", "scm-bid-business", new Object[0]);
        }
        return "";
    }

    @Override
    public String checkQueryIsProcess(DynamicObject bidEvaluation) {
        // The app id is the entity name up to its first underscore, so "bid_bidevaluation" gives
        // the form "bid_questionclarify".
        return checkQueryIsProcess(bidEvaluation.getDynamicObject("bidproject").getLong("id"),
                bidEvaluation.getDataEntityType().getName().split("_")[0]);
    }

    @Override
    public void clarifyWriteBackBidDesicion(String appId, DynamicObject project) {
        DynamicObject decision = BusinessDataServiceHelper.loadSingle(appId + "_decision", "bidsection",
                new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()), new QFilter("billstatus", "not in",
                        new String[] { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() }) });
        // A project with no decision outside the two invalid statuses is left untouched.
        if (decision == null) {
            return;
        }
        // Sorted by ascending "createtime", so when a supplier has several clarified bills, the
        // newest one's price and rate are written last and are kept.
        DynamicObject[] clarifies = BusinessDataServiceHelper.load(appId + "_questionclarify", "clarifysupplier,pricevat,rate,bidsection,sectionname",
                new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("billstatus", "=", ClarifyStatusEnum.CLARIFIED.getValue()) }, "createtime");
        for (DynamicObject clarify : clarifies) {
            String supplierId = String.valueOf(clarify.getString("clarifysupplier")).split("&&")[0];
            for (DynamicObject clarifySection : clarify.getDynamicObjectCollection("bidsection")) {
                addSupplierRow(decision, clarifySection.getString("sectionname"), Long.valueOf(supplierId));
            }
            // Prices go to that supplier's rows in every section of the decision, not only in the
            // clarified sections.
            for (DynamicObject section : decision.getDynamicObjectCollection("bidsection")) {
                for (DynamicObject supplierRow : section.getDynamicObjectCollection("supplierentry")) {
                    DynamicObject supplier = supplierRow.getDynamicObject("supplier");
                    if (supplier != null && supplierId.equals(String.valueOf(supplier.getPkValue()))) {
                        supplierRow.set("supplier_pricevat", clarify.getBigDecimal("pricevat"));
                        supplierRow.set("supplier_rate", clarify.getBigDecimal("rate"));
                    }
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { decision });
    }

    /**
     * 定标单缺少澄清供应商时，按澄清的标段名补上标段与供应商行（同商务谈判审核补入定标单）
     */
    private void addSupplierRow(DynamicObject decision, String sectionName, Long supplierId) {
        // With no break, the last section whose name matches is used, and a new one is appended
        // when none matches. An existing row for the supplier ends the method, so a repeated call
        // adds the row once.
        DynamicObject decisionSection = null;
        for (DynamicObject section : decision.getDynamicObjectCollection("bidsection")) {
            if (StringUtils.equals(sectionName, section.getString("sectionname"))) {
                decisionSection = section;
            }
        }
        if (decisionSection == null) {
            decisionSection = decision.getDynamicObjectCollection("bidsection").addNew();
            decisionSection.set("sectionname", sectionName);
        }
        for (DynamicObject supplierRow : decisionSection.getDynamicObjectCollection("supplierentry")) {
            DynamicObject supplier = supplierRow.getDynamicObject("supplier");
            if (supplier != null && supplierId.equals(supplier.getPkValue())) {
                return;
            }
        }
        decisionSection.getDynamicObjectCollection("supplierentry").addNew().set("supplier", supplierId);
    }
}
