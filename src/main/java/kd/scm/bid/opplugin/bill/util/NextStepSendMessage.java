/*
 * Given a bid project and the step it has just finished, asks BidStepInteractiveHelper for the
 * next steps and sends each step's notice through a service created in the constructor.
 * Invitation, clarification, document and business-talk notices are sent unconditionally. Publish
 * notices need a publish bill for the project. Open notices go out for each open bill in status D
 * whose type matches the project's open mode. Evaluation uses the open type of the most recently
 * audited open bill. The decision step sends nothing and may end the whole loop early.
 */
package kd.scm.bid.opplugin.bill.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidClarificaitonServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPublishServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 后一步骤的消息发送
 *
 */
public class NextStepSendMessage {
    /**
     * One service per step kind, each created once in the constructor and reused for every call on
     * this instance.
     */
    private SupplierInvitationServiceImpl supplierInvitationService;
    private BidClarificaitonServiceImpl bidClarificaitonService;
    private BidDocumentServiceImpl bidDocumentService;
    private BidPublishServiceImpl bidPublishService;
    private BidOpenServiceImpl bidOpenService;
    private BidEvaluationServiceImpl bidEvaluationService;
    private BidBustalkServiceImpl bidBustalkService;


    public NextStepSendMessage() {
        supplierInvitationService = new SupplierInvitationServiceImpl();
        bidClarificaitonService = new BidClarificaitonServiceImpl();
        bidDocumentService = new BidDocumentServiceImpl();
        bidPublishService = new BidPublishServiceImpl();
        bidOpenService = new BidOpenServiceImpl();
        bidEvaluationService = new BidEvaluationServiceImpl();
        bidBustalkService = new BidBustalkServiceImpl();
    }

    /**
     * 通过当前任务，获取该任务的下一步，循环发送提示消息
     */
    @SdkDeprecated
    public void nextStepSendMessage(DynamicObject proObj, BidStepEnum currStep) {
    	// The prefix before the first "_" of entitytypeid, the field
    	// CommonEntityTypeOperationServicePlugin fills on save and submit. A value of the form
    	// rebm_... gives "rebm". It only chooses between rebm_bidopen and bid_bidopen in the
    	// evaluation branch.
    	String appId=proObj.getString("entitytypeid").split("_")[0];
        {
            // Notices are sent in the order the next steps are returned.
            BidStepEnum[] nextSteps = BidStepInteractiveHelper.getNextStep(proObj, currStep);
            for (BidStepEnum nextStep : nextSteps) {
                if (BidStepEnum.SupplierInvitation == nextStep) {
                    supplierInvitationService.sendMessage(proObj);
                } else if (BidStepEnum.Clarificaiton == nextStep) {
                    bidClarificaitonService.sendMessageToMember(proObj);
                } else if (BidStepEnum.BidDocument == nextStep) {
                    bidDocumentService.sendMessage(proObj);
                } else if (BidStepEnum.BidPublish == nextStep) {
                	// Only the existence of a publish bill is tested; its id is not used further.
                	DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidpublish", this.getClass()), "id", new QFilter[] {new QFilter("bidproject.id", "=", proObj.getPkValue())});
                    if(bidPublish!=null) {
                    	bidPublishService.sendMessage(proObj);
                    }
                } else if (BidStepEnum.BidOpen == nextStep) {

                    // Open bills are always read from bid_bidopen here, whatever appId is.
                    DynamicObject[] bidOpen = BusinessDataServiceHelper.load("bid_bidopen", "billstatus,opentype",
                            new QFilter[]{new QFilter("bidproject.id", "=", proObj.getPkValue())});
                    if (bidOpen != null) {
                        for (int i = 0; i < bidOpen.length; i++) {
                            // Only open bills with status D are considered.
                            if (bidOpen[i].get("billstatus").equals("D")) {
                                String bidOpenType = bidOpen[i].getString("opentype");
                                String openType = proObj.getString("bidopentype");
                                String docType = proObj.getString("doctype");
                                // Derives the expected open type. In union open, the doctype
                                // chooses business or multi. Business-then-technical delivery
                                // gives business, and technical-then-business gives technical. Any
                                // other mode leaves null, which no open bill type equals, so
                                // nothing is sent.
                                String paraOpenType = null;
                                if (StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), openType)) { //联合开标，判断联合开标情况
                                    if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) { //开标分组为第一部分，报商务标
                                        paraOpenType = BidOpenTypeEnum.BUSSINESS.getValue();
                                    } else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) { //开标分组为整体，报商务标+技术标
                                        paraOpenType = BidOpenTypeEnum.MULTI.getValue();
                                    }
                                } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), openType)) { //商务技术分开投递：商务标
                                    paraOpenType = BidOpenTypeEnum.BUSSINESS.getValue();
                                } else if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openType)) { //技术商务分开投递：技术标
                                    paraOpenType = BidOpenTypeEnum.TECHNICAL.getValue();
                                }
                                // One message is sent for each matching bill, so two matching D
                                // bills produce two messages.
                                if (bidOpenType.equals(paraOpenType)) {
                                    bidOpenService.sendMessage(proObj, paraOpenType);
                                }
                            }
                        }
                    }
                } else if (BidStepEnum.BidEvaluation == nextStep) {
                    QFilter qFilter = new QFilter("bidproject.id", "=", proObj.getPkValue());
                    // Fetches only id, status, type and audit date of the project's open bills,
                    // ordered newest audit first.
                    DynamicObjectCollection bidOpenCheckColl = QueryServiceHelper.query("bid_bidopen", "id,billstatus,opentype,auditdate", new QFilter[]{qFilter}, "auditdate desc");
                    DynamicObject bidOpen = null;
                    if (bidOpenCheckColl != null) {
                        // A single open bill is loaded in full from the entity matching appId.
                        if (bidOpenCheckColl.size() == 1) {
                        	if("rebm".equals(appId)) {
                        		bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenCheckColl.get(0).getLong("id"), "rebm_bidopen");
                        	}else {
                        		bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenCheckColl.get(0).getLong("id"), "bid_bidopen");
                        	}
                        } else {
                            // With several rows, the first is taken as the start, and a later row
                            // replaces it only if its audit date is later or the current one has
                            // none. For dates null, day 5 and day 3, the result is day 5. With
                            // zero rows the loop never runs and no message is sent.
                            DynamicObject curBidOpen = null;
                            for (DynamicObject bidOpenCheck : bidOpenCheckColl) {
                                if (curBidOpen == null) {
                                    curBidOpen = bidOpenCheck;
                                    continue;
                                }
                                if (bidOpenCheck.getDate("auditdate") != null && curBidOpen.getDate("auditdate") != null && bidOpenCheck.getDate("auditdate").after(curBidOpen.getDate("auditdate"))) {
                                    curBidOpen = bidOpenCheck;
                                } else if (bidOpenCheck.getDate("auditdate") != null && curBidOpen.getDate("auditdate") == null) {
                                    curBidOpen = bidOpenCheck;
                                }
                            }
                            if (curBidOpen != null) {
                            	if("rebm".equals(appId)) {
                            		bidOpen = BusinessDataServiceHelper.loadSingle(curBidOpen.getLong("id"), "rebm_bidopen");
                            	}else {
                            		bidOpen = BusinessDataServiceHelper.loadSingle(curBidOpen.getLong("id"), "bid_bidopen");
                            	}
                            }
                        }
                    }
                    // The notice carries the open type of the chosen open bill.
                    if (bidOpen != null) {
                        bidEvaluationService.sendMessage(proObj, bidOpen.getString("opentype"));
                    }
                } else if (BidStepEnum.BidBustalk == nextStep) {
                	bidBustalkService.sendMessage(proObj);
                } else if (BidStepEnum.BidDecision == nextStep) {
                	// Only split delivery modes are checked; for other modes this branch does
                	// nothing.
                	if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(proObj.getString("bidopentype")) ||
                            BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(proObj.getString("bidopentype"))) { //技术商务分开投递，检测已开标的开标记录数量
                		QFilter qFilter = new QFilter("bidproject.id", "=", proObj.getPkValue());
	               		qFilter = qFilter.and(new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()));
	            		DynamicObject[] bidOpenArr = BusinessDataServiceHelper.load("bid_bidopen", "billstatus,opentype", new QFilter[]{qFilter});
                        // Exactly one opened bill makes the method return, skipping any next steps
                        // after this one. In no case does this branch send a message.
                        if (bidOpenArr.length == 1) { //只有一个已开标的开标单，直接结束
                            return;
                        }
                	}
                }
            }
        }

    }
}
