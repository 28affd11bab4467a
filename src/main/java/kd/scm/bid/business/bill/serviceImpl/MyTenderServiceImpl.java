/*
 * Keeps the supplier-side ten_mytender records in line with the project's status, and finds one
 * supplier's record for a project. refreshMyTenderBiddingStatus copies the project's billstatus
 * into biddingstatus on every such record of the project.
 */
package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IMyTenderService;
import kd.scm.bid.common.constant.FormTypeConstants;

public class MyTenderServiceImpl implements IMyTenderService {

    @Override
    public void refreshMyTenderBiddingStatus(Object projectId) {
        // Only billstatus is loaded, because that is the only value copied.
        DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId,
                FormTypeConstants.getFormConstant("project", getClass()), "billstatus");
        DynamicObject[] myTenders = BusinessDataServiceHelper.load("ten_mytender", "biddingstatus",
                new QFilter[] { new QFilter("bidproject", "=", projectId) });
        for (DynamicObject myTender : myTenders) {
            myTender.set("biddingstatus", project.getString("billstatus"));
        }
        SaveServiceHelper.save(myTenders);
    }

    @Override
    public DynamicObject getMyTenderByBidProjectAndSupplier(Long projectId, Long supplierId) {
        // Returns the id of the record that matches both project and supplier.
        return BusinessDataServiceHelper.loadSingle("ten_mytender", "id", new QFilter[] {
                new QFilter("bidproject", "=", projectId), new QFilter("supplier", "=", supplierId) });
    }
}
