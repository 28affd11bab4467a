/*
 * Builds and updates a project's payment list rows. createPayByBidPublish collects the distinct
 * suppliers across all sections of a publish. For each supplier it adds a tender fee row (type
 * "0") when the project fee is above zero, and a deposit row (type "1") when the project requires
 * a deposit. Every new row starts with status "1", and all rows are saved together.
 * updateAllPayRespbusiness overwrites the responsible-users value on each payment row of the
 * project.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.common.constant.FormTypeConstants;

public class BidPayServiceImpl implements IBidPayService {

    private final String payListKey = FormTypeConstants.getFormConstant("pay_list", getClass());

    @Override
    public void updateAllPayRespbusiness(long projectId, String userIds) {
        // Every payment row of the project is changed, whatever its type or status.
        DynamicObject[] payLists = BusinessDataServiceHelper.load(payListKey, "respbusiness",
                new QFilter[] { new QFilter("bidproject", "=", projectId) });
        for (DynamicObject payList : payLists) {
            payList.set("respbusiness", userIds);
        }
        SaveServiceHelper.save(payLists);
    }

    @Override
    public DynamicObject getPayByBidProjectIdAndType(long projectId, String type) {
        // Loads only id, type and status of the project's row of the given type.
        return BusinessDataServiceHelper.loadSingle(payListKey, "id,type,status",
                new QFilter[] { new QFilter("bidproject", "=", projectId), new QFilter("type", "=", type) });
    }

    @Override
    public void createPayByBidPublish(DynamicObject bidPublish, boolean enable, String appId) {
        // When payment is disabled, no rows are created.
        if (!enable) {
            return;
        }
        // The full project is loaded from the app's project form, because the fee, deposit flag
        // and deposit amount come from there.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(bidPublish.getDynamicObject("bidproject").getPkValue(), appId + "_project");
        BigDecimal tenderFee = project.getBigDecimal("tenderfee");
        // Suppliers are keyed by primary key. putIfAbsent keeps the first one seen, so a supplier
        // invited to two sections still pays once. LinkedHashMap keeps the rows in first-seen
        // order.
        Map<Object, DynamicObject> suppliers = new LinkedHashMap<>();
        for (DynamicObject section : bidPublish.getDynamicObjectCollection("bidsection")) {
            for (DynamicObject supplierRow : section.getDynamicObjectCollection("supplierentry")) {
                DynamicObject supplier = supplierRow.getDynamicObject("supplier");
                if (supplier != null) {
                    suppliers.putIfAbsent(supplier.getPkValue(), supplier);
                }
            }
        }
        List<DynamicObject> payLists = new ArrayList<>();
        for (DynamicObject supplier : suppliers.values()) {
            // Example: with a fee of 100 and a deposit required, each supplier gets two rows, so
            // three suppliers give six rows. With a fee of 0 only deposit rows are made.
            if (tenderFee.compareTo(BigDecimal.ZERO) > 0) {
                payLists.add(newPayList(appId, project, bidPublish, supplier, "0", tenderFee));
            }
            if (project.getBoolean("isdeposit")) {
                payLists.add(newPayList(appId, project, bidPublish, supplier, "1", project.getBigDecimal("deposit")));
            }
        }
        SaveServiceHelper.save(payLists.toArray(new DynamicObject[0]));
    }

    private DynamicObject newPayList(String appId, DynamicObject project, DynamicObject bidPublish, DynamicObject supplier, String type,
            BigDecimal amount) {
        // Builds an unsaved row. The publish is stored by its primary key, while the project and
        // the supplier are stored as objects.
        DynamicObject payList = BusinessDataServiceHelper.newDynamicObject(appId + "_pay_list");
        payList.set("bidproject", project);
        payList.set("bidpublish", bidPublish.getPkValue());
        payList.set("supplier", supplier);
        payList.set("type", type);
        payList.set("amount", amount);
        payList.set("status", "1");
        payList.set("createtime", new Date());
        return payList;
    }
}
