package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidOpenServiceImpl implements IBidOpenService {

    private final String bidOpenKey = FormTypeConstants.getFormConstant("bidopen", getClass());

    @Override
    public void deleteUnStarted(Object projectId) {
        DeleteServiceHelper.delete(bidOpenKey, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "in", new String[] { BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.SAVE.getVal() }) });
    }

    @Override
    public void invalidProficients(Long projectId) {
        DynamicObject[] extracts = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("proficient_extract", getClass()),
                "billstatus", new QFilter[] { new QFilter("bidprojectname", "=", projectId) });
        for (DynamicObject extract : extracts) {
            extract.set("billstatus", BillStatusEnum.INVALID.getVal());
        }
        SaveServiceHelper.save(extracts);
    }

    /**
     * 通知立项的开标经办人：联合开标（或未分开开标）为开标经办人，分开开标按开标类型为技术标或商务标开标经办人
     */
    public void sendMessage(DynamicObject project, String openType) {
        String selectType = project.getString("bidopentype");
        RespBusiness respBusiness = RespBusiness.BusinessOpen;
        if (StringUtils.isBlank(selectType) || BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(selectType)) {
            respBusiness = RespBusiness.BidOpen;
        } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
            respBusiness = RespBusiness.TechnicalOpen;
        }
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.BidOpen, respBusiness.getVal());
    }
}
