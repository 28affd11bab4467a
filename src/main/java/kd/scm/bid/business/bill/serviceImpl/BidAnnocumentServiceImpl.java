/*
 * Moves a bid announcement's enrolment deadline to a new date: the announcement is loaded by id,
 * the date is set on it and it is saved back.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.common.constant.FormTypeConstants;

public class BidAnnocumentServiceImpl implements IBidAnnocumentService {

    @Override
    public void newChangeAnnoComAndDate(long announcementId, Date enrollDeadline) {
        // Only enrolldeadline is loaded, which is the one field this method changes before the
        // save.
        DynamicObject announcement = BusinessDataServiceHelper.loadSingle(announcementId,
                FormTypeConstants.getFormConstant("announcement", getClass()), "enrolldeadline");
        announcement.set("enrolldeadline", enrollDeadline);
        SaveServiceHelper.save(new DynamicObject[] { announcement });
    }
}
