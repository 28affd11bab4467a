/*
 * Rebuilds the blind numbering of suppliers for a bid open, stored under appId plus '_biddark'.
 * Old records for that bid open are deleted first. Each section's suppliers then get darkno values
 * from 1 to n, shuffled first when the bid open's rebackorderflag is set.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidDarkService;

public class BidDarkServiceImpl implements IBidDarkService {

    @Override
    public void saveBidDark(DynamicObject bidOpen, String appId) {
        String darkKey = appId + "_biddark";
        // Deleting first means a rerun replaces the numbering instead of adding a second set.
        DeleteServiceHelper.delete(darkKey, new QFilter[] { new QFilter("bidopen", "=", bidOpen.getPkValue()) });
        List<DynamicObject> darks = new ArrayList<>();
        for (DynamicObject section : bidOpen.getDynamicObjectCollection("bidsection")) {
            List<DynamicObject> suppliers = new ArrayList<>();
            // Supplier rows with no supplier are skipped, so they take no number.
            for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier != null) {
                    suppliers.add(supplier);
                }
            }
            if (bidOpen.getBoolean("rebackorderflag")) {
                Collections.shuffle(suppliers);
            }
            // Numbering restarts in each section and is stored as text, so three suppliers give
            // '1', '2', '3'.
            for (int i = 0; i < suppliers.size(); i++) {
                DynamicObject dark = BusinessDataServiceHelper.newDynamicObject(darkKey);
                dark.set("bidopen", bidOpen.getPkValue());
                dark.set("bidproject", bidOpen.get("bidproject"));
                dark.set("sectionname", section.getString("sectionname"));
                dark.set("supplier", suppliers.get(i));
                dark.set("darkno", String.valueOf(i + 1));
                darks.add(dark);
            }
        }
        // The records of all sections are saved in one call.
        SaveServiceHelper.save(darks.toArray(new DynamicObject[0]));
    }
}
