package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidEvaluationServiceImpl implements IBidEvaluationService {

    /**
     * 通知立项的评标经办人：联合开标（或未分开开标）为评标经办人，分开开标按开标类型为技术标或商务标评标经办人
     */
    public void sendMessage(DynamicObject project, String openType) {
        String selectType = project.getString("bidopentype");
        RespBusiness respBusiness = RespBusiness.BusinessEval;
        if (StringUtils.isBlank(selectType) || BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(selectType)) {
            respBusiness = RespBusiness.BidEvaluation;
        } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
            respBusiness = RespBusiness.TechnicalEval;
        }
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.BidEvaluation, respBusiness.getVal());
    }
}
