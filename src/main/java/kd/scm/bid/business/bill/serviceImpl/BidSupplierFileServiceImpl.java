/*
 * Looks up one supplier file record whose supplier id, section id and type all match, loading only
 * the fields the caller names.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.common.constant.FormTypeConstants;

public class BidSupplierFileServiceImpl implements IBidSupplierFileService {

    private final String supplierFileKey = FormTypeConstants.getFormConstant("supplier_file", getClass());

    @Override
    public DynamicObject getOneFileRecordByIds(Long supplierId, Long sectionId, String type, String fields) {
        return BusinessDataServiceHelper.loadSingle(supplierFileKey, fields, new QFilter[] { new QFilter("supplierid", "=", supplierId),
                new QFilter("sectionid", "=", sectionId), new QFilter("type", "=", type) });
    }
}
