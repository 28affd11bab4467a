/*
 * Maintains a project's bid publish bills. It sets a deadline field on every publish, creates the
 * publish from the step before it, changes a publish's status, notifies the publish handlers and
 * checks whether a bill of some form is in a given status. Step creation is handed to
 * BidStepInteractiveHelper.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidPublishServiceImpl implements IBidPublishService {

    private final String publishKey = FormTypeConstants.getFormConstant("bidpublish", getClass());

    @Override
    public void saveAnswerDeadline(String projectId, Date deadline, String field) {
        // The caller's field name is both the only column loaded and the one written. Every
        // publish of the project receives the same date in that field.
        DynamicObject[] publishes = BusinessDataServiceHelper.load(publishKey, field,
                new QFilter[] { new QFilter("bidproject", "=", Long.valueOf(projectId)) });
        for (DynamicObject publish : publishes) {
            publish.set(field, deadline);
        }
        SaveServiceHelper.save(publishes);
    }

    /**
     * 通知立项的发标经办人
     */
    public void sendMessage(DynamicObject project) {
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.BidPublish, RespBusiness.BidPublish.getVal());
    }

    @Override
    public void createByLastStep(DynamicObject project, BidStepEnum step) {
        // The publish step service builds the bill. Three fields are then set on it and it is
        // saved again.
        DynamicObject publish = BidStepInteractiveHelper.getBidStepService(BidStepEnum.BidPublish).createBill(project);
        publish.set("bidopentype", project.get("bidopentype"));
        publish.set("source", "new");
        publish.set("isnewbill", true);
        SaveServiceHelper.save(new DynamicObject[] { publish });
    }

    @Override
    public void createNextStep(DynamicObject project, BidStepEnum step) {
        BidStepInteractiveHelper.createNextStep(project, step);
    }

    @Override
    public DynamicObject getBidPublishById(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, publishKey);
    }

    @Override
    public void updateBidPublishStatusById(Object id, String billStatus) {
        // The id may be any object, because it is converted through its string form. For example,
        // a Long 5 and the String "5" load the same bill.
        DynamicObject publish = BusinessDataServiceHelper.loadSingle(Long.valueOf(String.valueOf(id)), publishKey, "billstatus");
        publish.set("billstatus", billStatus);
        SaveServiceHelper.save(new DynamicObject[] { publish });
    }

    @Override
    public void saveBidPublishPublishStatus(String id) {
        // Parses the string id and sets the publish to PUBLISHED.
        updateBidPublishStatusById(Long.valueOf(id), BillStatusEnum.PUBLISHED.getVal());
    }

    @Override
    public boolean checkBillIsStatus(Object projectId, String entityName, BillStatusEnum status) {
        // True when at least one bill of entityName belongs to the project and has exactly the
        // given status.
        return QueryServiceHelper.exists(entityName, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "=", status.getVal()) });
    }
}
