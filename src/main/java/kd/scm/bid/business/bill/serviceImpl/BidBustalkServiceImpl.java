package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidBustalkServiceImpl implements IBidBustalkService {

    /**
     * 通知立项的商务谈判经办人
     */
    public void sendMessage(DynamicObject project) {
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.BidBustalk, RespBusiness.BidBustalk.getVal());
    }
}
