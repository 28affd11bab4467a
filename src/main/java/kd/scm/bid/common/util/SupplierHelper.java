/*
 * Resolves a supplier from bd_supplier or resm_official_supplier to the admin user of its business
 * partner, or a resource-library supplier to its system supplier. The two admin lookups load only
 * the bizpartner field and share getAdminUserId.
 */
package kd.scm.bid.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 供应商工具
 */
public class SupplierHelper {

    /**
     * 供应商（bd_supplier）的商务伙伴的管理员用户（pur_supuser），没有时为null
     */
    public static Long listAdminUserIdBySupplier(Long supplierId) {
        return getAdminUserId(BusinessDataServiceHelper.loadSingle(supplierId, "bd_supplier", "bizpartner"));
    }

    /**
     * 资源库供应商（resm_official_supplier）的商务伙伴的管理员用户（pur_supuser），没有时为null
     */
    public static Long listAdminUserIdByResmSupplier(Long supplierId) {
        return getAdminUserId(BusinessDataServiceHelper.loadSingle(supplierId, "resm_official_supplier", "bizpartner"));
    }

    /**
     * 资源库供应商（resm_official_supplier）对应的系统供应商（其 supplier，bd_supplier），没有时为null
     */
    public static DynamicObject getSysSupByRESMSup(Long resmSupplierId) {
        DynamicObject resmSupplier = BusinessDataServiceHelper.loadSingle(resmSupplierId, "resm_official_supplier", "supplier");
        return resmSupplier == null ? null : resmSupplier.getDynamicObject("supplier");
    }

    private static Long getAdminUserId(DynamicObject supplier) {
        // A missing supplier, or one without a business partner, gives null rather than throwing.
        DynamicObject bizPartner = supplier == null ? null : supplier.getDynamicObject("bizpartner");
        if (bizPartner == null) {
            return null;
        }
        // Looks for the pur_supuser row of that partner with isadmin "1". If none is found, the
        // result is null.
        DynamicObject supUser = BusinessDataServiceHelper.loadSingle("pur_supuser", "user",
                new QFilter[] { new QFilter("bizpartner", "=", bizPartner.getPkValue()), new QFilter("isadmin", "=", "1") });
        DynamicObject user = supUser == null ? null : supUser.getDynamicObject("user");
        // The cast assumes the user primary key is a Long.
        return user == null ? null : (Long) user.getPkValue();
    }
}
