package kd.scm.bid.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.common.enums.BillStatusEnum;

/**
 * 开标工具
 */
public class BidOpenUtil {

    /**
     * Rewrites the purchase detail ("supplierdetail") of each section of a draft bid-open bill: every
     * supplier that tendered and is valid gets one row per purchase row ("projectentry") of the
     * project's section of the same name; the rows it already has are kept (with their prices), the
     * rows of other suppliers are dropped. A bill that is not a draft is left as it is.
     */
    public static void setPurDetail(String appId, DynamicObject bidProject, DynamicObject bidOpen) {
        // Only a draft ("A") is changed. A submitted or audited bill keeps its purchase detail as
        // it is.
        if (!BillStatusEnum.SAVE.getVal().equals(bidOpen.getString("billstatus"))) {
            return;
        }
        // The project is reloaded in full, because the passed bidProject may not carry the section
        // entries.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), appId + "_project");
        // Sections are matched by name, not by id. If two project sections share a name, the last
        // one wins.
        Map<String, DynamicObjectCollection> purRowsBySection = new HashMap<>();
        for (DynamicObject projectSection : project.getDynamicObjectCollection("bidsection")) {
            purRowsBySection.put(projectSection.getString("sectionname"), projectSection.getDynamicObjectCollection("projectentry"));
        }
        for (DynamicObject section : bidOpen.getDynamicObjectCollection("bidsection")) {
            // Null when the project has no section of this name; suppliers then get no new rows,
            // but rows of non-tenderers are still removed.
            DynamicObjectCollection purRows = purRowsBySection.get(section.getString("sectionname"));
            DynamicObjectCollection details = section.getDynamicObjectCollection("supplierdetail");
            // Keyed by pk value, so a supplier listed twice in the section is handled once.
            Map<Object, DynamicObject> tenderers = new HashMap<>();
            for (DynamicObject supplierRow : section.getDynamicObjectCollection("supplierentry")) {
                DynamicObject supplier = supplierRow.getDynamicObject("supplier");
                // Only suppliers that tendered and are not marked invalid get purchase rows.
                if (supplier != null && supplierRow.getBoolean("supplier_istender") && !supplierRow.getBoolean("supplier_isinvalid")) {
                    tenderers.put(supplier.getPkValue(), supplier);
                }
            }
            // Rows without a supplier or of a supplier that no longer qualifies are removed first.
            // After this, every remaining row has a pursupplier, which the anyMatch below depends
            // on.
            details.removeIf(detail -> detail.getDynamicObject("pursupplier") == null
                    || !tenderers.containsKey(detail.getDynamicObject("pursupplier").getPkValue()));
            for (DynamicObject supplier : tenderers.values()) {
                // A supplier with any row already keeps its rows and prices unchanged; missing
                // purchase rows are not added to it.
                boolean hasRows = details.stream().anyMatch(detail -> supplier.getPkValue().equals(detail.getDynamicObject("pursupplier").getPkValue()));
                // One row is added for each purchase row. For example, 3 purchase rows and 2 new
                // tenderers give 6 new rows.
                for (int i = 0; !hasRows && purRows != null && i < purRows.size(); i++) {
                    DynamicObject purRow = purRows.get(i);
                    DynamicObject detail = details.addNew();
                    detail.set("pursupplier", supplier);
                    detail.set("purentrycontent", purRow.get("purentrycontent"));
                    detail.set("purentryproject", purRow.get("purentryproject"));
                    detail.set("materialid", purRow.get("materialid"));
                    detail.set("materialdes", purRow.get("materialdes"));
                    detail.set("qty", purRow.get("qty"));
                    // Only the rebm app's detail has these resource and list fields.
                    if ("rebm".equals(appId)) {
                        detail.set("resourceitem", purRow.get("resourceitem"));
                        detail.set("listnumber", purRow.get("listnumber"));
                        detail.set("listname", purRow.get("listname"));
                    }
                }
            }
        }
    }

    /**
     * The number of the project's bid-open bills of the open type, the invalid ones and the current
     * round included.
     */
    public static int getOpenRounds(Object bidProjectId, String appId, String openType) {
        // Counts every bill of the project and open type. For example, two earlier rounds plus the
        // current draft give 3. Only ids are queried, because only the count is used.
        return QueryServiceHelper.query(appId + "_bidopen", "id", new QFilter[] { new QFilter("bidproject", "=", bidProjectId),
                new QFilter("opentype", "=", openType) }).size();
    }
}
