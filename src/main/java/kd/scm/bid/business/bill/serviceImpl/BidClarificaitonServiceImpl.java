package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.bill.IBidClarificaitonService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidClarificaitonServiceImpl implements IBidClarificaitonService {

    /**
     * 通知立项的招标交底经办人
     */
    public void sendMessageToMember(DynamicObject project) {
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.Clarificaiton,
                RespBusiness.Clarificaiton.getVal());
    }
}
