package kd.scm.bid.business.bill.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidDocumentServiceImpl implements IBidDocumentService {

    /**
     * 通知立项的标书编制经办人：不分开编制为标书编制经办人，分开编制按标书类型为技术标和（或）商务标编制经办人
     */
    public void sendMessage(DynamicObject project) {
        String docType = project.getString("doctype");
        String[] respBusiness = { RespBusiness.RespCreateDoc.getVal() };
        if (project.getBoolean("isseparatedoc") && BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
            respBusiness = new String[] { RespBusiness.TechnicalDoc.getVal(), RespBusiness.CommercialDoc.getVal() };
        } else if (project.getBoolean("isseparatedoc") && BidOpenTypeEnum.TECHNICAL.getValue().equals(docType)) {
            respBusiness = new String[] { RespBusiness.TechnicalDoc.getVal() };
        } else if (project.getBoolean("isseparatedoc") && BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
            respBusiness = new String[] { RespBusiness.CommercialDoc.getVal() };
        }
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.BidDocument, respBusiness);
    }
}
