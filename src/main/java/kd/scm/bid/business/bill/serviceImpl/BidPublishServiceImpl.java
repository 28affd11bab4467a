package kd.scm.bid.business.bill.serviceImpl;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidPublishServiceImpl implements IBidPublishService {

    private final String publishKey = FormTypeConstants.getFormConstant("bidpublish", getClass());

    @Override
    public void saveAnswerDeadline(String projectId, Date deadline, String field) {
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
}
