/*
 * Checks, before a bid-center operation runs, whether the current user may open a given stage of
 * the first selected bid project. The plugin asks the platform to load the opening-type, org and
 * entrusted-org fields, then registers one validator. The validator branches on the operation key:
 * project, online evaluation, decision and reserve-price keys get their own checks. Then every key
 * that maps to a bid step must pass three checks: the project has that step, the step's form has
 * records for the project, and the user has step membership and button permission. Administrators
 * skip membership checks but still need button permission for most keys, and each failure adds one
 * error and stops.
 */
package kd.scm.bid.opplugin.bill.bidcenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bidcenter.IBidCenterService;
import kd.scm.bid.business.bidcenter.impl.BidCenterServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.constant.entity.bidcenter.BidCenterConstant;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.formplugin.bill.util.PermissionUtils;

public class BidCenterOP extends AbstractOperationServicePlugIn{

	/**
	 * One service instance per plugin instance; it answers step-membership, step-presence and
	 * evaluation-data lookups for the validator.
	 */
	private IBidCenterService bidCenterService = new BidCenterServiceImpl();



	/**
	 * The three keys are added because the validator reads the opening type and checkOpPermission
	 * reads both org references; without them the loaded entity would lack those properties.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("bidopentype");
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("entrustmentorgunit");
	}

	/**
	 * Only one validator is registered, so every rule for this operation lives in
	 * ValidatorBidCenter.
	 */
	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new ValidatorBidCenter());
	}

	/**
	 * Inner class so that validate can call the outer plugin's helper methods and its service
	 * field directly.
	 */
	private class ValidatorBidCenter extends AbstractValidator{

		@Override
		public void validate() {
			RequestContext context = RequestContext.get();
			String userId = context.getUserId();

			String key = getOperateKey();
			ExtendedDataEntity[] dataEntities = getDataEntities();
			// Only the first entity in the batch is checked, and its primary key is taken as the
			// bid project id.
			ExtendedDataEntity de = dataEntities[0];
			DynamicObject entity = de.getDataEntity();
			Long bidProjectId = (Long)entity.getPkValue();
			String bidopentype = entity.getString("bidopentype");
			//业务校验
			QFilter bidFilter = new QFilter("bidproject.id","=",bidProjectId);
			// The runtime class is passed to each FormTypeConstants.getFormConstant call to choose
			// the form ids used in the lookups.
			Class appClass = getClassFromApp();
			//是否是超级管理员
			DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project", "id,entitytypeid");
			// The app id is the prefix of the project's entity type before the first underscore,
			// for example "bid_project" gives "bid".
			String appId = bidProject.getString("entitytypeid").split("_")[0];
			boolean isAdmin = CommonUtil.isBidAdmin(appId,RequestContext.get().getCurrUserId());
			// Project view: a member with responsibility code "01" (the same code
			// getRespBusinessNo gives bid_project) is looked up alongside the button permission.
			if (StringUtils.equals(key, "bidproject")) {
				DynamicObject permissionMember = bidCenterService.getPermissionMember(userId,bidProjectId,"01");
				String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(key);
				boolean hasPermission =
						checkOpPermission(permisionCode, entity, FormTypeConstants.getFormConstant("project",appClass));
				// A non-admin needs both membership and button permission. An admin is refused
				// only when both are missing, so either one is enough for an admin.
				if (!isAdmin) {
					if (permissionMember == null){
						addErrorMessage(de, ResManager.loadKDString("当前用户没有招标立项的业务经办权限，不允许查看。", "BidCenterOP_0","scm-bid-opplugin", new Object[0]));
						return;
					}
					if (!hasPermission) {
						String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
						addErrorMessage(de, tip);
						return;
					}
				}else{
					if (!hasPermission) {
						if (permissionMember == null){
							String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
							addErrorMessage(de, tip);
							return;
						}
					}

				}
			}
			// Online evaluation is not in getCheckStepByOpKey, so it never reaches the generic
			// step checks; all of its rules sit in this block.
			if (StringUtils.equals(key, "onlineevaluation")) {
				String evalFromId = FormTypeConstants.getFormConstant("onlinebideval",appClass);
				// No evaluation record yet: the validator looks at the open record to choose a
				// message, and the operation is refused in every case.
				boolean haveOnlineData = QueryServiceHelper.exists(evalFromId, new QFilter[] { bidFilter });
				if (!haveOnlineData) {
					// Only open records in OPEN or INVALID status count here; if none match, the
					// project is treated as having no online-evaluation stage.
					QFilter billstaus = new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal())
							.or(new QFilter("billstatus", "=", BillStatusEnum.INVALID.getVal()));
					String openFormId = FormTypeConstants.getFormConstant("bidopen",appClass);
					String selectpro = "id,billstatus,isonlineeval";
					DynamicObject openData = BusinessDataServiceHelper.loadSingle(openFormId, selectpro,
							new QFilter[] { bidFilter, billstaus });
					if(openData == null){
						addErrorMessage(de, ResManager.loadKDString("当前选中的招标无在线评标环节，不允许操作。", "BidCenterOP_1",
								"scm-bid-opplugin", new Object[0]));
						return;
					}
					// The open record's online-evaluation flag decides the message only. True
					// means the stage exists but has no data yet; false means the project has no
					// such stage.
					boolean hasOnlineEval =
							openData.getBoolean("isonlineeval"); // 是否有在线评标环节
					if (hasOnlineEval) {
						addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生在线评标业务，不允许操作。", "BidCenterOP_2",
								"scm-bid-opplugin", new Object[0]));
					} else {
						addErrorMessage(de, ResManager.loadKDString("当前选中的招标无在线评标环节，不允许操作。", "BidCenterOP_1",
								"scm-bid-opplugin", new Object[0]));
					}
					return;
				}

				// Membership code "07" matches the bid_bidevaluation entry in getRespBusinessNo.
				DynamicObject permissionMember = bidCenterService.getPermissionMember(userId,bidProjectId,"07");
				String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(key);
				boolean hasPermission =
						checkOpPermission(permisionCode, entity, FormTypeConstants.getFormConstant("onlinebideval",appClass));

				// The helper fills isProficient only for union opening and the And/Or flags only
				// otherwise; getOrDefault turns any missing flag into false.
				Map<String,Boolean> onlineEvalBusinessMap = getMapOnlineEvalBusinessFlag(permissionMember,userId,bidProjectId,bidopentype,appClass,bidFilter);
				Boolean isProficient = onlineEvalBusinessMap.getOrDefault("isProficient",Boolean.FALSE);
				Boolean havePermisionAnd = onlineEvalBusinessMap.getOrDefault("havePermisionAnd",Boolean.FALSE);
				Boolean havePermisionOr = onlineEvalBusinessMap.getOrDefault("havePermisionOr",Boolean.FALSE);
				Boolean haveCommCan = onlineEvalBusinessMap.getOrDefault("haveCommCan",Boolean.FALSE);
				Boolean haveTechCan = onlineEvalBusinessMap.getOrDefault("haveTechCan",Boolean.FALSE);
				// Union opening: a non-admin without membership passes only if listed as an expert
				// on the open record, and a member passes with no further check here.
				if(BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)){
					if(!isAdmin){
						if (permissionMember == null){
							//不是专家
							if (!isProficient) {
								addErrorMessage(de, ResManager.loadKDString("您不是当前立项的评标专家，无法查看。",
										"BidCenterOP_3", "scm-bid-opplugin", new Object[0]));
								return;
							}
						}
					}else{
						// Admins are refused only when they have neither button permission nor
						// membership, the same rule as for the project view.
						if (!hasPermission) {
							if (permissionMember == null){
								String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
								addErrorMessage(de, tip);
								return;
							}
						}
					}
				}else {
					// Separate opening: a non-admin needs at least one of the commercial or
					// technical rights. Holding only one right also requires evaluation records of
					// that type to exist.
					if(!isAdmin){
							if (!havePermisionOr) {
								addErrorMessage(de, ResManager.loadKDString("您不是当前立项的评标专家，无法查看。", "BidCenterOP_3",
										"scm-bid-opplugin", new Object[0]));
								return;
							} else if (!havePermisionAnd) {
								// Reached when exactly one of the two rights is set. For example,
								// commercial only means BUSSINESS-type evaluation records must
								// exist for the project.
								if (haveCommCan) {
									QFilter typeFilter = new QFilter("evaltype", "=", "BUSSINESS");
									boolean existCommCan =
											QueryServiceHelper.exists(evalFromId, new QFilter[] { bidFilter, typeFilter });
									if (!existCommCan) {
										addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生商务标在线评标业务，不允许操作。",
												"BidCenterOP_4", "scm-bid-opplugin", new Object[0]));
										return;
									}
								}
								if (haveTechCan) {
									QFilter typeFilter = new QFilter("evaltype", "=", "TECHNICAL");
									boolean existTechCan =
											QueryServiceHelper.exists(evalFromId, new QFilter[] { bidFilter, typeFilter });
									if (!existTechCan) {
										addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生技术标在线评标业务，不允许操作。",
												"BidCenterOP_5", "scm-bid-opplugin", new Object[0]));
										return;
									}
								}
							}
					}else{
						if (!hasPermission) {
							if (permissionMember == null){
								String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
								addErrorMessage(de, tip);
								return;
							}
						}
					}
				}
			}
			// Decision view needs a decision record for the project in any status other than
			// INVALIDXX. Afterwards the key also passes through the generic step checks, because
			// it maps to BidDecision.
			if (StringUtils.equals(key, "biddecision")) {
				String decisionFormId = FormTypeConstants.getFormConstant("decision",appClass);
				QFilter bidStatusFilter = new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal());
				boolean haveDecisionData = QueryServiceHelper.exists(decisionFormId, new QFilter[] { bidFilter,bidStatusFilter });
				if (!haveDecisionData) {
					addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生定标业务，不允许操作。", "BidCenterOP_6",
							"scm-bid-opplugin", new Object[0]));
					return;
				}
				// Only admins get the button-permission check here. Non-admins are covered by the
				// generic membership and permission checks that follow.
				if(isAdmin){
					String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(key);
					boolean hasPermission =
							checkOpPermission(permisionCode, entity, FormTypeConstants.getFormConstant("decision",appClass));
					if (!hasPermission) {
						String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
						addErrorMessage(de, tip);
						return;
					}
				}
			}
			// Reserve-price preparation uses responsibility code "19", which getRespBusinessNo
			// also gives bid_bottom_make.
			if(StringUtils.equals(key,"bidbottommake")) {
				DynamicObject permissionMember_make = bidCenterService.getPermissionMember(userId,bidProjectId,"19");
				// For non-admins, membership is checked before data existence, so a user without
				// membership sees the permission message even when no data exists.
				if (!isAdmin) {
					if (permissionMember_make == null){
						addErrorMessage(de, ResManager.loadKDString("当前用户没有标底编制的业务经办权限，不允许查看。", "BidCenterOP_22",
								"scm-bid-opplugin", new Object[0]));
						return;
					}
					String bottomMakeFormId = FormTypeConstants.getFormConstant("bottom_make",appClass);
					boolean haveBottomMakeData = QueryServiceHelper.exists(bottomMakeFormId, new QFilter[] { bidFilter });
					if (!haveBottomMakeData) {
						addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生标底编制业务，不允许操作。", "BidCenterOP_7",
								"scm-bid-opplugin", new Object[0]));
						return;
					}
				}
				else{
					// Admins are checked against a fixed permission code instead of the one looked
					// up from OPKEY_PERMISIONCODE_MAP.
					boolean hasPermission =
							checkOpPermission("QXX0001", entity, FormTypeConstants.getFormConstant("bottom_make",appClass));
					if (!hasPermission) {
						String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
						addErrorMessage(de, tip);
						return;
					}
				}

			}
			// Keys without a step mapping, such as bidproject and onlineevaluation, end validation
			// here with no further checks.
			BidStepEnum checkStep = getCheckStepByOpKey(key);
			if (checkStep != null) {
				// The project must contain the step before any data or permission check; the step
				// alias is reused in the messages below.
				boolean haveStep = bidCenterService.checkContainStep(bidProjectId, checkStep);
				String stepName = checkStep.getAlias();
				if (!haveStep) {
					addErrorMessage(de, String.format(ResManager.loadKDString("当前选中的招标无%s环节，不允许操作。", "BidCenterOP_8",
						"scm-bid-opplugin", new Object[0]), stepName));
					return;
				}
				// Keys with no form id registered in BidCenterConstant pass once the step exists.
				if (BidCenterConstant.checkOPKeyHaveFormId(key)) {
					
					// 查询当前环节是否有数据
					String formId = BidCenterConstant.getFormIdByOPKey(key,appClass);
					boolean isAnswer = StringUtils.equals("bidanswerquestion", key);
					boolean isBustalk = StringUtils.equals("bidbustalk",key);
					
					// Question answering has two data sources: the main answer form, and a
					// tracking form that is consulted only when the answer record is not in status
					// "Q".
					if (isAnswer) {
						String answerQuestionFormId = FormTypeConstants.getFormConstant("answerquestion",appClass);
							boolean haveAnswerData =
									QueryServiceHelper.exists(answerQuestionFormId, new QFilter[] { bidFilter });
							if (!haveAnswerData) {//如果不存在答疑数据,给出提示信息
								BizLog.log("dayi====8");
									addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生答疑业务，不允许操作。",
									"BidCenterOP_11", "scm-bid-opplugin", new Object[0]));
									return;
							}
							
							//如果存在答疑数据，则需要判断当前答疑单据状态
							DynamicObject answerData = BusinessDataServiceHelper.loadSingle(answerQuestionFormId,"billstatus",new QFilter[] { bidFilter });
							String billstatus = answerData.getString("billstatus");
							if(!"Q".equals(billstatus)){
								//状态不是 Q 时，判断跟踪表单中是否有答疑数据
								String answerquestRecoformId = FormTypeConstants.getFormConstant("answerquestion_reco",appClass);
								boolean haveAnswerDataReco = QueryServiceHelper.exists(answerquestRecoformId, new QFilter[] { bidFilter });
								
								if(!haveAnswerDataReco){//如果跟踪表中也没有答疑数据
									addErrorMessage(de, ResManager.loadKDString("当前环节不存在业务数据，无法查看。",
											"BidCenterOP_10", "scm-bid-opplugin", new Object[0]));
									return;
								}
							}
							
					} else if (isBustalk) {
						// Business negotiation passes on mere existence, except for one case
						// checked below.
						String bustalkFormId = FormTypeConstants.getFormConstant("bustalk",appClass);
						boolean haveBustalkData = QueryServiceHelper.exists(bustalkFormId,
								new QFilter[] { bidFilter });
						if (!haveBustalkData) {
							addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生商务谈判业务，不允许操作。", "BidCenterOP_12",
									"scm-bid-opplugin", new Object[0]));
							return;
						}
						
						//查询商务谈判是否存在供应商数据,如果没有则提示
						DynamicObject[] bustalkDatas = BusinessDataServiceHelper.load(bustalkFormId,"billstatus,bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier",new QFilter[] {
								bidFilter });
						// The supplier check applies only when exactly one negotiation record
						// exists and its status is "F". That record must have a section with at
						// least one supplier entry; otherwise the stage is shown as having no
						// data.
						if(bustalkDatas.length == 1){
							boolean haveData = false;
							DynamicObject bustalkOne = bustalkDatas[0];
							String billstatus = bustalkOne.getString("billstatus");
							if("F".equals(billstatus)){
							DynamicObjectCollection bidsections = bustalkOne.getDynamicObjectCollection("bidsection");
							for(DynamicObject bidsection :bidsections ){
								DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");
								if(supplierentry.size()>0){
									haveData = true;
								}
							}
							
							if(!haveData){
								addErrorMessage(de, ResManager.loadKDString("当前环节不存在业务数据，无法查看。",
										"BidCenterOP_10", "scm-bid-opplugin", new Object[0]));
								return;
							}
							}
						
						}
					} else {
						// Every other step form only needs at least one record for the project.
						boolean haveData = QueryServiceHelper.exists(formId, new QFilter[] { bidFilter });
						if (!haveData) {
							addErrorMessage(de, String.format(ResManager.loadKDString("当前招标项尚未发生%s业务，不允许操作。", "BidCenterOP_13",
									"scm-bid-opplugin", new Object[0]), stepName));
							return;
						}

					}
					//查询当前用户是否有该环节的业务权限
					DynamicObject permissionMember = null;
					// A non-admin needs step membership, found with the responsibility code
					// derived from formId. For example, "bid_bustalk" gives "15", and an unmapped
					// form gives the text "null".
					if(!isAdmin){
						permissionMember = bidCenterService.getPermissionMember(userId, bidProjectId, getRespBusinessNo(formId));
						if (permissionMember == null){
							addErrorMessage(de, String.format(ResManager.loadKDString("当前用户没有%s的业务经办权限，不允许查看。", "BidCenterOP_21",
									"scm-bid-opplugin", new Object[0]), stepName));
							return;
						}
						// The opening and evaluation split checks apply only when the opening type
						// is not union and the member is not a director.
						if(!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidopentype)){
							boolean isdirector = permissionMember.getBoolean("isdirector");
							if(!isdirector){
								String respbusiness = permissionMember.getString("respbusiness");
								boolean isOpen = StringUtils.equals("bidopen", key);
								if(isOpen){
									// Only a member with exactly one of the two open rights is
									// restricted; holding both, or neither, skips this check.
									if(!respbusiness.contains(RespBusiness.TechnicalOpen.getVal()) || !respbusiness.contains(RespBusiness.BusinessOpen.getVal())){
										// A technical-only opener under business-first opening may
										// continue only when the business open record is OPEN or
										// INVALID, or does not exist.
										if(respbusiness.contains(RespBusiness.TechnicalOpen.getVal())){
											if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),bidopentype)){
												// The narrowed filter is not used again after this
												// point in validate.
												bidFilter = bidFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()));//只能查看商务标
												DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen",appClass), "opentype,billstatus,bidproject.id,bidproject.bidopentype",
													new QFilter[]{bidFilter});
												 if(bidOpenCheck != null){
													 if(!StringUtils.equals(BillStatusEnum.OPEN.getVal(),bidOpenCheck.getString("billstatus"))
														&& !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))){
															addErrorMessage(de, ResManager.loadKDString("商务标开标尚未开标，不允许编辑技术标。", "BidCenterOP_17",
																"scm-bid-opplugin", new Object[0]));
															return;
														}
												 }
										 }
									}else if(respbusiness.contains(RespBusiness.BusinessOpen.getVal())){
										// Mirror case: a commercial-only opener under
										// technical-first opening waits for the technical open
										// record to reach OPEN or INVALID.
										if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),bidopentype)){
											bidFilter = bidFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()));//只能查看技术标
											DynamicObject bidOpenCheck = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen",appClass), "opentype,billstatus,bidproject.id,bidproject.bidopentype",
													new QFilter[]{bidFilter});
											if(bidOpenCheck != null){
												if(!StringUtils.equals(BillStatusEnum.OPEN.getVal(),bidOpenCheck.getString("billstatus"))
														&& !StringUtils.equals(BillStatusEnum.INVALID.getVal(), bidOpenCheck.getString("billstatus"))){
													addErrorMessage(de, ResManager.loadKDString("技术标开标尚未开标，不允许编辑商务标。", "BidCenterOP_18",
															"scm-bid-opplugin", new Object[0]));
													return;
												}
											}
										}
									}
							}
							}
							// For evaluation, a member holding exactly one evaluation right also
							// needs the other side's evaluation data. Technical-only under
							// business-first needs technical evaluation data, and commercial-only
							// under technical-first needs commercial evaluation data.
							boolean isEvaluation = StringUtils.equals("bidevaluation", key);
							if(isEvaluation){
								if(!respbusiness.contains(RespBusiness.BusinessEval.getVal()) || !respbusiness.contains(RespBusiness.TechnicalEval.getVal())){
									if(respbusiness.contains(RespBusiness.TechnicalEval.getVal())){
										if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),bidopentype)){
											DynamicObject techEvalData = bidCenterService.getTechEvalDataByBidId(bidProjectId,null);//技术评标数据
											if(techEvalData == null){
												addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生技术标评标业务，不允许操作。", "BidCenterOP_19",
														"scm-bid-opplugin", new Object[0]));
												return;
											}
										}
									}else if(respbusiness.contains(RespBusiness.BusinessEval.getVal())){
										if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),bidopentype)){
											DynamicObject commEvalData = bidCenterService.getCommEvalDataByBidId(bidProjectId,null);//商务评标数据
											if(commEvalData == null){
												addErrorMessage(de, ResManager.loadKDString("当前招标项尚未发生商务标评标业务，不允许操作。", "BidCenterOP_20",
														"scm-bid-opplugin", new Object[0]));
												return;
											}
										}
									}
								}
							}}
						}
					
						// After all membership rules pass, the non-admin still needs the button
						// permission mapped from the operation key on the step's form.
						String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(key);
						boolean hasPermission = checkOpPermission(permisionCode, entity,formId);
						if (!hasPermission) {
							String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
							addErrorMessage(de, tip);
							return;
						}
					}else{
							// Admins skip membership and the opening or evaluation split rules,
							// but still need the button permission.
							String permisionCode = BidCenterConstant.OPKEY_PERMISIONCODE_MAP.get(key);
							boolean hasPermission = checkOpPermission(permisionCode, entity,formId);
							if (!hasPermission) {
								String tip = BidCenterConstant.OPKEY_PERMISIONTIP_MAP.get(key);
								addErrorMessage(de, tip);
								return;
							}
						}
					}
				}

			}

	}

	/**
	 * 校验按钮权限
	 *
	 * @param permisionCode
	 * @param entity
	 * @param formId
	 * @return
	 */
	private boolean checkOpPermission(String permisionCode, DynamicObject entity, String formId) {
		// The app id comes from the bill entity type, not from the project. Under "rebm", a form
		// id not already starting with "rebm" is renamed, for example "bid_decision" becomes
		// "rebm_decision".
		String appId = billEntityType.getAppId();
		if("rebm".equals(appId)&&!formId.startsWith("rebm")){
			formId = replaceBeforeTip(formId);
		}
		// Assumes the org reference is loaded and set; onPreparePropertys requests it for this
		// reason.
		long orgId = (Long) entity.getDynamicObject("org").getPkValue();
		boolean orgHasPermission = PermissionUtils.checkPermission(permisionCode, orgId, appId, formId);
		// Without an entrusted org, the result rests on the project's own org alone.
		DynamicObject entrustmentorgunit = entity.getDynamicObject("entrustmentorgunit");
		if (entrustmentorgunit == null) {
			return orgHasPermission;
		}
		Long entrustmentorgunitId = (Long)entrustmentorgunit.getPkValue();
		boolean entrustmentorgHasPermission = PermissionUtils.checkPermission(permisionCode, entrustmentorgunitId, appId, formId);
		// Permission on either org is enough: the own org or the entrusted org.
		return orgHasPermission || entrustmentorgHasPermission;
	}

	/**
	 * 获取环节类型
	 *
	 * @param opKey
	 * @return
	 */
	private BidStepEnum getCheckStepByOpKey(String opKey) {
		// Maps an operation key to the step the project must contain. Any other key, including
		// bidproject and onlineevaluation, returns null, which tells validate to stop after the
		// key-specific checks.
		BidStepEnum checkStep = null;
		switch (opKey) {
			case "biddocument":
				checkStep = BidStepEnum.BidDocument;
				break;
			case "supplierinvitation":
				checkStep = BidStepEnum.SupplierInvitation;
				break;
			case "bidpublish":
				checkStep = BidStepEnum.BidPublish;
				break;
			case "bidanswerquestion":
				checkStep = BidStepEnum.BidAnswerQuestion;
				break;
			case "bidopen":
				checkStep = BidStepEnum.BidOpen;
				break;
			case "bidevaluation":
				checkStep = BidStepEnum.BidEvaluation;
				break;
			case "bidbustalk":
				checkStep = BidStepEnum.BidBustalk;
				break;
			case "biddecision":
				checkStep = BidStepEnum.BidDecision;
				break;
			case "bidclarificaiton":
				checkStep = BidStepEnum.Clarificaiton;
				break;
			case "bidbottommake":
				checkStep = BidStepEnum.BidBottomMake;
				break;
			case "bidproject":
				break;
		}
		return checkStep;
	}

	public String getBidAdminRoleID(){
		return "/FFXFSRKI73+";
	}

	/**
	 * Turns a step form id into the responsibility code used for step membership. Both answer
	 * forms share "10", and any id not listed gives the literal text "null", not a null reference.
	 */
	public String getRespBusinessNo(String formId){
		String respBusinessNo = null;
		switch (formId) {
			case "bid_project":
				respBusinessNo = "01";
				break;
			case "bid_supplierinvitation":
				respBusinessNo = "02";
				break;
			case "bid_biddocument_edit":
				respBusinessNo = "09";
				break;
			case "bid_bidpublish":
				respBusinessNo = "05";
				break;
			case "bid_answerquestion":
			case "bid_answerquestion_reco":
				respBusinessNo = "10";
				break;
			case "bid_bidopen":
				respBusinessNo = "06";
				break;
			case "bid_bidevaluation":
				respBusinessNo = "07";
				break;
			case "bid_decision":
				respBusinessNo = "08";
				break;
			case "bid_bustalk":
				respBusinessNo = "15";
				break;
			case "bid_clarificaiton":
				respBusinessNo = "18";//澄清
				break;
			case "bid_bottom_make":
				respBusinessNo = "19";//标底编制
				break;
			default:
				respBusinessNo = "null";
		}
		return respBusinessNo;
	}

	/**
	 * Maps a bid_ form id to its rebm_ counterpart for permission checks. Any id not listed,
	 * including plain bid_answerquestion, returns null.
	 */
	public String replaceBeforeTip(String step){
		String name = null;
				if("bid_project".equals(step)){
					name = "rebm_project";
				} else if("bid_supplierinvitation".equals(step)){
					name = "rebm_supplierinvitation";
				} else if("bid_biddocument_edit".equals(step)){
					name = "rebm_biddocument_edit";
				} else if("bid_bidpublish".equals(step)){
					name = "rebm_bidpublish";
				} else if("bid_answerquestion_reco".equals(step)){
					name = "rebm_answerquestion_reco";
				} else if("bid_bidopen".equals(step)){
					name = "rebm_bidopen";
				} else if("bid_bidevaluation".equals(step)){
					name = "rebm_bidevaluation";
				} else if("bid_bustalk".equals(step)){
					name = "rebm_bustalk";
				} else if("bid_decision".equals(step)){
					name = "rebm_decision";
				} else if("bid_bidcenter".equals(step)){
					name = "rebm_bidcenter";
				} else if("bid_bottom_make".equals(step)){
					name = "rebm_bottom_make";
				} else if("bid_clarificaiton".equals(step)){
					name = "rebm_clarificaiton";
				}
		return name;
	}

	/**
	 * 是否是在线评标的专家
	 * @param permissionMember 权限
	 * @param userId 用户id
	 * @param bidProjectId 项目id
	 * @param bidOpenType 开标方式
	 * @param appClass APP
	 * @param bidFilter 过滤条件
	 * @return Map<String, Boolean>
	 */
	public Map<String, Boolean> getMapOnlineEvalBusinessFlag(DynamicObject permissionMember, String userId, Long bidProjectId, String bidOpenType, Class appClass, QFilter bidFilter){
		// All flags start false and are written to the map once at the end, so every key is always
		// present in the returned map.
		Map<String,Boolean> result = new HashMap<>(16);
		//是否为开标专家
		Boolean isProficient = Boolean.FALSE;
		//是否同时拥有商务和技术评标权限
		Boolean havePermisionAnd = Boolean.FALSE;
		//是否拥有商务或技术评标权限
		Boolean havePermisionOr = Boolean.FALSE;
		//是否有商务评标权限
		Boolean haveCommCan = Boolean.FALSE;
		//是否有技术评标权限
		Boolean haveTechCan = Boolean.FALSE;
		//开标方式非联合开标
		if(!BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType)){
			//判断当前人是否具备设置的“商务评标”和“技术评标”权限
			if(permissionMember != null){
				// Directors get both evaluation rights outright. Otherwise the rights come from
				// the responsibility text, where holding both evaluation codes sets both flags.
				boolean isdirector = permissionMember.getBoolean("isdirector");
				if(!isdirector){
					String respbusiness = permissionMember.getString("respbusiness");
					if(respbusiness.contains(RespBusiness.BusinessEval.getVal()) && respbusiness.contains(RespBusiness.TechnicalEval.getVal())){
						//商务评标
						haveCommCan = Boolean.TRUE;
						//技术评标
						haveTechCan = Boolean.TRUE;
					} else if(respbusiness.contains(RespBusiness.TechnicalEval.getVal())){
						//技术评标
						haveTechCan = Boolean.TRUE;
					} else if(respbusiness.contains(RespBusiness.BusinessEval.getVal())){
						//商务评标
						haveCommCan = Boolean.TRUE;
					}

					// In a project whose document type is BUSSINESS, a general evaluation
					// responsibility also grants the commercial right.
					DynamicObject project = BusinessDataServiceHelper.loadSingleFromCache(bidProjectId,
							"bid_project",
							"id,doctype");
					String doctype = project.getString("doctype");
					if(StringUtils.isNotEmpty(doctype)){
						if(doctype.equals("BUSSINESS")){
							//商务标项目中，具备评标经办的人员拥有商务评标权限
							if(respbusiness.contains(RespBusiness.BidEvaluation.getVal())){
								haveCommCan = Boolean.TRUE;
							}
						}
					}
				} else {
					//商务评标
					haveCommCan = Boolean.TRUE;
					//技术评标
					haveTechCan = Boolean.TRUE;
				}
			}

			//判断当前人是否是设置的“开标专家”，是否具备开标专家的评标权限
			String openFormId = FormTypeConstants.getFormConstant("bidopen",appClass);
			// The open record chosen depends on the order of opening: the technical record for
			// technical-first, the business record for business-first. For other types the filter
			// entry stays null.
			String selectpro = "id,billstatus,isonlineeval,bidopen_proficient,bidopen_proficient.proficient,bidopen_proficient.proficient_technical,bidopen_proficient.proficient_commercial";
			QFilter typeQFilter = null;
			if(StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(),bidOpenType)){
				typeQFilter = new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue());
			} else if(StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),bidOpenType)){
				typeQFilter = new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
			}
			// Records in status "XX" are ignored when looking for the open record that lists the
			// experts.
			QFilter invalidFilter = new QFilter("billstatus", "!=", "XX");
			DynamicObject openData = BusinessDataServiceHelper.loadSingle(openFormId, selectpro,
					new QFilter[] { bidFilter, typeQFilter, invalidFilter });
			//开标记录"专家"分录
			DynamicObjectCollection proficientRecos = openData.getDynamicObjectCollection("bidopen_proficient");
			// Expert entries can add rights on top of membership, so a user with no membership can
			// still be granted rights here.
			for (DynamicObject proficientReco : proficientRecos) {
				DynamicObject proficient = proficientReco.getDynamicObject("proficient");
				DynamicObject proficientname = proficient.getDynamicObject("proficientname");
				if(proficientname == null){
					continue;
				}
				String pkValue = proficientname.getPkValue().toString();
				// Entries with no named person, or naming someone else, are skipped; the user's id
				// is compared as text against the person's primary key.
				if(!StringUtils.equals(pkValue,userId)) {
					continue;
				}
				//判断是否为商务专家
				if(proficientReco.getBoolean("proficient_commercial")) {
					//设为“商务专家”
					haveCommCan = Boolean.TRUE;
				}
				//判断是否为技术专家
				if(proficientReco.getBoolean("proficient_technical")) {
					//设为“技术专家”
					haveTechCan = Boolean.TRUE;
				}
				// Only the first entry matching the user is used, even if the user appears more
				// than once.
				break;
			}
			// Derived flags: for example, commercial true and technical false gives And false and
			// Or true, which validate treats as a one-sided evaluator.
			havePermisionAnd = Boolean.FALSE;
			if(haveCommCan && haveTechCan){
				havePermisionAnd = Boolean.TRUE;
			}
			havePermisionOr = Boolean.FALSE;
			if(haveCommCan || haveTechCan){
				havePermisionOr = Boolean.TRUE;
			}
		}else{//开标方式为联合开标
			// Under union opening, the expert list is consulted only for non-members, since
			// validate needs isProficient only when there is no membership.
			if(permissionMember == null){
				//判断当前人是否是设置的“开标专家”，是否具备开标专家的评标权限
				String openFormId = FormTypeConstants.getFormConstant("bidopen",appClass);
				String selectpro = "id,billstatus,isonlineeval,bidopen_proficient,bidopen_proficient.proficient";
				QFilter invalidFilter = new QFilter("billstatus", "!=", "XX");
				DynamicObject openData = BusinessDataServiceHelper.loadSingle(openFormId, selectpro,
						new QFilter[] { bidFilter, invalidFilter });
				//开标记录"专家"分录
				DynamicObjectCollection proficientRecos = openData.getDynamicObjectCollection("bidopen_proficient");
				for (DynamicObject proficientReco : proficientRecos) {
					DynamicObject proficient = proficientReco.getDynamicObject("proficient");
					DynamicObject proficientname = proficient.getDynamicObject("proficientname");
					if(proficientname == null){
						continue;
					}
					String pkValue = proficientname.getPkValue().toString();
					if(StringUtils.equals(pkValue,userId)) {
						isProficient = Boolean.TRUE;
						break;
					}
				}
			}
		}
		// The keys written here must match the literal keys validate reads with getOrDefault.
		result.put("isProficient",isProficient);
		result.put("havePermisionAnd",havePermisionAnd);
		result.put("havePermisionOr",havePermisionOr);
		result.put("haveCommCan",haveCommCan);
		result.put("haveTechCan",haveTechCan);
		return result;
	}

	/**
	 * Returns the runtime class of this plugin, which FormTypeConstants uses for every form-id
	 * lookup in validate.
	 */
	public Class getClassFromApp(){
		return this.getClass();
	}

	}
