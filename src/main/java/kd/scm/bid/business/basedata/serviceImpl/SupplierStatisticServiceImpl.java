/*
 * Returns a supplier's row in the named statistic entity, creating and saving one with a zero
 * invited count when none exists.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.ISupplierStatisticService;

public class SupplierStatisticServiceImpl implements ISupplierStatisticService {

    @Override
    public DynamicObject getSupplierStatistic(long supplierId, String statisticEntity) {
        // Only id, supplier and invitednums are loaded, so a found row carries just these fields.
        DynamicObject statistic = BusinessDataServiceHelper.loadSingle(statisticEntity, "id,supplier,invitednums",
                new QFilter[] { new QFilter("supplier", "=", supplierId) });
        // A new row is saved at once, so the next call for this supplier finds it instead of
        // creating another.
        if (statistic == null) {
            statistic = BusinessDataServiceHelper.newDynamicObject(statisticEntity);
            statistic.set("supplier", supplierId);
            statistic.set("invitednums", 0);
            SaveServiceHelper.save(new DynamicObject[] { statistic });
        }
        return statistic;
    }
}
