/*
 * Runs the bid project bill's operations: it lists the fields to load, registers one validator,
 * and acts on the save, submit, audit, unaudit, undoinvitation and invalid operation keys. The
 * validator checks each entity per operation key and adds errors before the transaction hooks run.
 * beginOperationTransaction changes supplier rows before the bill is written.
 * endOperationTransaction creates or removes downstream step bills, copies project data onto
 * related bills, and on invalid voids related bills and sends messages.
 * afterExecuteOperationTransaction sends the audit notifications, and the service fields are
 * shared by the hooks and the inner validator.
 */
package kd.scm.bid.opplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionRecoService;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.bill.IBidBottomMakeService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.business.bill.IMyTenderService;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionRecoServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidBottomMakeServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPayServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPublishServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.MyTenderServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BidTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.enums.PurchaseModel;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.common.enums.ScoreType;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.opplugin.bill.util.NextStepSendMessage;

/**
 * Every hook branches on the operation key string, so a key that a hook does not test passes
 * through that hook unchanged.
 */
public class BidProjectOperationServicePlugin extends AbstractOperationServicePlugIn {

	/**
	 * Service implementations are created once per plugin instance and shared by the hooks and by
	 * the inner validator, which reaches them through the enclosing instance.
	 */
	private IBidProjectService projectService = new BidProjectServiceImpl();
	private IBidPublishService publishService = new BidPublishServiceImpl();
	private IBidAnswerQuestionService answerQuestionService = new BidAnswerQuestionServiceImpl();
	private IBidAnswerQuestionRecoService recoService = new BidAnswerQuestionRecoServiceImpl();
	private ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();
	private IBidDecisionService bidDecisionService = new BidDecisionServiceImpl();
	private IBidOpenService bidOpenService = new BidOpenServiceImpl();
	private IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();
	private IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
	private IMyTenderService myTenderService = new MyTenderServiceImpl();
	private IBidPayService bidPayService = new BidPayServiceImpl();
	/**
	 * Used by the audit notification, the unaudit cleanup, the invalid branch and the validator's
	 * unaudit check. The audit branch of endOperationTransaction creates its own local instance
	 * for creating the bottom price bill.
	 */
	private IBidBottomMakeService bidBottomMakeService = new BidBottomMakeServiceImpl();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The platform loads only the properties named here into the entities handed to the
		// validator and the hooks. A field read later through getString, getBoolean or a
		// collection getter should appear in this list.
		e.getFieldKeys().add("isseparatedoc");
		e.getFieldKeys().add("enablemultisection");
		e.getFieldKeys().add("memberentity");
		e.getFieldKeys().add("bidsection");
		// The member sub-fields feed the pay-handler list built on save or submit, the
		// responsibility checks on submit and the member messages sent on invalid.
		e.getFieldKeys().add("memberentity.respbusiness");
		e.getFieldKeys().add("memberentity.user");
		e.getFieldKeys().add("memberentity.isdirector");
		e.getFieldKeys().add("entrustmentway");
		e.getFieldKeys().add("billstatus");
		e.getFieldKeys().add("bidproject");
		e.getFieldKeys().add("supplierinvitation");
		e.getFieldKeys().add("biddocument");
		e.getFieldKeys().add("bidpublish");
		e.getFieldKeys().add("bidopen");
		e.getFieldKeys().add("bidevaluation");
		e.getFieldKeys().add("bidbustalk");
		e.getFieldKeys().add("biddecision");
		e.getFieldKeys().add("purmodel");
		e.getFieldKeys().add("bidanswerquestion");
		e.getFieldKeys().add("answerquestiontime");
		// The section detail rows are needed by the submit validator, which checks purchase
		// content, material and quantity per row.
		e.getFieldKeys().add("bidsection.projectentry");
		e.getFieldKeys().add("entrustmentorgunit");
		e.getFieldKeys().add("ismaterialpur");
		e.getFieldKeys().add("bidmode");
		e.getFieldKeys().add("bidopentype");
		e.getFieldKeys().add("deposit");
		e.getFieldKeys().add("tenderfee");
		e.getFieldKeys().add("isdeposit");
		e.getFieldKeys().add("name");
		e.getFieldKeys().add("secdeposit");
		e.getFieldKeys().add("doctype");
		e.getFieldKeys().add("evaluatedecideway");
		e.getFieldKeys().add("techweight");
		e.getFieldKeys().add("comweight");
		e.getFieldKeys().add("isonlineeval");
		e.getFieldKeys().add("bidevaltemplate");
		e.getFieldKeys().add("scoremode");
		e.getFieldKeys().add("scoretype");
		e.getFieldKeys().add("bid_proficiententry");
		e.getFieldKeys().add("proficient");
		e.getFieldKeys().add("proficient_technical");
		e.getFieldKeys().add("proficient_commercial");
		e.getFieldKeys().add("bid_opentypeentry");
		e.getFieldKeys().add("evalparenttype");
		e.getFieldKeys().add("bid_openevalentry");
		e.getFieldKeys().add("type");
		e.getFieldKeys().add("item");
		e.getFieldKeys().add("standard");
		e.getFieldKeys().add("score");
		e.getFieldKeys().add("weight");
		// The rolled sections and their supplier rows are read by the submit clearing, by
		// undoInvitation and by the unaudit invitation-status check.
		e.getFieldKeys().add("bidrollsection");
		e.getFieldKeys().add("supplierentry");
		e.getFieldKeys().add("invitationstatus");
		// entitytypeid supplies the app prefix, taken as the text before the first underscore,
		// that several methods use to build form names.
		e.getFieldKeys().add("entitytypeid");
		e.getFieldKeys().add("clarificaiton");
		e.getFieldKeys().add("bidbottommake");
		e.getFieldKeys().add("clarificaitondate");
		e.getFieldKeys().add("bidbottommakedate");
		e.getFieldKeys().add("supplier");
		e.getFieldKeys().add("evaluatedmethod");
		e.getFieldKeys().add("bidtype");
		e.getFieldKeys().add("purentrycontent");
		e.getFieldKeys().add("materialid");
		e.getFieldKeys().add("qty");
		// Read from the leader rows, each of which must carry at least one business step on
		// submit.
		e.getFieldKeys().add("respbusinessleader");
		e.getFieldKeys().add("busbackbidtime");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// One validator serves every operation key and branches internally on save, submit,
		// invalid and unaudit.
		e.addValidator(new Validator4BidProject());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);

		// The key decides which branch runs. Only submit and undoinvitation change data at this
		// point, before the operation writes the bills.
		String key = e.getOperationKey();
		// 获取选中提交的招标项
		DynamicObject[] datas = e.getDataEntities();
		/*
		 * 1.公开招标提交操作
		 */
		if ("submit".equals(key)) {
			// For projects that BidModeHelper reports as public bidding, the supplier rows of
			// every rolled section are emptied. Because this happens before the operation saves
			// the bill, the emptied rows are stored with it. Other bid modes keep their rows.
			for (DynamicObject proObj : datas) {
				if(BidModeHelper.isPublicBidding(proObj)) {
					DynamicObjectCollection bidRollSection = proObj.getDynamicObjectCollection("bidrollsection");
					// A null or empty section collection is skipped. Each supplier collection is
					// assumed to be non-null, since clear is called on it without a check.
					if(bidRollSection!=null&&bidRollSection.size()>0){
						for(int i=0;i<bidRollSection.size();i++){
							DynamicObjectCollection supplierColl = bidRollSection.get(i).getDynamicObjectCollection("supplierentry");
							supplierColl.clear();
						}
					}
				}
			}
		} else if ("undoinvitation".equals(key)) {
			// undoInvitation loads, deletes and updates on its own, inside the transaction that
			// this hook opens.
			undoInvitation(datas);
		}
	}

	/**
	 * Withdraws the supplier invitations of the given projects. Every supplier row on the projects
	 * is set to UNSEND, the matching rows on the linked supplier invitation bills are reopened as
	 * UNSEND and recommended, and the invitation letters for those suppliers are deleted. Both
	 * sets of bills are then updated.
	 */
	public void undoInvitation(DynamicObject[] bidProjectArray) {

		// Null or empty input returns before any query, so nothing is loaded, deleted or saved.
		if (bidProjectArray == null || bidProjectArray.length == 0) {
			return;
		}

		// Supplier ids are collected across all projects and sections without removing duplicates.
		// A repeated id only repeats a value in the IN filters below.
		List<Long> bidSupplierIdList = new ArrayList<Long>();
		List<Long> bidProjectIdList = new ArrayList<Long>(bidProjectArray.length);
		// appId is overwritten for each project, so the queries use the prefix of the last project
		// in the array. All projects in one call are therefore expected to come from the same app.
		String appId = null;

		for (DynamicObject bidProject : bidProjectArray) {
			// The text before the first underscore of the entity type id is used, for example
			// bid_project gives bid, which then builds names such as bid_supplierinvitation and
			// bid_invitation.
			appId = bidProject.getString("entitytypeid").split("_")[0];
			bidProjectIdList.add(bidProject.getLong("id"));

			DynamicObjectCollection bidSectionCol = bidProject.getDynamicObjectCollection("bidrollsection");
			for (DynamicObject bidSection : bidSectionCol) {
				DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplierEntry : supplierEntryCol) {
					DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
					// A row without a supplier is still reset to UNSEND but adds no id to the
					// lists used for the filters.
					if (supplier != null) {
						bidSupplierIdList.add(supplier.getLong("id"));
					}
					supplierEntry.set("invitationstatus", "UNSEND");
				}
			}
		}

		// One query loads the supplier invitation bills of all given projects, reading the
		// supplier rows and their recommendation flag.
		DynamicObject[] supplierInvitationArray = BusinessDataServiceHelper.load(appId + "_supplierinvitation",
				"supplier, invitationstatus, supplierentry.isrecommend",
				new QFilter[] { new QFilter("bidproject", QCP.in, bidProjectIdList) });

		for (DynamicObject supplierInvitation : supplierInvitationArray) {
			DynamicObjectCollection bidSectionCol = supplierInvitation.getDynamicObjectCollection("bidsection");
			for (DynamicObject bidSection : bidSectionCol) {
				DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
				for (DynamicObject supplierEntry : supplierEntryCol) {
					DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
					// Only rows whose supplier appeared on one of the projects are reopened. When
					// no supplier ids were collected, every row is left as it was.
					if (supplier != null && !CollectionUtils.isEmpty(bidSupplierIdList)
							&& bidSupplierIdList.contains(supplier.getLong("id"))) {
						supplierEntry.set("invitationstatus", "UNSEND");
						supplierEntry.set("isrecommend", Boolean.TRUE);
					}
				}
			}
		}

		// Deletes the invitation letters that belong to one of the projects and contain one of the
		// collected suppliers in their supplier entries.
		DeleteServiceHelper.delete(appId + "_invitation",
				new QFilter[] {
						new QFilter("bidproject", QCP.in, bidProjectIdList)
								.and(new QFilter("supplierentry.supplier.id", QCP.in, bidSupplierIdList)) });

		// Both arrays were changed only in memory above, so these updates store the UNSEND
		// statuses and recommendation flags.
		SaveServiceHelper.update(bidProjectArray);
		SaveServiceHelper.update(supplierInvitationArray);

	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		// The platform's own handling runs first. The rest of this method only reads the entities
		// to send messages.
		super.afterExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		// 获取选中提交的招标项
		DynamicObject[] datas = e.getDataEntities();
		// Notifications are sent only for audit, after the transaction has finished, so they
		// follow an audit that has been written.
		if ("audit".equals(key)) {
			NextStepSendMessage nextStepSendMessage = null;
			for (DynamicObject proObj : datas) {
				// A new sender is created for each project. It notifies whoever the next step
				// after BidProject concerns.
				nextStepSendMessage = new NextStepSendMessage();
				nextStepSendMessage.nextStepSendMessage(proObj, BidStepEnum.BidProject);
				// Projects with the bottom price step enabled also notify that step's members.
				if (proObj.getBoolean("bidbottommake")) {
					bidBottomMakeService.sendMessageToMember(proObj);
				}
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String key = e.getOperationKey();
		// 获取选中提交的招标项
		DynamicObject[] datas = e.getDataEntities();
		// On audit the downstream bills are created inside the transaction, so they are written
		// together with the audit itself.
		if ("audit".equals(key)) {
			// 根据业务模式判断是否生成下一步
			for (DynamicObject proObj : datas) {
				// The helper returns the steps that follow BidProject for this project. Only the
				// first element is checked, and a null result means no answer-question bill is
				// created here.
				BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(proObj, BidStepEnum.BidProject);
				boolean bidBottomMake = proObj.getBoolean("bidbottommake");
				// When the bottom price step is enabled, a bottom price bill is created from the
				// project id under the project's app prefix.
				if(bidBottomMake){
					IBidBottomMakeService bidBottomMakeService = new BidBottomMakeServiceImpl();
					String appId = proObj.getString("entitytypeid").split("_")[0];
					bidBottomMakeService.createBottomMakeByBidProject(proObj.getLong("id"),appId);
				}
				// If answering questions comes right after the project, its bill is created here
				// before generatorNextStepBill is called with the project id.
				if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0]) {
					answerQuestionService.createNextStep(proObj, BidStepEnum.BidAnswerQuestion);
				}
				String id = proObj.getString("id");
				// 生成下一步应该做的单据
				projectService.generatorNextStepBill(id);
			}
		} else if ("unaudit".equals(key)) {
			// On unaudit, each project first loses its unstarted downstream bills. Further cleanup
			// then depends on the next step, on bid opening and on the bottom price flag.
			for (DynamicObject proObj : datas) {
				String id = proObj.getString("id");
				// 清除当前记录生成的未开始的下游单据
				projectService.deleteNextStepUnStarted(proObj, BidStepEnum.BidProject);

				// The next step is computed again to decide which extra cleanup applies to this
				// project.
				BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(proObj, BidStepEnum.BidProject);

				//如果勾选了开标，并且存在答疑，则反审核时应删除开标单与开标记录
				if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0]
						&& proObj.getBoolean("bidopen")) {
					// When answering questions is next and bid opening is enabled, only the
					// unstarted bid opening bill is removed. The answer-question cleanup and the
					// step reset below are skipped.
					bidOpenService.deleteUnStarted(proObj.getPkValue());						
				}
				// The bottom price cleanup does not depend on the next-step checks and runs
				// whenever the flag is set.
				boolean bidBottomMake = proObj.getBoolean("bidbottommake");
				String appId = proObj.getString("entitytypeid").split("_")[0];
				// 如果勾选了底价，则反审核时应删除未开始的底价单
				if (bidBottomMake) {
					bidBottomMakeService.deleteUnStartedBottomMakeByBidProjectId(Long.parseLong(id), appId);
				}
				
				// 如果下一步为答疑，则应删除下游业务数据，并回写当前记录
				if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0]
						&& !proObj.getBoolean("bidopen")) {
					// 清除答疑单据相关单据，并保存当前步骤为招标立项
					answerQuestionService.deleteNextStepUnStarted(proObj, BidStepEnum.BidAnswerQuestion);
					// Runs only when answering questions is next and bid opening is off. After the
					// answer-question follow-ups are removed, the project's stored current step
					// goes back to BidProject.
					projectService.saveCurrentBidStep(proObj.getPkValue(), BidStepEnum.BidProject);
				}
			}

		} else if ("save".equals(key) || "submit".equals(key)) {
			// Save and submit both copy the project's settings to its related bills, refresh
			// tender status and pay handlers, and may reset the current step. The builder is
			// recreated for each project so lists do not carry over between projects.
			StringBuilder payHandlerIds = null;
			for (DynamicObject proObj : datas) {
				String id = proObj.getString("id");
				// The purchase project settings are refreshed by project id before the deadlines
				// are copied.
				projectService.savePurProjectSet(id);
				// 保存答疑截止时间
				publishService.saveAnswerDeadline(id, proObj.getDate("answerquestiontime"), "answerquestiondeadline");
				answerQuestionService.saveAnswerDeadline(id, proObj.getDate("answerquestiontime"), "answerquestiondeadline");

				// 保存提交后刷新我的投标状态
				myTenderService.refreshMyTenderBiddingStatus(proObj.getPkValue());

				// 保存缴费经办人到缴费信息上
				DynamicObjectCollection memberEntry = proObj.getDynamicObjectCollection("memberentity");
				// BidPay
				RespBusiness rb = RespBusiness.valueOf("BidPay");
				// The builder collects the user ids of members whose respbusiness contains the
				// BidPay code as a substring. For example, members with users 11 and 12 give
				// "11,12," and the trailing comma is cut off below, leaving "11,12".
				payHandlerIds = new StringBuilder();
				for (int i = 0; i < memberEntry.size(); i++) {
					DynamicObject member = memberEntry.get(i);
					DynamicObject user = member.getDynamicObject("user");
					String respbusiness = member.getString("respbusiness");
					if (null != respbusiness && respbusiness.indexOf(rb.getVal()) >= 0) {
						// A member holding the pay responsibility must have a user, because the
						// user's primary key is read without a null check.
						payHandlerIds.append(user.getPkValue()).append(',');
					}
				}
				// An empty string is passed when no member holds the pay responsibility.
				bidPayService.updateAllPayRespbusiness(proObj.getLong("id"),
						payHandlerIds.length() > 0 ? payHandlerIds.substring(0, payHandlerIds.length() - 1) : "");

				// The stored bill is reloaded with only id, currentstep and billstatus instead of
				// using the in-memory entity. If no bill is found, the status is null and nothing
				// is saved.
				DynamicObject mainObj = BusinessDataServiceHelper.loadSingle(id, "bid_project", "id,currentstep,billstatus");
				String mainBillStatus = mainObj == null ? null : mainObj.getString("billstatus");
				// Only stored statuses A or B reset the step, so bills in any other status keep
				// their current step.
				if("A".equals(mainBillStatus)||"B".equals(mainBillStatus)) {
					// The step list is stored wrapped in commas and here holds only BidProject.
					mainObj.set("currentstep", ",BidProject,");
					SaveServiceHelper.save(new DynamicObject[] { mainObj });
				}
			}
		}else if ("invalid".equals(key)) { //招标作废
			// Project ids are kept in two forms: Long for the tender and supplier-invitation
			// filters after the loop, and String for the announcement filter.
			Set<Long> bidProjectIDSet = new HashSet<>();
			List<String> bidProjectIdStrList = new ArrayList<>(16);
			for (DynamicObject proObj : datas) {
				// 作废招标时，相关业务单据一并作废
				String id = proObj.getString("id");
				Long projectId = Long.parseLong(id);
				// The project is reloaded by id under the form id resolved for this plugin class,
				// so that its entity type id can give the app prefix for the form queries below.
				DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId,
						FormTypeConstants.getFormConstant("project", this.getClass()));
				String appid = bidProject.getString("entitytypeid").split("_")[0];

				// 邀标函进行作废,邀请统计变成作废状态
				Boolean isInvitation = proObj.getBoolean("supplierinvitation");
				// This app id comes from the operated entity type. It is passed to the supplier
				// statistic, bottom price and decision services, while appid from the reloaded
				// project builds the form names queried below.
				String appId = billEntityType.getAppId();
				if (isInvitation) {
					supplierInvitationService.invalidInvitation(projectId, appId + "_supplierstatistic");
				}

				// 邀请函作废
				DynamicObject[] invitationDataArray = BusinessDataServiceHelper.load(appid + "_invitation", "id, status",
						new QFilter[]{new QFilter("bidproject", QCP.equals, projectId),
								new QFilter("status", QCP.not_equals, "X")});
				for (DynamicObject invitationData : invitationDataArray) {
					invitationData.set("status", "X"); // 已作废
				}
				// Each batch is saved right after it is changed, so each kind of related bill is
				// written separately for each project.
				SaveServiceHelper.save(invitationDataArray);

				// Expert invitation summaries are matched through their linked expert extraction's
				// bidprojectname field. Expert invitations are matched by their name field holding
				// the project id.
				DynamicObject[] bidassInviteSumArr = BusinessDataServiceHelper.load(appid + "_bidassinvitesum", "id, billstatus",
						new QFilter[]{new QFilter("linkexpertextract.bidprojectname", QCP.equals, projectId),
								new QFilter("billstatus", QCP.not_equals, "X")});
				for (DynamicObject bidassInviteSum : bidassInviteSumArr) {
					bidassInviteSum.set("billstatus", "X");//作废
				}
				SaveServiceHelper.save(bidassInviteSumArr);

				DynamicObject[] bidassInviteArr = BusinessDataServiceHelper.load(appid + "_bidassinvite", "id, billstatus",
						new QFilter[]{new QFilter("name", QCP.equals, projectId),
								new QFilter("billstatus", QCP.not_equals, "X")});
				for (DynamicObject bidassInvite : bidassInviteArr) {
					bidassInvite.set("billstatus", "X");//作废
				}
				SaveServiceHelper.save(bidassInviteArr);

				// 作废底价
				bidBottomMakeService.saveBidBottomMakeInvalidStatus(projectId, appId);

				// 作废专家抽取
				Boolean isBidOpen = proObj.getBoolean("bidopen");
				// Proficients are voided only when the project has the bid opening step enabled.
				if (isBidOpen) {
					bidOpenService.invalidProficients(projectId);
				}

				// 作废定标
				bidDecisionService.invalidBidDecision(projectId, appId + "_supplierstatistic");

				//作废相关记录
				projectService.saveProjectInvalidStatus(id);
				// Answer-question records and online evaluation records are voided by the numeric
				// id, and the project itself by the string id above.
				recoService.saveRecoInvalidStatus(projectId);
				onlineBidEvalService.saveOnlineBidEvalInvalidStatus(projectId);

				// The collected ids drive the batch updates that run once after the loop, covering
				// every voided project.
				bidProjectIDSet.add(projectId);
				bidProjectIdStrList.add(projectId.toString());
				questionClarifyService.setProjectClarifyDataInvalid(projectId);

				// Suppliers are notified first, then the project's own team members, using the app
				// prefix read from the reloaded project.
				sendMessage(key, projectId, appid);

				sendMessageToMember(key, projectId, appid, proObj);
				
			}
			
			//变更我的投标为失败
			DynamicObject[] myTenderArr = BusinessDataServiceHelper.load("ten_mytender",
					"tenderstatus,statusbeforefailure", new QFilter[]{new QFilter("bidproject", QCP.in, bidProjectIDSet)});
			// Each tender of a voided project stores its current status in statusbeforefailure
			// before it is set to FAILURE, so the earlier status stays available.
			for (DynamicObject myTender : myTenderArr) {
				//作废前状态
				myTender.set("statusbeforefailure", myTender.get("tenderstatus"));
				//招标作废时更新状态为“失败”
				myTender.set("tenderstatus", MyTenderStatus.FAILURE);
			}
			SaveServiceHelper.update(myTenderArr);
			
			//关闭公告
			DynamicObject[] announcementColl = BusinessDataServiceHelper.load("bid_announcement","status",
					new QFilter[] {new QFilter("bidproject", QCP.in, bidProjectIdStrList)});
			// Announcements are matched by project id as a string, and each one gets status C
			// whatever its current status is.
			for(DynamicObject announcement :announcementColl) {
				announcement.set("status", "C");
			}
			SaveServiceHelper.save(announcementColl);
			//失效供应商邀请函
			DynamicObject[] invitationColl = BusinessDataServiceHelper.load("bid_invitation","enable",
					new QFilter[] {new QFilter("bidproject", QCP.in, bidProjectIDSet)});
			// Supplier invitations of the voided projects get enable set to 2, with no filter on
			// their current value.
			for(DynamicObject invitation :invitationColl) {
				invitation.set("enable", "2");
			}
			SaveServiceHelper.save(invitationColl);
		}
	}

	/**
	 * 招标立项操作校验
	 */
	private class Validator4BidProject extends AbstractValidator {
		/**
		 * Branches on the operation key and walks every entity. A continue after an error skips
		 * the remaining checks for that entity, while other errors are added and checking goes on,
		 * so one entity can collect several messages.
		 */
		@Override
		public void validate() {
			String key = this.getOperateKey();
			ExtendedDataEntity[] dataEntities = this.getDataEntities();
			// 保存验证
			if (StringUtils.equals("save", key)) {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					// 1.必填验证
					// 名称必填验证
					Object name = dataEntity.getValue("name");
					// A blank name stops the remaining save checks for this entity, including the
					// uniqueness check.
					if (StringUtils.isBlank(name)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("“招标名称”不能为空。", "BidProjectOperationServicePlugin_38",
										"scm-bid-opplugin", new Object[]{}));
						continue;
					}
					// 招标编码必填验证
					String billno = (String) dataEntity.getValue("billno");
					// The code rule for this entity type and the current organisation decides
					// whether a blank bill number is allowed. When the rule reports isNonBreak, a
					// blank number passes; with no rule, a blank number is an error.
					CodeRuleInfo codeRuleInfo = CodeRuleServiceHelper
							.getCodeRule(BidProjectOperationServicePlugin.this.billEntityType.getName(),
									dataEntity.getDataEntity(), String.valueOf(RequestContext.get().getOrgId()));
					boolean isNonBreak = false;
					if (codeRuleInfo != null) {
						isNonBreak = codeRuleInfo.getIsNonBreak();
					}
					if (StringUtils.isBlank(billno) && (!isNonBreak)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("“招标编码”不能为空。",
								"BidProjectOperationServicePlugin_39", "scm-bid-opplugin", new Object[]{}));
						continue;
					}
					// 小组成员必填验证
					DynamicObjectCollection members = (DynamicObjectCollection) dataEntity.getValue("memberentity");
					// A missing or empty member list ends the save checks for this entity before
					// the handler and name checks run.
					if ((members == null) || (members.size() == 0)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("“招标小组成员”不能为空。",
								"BidProjectOperationServicePlugin_40", "scm-bid-opplugin", new Object[]{}));
						continue;
					}

					// 检测经办人信息
					this.validateRespBusiness4Save(dataEntity);

					// 检测招标名称不能重复
					ILocaleString nameLocal = (ILocaleString) dataEntity.getValue("name");
					// The uniqueness check leaves out this bill's own id and compares the
					// localized name value. A duplicate adds a fatal error instead of a plain one.
					Long id = (Long) dataEntity.getValue("id");
					boolean isUnique = BidProjectOperationServicePlugin.this.projectService
							.checkUniqueName(this.entityKey, id, nameLocal.getLocaleValue());
					if (!isUnique) {
						this.addFatalErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("“招标名称”唯一性校验：“招标名称”字段值“%s”重复。",
										"BidProjectOperationServicePlugin_41", "scm-bid-opplugin", new Object[]{}),
										nameLocal.getLocaleValue()));
					}
					continue;
				}
			}
			// 提交验证
			else if (StringUtils.equals("submit", key)) {
				// Submit checks run in a fixed order. Errors that end with continue stop the later
				// checks for that entity, so a missing section hides member and evaluation errors.
				for (ExtendedDataEntity dataEntity : dataEntities) {
					// 1.必填验证
					// 委托采购模式下，委托采购组织必填验证
					String entrustmentway = (String) dataEntity.getValue("entrustmentway");
					// The entrusting organisation is required only when entrustmentway is 03.
					// Without it, the remaining submit checks for this entity are skipped.
					if ("03".equals(entrustmentway)) {
						if (dataEntity.getValue("entrustmentorgunit") == null) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("“委托采购组织”不能为空。",
									"BidProjectOperationServicePlugin_42", "scm-bid-opplugin", new Object[]{}));
							continue;
						}
					}

					// 检测招标名称不能重复
					ILocaleString nameLocal = (ILocaleString) dataEntity.getValue("name");
					Long id = (Long) dataEntity.getValue("id");
					// Unlike the save branch, a duplicate name here does not skip the section,
					// member and evaluation checks that follow.
					boolean isUnique = BidProjectOperationServicePlugin.this.projectService
							.checkUniqueName(this.entityKey, id, nameLocal.getLocaleValue());
					if (!isUnique) {
						this.addFatalErrorMessage(dataEntity,
								String.format(ResManager.loadKDString("“招标名称”唯一性校验：“招标名称”字段值“%s”重复。",
										"BidProjectOperationServicePlugin_41", "scm-bid-opplugin", new Object[]{}),
										nameLocal.getLocaleValue()));
					}

					// 标段必填验证,标段项目明细
					String purModel = (String) dataEntity.getValue("purmodel");
					// Sections and purchase details are checked only for the three purchase models
					// listed. Any other model goes straight to the member checks.
					if ((PurchaseModel.ProjectProcurement.getVal().equals(purModel))
							|| PurchaseModel.ConsortiumPurchasing.getVal().equals(purModel)
							|| PurchaseModel.StrategySourcing.getVal().equals(purModel)) {
						DynamicObjectCollection sections = (DynamicObjectCollection) dataEntity.getValue("bidsection");
						// flag is a string: it is "false" for the PROJECT bid type and "true"
						// otherwise. The content validators use it to choose which detail fields
						// they require.
						boolean enableMultiSection = (Boolean) dataEntity.getValue("enablemultisection");
						String flag = "true";
						if (dataEntity.getValue("bidType").toString().equals(BidTypeEnum.PROJECT.getValue())) {
							flag = "false";
						}
						// An empty or missing section list ends the submit checks for this entity.
						if ((sections == null) || (sections.size() == 0)) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("“标段”不能为空。",
									"BidProjectOperationServicePlugin_44", "scm-bid-opplugin", new Object[]{}));
							continue;
						}
						// The property check uses the detail type of the first section only. If
						// that type lacks purentryproject, all sections are reloaded from the
						// stored bill so that the details carry their full fields.
						DynamicObjectType entryType = sections.get(0)
								.getDynamicObjectCollection("projectentry").getDynamicObjectType();
						if (entryType.getProperty("purentryproject") == null) {
							DynamicObject dObj = BusinessDataServiceHelper.loadSingle(dataEntity.getBillPkId(),
									"bid_project");
							sections = dObj.getDynamicObjectCollection("bidsection");
						}
						// Every section is checked and errors are added without continue, so each
						// section with empty or faulty details reports its own messages.
						for (int i = 0; i < sections.size(); i++) {
							DynamicObject section = sections.get(i);
							String name = section.getString("sectionname");
							DynamicObjectCollection purDetails = section.getDynamicObjectCollection("projectentry");
							// With multiple sections enabled, messages name the section. Otherwise
							// one general message is added for each section whose details are
							// empty.
							if (enableMultiSection) {
								if ((purDetails == null) || (purDetails.size() == 0)) {
									this.addErrorMessage(dataEntity,
											String.format(ResManager.loadKDString("当前标段“%s”对应的“采购明细”信息不能为空。",
													"BidProjectOperationServicePlugin_45", "scm-bid-opplugin",
													new Object[]{}), new Object[]{name}));
								} else {
									this.validateContent4MultiSection(dataEntity, name, purDetails, flag);
								}
							} else if ((purDetails == null) || (purDetails.size() == 0)) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString("“采购明细”信息不能为空。",
										"BidProjectOperationServicePlugin_46", "scm-bid-opplugin", new Object[]{}));
							} else {
								this.validateContent4SingleSection(dataEntity, purDetails, flag);
							}
						}
					}
					// 小组成员必填验证
					DynamicObjectCollection members = (DynamicObjectCollection) dataEntity.getValue("memberentity");
					// A missing or empty member list ends the submit checks here, so the handler
					// and evaluation checks do not run.
					if ((members == null) || (members.size() == 0)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("“招标小组成员”不能为空。",
								"BidProjectOperationServicePlugin_40", "scm-bid-opplugin", new Object[]{}));
						continue;
					}

					// 校验各业务步骤的经办人
					this.validateRespBusiness(dataEntity);
					// 校验评标计划
					this.validateOpenEvalPlanEntity(dataEntity);
				}
			}
			// 作废时验证.
			else if (StringUtils.equals("invalid", key)) {
				// Voiding needs an audited project and, if a decision bill exists, no sync flag
				// and no partly or fully signed status.
				for (ExtendedDataEntity dataEntity : dataEntities) {
					// 校验状态
					String billStatus = (String) dataEntity.getValue("billstatus");
					// Only audited bills can be voided. Any other status skips the decision check
					// for this entity.
					if (!BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("只有已审批的数据才允许作废。",
								"BidProjectOperationServicePlugin_48", "scm-bid-opplugin", new Object[]{}));
						continue;
					}
					// 校验定标单状态
					DynamicObject decision = BusinessDataServiceHelper.loadSingle("bid_decision",
							"id,billstatus,synxkflag",
							new QFilter[]{new QFilter("bidproject", QCP.equals, dataEntity.getBillPkId())});
					// A single decision bill is loaded for the project, and when none exists
					// voiding is allowed. If synxkflag is set, voiding is blocked without looking
					// at the sign status.
					if (decision != null) {
						boolean synxkflag = decision.getBoolean("synxkflag");
						if (synxkflag) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString(
									"当前招标项已生成星空采购订单，不允许进行作废操作。", "BidProjectOperationServicePlugin_49", "scm-bid-opplugin",
									new Object[]{}));
						} else {
							String billstatus = decision.getString("billstatus");
							if (BillStatusEnum.PARTSIGNED.getVal().equals(billstatus)
									|| BillStatusEnum.SIGNED.getVal().equals(billstatus)) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString(
										"下游单据存在已签约或部分签约的定标单，不允许作废。", "BidProjectOperationServicePlugin_50",
										"scm-bid-opplugin", new Object[]{}));
							}
						}
					}
				}
			} else if (StringUtils.equals("unaudit", key)) {
				// Unaudit needs an audited project whose downstream bills have not started, no
				// answer-question records and no invitations already sent to suppliers.
				for (ExtendedDataEntity dataEntity : dataEntities) {
					// 校验状态
					String billStatus = (String) dataEntity.getValue("billstatus");
					if (!BillStatusEnum.AUDITED.getVal().equals(billStatus)) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("请先提交审核。",
								"BidProjectOperationServicePlugin_51", "scm-bid-opplugin", new Object[]{}));
						continue;
					}
					// 获取当前下一步的单据是否已经生成，并且都是新建，允许反审核，如果下一步已审核，则不允许反审核
					Object pk = dataEntity.getValue("id");
					// The stored project is reloaded to check its downstream bills. Any started
					// downstream bill blocks unaudit and skips the checks that follow.
					DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(pk, "bid_project");
					boolean nextStepUnStarted = BidProjectOperationServicePlugin.this.projectService
							.checkNextStepUnStarted(bidProject, BidStepEnum.BidProject);
					if (!nextStepUnStarted) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录已发生后续业务，不允许反审批。",
								"BidProjectOperationServicePlugin_52", "scm-bid-opplugin", new Object[]{}));
						continue;
					}
					// 获取当前记录是否存在答疑记录
					DynamicObjectCollection recos = BidProjectOperationServicePlugin.this.recoService
							.getRecordByProjectId(bidProject.getLong("id"));
					// Any existing answer-question record for the project blocks unaudit and ends
					// the checks for this entity.
					if (recos.size() > 0) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录存在答疑记录，不允许反审核。",
								"BidProjectOperationServicePlugin_53", "scm-bid-opplugin", new Object[]{}));
						continue;
					}
					BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.BidProject);
					// 若存在答疑单时与答疑进行判断
					if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0]) {
						boolean answerFlag = BidProjectOperationServicePlugin.this.answerQuestionService
								.checkNextStepUnStarted(bidProject, BidStepEnum.BidAnswerQuestion);
						if (!answerFlag) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录已发生后续业务，不允许反审批。",
									"BidProjectOperationServicePlugin_52", "scm-bid-opplugin", new Object[]{}));
						}
					}
					boolean bidBottomMake = dataEntity.getDataEntity().getBoolean("bidbottommake");
					String appId = dataEntity.getDataEntity().getString("entitytypeid").split("_")[0];
					// When the bottom price step is enabled, its bill must still be unstarted. The
					// primary key is parsed from its text form into a long for the lookup.
					if (bidBottomMake) {
						// 获得底价是否新建
						boolean unStarted = bidBottomMakeService.checkBottomMakeUnStartedByBidProjectId(
								Long.parseLong(pk.toString()), appId);
						if (!unStarted) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录已发生后续业务，不允许反审批。",
									"BidProjectOperationServicePlugin_52", "scm-bid-opplugin", new Object[]{}));
						}
					}
					//已向供应商发送邀请函时不允许反审核
					this.validInvitationSend(dataEntity);
				}
			}
		}

		/**
		 * Checks the evaluation plan on submit. It applies only when the project has a bid mode
		 * and that mode has bid evaluation. Every expert row must cover technical or commercial
		 * content, and unless evaluatedmethod is 1 either the online evaluation items or the
		 * project-level weights are checked.
		 */
		private void validateOpenEvalPlanEntity(final ExtendedDataEntity dataEntity) {
			final DynamicObject bidProjectData = dataEntity.getDataEntity();
			DynamicObject bidMode = bidProjectData.getDynamicObject("bidmode");

			if (bidMode == null) {
				return;
			}

			Boolean isEvaluation = bidMode.getBoolean("bidevaluation");
			String docType = bidProjectData.getString("doctype");
			// Score totals are compared with 100, and weight totals with 1, because weights are
			// entered as fractions.
			BigDecimal oneHundredNumber = new BigDecimal("100");
			BigDecimal oneNumber = new BigDecimal("1");
			if (isEvaluation) {
				// 校验专家信息不能为空
				DynamicObjectCollection proficients = bidProjectData
						.getDynamicObjectCollection("bid_proficiententry");
				// A missing or empty expert list passes. Otherwise a single error is added if any
				// row has neither flag set, however many such rows there are.
				if (proficients != null && proficients.size() > 0) {
					Boolean isProNull = Boolean.FALSE;
					for (DynamicObject proficient : proficients) {
						Boolean isTech = proficient.getBoolean("proficient_technical");
						Boolean isCom = proficient.getBoolean("proficient_commercial");
						if (!isTech && !isCom) {
							isProNull = Boolean.TRUE;
						}
					}
					if (isProNull) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未设置评标内容的专家分录，不允许提交。",
								"BidProjectOperationServicePlugin_54", "scm-bid-opplugin", new Object[]{}));
					}
				}
				String method = bidProjectData.getString("evaluatedmethod");
				// evaluatedmethod 1 returns here and skips the item and weight checks entirely.
				if ("1".equals(method)) {
					return;
				}
				DynamicObjectCollection entryentity = bidProjectData
						.getDynamicObjectCollection("bid_opentypeentry");
				boolean isonlineeval = bidProjectData.getBoolean("isonlineeval");
				if (isonlineeval) {
					// With online evaluation at least one item group is required. An empty list
					// adds one error and returns.
					if (entryentity == null || entryentity.isEmpty()) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("评标项为空，不允许提交。",
								"BidProjectOperationServicePlugin_85", "scm-bid-opplugin", new Object[]{}));
						return;
					}
					String scoremode = bidProjectData.getString("scoremode");
					String scoretype = bidProjectData.getString("scoretype");
					for (final DynamicObject entry : entryentity) {
						// Each group row has an evalparenttype and its own item rows. typeAlias
						// names the group in the empty-items message and stays empty for any other
						// type.
						final String type = entry.getString("evalparenttype");
						final DynamicObjectCollection templateColl = entry
								.getDynamicObjectCollection("bid_openevalentry");
						String typeAlias = "";
						if (EvalItemType.TECHNICAL.getVal().equals(type)) {
							typeAlias = EvalItemType.TECHNICAL.getAlias();
						} else if (EvalItemType.COMMERCIAL.getVal().equals(type)) {
							typeAlias = EvalItemType.COMMERCIAL.getAlias();
						}
						if (templateColl == null || templateColl.size() == 0) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("%s评标项为空，不允许提交。",
											"BidProjectOperationServicePlugin_55", "scm-bid-opplugin", new Object[]{}),
											typeAlias));
						} else {
							// The sums are started again for each group, so each group's rows are
							// totalled on their own. When scoretype is null, no rows or totals are
							// checked.
							if (scoretype != null) {
								BigDecimal technicalSum = BigDecimal.ZERO;
								BigDecimal commercialSum = BigDecimal.ZERO;
								boolean iscorrect = true;
								// Every row needs a type and an item. In standard mode its score,
								// in weight mode its weight, must be positive and is added to the
								// technical or commercial sum according to the row's type. Any
								// missing value clears iscorrect, so the totals are not checked.
								for (int i = 0; i < templateColl.size(); ++i) {
									DynamicObject itemRow = templateColl.get(i);
									String tempType = itemRow.getString("type");
									if (StringUtils.isBlank(tempType)) {
										this.addErrorMessage(dataEntity,
												String.format(ResManager.loadKDString("请填写评标项区域的第%s行“类别”字段。",
														"BidProjectOperationServicePlugin_56", "scm-bid-opplugin",
														new Object[]{}), String.valueOf(i + 1)));
										iscorrect = false;
									}
									if (StringUtils.isBlank(itemRow.getString("item"))) {
										this.addErrorMessage(dataEntity,
												String.format(ResManager.loadKDString("请填写评标项区域的第%s行“评分项”字段。",
														"BidProjectOperationServicePlugin_57", "scm-bid-opplugin",
														new Object[]{}), String.valueOf(i + 1)));
										iscorrect = false;
									}
									// Rows whose type is neither technical nor commercial are
									// still checked for a positive value, but they add to neither
									// sum.
									if (ScoreMode.STANDARD.getVal().equals(scoremode)) {
										BigDecimal detailEntryScore = itemRow.getBigDecimal("score");
										if (detailEntryScore.compareTo(BigDecimal.ZERO) <= 0) {
											this.addErrorMessage(dataEntity,
													String.format(ResManager.loadKDString("请填写评标项区域的第%s行“标准分”字段。",
															"BidProjectOperationServicePlugin_58", "scm-bid-opplugin",
															new Object[]{}), String.valueOf(i + 1)));
											iscorrect = false;
										}
										if (EvalItemType.TECHNICAL.getVal().equals(tempType)) {
											technicalSum = technicalSum.add(detailEntryScore);
										} else if (EvalItemType.COMMERCIAL.getVal().equals(tempType)) {
											commercialSum = commercialSum.add(detailEntryScore);
										}
									} else if (ScoreMode.WEIGHT.getVal().equals(scoremode)) {
										BigDecimal detailEntryWeight = itemRow.getBigDecimal("weight");
										if (detailEntryWeight.compareTo(BigDecimal.ZERO) <= 0) {
											this.addErrorMessage(dataEntity,
													String.format(ResManager.loadKDString("请填写评标项区域的第%s行“所占权重”字段。",
															"BidProjectOperationServicePlugin_59", "scm-bid-opplugin",
															new Object[]{}), String.valueOf(i + 1)));
											iscorrect = false;
										}
										if (EvalItemType.TECHNICAL.getVal().equals(tempType)) {
											technicalSum = technicalSum.add(detailEntryWeight);
										} else if (EvalItemType.COMMERCIAL.getVal().equals(tempType)) {
											commercialSum = commercialSum.add(detailEntryWeight);
										}
									}
								}
								if (iscorrect) {
									// For SUM, the group's technical plus commercial total must
									// equal 100 in standard mode or 1 in weight mode. For example,
									// scores 60 and 40 pass, while 60 and 30 add one error. For
									// the multi doc type, both parts must also be nonzero.
									if (ScoreType.SUM.getVal().equals(scoretype)) {
										if (ScoreMode.STANDARD.getVal().equals(scoremode)) {
											if (oneHundredNumber.compareTo(technicalSum.add(commercialSum)) != 0) {
												this.addErrorMessage(dataEntity, ResManager.loadKDString(
														"评标项总分不等于100分，请修改后提交。",
														"BidProjectOperationServicePlugin_60", "scm-bid-opplugin",
														new Object[]{}));
											} else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
												if (technicalSum.compareTo(BigDecimal.ZERO) == 0) {
													this.addErrorMessage(dataEntity,
															ResManager.loadKDString("评标项中必须存在技术标部分",
																	"BidProjectOperationServicePlugin_61",
																	"scm-bid-opplugin", new Object[]{}));
												}
												if (commercialSum.compareTo(BigDecimal.ZERO) == 0) {
													this.addErrorMessage(dataEntity,
															ResManager.loadKDString("评标项中必须存在商务标部分",
																	"BidProjectOperationServicePlugin_62",
																	"scm-bid-opplugin", new Object[]{}));
												}
											}
										} else if (oneNumber.compareTo(technicalSum.add(commercialSum)) != 0) {
											this.addErrorMessage(dataEntity, ResManager
													.loadKDString("权重合计不等于100%，请修改后提交。",
															"BidProjectOperationServicePlugin_63", "scm-bid-opplugin",
															new Object[]{}));
										} else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
											if (technicalSum.compareTo(BigDecimal.ZERO) == 0) {
												this.addErrorMessage(dataEntity, ResManager
														.loadKDString("评标项中必须存在技术标部分",
																"BidProjectOperationServicePlugin_61", "scm-bid-opplugin",
																new Object[]{}));
											}
											if (commercialSum.compareTo(BigDecimal.ZERO) == 0) {
												this.addErrorMessage(dataEntity, ResManager
														.loadKDString("评标项中必须存在商务标部分",
																"BidProjectOperationServicePlugin_62", "scm-bid-opplugin",
																new Object[]{}));
											}
										}
									} else if (ScoreType.PART.getVal().equals(scoretype)) {
										if (ScoreMode.STANDARD.getVal().equals(scoremode)) {
											if (EvalItemType.TECHNICAL.getVal().equals(type)) {
												if (technicalSum.compareTo(oneHundredNumber) != 0) {
													this.addErrorMessage(dataEntity, ResManager.loadKDString(
															"评标项中技术标部分总分不等于100分，请修改后提交。",
															"BidProjectOperationServicePlugin_64", "scm-bid-opplugin",
															new Object[]{}));
												}
											} else if (EvalItemType.COMMERCIAL.getVal().equals(type)
													&& commercialSum.compareTo(oneHundredNumber) != 0) {
												this.addErrorMessage(dataEntity, ResManager.loadKDString(
														"评标项中商务标部分总分不等于100分，请修改后提交。",
														"BidProjectOperationServicePlugin_65", "scm-bid-opplugin",
														new Object[]{}));
											}
										} else if (EvalItemType.TECHNICAL.getVal().equals(type)) {
											if (technicalSum.compareTo(oneNumber) != 0) {
												this.addErrorMessage(dataEntity,
														ResManager.loadKDString("评标项中技术标部分权重合计不等于100%，请修改后提交。",
																"BidProjectOperationServicePlugin_66",
																"scm-bid-opplugin", new Object[]{}));
											}
										} else if (EvalItemType.COMMERCIAL.getVal().equals(type)
												&& commercialSum.compareTo(oneNumber) != 0) {
											this.addErrorMessage(dataEntity,
													ResManager.loadKDString("评标项中商务标部分权重合计不等于100%，请修改后提交。",
															"BidProjectOperationServicePlugin_67", "scm-bid-opplugin",
															new Object[]{}));
										}
									}
								}
							}
						}
					}
				} else {
					// Without online evaluation, the project-level technical and commercial
					// weights must add up to exactly 1, for example 0.6 plus 0.4. compareTo
					// ignores scale, so a total of 1.00 also passes.
					BigDecimal techWeight = bidProjectData.getBigDecimal("techweight");
					BigDecimal comWeight = bidProjectData.getBigDecimal("comweight");
					BigDecimal sumWeight = techWeight.add(comWeight);
					if (sumWeight.compareTo(new BigDecimal("1")) != 0) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("技术标权重与商务标权重之和不等于1，不允许提交。",
								"BidProjectOperationServicePlugin_68", "scm-bid-opplugin", new Object[]{}));
					}
				}
			}
		}

		/**
		 * Checks each purchase detail row of a single-section project and reports a row number
		 * counted from 1. With flag "false", purentrycontent is required. With flag "true",
		 * materialid is required unless the bid type is RESOURCE, and qty must be present and
		 * nonzero. Null rows are skipped.
		 */
		private void validateContent4SingleSection(final ExtendedDataEntity dataEntity,
				final DynamicObjectCollection purDetails, String flag) {
			for (int j = 0; j < purDetails.size(); ++j) {
				final DynamicObject purDetail = purDetails.get(j);
				if (purDetail != null) {
					// 采购明细信息中，物资采购的招标内容必填验证
					if (flag != null && !flag.equals("true")) {
						final String content = purDetail.getString("purentrycontent");
						// A blank content skips the rest of this row.
						if (StringUtils.isBlank(content)) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("采购明细信息中第%s行“招标内容”不能为空。",
											"BidProjectOperationServicePlugin_69", "scm-bid-opplugin", new Object[]{}),
											String.valueOf(j + 1)));
							continue;
						}
					}
					if (flag != null && flag.equals("true")) {
						final String materialid = purDetail.getString("materialid");
						final String bidType = dataEntity.getDataEntity().getString("bidtype");
						// The comparison ignores case. A missing material code skips the quantity
						// check for this row, so each row reports at most one of these two errors.
						if (!BidTypeEnum.RESOURCE.getValue().equalsIgnoreCase(bidType) && StringUtils.isBlank(materialid)) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("采购明细信息中第%s行“产品编码”不能为空。",
											"BidProjectOperationServicePlugin_70", "scm-bid-opplugin", new Object[]{}),
											String.valueOf(j + 1)));
							continue;
						}
						// qty is read as text and parsed as a BigDecimal. A value such as 0.00
						// counts as zero and gives the same message as a blank quantity.
						final String qty = purDetail.getString("qty");
						if (StringUtils.isBlank(qty)) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("采购明细信息中第%s行“数量”不能为空。",
											"BidProjectOperationServicePlugin_71", "scm-bid-opplugin", new Object[]{}),
											String.valueOf(j + 1)));
						} else if (!StringUtils.isEmpty(qty)) {
							final BigDecimal actualQty = new BigDecimal(qty);
							if (actualQty.compareTo(BigDecimal.ZERO) == 0) {
								this.addErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("采购明细信息中第%s行“数量”不能为空。",
												"BidProjectOperationServicePlugin_71", "scm-bid-opplugin",
												new Object[]{}), String.valueOf(j + 1)));
							}
						}
					}
				}
			}
		}

		/**
		 * Runs the same row checks as the single-section version, but every message names the
		 * section. Only the content message also gives the row number, so several faulty rows in
		 * one section repeat the same text.
		 */
		private void validateContent4MultiSection(final ExtendedDataEntity dataEntity, final String name,
				final DynamicObjectCollection purDetails, String flag) {
			for (int j = 0; j < purDetails.size(); ++j) {
				final DynamicObject purDetail = purDetails.get(j);
				if (purDetail != null) {
					// 采购明细信息中，物资采购的招标内容必填验证
					if (flag != null && !flag.equals("true")) {
						final String content = purDetail.getString("purentrycontent");
						if (StringUtils.isBlank(content)) {
							this.addErrorMessage(dataEntity,
									String.format(
											ResManager.loadKDString("当前标段[%1$s]对应的采购明细信息中第%2$s行“招标内容”不能为空。",
													"BidProjectOperationServicePlugin_72", "scm-bid-opplugin",
													new Object[]{}),
											name, String.valueOf(j + 1)));
							continue;
						}
					}
					// Under flag "true", the bid type is read again from the full data entity for
					// every row.
					if (flag != null && flag.equals("true")) {
						final String materialid = purDetail.getString("materialid");
						final String bidType = dataEntity.getDataEntity().getString("bidtype");
						if (!BidTypeEnum.RESOURCE.getValue().equalsIgnoreCase(bidType) && StringUtils.isBlank(materialid)) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("当前标段“%s”对应的采购明细信息中“产品编码”不能为空。",
											"BidProjectOperationServicePlugin_73", "scm-bid-opplugin", new Object[]{}),
											name));
							continue;
						}
						final String qty = purDetail.getString("qty");
						if (StringUtils.isBlank(qty)) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("当前标段“%s”对应的采购明细信息中“数量”不能为空。",
											"BidProjectOperationServicePlugin_74", "scm-bid-opplugin", new Object[]{}),
											name));
						} else if (!StringUtils.isEmpty(qty)) {
							final BigDecimal actualQty = new BigDecimal(qty);
							if (actualQty.compareTo(BigDecimal.ZERO) == 0) {
								this.addErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("当前标段“%s”对应的采购明细信息中“数量”不能为空。",
												"BidProjectOperationServicePlugin_74", "scm-bid-opplugin",
												new Object[]{}), name));
							}
						}
					}
				}
			}
		}

		/**
		 * Checks on submit that every enabled business step has a responsible member, that every
		 * non-director member and every leader has at least one step, and that a pay handler
		 * exists when fees apply. Enabled steps are turned into RespBusiness codes, and each code
		 * must appear among the members' codes.
		 */
		private void validateRespBusiness(ExtendedDataEntity dataEntity) {
			boolean isBidProject = (Boolean) dataEntity.getValue("bidproject");
			boolean isSupplierInvitation = (Boolean) dataEntity.getValue("supplierinvitation");
			boolean isBidDocument = (Boolean) dataEntity.getValue("biddocument");
			boolean isBidPublish = (Boolean) dataEntity.getValue("bidpublish");
			boolean isBidOpen = (Boolean) dataEntity.getValue("bidopen");
			boolean isBidEvaluation = (Boolean) dataEntity.getValue("bidevaluation");
			boolean isBidBustalk = (Boolean) dataEntity.getValue("bidbustalk");
			boolean isBidDecision = (Boolean) dataEntity.getValue("biddecision");
			boolean isBidAnwser = (Boolean) dataEntity.getValue("bidanswerquestion");
			boolean isClarificaiton = (Boolean) dataEntity.getValue("clarificaiton");
			boolean isBidBottomMake = (Boolean) dataEntity.getValue("bidbottommake");
			boolean isSeparateDoc = (Boolean) dataEntity.getValue("isseparatedoc");
			// The BidClear step is read from isenablelist only when the app prefix is rebm. For
			// any other app it counts as disabled.
			String appId = dataEntity.getDataEntity().getString("entitytypeid").split("_")[0];
			boolean hasBidClear = "rebm".equals(appId);
			boolean isBidClear = false;
			if (hasBidClear) {
				isBidClear = (Boolean) dataEntity.getValue("isenablelist");
			}
			String docTypeStr = (String) dataEntity.getValue("doctype");
			String bidOpenType = (String) dataEntity.getValue("bidopentype");
			// The map keeps steps in insertion order, but only the resulting set of codes is
			// compared.
			final Map<String, Boolean> mapping = new LinkedHashMap<String, Boolean>();
			mapping.put("BidProject", isBidProject);// 1
			mapping.put("SupplierInvitation", isSupplierInvitation);// 2
			mapping.put("BidDocument", isBidDocument);// 3
			mapping.put("BidPublish", isBidPublish);// 4
			mapping.put("BidOpen", isBidOpen);// 5
			mapping.put("BidEvaluation", isBidEvaluation);// 6
			mapping.put("BidBustalk", isBidBustalk);// 7
			mapping.put("BidDecision", isBidDecision);// 8
			mapping.put("BidAnswerQuestion", isBidAnwser);// 9
			mapping.put("BidClear", isBidClear); // 10
			mapping.put("Clarificaiton", isClarificaiton); // 11
			mapping.put("BidBottomMake", isBidBottomMake); // 12

			// Each enabled step becomes one or more comma-joined codes. The document step depends
			// on isseparatedoc and doctype. Opening and evaluation split into technical and
			// business codes when bidopentype is set and is not the union type.
			String[] rbs = mapping.entrySet().stream().filter(Map.Entry::getValue).map(entry -> {
				String rp = null;
				final String k = entry.getKey();
				if ("BidDocument".equals(k)) {
					if (!isSeparateDoc) {
						rp = RespBusiness.RespCreateDoc.getVal();
					} else if (BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr)) {
						rp = RespBusiness.TechnicalDoc.getVal() + "," + RespBusiness.CommercialDoc.getVal();
					} else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr)) {
						rp = RespBusiness.TechnicalDoc.getVal();
					} else if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr)) {
						rp = RespBusiness.CommercialDoc.getVal();
					}
					return rp;
				}
				if("BidOpen".equals(k)) {
					if(!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType)) {
						if(StringUtils.isBlank(bidOpenType)) {
							rp = RespBusiness.BidOpen.getVal();
						} else {
							rp = RespBusiness.TechnicalOpen.getVal() + "," + RespBusiness.BusinessOpen.getVal();
						}
					} else {
						rp = RespBusiness.BidOpen.getVal();
					}
					return rp;
				}
				if("BidEvaluation".equals(k)) {
					if(!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType)) {
						if(StringUtils.isBlank(bidOpenType)) {
							rp = RespBusiness.BidEvaluation.getVal();
						} else {
							rp = RespBusiness.TechnicalEval.getVal() + "," + RespBusiness.BusinessEval.getVal();
						}
					} else {
						rp = RespBusiness.BidEvaluation.getVal();
					}
					return rp;
				}
				// Any other step is looked up by its map key as a RespBusiness constant name, so
				// each key must match a constant.
				return RespBusiness.valueOf(k).getVal();
			}).collect(Collectors.joining(",")).split(",");

			Set<String> rb4Pro = Arrays.stream(rbs).distinct().collect(Collectors.toSet());
			DynamicObjectCollection members = (DynamicObjectCollection) dataEntity.getValue("memberentity");
			
			//招标项改造兼容：领导小组
			DynamicObjectCollection leaders = (DynamicObjectCollection) dataEntity.getValue("memberleaderentity"); 
			
			// Member codes are joined and split again, so a member holding several comma-separated
			// codes contributes each one. Empty strings are dropped.
			Set<String> memberRb4Pro = Arrays
					.stream(
							members.stream().map(member -> member.getString("respbusiness")).collect(Collectors.joining(",")).split(","))
					.filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
			// Only one error is added, even when several step codes lack a responsible member.
			for (String num : rb4Pro) {
				if (!memberRb4Pro.contains(num)) {
					addErrorMessage(dataEntity, ResManager.loadKDString("招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。",
							"BidProjectOperationServicePlugin_75", "scm-bid-opplugin", new Object[]{}));
					break;
				}
			}
			// Directors may have no step. The first other member with none adds a single error.
			for(DynamicObject member:members) {
				String businessMember = member.getString("respbusiness");
				boolean isdirector = member.getBoolean("isdirector");
				if (!isdirector) {
					if(businessMember ==null || businessMember.equals("")) {
						addErrorMessage(dataEntity,ResManager.loadKDString("招标经办小组成员卡片中存在未设置业务步骤的经办成员，请重新设置。",
								"BidProjectOperationServicePlugin_87", "scm-bid-opplugin", new Object[]{}));
							break;
					}
				}
			}
			
			// Every leader row needs respbusinessleader. The first blank one adds the error and
			// stops the loop.
			for(DynamicObject leader:leaders) {
				String businessMember = leader.getString("respbusinessleader");
				if(businessMember ==null || businessMember.equals("")) {
					addErrorMessage(dataEntity,ResManager.loadKDString("招标领导小组成员卡片中存在未设置业务步骤的领导成员，请重新设置。",
							"BidProjectOperationServicePlugin_86", "scm-bid-opplugin", new Object[]{}));
						break;
				}
			}
			BigDecimal tenderfee = new BigDecimal(0);
			String chargingstage = "";
			// When the extended value is null, the fee and charging stage are read from the
			// underlying entity. A fee above zero, or any charging stage other than notstage,
			// requires a pay handler; fee 0 with notstage needs none.
			if(null == (dataEntity.getValue("tenderfee"))) {
				DynamicObject bidproject = dataEntity.getDataEntity();
				tenderfee = bidproject.getBigDecimal("tenderfee");
				chargingstage = bidproject.getString("chargingstage");
			}else {
				 tenderfee = (BigDecimal) dataEntity.getValue("tenderfee");
				 chargingstage = dataEntity.getValue("chargingstage").toString();	
			}
			boolean payHandlerRequired = tenderfee.compareTo(BigDecimal.ZERO) > 0 || !"notstage".equals(chargingstage);
			if(payHandlerRequired) {
				boolean hasPayHandler = false;
				// BidPay
				final RespBusiness rb = RespBusiness.valueOf("BidPay");
				for (int i = 0; i < members.size(); i++) {
					final DynamicObject member = members.get(i);
					final String respbusiness = member.getString("respbusiness");
					// A substring match on the BidPay code ends the search at the first member
					// that holds it.
					if (StringUtils.isNotEmpty(respbusiness) && respbusiness.indexOf(rb.getVal()) >= 0) {
						hasPayHandler = true;
						break;
					}
				}
				if (!hasPayHandler) {
					this.addErrorMessage(dataEntity,
							ResManager.loadKDString("费用信息不为空，请设置缴费经办人。",
									"BidProjectOperationServicePlugin_76", "scm-bid-opplugin", new Object[]{}));
				}
			}
		}

		
		
		/**
		 * On save, at least one member's respbusiness must contain 01, and every member with any
		 * step must have a user. A member holding 01 without a user adds the same message twice,
		 * once from each check.
		 */
		private void validateRespBusiness4Save(ExtendedDataEntity dataEntity) {
			DynamicObjectCollection memberEntries = (DynamicObjectCollection) dataEntity.getValue("memberentity");
			boolean hasBidProjectHandler = false;
			for (int i = 0; i < memberEntries.size(); i++) {
				DynamicObject entry = memberEntries.get(i);
				String respBusi = entry.getString("respbusiness");
				DynamicObject user = entry.getDynamicObject("user");
				if (respBusi != null && respBusi.contains("01")) {
					hasBidProjectHandler = true;
					if (user == null) {
						this.addErrorMessage(dataEntity, ResManager.loadKDString("招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。",
								"BidProjectOperationServicePlugin_75", "scm-bid-opplugin", new Object[]{}));
					}
				}

				if (!StringUtils.isEmpty(respBusi) && user == null) {
					this.addErrorMessage(dataEntity, ResManager.loadKDString("招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。",
							"BidProjectOperationServicePlugin_75", "scm-bid-opplugin", new Object[]{}));
				}
			}
			if (!hasBidProjectHandler) {
				this.addErrorMessage(dataEntity, ResManager.loadKDString("招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。",
						"BidProjectOperationServicePlugin_75", "scm-bid-opplugin", new Object[]{}));
			}
		}

		/**
		 * 校验供应商邀请状态，已发送邀请函时不允许反审核.
		 * 
		 * @param dataEntity 当前实体
		 */
		private void validInvitationSend(ExtendedDataEntity dataEntity) {
			// Blocks unaudit when any supplier row in any rolled section has a status other than
			// UNSEND, including a null status. The break only leaves the current section's rows,
			// so one error can be added per section.
			final DynamicObject model = dataEntity.getDataEntity();
			final DynamicObjectCollection sectionEntryColl = model
					.getDynamicObjectCollection("bidrollsection");
			for (final DynamicObject sectionEntry : sectionEntryColl) {
				final DynamicObjectCollection supplierEntryColl = sectionEntry
						.getDynamicObjectCollection("supplierentry");
				for (final DynamicObject supplierEntry : supplierEntryColl) {
					String invitationStatus = supplierEntry.getString("invitationstatus");
					if (!"UNSEND".equals(invitationStatus)) {
						this.addErrorMessage(dataEntity,
								ResManager.loadKDString("当前招标立项已发送邀请函到供应商，不允许反审核",
										"BidProjectOperationServicePlugin_77", "scm-bid-opplugin", new Object[]{}));
						break;
					}
				}
			}
		}

	}

	/**
	 * 作废时发给招标小组所有成员
	 * 
	 * @param key 操作key
	 * @param projectId 当前选中招标的id
	 * @param appId 当前选中招标的实体的appid
	 * @param proObj 选中招标的数据实体
	 */
	private void sendMessageToMember(String key, Long projectId, String appId, DynamicObject proObj) {

		// Sends the bid_invalid_mem message about the voided project to the users of its team
		// members. The HashSet collapses repeated user objects, so a user listed twice gets one
		// id.
		HashSet<DynamicObject> memberSet = new HashSet<DynamicObject>();
		// 消息接收人id列表
		List<Long> receiveUserIds = new ArrayList<>();
		// 创建消息参数
		final HashMap<String, Object> msgParam = new HashMap<String, Object>();
		// The project name is read, but the message parameters carry only ids and keys, with title
		// and content left null.
		String name = proObj.getString("name");
		msgParam.put("appId", appId);
		msgParam.put("operation", key);
		msgParam.put("title", null);
		msgParam.put("pkId", projectId);
		msgParam.put("formId", FormTypeConstants.getFormConstant("project", this.getClass()));
		msgParam.put("msgentity", "bid_project");
		msgParam.put("id", projectId);
		msgParam.put("content", null);
		msgParam.put("tplScene", "bid_invalid_mem");

		// Every member's user is added to the set, and directors are added again, which the set
		// ignores.
		DynamicObjectCollection memberColl = proObj.getDynamicObjectCollection("memberentity");
		for (DynamicObject member : memberColl) {
			memberSet.add(member.getDynamicObject("user"));
			if (member.getBoolean("isdirector")) {
				memberSet.add(member.getDynamicObject("user"));
			}
		}
		if (!memberSet.isEmpty()) {
			for (DynamicObject user : memberSet) {
				receiveUserIds.add(user.getLong("id"));
			}
		}
		// Notification channels are looked up for the same scene and entity that the message uses.
		String notifyTypes = MessageChannelUtil.getNotifyType("bid_invalid_mem", "bid_project");
		MessageCenterHelper.sendMessagesToOpetator(msgParam, false, receiveUserIds, notifyTypes);
	}

	/**
	 * 发送消息
	 * @param key 操作key
	 * @param projectId 当前选中招标的id
	 * @param appId 当前选中招标的实体的appid
	 */
	private void sendMessage(String key, Long projectId, String appId) {
		// Notifies suppliers that the project was voided. The project's supplier invitation is
		// loaded from the bid form when the app prefix is bid and from the rebm form otherwise.
		// Only the first bill found is used, and nothing is sent when none exists or the project
		// has no bid mode.
		DynamicObject[] supplierInvation = null;
		if ("bid".equals(appId)) {
			supplierInvation = BusinessDataServiceHelper.load("bid_supplierinvitation", 
					"id,bidproject,"
							+ "bidproject.bidmode,"
							+ "bidsection,"
							+ "bidsection.supplierentry,"
							+ "bidenrollsection,"
							+ "supplierentry.supplier,"
							+ "supplierentry.invitationstatus,"
							+ "supplierentry.invitationuser,"
							+ ",bidenrollsection.supplierenrollentry,"
							+ "supplierenrollentry.enrollsupplier,supplierenrollentry.applyuser",					
					new QFilter[] { new QFilter("bidproject.id", QCP.equals, projectId) });
		} else {
			supplierInvation = BusinessDataServiceHelper.load("rebm_supplierinvitation", 
					"id,bidproject,"
							+ "bidproject.bidmode,"
							+ "bidsection,"
							+ "bidsection.supplierentry,"
							+ "bidenrollsection,"
							+ "supplierentry.supplier,"
							+ "supplierentry.invitationstatus,"
							+ "supplierentry.invitationuser,"
							+ ",bidenrollsection.supplierenrollentry,"
							+ "supplierenrollentry.enrollsupplier,supplierenrollentry.applyuser",	
					new QFilter[] { new QFilter("bidproject.id", QCP.equals, projectId) });
		}

		if (supplierInvation != null && supplierInvation.length > 0) {
			DynamicObject supplierInvate = supplierInvation[0];
			DynamicObject bidProject = supplierInvate.getDynamicObject("bidproject");
			DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
			String name = bidProject.getString("name");
			if (bidMode != null) {
				String notifyTypes = MessageChannelUtil.getNotifyType("bid_invalid", "bid_project");
				// The mode is treated as public bidding when its name contains the localized
				// public bidding text, so the result depends on the mode's name and the current
				// language resource.
				if (bidMode.getString("name").contains(ResManager.loadKDString("公开招标",
						"BidProjectOperationServicePlugin_82", "scm-bid-opplugin", new Object[]{}))) {
					DynamicObjectCollection bidSectionColl = supplierInvate.getDynamicObjectCollection("bidsection");
					DynamicObjectCollection bidEnrollSectionColl = supplierInvate.getDynamicObjectCollection("bidenrollsection");
					// Each enrolled supplier is mapped to the user who applied. A supplier
					// enrolled in several sections keeps the last applicant read.
					Map<Long,Long> supplierBizUsers = new HashMap<Long, Long>();
					if (!bidEnrollSectionColl.isEmpty()) {
						for(int i=0;i<bidEnrollSectionColl.size();i++) {
							DynamicObject bidSection = bidEnrollSectionColl.get(i);
							for (DynamicObject item : bidSection.getDynamicObjectCollection("supplierenrollentry")) {
								long supplierId = item.getLong("enrollsupplier.id");
								long applyUserId = item.getLong("applyuser.id");
								supplierBizUsers.put(supplierId, applyUserId);
							}
						}
					}
					// 被选中的供应商
					Set<Long> selectedSuplierIdSet = new HashSet<Long>();
					if (!bidSectionColl.isEmpty()) {
						for(int i=0;i<bidSectionColl.size();i++) {
						    for (DynamicObject item : bidSectionColl.get(i).getDynamicObjectCollection("supplierentry")) {
							   selectedSuplierIdSet.add(item.getLong("supplier.id"));
						    }
						}
					}
					//作废时发送消息给供应商.
					final HashMap<String, Object> msgParam = new HashMap<String, Object>();
					msgParam.put("appId", appId);
					msgParam.put("operation", key);
					msgParam.put("title", null);
					msgParam.put("pkId", projectId);
					msgParam.put("formId", FormTypeConstants.getFormConstant("project", this.getClass()));
					msgParam.put("msgentity", "bid_project");
					msgParam.put("id", projectId);
					msgParam.put("content", null);
					msgParam.put("tplScene", "bid_invalid");
					// Only applicants of suppliers that also appear in a section's supplier rows
					// receive the message. For example, with suppliers 1 and 2 enrolled and only 2
					// selected, only supplier 2's applicant is notified. The message is sent even
					// when this set is empty.
					Set<Long> receiveUserIds = getReceiveUserIds(selectedSuplierIdSet, supplierBizUsers);
					MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<>(receiveUserIds),
							notifyTypes);
				} else {
					final HashMap<String, Object> msgParam = new HashMap<String, Object>();
					msgParam.put("appId", appId);
					msgParam.put("operation", key);
					msgParam.put("title", null);
					msgParam.put("pkId", projectId);
					msgParam.put("formId", FormTypeConstants.getFormConstant("project", this.getClass()));
					msgParam.put("msgentity", "bid_project");
					msgParam.put("id", projectId);
					msgParam.put("content", null);
					msgParam.put("tplScene", "bid_invalid");
					// Outside public bidding, only suppliers with invitation status ACCEPTED have
					// their invitation user notified.
					DynamicObjectCollection bidSectionColl = supplierInvate.getDynamicObjectCollection("bidsection");
					Set<Long> receiveUserIds = new HashSet<Long>();
					if (!bidSectionColl.isEmpty()) {
						for(int i=0;i<bidSectionColl.size();i++) {
							DynamicObjectCollection supplierEntryColl = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
							for (final DynamicObject supplierEntry : supplierEntryColl) {
								// Rows with no id or no supplier are passed over by the empty
								// branch.
								if ((supplierEntry.getLong("id") == 0L) || (supplierEntry.getDynamicObject("supplier") == null)) {
								} else if (("ACCEPTED").equals(supplierEntry.getString("invitationstatus"))) {
									receiveUserIds.add(supplierEntry.getLong("invitationuser.id"));
								}
							}							
						}
					}
					// Unlike the public bidding branch, no message is sent when no supplier has
					// accepted.
					if (!receiveUserIds.isEmpty()) {
						MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList<>(receiveUserIds),
								notifyTypes);
					}
				}
			}
		}
	}

	/**
	 * Maps the selected supplier ids to their applicant user ids and skips suppliers that never
	 * enrolled. Duplicates collapse in the set, so two suppliers with the same applicant give one
	 * id. An empty map returns an empty set at once.
	 */
	protected Set<Long> getReceiveUserIds(Set<Long> supplierIds, Map<Long, Long> supplierBizUsers) {
		Set<Long> receiveUserIds = new HashSet<Long>(20);
		if (CollectionUtils.isEmpty(supplierBizUsers)) {
			return receiveUserIds;
		}
		for (Long supplierId : supplierIds) {
			if (!supplierBizUsers.containsKey(supplierId)) {
				continue;
			}
			receiveUserIds.add(supplierBizUsers.get(supplierId));
		}
		return receiveUserIds;
	}
}
