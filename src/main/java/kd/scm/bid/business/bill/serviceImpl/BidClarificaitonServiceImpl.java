/*
 * Handles the bid clarification step: creating its bill through the step service for
 * BidStepEnum.Clarificaiton and notifying people about it. Step members are notified through
 * BidStepInteractiveHelper. The release notice goes to every user on the project's member entries
 * through MessageCenterHelper, with the clarification bill as the message target.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.business.bill.IBidClarificaitonService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;

public class BidClarificaitonServiceImpl implements IBidClarificaitonService {

    /**
     * 通知立项的招标交底经办人
     */
    public void sendMessageToMember(DynamicObject project) {
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.Clarificaiton,
                RespBusiness.Clarificaiton.getVal());
    }

    @Override
    public void createByLastStep(DynamicObject project, BidStepEnum step) {
        // Creation is handed to the step service looked up for BidStepEnum.Clarificaiton, which
        // builds the bill from the project.
        BidStepInteractiveHelper.getBidStepService(BidStepEnum.Clarificaiton).createBill(project);
    }

    @Override
    public void sendMessage(DynamicObject project, Object clarificaitonId) {
        // Reloaded in full by primary key, so memberentity and name are read from the stored
        // project rather than from the passed object.
        DynamicObject fullProject = BusinessDataServiceHelper.loadSingle(project.getPkValue(), FormTypeConstants.getFormConstant("project", getClass()));
        // The LinkedHashSet drops a user listed on several member rows while keeping first-seen
        // order; rows without a user are skipped.
        Set<Long> receiveUserIds = new LinkedHashSet<>();
        for (DynamicObject member : fullProject.getDynamicObjectCollection("memberentity")) {
            DynamicObject user = member.getDynamicObject("user");
            if (user != null) {
                receiveUserIds.add((Long) user.getPkValue());
            }
        }
        String formId = FormTypeConstants.getFormConstant("clarificaiton", getClass());
        Map<String, Object> msgParam = new HashMap<>();
        msgParam.put("appId", "bid");
        msgParam.put("operation", "release");
        // Title and content are localized through ResManager, and the content fills its %s with
        // the project name.
        msgParam.put("title", ResManager.loadKDString("招标交底已发布", "BidClarificaitonServiceImpl_0", "scm-bid-business", new Object[0]));
        msgParam.put("content", String.format(ResManager.loadKDString("招标项目“%s”的招标交底已发布，请查看。", "BidClarificaitonServiceImpl_1",
                "scm-bid-business", new Object[0]), fullProject.getString("name")));
        msgParam.put("pkId", clarificaitonId);
        msgParam.put("formId", formId);
        msgParam.put("msgentity", formId);
        msgParam.put("id", clarificaitonId);
        msgParam.put("tplScene", "clarificaiton_release");
        // The notify channels come from MessageChannelUtil for the clarificaiton_release scene on
        // this form.
        MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<>(receiveUserIds),
                MessageChannelUtil.getNotifyType("clarificaiton_release", formId));
    }
}
