/*
 * Operation plugin for evaluation invitations that ties each invitation to its invited expert and
 * to the extraction it came from. On surejoin or sureavoid, the write-back runs at the end of the
 * transaction: it reloads each invitation, saves its confirm status, and copies the result and
 * avoid reason onto the matching expert row of the linked extraction. After the transaction, save
 * sends a message to the user bound to the invited expert, after a delay on a background thread.
 * Surejoin instead notifies project members whose responsible-business codes match. The save
 * message is skipped when the msg system parameter is off for the root org or no notify type is
 * found.
 */
package kd.scm.bid.opplugin.bill.bidassinvite;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.BizLog;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.bidassinvite.BidAssInviteSureStatusEnum;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.common.util.MessageCenterHelper;

import org.apache.commons.lang.StringUtils;

/**
 * Handles evaluation invitations. On save it notifies the invited expert. On surejoin and sureavoid
 * it writes the result back to the invitation and the expert extraction; surejoin then notifies
 * project members.
 */
public class BidAssInviteJoinAndAvoidOperationServicePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Template scene used for invitations outside the rebm app, both to look up the notify type
	 * and as the message template scene in the bid app.
	 */
	public static String number = "BIDASSINVITE_center";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Loads the summary link, expert and project references that the write-back and message
		// code read.
		e.getFieldKeys().add("bidassinvitesum");
		e.getFieldKeys().add("expertid");
		e.getFieldKeys().add("name");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] bidAssInvites = e.getDataEntities();
		// Both confirm operations share backWrite, which tells join from avoid by the key it is
		// given.
		if (StringUtils.equals("surejoin", key)) {
			backWrite(bidAssInvites, key);

		}
		if (StringUtils.equals("sureavoid", key)) {
			backWrite(bidAssInvites, key);
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] bidAssInvites = e.getDataEntities();
		if (StringUtils.equals(operationKey, "save")) {
			for (DynamicObject item : bidAssInvites) {
				// A fresh single-entry list per invitation, so each invited expert gets a separate
				// message tied to that invitation's id.
				List<Long> user = new ArrayList<>();
				DynamicObject expert = item.getDynamicObject("expertid");
				String expertKey = FormTypeConstants.getFormConstant("proficient",getClass());
				if (null != expert) {
					// Reloads the expert with only its user reference; an invitation without an
					// expert, or an expert without a bound user, sends nothing.
					expert = BusinessDataServiceHelper.loadSingle(expert.getPkValue(), expertKey,
							"proficientname");
					DynamicObject expertUser = expert.getDynamicObject("proficientname");
					if (null != expertUser) {
						user.add((Long) expertUser.getPkValue());
						sendMessage(user, (Long)item.getPkValue());
					}
				}
			}
		}
		if(StringUtils.equals(operationKey,"surejoin")) {
			for (DynamicObject item : bidAssInvites) {
				surejoinInviteSendMessage(item);
			}
		}
		
	}
	/**
	 * 向项目成员中负责相关业务的人员发送评标邀请确认参加的消息
	 * @param dataEntity 
	 */
	public void surejoinInviteSendMessage(DynamicObject dataEntity) {

		Map<String, Object> msgParam = new HashMap<String, Object>();
		//根据单据实体名前缀区分所属应用（bid 或 rebm）
		String appId = "rebm";
        if(dataEntity.getDataEntityType().getName().startsWith("bid_")) {
           appId = "bid";
        }
 
		DynamicObject  bidProject_f7  = dataEntity.getDynamicObject("name");
		
		String formId ;
		String tplScene ;
		String msgentity;
		
		if ("bid".equals(appId)) {
			msgParam.put("formId", "bid_bidassinvite");
			formId = "bid_project";
			tplScene = "surejoinInvite_bid";
			msgentity = "bid_bidassinvite";
		} else {
			msgParam.put("formId", "rebm_bidassinvite");
			formId = "rebm_project";
			tplScene = "surejoinInvite_rebm";
			msgentity = "rebm_bidassinvite";
		}
		msgParam.put("tplScene", tplScene);
		msgParam.put("msgentity", msgentity);
		msgParam.put("title", null);
		msgParam.put("content", null);
		msgParam.put("urlParams", null);
		msgParam.put("operation", "avoid");
		msgParam.put("appId", appId);
		msgParam.put("notifyType", MessageChannelUtil.getNotifyType(tplScene,msgentity));
		msgParam.put("id", dataEntity.getPkValue());
		
		//获取投标包下的成员维护分录下的责任业务
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProject_f7.getPkValue(),
				formId);
		DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
		Set<Long> receiveUserIds = new HashSet<>();
		for(DynamicObject member : memberColl) {
			if(member.getString("respbusiness") != null) {
				// respbusiness holds comma-separated codes, and a member is added if any code is
				// one of the four listed. The set keeps each user once, so a member with 01,06
				// adds their user a single time.
				String[] values = member.getString("respbusiness").split(",");
				if(values !=null && values.length>0) {
					for(int m = 0; m < values.length; m++) {
							if("01".equals(values[m]) || "06".equals(values[m]) || "11".equals(values[m])
									 || "12".equals(values[m])) {
								receiveUserIds.add(member.getDynamicObject("user").getLong("id"));
							}
					}
				}
			}
		}
	    	
		MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<>(receiveUserIds));
	}
	public void sendMessage(List<Long> user, long pk) {
		String appName = billEntityType.getAppId();
		// Reads the msg switch of the bill's app at the root org; when it is off, no invitation
		// message is built.
		boolean enable = SystemParamHelper.getSystemParameter(appName, OrgUnitHelper.ROOT_ORG_ID, "msg");
		if (!enable) {
			return;
		}
		String bidAssInvite = FormTypeConstants.getFormConstant("bidassinvite",getClass());
		String scene = "";
		if(StringUtils.equals(appName, "rebm")) {
			scene = MessageChannelUtil.getNotifyType("BIDASSINVITE_REBM", bidAssInvite);
		} else {
			scene = MessageChannelUtil.getNotifyType(number, bidAssInvite);
		}
		// No notify type configured for the scene means no message is sent.
		if (StringUtils.isEmpty(scene)) {
			return;
		}
		
		
		RequestContext requestContext = RequestContext.get();
		String contextPath = requestContext.getClientFullContextPath();
		// For example, with app bid and pk 42 the link is the client context path followed by
		// index.html?formId=<invite form>&pkId=42&checkRightAppId=bid.
		String contentUrl = contextPath + "index.html?formId="
				+ bidAssInvite + "&pkId=" + pk + "&checkRightAppId=" + appName; // 消息跳转页面
		MessageInfo messageInfo = new MessageInfo();
		messageInfo.setTag(
				ResManager.loadKDString("评标邀请", "BidAssInviteJoinAndAvoidOperationServicePlugin_0", 
						"scm-bid-opplugin", new Object[0])); // 消息标签
		messageInfo.setType("message"); // 设置消息类型（短信还是消息）
		messageInfo.setUserIds(user); // 设置接收人
		messageInfo.setSenderName(RequestContext.get().getUserName()); // 设置发送人姓名
		messageInfo.setSenderId(Long.valueOf(RequestContext.get().getUserId())); // 设置发送人id
		messageInfo.setEntityNumber(bidAssInvite);
		messageInfo.setBizDataId(Long.valueOf(String.valueOf(pk)));
		// Only the bid app uses the number scene as template; every other app gets
		// BIDASSINVITE_REBM.
		if(StringUtils.equals(appName, "bid")) {
			messageInfo.setTplScene(number);
		} else {
			messageInfo.setTplScene("BIDASSINVITE_REBM");
		}
		
		messageInfo.setContentUrl(contentUrl);
		
		if(messageInfo.getOperation() == null) {
			messageInfo.setOperation("save");
		}
		
		messageInfo.setNotifyType(scene);
		// Sending happens once on a pool thread after a one-second sleep, outside the operation;
		// any failure is only logged and does not affect the save.
		ThreadPools.executeOnce("ThreadSendMessage", () -> {
			try {
				Thread.sleep(1000);
				MessageCenterServiceHelper.sendMessage(messageInfo);
			} catch (Exception exception) {
				BizLog.log("评标邀请发送信息异常");
			}
		});
	}

	/**
	 * 回写评标邀请是否参加的状态
	 * @param bidAssInvites
	 * @param target
	 */
	public void backWrite(DynamicObject[] bidAssInvites, String target) {
		String bidAssInviteKey = FormTypeConstants.getFormConstant("bidassinvite",getClass());
		String bidAssInviteSumKey = FormTypeConstants.getFormConstant("bidassinvitesum",getClass());
		String extractKey = FormTypeConstants.getFormConstant("proficient_extract",getClass());
		boolean isJoin = false;
		// Defaults to the avoid result; only surejoin switches to join with the Sure status.
		String sureResult = BidAssInviteSureStatusEnum.SureAvoid.getValue();
		String avoidreason = "";
		if (StringUtils.equals(target, "surejoin")) {
			isJoin = true;
			sureResult = BidAssInviteSureStatusEnum.Sure.getValue();
		}
		for (DynamicObject bidAssInviteInfo : bidAssInvites) {
			// Reloads the whole invitation, since the operation's entity holds only the prepared
			// fields, and saves the new status at once, before the extraction update.
			bidAssInviteInfo = BusinessDataServiceHelper.loadSingle(bidAssInviteInfo.getPkValue(),bidAssInviteKey);
			bidAssInviteInfo.set("surestatus", sureResult);
			SaveServiceHelper.save(new DynamicObject[] {bidAssInviteInfo});
			avoidreason = bidAssInviteInfo.getString("avoidreason");
			DynamicObject expert = bidAssInviteInfo.getDynamicObject("expertid");
			DynamicObject bidAssInviteSum = bidAssInviteInfo.getDynamicObject("bidassinvitesum");
			if (bidAssInviteSum != null) {
				// Loads the summary with only its extraction link; invitations with no summary or
				// no linked extraction stop after the status save.
				bidAssInviteSum = BusinessDataServiceHelper.loadSingle(bidAssInviteSum.getPkValue(), bidAssInviteSumKey, "linkexpertextract");
				DynamicObject expertExtract = bidAssInviteSum.getDynamicObject("linkexpertextract");
				if (expertExtract != null) {
					expertExtract = BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(), extractKey);
					DynamicObjectCollection extractResults = expertExtract.getDynamicObjectCollection("extractionresults");
					for (int i = 0; i < extractResults.size(); i++) {
						DynamicObject extractResult = extractResults.get(i);
						DynamicObject proficient = extractResult.getDynamicObject("proficient");
						// Matches the extraction row by expert primary key. The whole extraction
						// is saved on every matching row, and with no expert no row changes.
						if (expert != null && expert.getPkValue().equals(proficient.getPkValue())) {
							extractResult.set("isjoinbidevaluation", isJoin);
							extractResult.set("bidevaluationinvite",sureResult);
							extractResult.set("invitereceipt",sureResult);
							// avoidreason is copied even on join, carrying whatever the invitation
							// holds.
							extractResult.set("avoidreason",avoidreason);
							SaveServiceHelper.save(new DynamicObject[] {expertExtract});
						}
					}
				}

			}
		}

	}
}
