package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 供应商服务组织工具
 */
public class SupplierServiceOrgUtil {

    /**
     * Adds the org to the service orgs ("serviceorg", rows of "fbasedataid") of the supplier stored in
     * supplierEntity, unless it is there already. A supplier that is not stored is left alone.
     */
    public static void updateServiceOrg(Object orgId, Object supplierId, String supplierEntity) {
        // Loaded with all fields, since the whole supplier is saved back below.
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle(supplierId, supplierEntity);
        if (supplier == null) {
            return;
        }
        DynamicObjectCollection serviceOrgs = supplier.getDynamicObjectCollection("serviceorg");
        for (DynamicObject serviceOrg : serviceOrgs) {
            // Compared as text, so a Long, an Integer or a numeric String org id all match the
            // same stored id.
            if (String.valueOf(orgId).equals(String.valueOf(serviceOrg.getLong("fbasedataid")))) {
                return;
            }
        }
        // Saved only when a row was added. An org already present causes no write.
        serviceOrgs.addNew().set("fbasedataid", orgId);
        SaveServiceHelper.save(new DynamicObject[] { supplier });
    }
}
