/*
 * Carries an audited business negotiation into the project's live decision bill and keeps
 * negotiation audit data. auditSupplierToDecision and auditPriceToDecision each load the
 * negotiation, find the decision through getDecision, match sections by name and supplier rows by
 * primary key, and save the decision once. Prices are only written to supplier rows the decision
 * already has, so running auditSupplierToDecision first lets newly added suppliers receive their
 * prices.
 */
package kd.scm.bid.formplugin.bill.util;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 商务谈判工具：审核后的谈判结果带到定标单（appId_decision），标段按名称、供应商按id对应
 */
public class BidBustalkUtil {

    /**
     * 把商务谈判各标段的供应商补到立项未作废的定标单对应标段中（缺的标段一并补上）
     */
    public void auditSupplierToDecision(Long bustalkId, String appId) {
        DynamicObject bustalk = BusinessDataServiceHelper.loadSingle(bustalkId, appId + "_bustalk");
        DynamicObject decision = getDecision(bustalk, appId);
        // If no decision lies outside the two invalid statuses, there is nothing to update and
        // nothing is saved.
        if (decision == null) {
            return;
        }
        for (DynamicObject bustalkSection : bustalk.getDynamicObjectCollection("bidsection")) {
            String sectionName = bustalkSection.getString("sectionname");
            DynamicObject decisionSection = getSection(decision, sectionName);
            if (decisionSection == null) {
                // A section missing from the decision is added with just its name.
                decisionSection = decision.getDynamicObjectCollection("bidsection").addNew();
                decisionSection.set("sectionname", sectionName);
            }
            DynamicObjectCollection decisionSuppliers = decisionSection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject bustalkSupplier : bustalkSection.getDynamicObjectCollection("supplierentry")) {
                DynamicObject supplier = bustalkSupplier.getDynamicObject("supplier");
                // Rows without a supplier are skipped. The lookup also sees rows added in this
                // loop, so a supplier listed twice is added only once.
                if (supplier != null && getSupplierEntry(decisionSection, supplier.getPkValue()) == null) {
                    decisionSuppliers.addNew().set("supplier", supplier);
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { decision });
    }

    /**
     * 把商务谈判各供应商的谈判报价写为定标单对应供应商的最终报价：含税价、税率、税额、不含税价
     */
    public void auditPriceToDecision(Long bustalkId, String appId) {
        DynamicObject bustalk = BusinessDataServiceHelper.loadSingle(bustalkId, appId + "_bustalk");
        DynamicObject decision = getDecision(bustalk, appId);
        if (decision == null) {
            return;
        }
        for (DynamicObject bustalkSection : bustalk.getDynamicObjectCollection("bidsection")) {
            // A section with no same-named decision section leaves all of its suppliers untouched.
            // This method never adds rows.
            DynamicObject decisionSection = getSection(decision, bustalkSection.getString("sectionname"));
            for (DynamicObject bustalkSupplier : bustalkSection.getDynamicObjectCollection("supplierentry")) {
                DynamicObject supplier = bustalkSupplier.getDynamicObject("supplier");
                DynamicObject decisionSupplier = decisionSection == null || supplier == null ? null
                        : getSupplierEntry(decisionSection, supplier.getPkValue());
                if (decisionSupplier != null) {
                    // Maps new_price, taxrate, pricevat and bus_exceptvat to finalprice,
                    // finaltaxrate, finalvat and finalexceptvat.
                    decisionSupplier.set("finalprice", bustalkSupplier.getBigDecimal("new_price"));
                    decisionSupplier.set("finaltaxrate", bustalkSupplier.getBigDecimal("taxrate"));
                    decisionSupplier.set("finalvat", bustalkSupplier.getBigDecimal("pricevat"));
                    decisionSupplier.set("finalexceptvat", bustalkSupplier.getBigDecimal("bus_exceptvat"));
                }
            }
        }
        SaveServiceHelper.save(new DynamicObject[] { decision });
    }

    /**
     * 记下商务谈判（bid_bustalk）的审核人与审核时间
     */
    public void setBustalkAuditor(Long bustalkId, String userId, Date auditDate) {
        // The form number comes from FormTypeConstants for this class, and only auditor and
        // auditdate are loaded and saved.
        DynamicObject bustalk = BusinessDataServiceHelper.loadSingle(bustalkId,
                FormTypeConstants.getFormConstant("bustalk", getClass()), "auditor,auditdate");
        // userId must be a decimal number string, or Long.valueOf throws NumberFormatException.
        bustalk.set("auditor", Long.valueOf(userId));
        bustalk.set("auditdate", auditDate);
        SaveServiceHelper.save(new DynamicObject[] { bustalk });
    }

    /**
     * 定标单删除后，删除立项在决策支持中的商务明细（appId_decipurdetailshow）
     */
    public void deleteDecision(DynamicObject bidProject, String appId) {
        // Every row of the project is deleted, whatever its status.
        DeleteServiceHelper.delete(appId + "_decipurdetailshow",
                new QFilter[] { new QFilter("bidproject", "=", bidProject.getPkValue()) });
    }

    private DynamicObject getDecision(DynamicObject bustalk, String appId) {
        // Needs a negotiation with a project set. Only the bidsection field is loaded, which is
        // what the callers read and change.
        return BusinessDataServiceHelper.loadSingle(appId + "_decision", "bidsection", new QFilter[] {
                new QFilter("bidproject", "=", bustalk.getDynamicObject("bidproject").getPkValue()),
                new QFilter("billstatus", "not in",
                        new String[] { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() }) });
    }

    private DynamicObject getSection(DynamicObject decision, String sectionName) {
        for (DynamicObject section : decision.getDynamicObjectCollection("bidsection")) {
            // Matches the name exactly. A null name never matches, and the first of duplicate
            // names wins.
            if (sectionName != null && sectionName.equals(section.getString("sectionname"))) {
                return section;
            }
        }
        return null;
    }

    private DynamicObject getSupplierEntry(DynamicObject section, Object supplierId) {
        for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
            // equals on the key objects means the id types must agree: a Long key never equals an
            // Integer id.
            if (supplier != null && supplier.getPkValue().equals(supplierId)) {
                return supplierEntry;
            }
        }
        return null;
    }
}
