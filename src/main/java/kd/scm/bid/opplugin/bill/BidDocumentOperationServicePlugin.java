/*
 * Runs the operation hooks for bid documents stored as bid_biddocument_edit, where a nonzero
 * parent marks a revision of an earlier document and a null or zero parent marks the original. The
 * inner validator checks each bill first and reports errors per operation key.
 * beginOperationTransaction then handles save, unaudit and delete, and endOperationTransaction
 * handles audit and doaudit. Together they move the project's current bid step forward or back and
 * create or delete the data of later steps. After an audit commits,
 * afterExecuteOperationTransaction sends a stage reminder for each original document. All hooks
 * share the four service fields below.
 */
package kd.scm.bid.opplugin.bill;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionRecoService;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionRecoServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.business.helper.BidStepInteractiveServiceHelper;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.opplugin.bill.util.BidProjectQueryUtil;
import kd.scm.bid.opplugin.bill.util.NextStepSendMessage;

/**
 * Each plugin instance creates its own service objects, which the transaction hooks and the inner
 * validator both use.
 */
public class BidDocumentOperationServicePlugin extends AbstractOperationServicePlugIn {
	protected IBidDocumentService documentService = new BidDocumentServiceImpl();
	protected IBidProjectService projectService = new BidProjectServiceImpl();
	protected IBidOpenService openService = new BidOpenServiceImpl();
	protected IBidAnswerQuestionService answerQuestionService = new BidAnswerQuestionServiceImpl();


	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator runs before the transaction hooks, so a bill it reports an error on never
		// reaches them.
		e.addValidator(new ValidatorForBidDocument());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// These keys make the listed properties load onto the data entities, because the validator
		// and hooks read them through getValue and get; repeated keys are added twice as written.
		List<String> keys = e.getFieldKeys();
		keys.add("tech_docnum");
		keys.add("com_docnum");
		keys.add("biddoc_num");
		keys.add("isseparatedoc");
		keys.add("auditdate");
		keys.add("auditor");
		keys.add("parent");
		keys.add("bidproject");
		keys.add("billstatus");
		keys.add("parent");
		// evaluatedecideway is read from the operated entity at audit and copied onto the next
		// step's bill.
		keys.add("evaluatedecideway");
		keys.add("bidproject");
		// The submit validator reads the project's doctype to decide which of the technical and
		// commercial file counts must be nonzero.
		keys.add("bidproject.doctype");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		Long projectId = null;
		Long parent = null;
		MainEntityType type = null;
		Long id = null;
		DynamicObject docNow = null;
		List<BidStepEnum> stepEnumList = null;
		// On save, the only change is the status reset; the lookups after it write no data.
		if (StringUtils.equals("save", key)) {
			type = EntityMetadataCache.getDataEntityType("bid_biddocument_edit");
			for (DynamicObject data : datas) {
				id = (Long) data.getPkValue();
				projectId = data.getLong("bidproject.id");
				String billstatus = data.getString("billstatus");
				// A bill whose status is D or A is set to the SAVE value before it is stored.
				if ("D".equals(billstatus) || "A".equals(billstatus)) {
					data.set("billstatus", BillStatusEnum.SAVE.getVal());
				}
				parent = data.getLong("parent");
				DynamicObject temp = documentService.getBidDocumentByProjectId(projectId, "id,billstatus");
				if ((parent == null) || (parent == 0)) {

				} else if ("C".equals(temp.getString("billstatus"))) {

				}
			}
		} else if (StringUtils.equals("submit", key)) {
			// On submit, the loop reads the project's document and the parent but changes no data.
			type = EntityMetadataCache.getDataEntityType("bid_biddocument_edit");
			for (DynamicObject data : datas) {
				id = (Long) data.getPkValue();
				projectId = data.getLong("bidproject.id");
				DynamicObject temp = documentService.getBidDocumentByProjectId(projectId, "id,billstatus");
				parent = data.getLong("parent");
				if ((parent == null) || (parent == 0)) {

				} else if ("C".equals(temp.getString("billstatus"))) {

				}
			}
		} else if (StringUtils.equals("unaudit", key)) {
			type = EntityMetadataCache.getDataEntityType("bid_biddocument_edit");
			for (DynamicObject data : datas) {
				id = (Long) data.getPkValue();
				// The stored document is reloaded by id so that parent and project id come from
				// the database, not from the operated entity.
				docNow = documentService.getBidDocumentById(id);
				projectId = docNow.getLong("bidproject.id");
				parent = docNow.getLong("parent");
				// The map is keyed by step enum name; a Clarificaiton key means the project
				// includes that step, which is tested again further down.
				HashMap<String, String> stepMap = BidProjectQueryUtil.queryStep(projectId);
				DynamicObject bidProject = projectService.getBidProjectAllById(projectId);
				// When supplier invitation is complete, audit has already created later-step data,
				// so unaudit removes whatever of it has not started before rolling the step back.
				if (BidStepInteractiveHelper.checkStepComplete(projectId, BidStepEnum.SupplierInvitation)) {
					// 已邀请结束的情况下，删除下一步（发布标书/澄清）数据
					documentService.deleteNextStepUnStarted(bidProject, BidStepEnum.BidDocument);
					// nextStep[0] is the first step after BidDocument; which extra removal runs
					// depends on it and on the project's bidopen flag.
					BidStepEnum nextStep[] = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.BidDocument);
					if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0] && bidProject.getBoolean("bidopen")) {
						// 下一步为答疑且启用开标时，删除未开始的开标数据
						openService.deleteUnStarted(bidProject.getPkValue());
					}
					if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0] && !bidProject.getBoolean("bidopen")) {
						// 下一步为答疑且未启用开标时，删除未开始的答疑数据
						answerQuestionService.deleteNextStepUnStarted(bidProject, BidStepEnum.BidAnswerQuestion);
					}
					// The current step goes back to BidDocument only for an original document
					// (parent null or 0); Clarificaiton is added when the project has that step.
					if ((parent == null) || (parent == 0)) {
						if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
							projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{BidStepEnum.BidDocument, BidStepEnum.Clarificaiton});
						} else {
							projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{BidStepEnum.BidDocument});
						}
					}
				} else {
					// The condition holds when parent is null or nonzero, so a revision moves the
					// current step back to include SupplierInvitation, while an original with
					// parent 0 keeps it.
					if (parent == null || (parent != null && parent != 0)) {
						if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
							projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{BidStepEnum.SupplierInvitation, BidStepEnum.BidDocument, BidStepEnum.Clarificaiton});
						} else {
							projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{BidStepEnum.SupplierInvitation, BidStepEnum.BidDocument});
						}
					}
				}
				// Unauditing a revision makes the parent AUDITED again and returns the revision to
				// SAVE; both go through the edit entity type in one save call.
				if (parent != null && parent != 0) {
					DynamicObject parentDoc = documentService.getBidDocumentById(parent);
					parentDoc.set("billstatus", BillStatusEnum.AUDITED.getVal());
					docNow.set("billstatus", BillStatusEnum.SAVE.getVal());
					BusinessDataServiceHelper.save(type, new Object[]{parentDoc, docNow});
				}
				// Audit fields are cleared on the operated entity so that the stored bill shows no
				// audit after the operation.
				data.set("auditor", null);
				data.set("auditdate", null);
				// With Clarificaiton present, this overwrites the current step written earlier in
				// the loop with every step from queryStepEnum plus Clarificaiton; putting it into
				// the map under its name keeps it from appearing twice, and the order follows the
				// HashMap.
				if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
					HashMap<String, BidStepEnum> bidStepEnumHashMap = BidProjectQueryUtil.queryStepEnum(projectId);
					bidStepEnumHashMap.put("Clarificaiton", BidStepEnum.Clarificaiton);
					stepEnumList = new LinkedList<BidStepEnum>();
					if (!bidStepEnumHashMap.values().isEmpty()) {
						stepEnumList.addAll(bidStepEnumHashMap.values());
					}
					projectService.saveCurrentBidStep(projectId, stepEnumList.toArray(new BidStepEnum[stepEnumList.size()]));
				}
			}
		} else if (StringUtils.equals("delete", key)) {
			type = EntityMetadataCache.getDataEntityType("bid_biddocument_edit");
			for (DynamicObject data : datas) {
				id = (Long) data.getPkValue();
				parent = (Long) data.get("parent");
				if (parent != null && parent != 0) {
					DynamicObject obj = documentService.getBidDocumentById(parent, "billstatus");
					String status = obj.getString("billstatus");
					if (BillStatusEnum.AUDITED.getVal().equals(status) || BillStatusEnum.ADJUSTING.getVal().equals(status)) {
						// This explicit delete runs inside the operation's transaction, and
						// continue skips the data creation below.
						DeleteServiceHelper.delete(type, new Long[]{id});
						continue;
					}
				}
				docNow = documentService.getBidDocumentById(id);
				projectId = docNow.getLong("bidproject.id");
				DynamicObject projectObj = projectService.getBidProjectAllById(projectId);
				// createByLastStep receives the full project object loaded just above.
				documentService.createByLastStep(projectObj, BidStepEnum.BidProject);
			}
		}
	}

	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		if ("audit".equals(key)) {
			NextStepSendMessage nextStepSendMessage = null;
			for (DynamicObject proObj : datas) {
				long parentId = proObj.getLong("parent");
				if (parentId == 0) {
					DynamicObject bidProject = proObj.getDynamicObject("bidproject");
					// 为获取项目是否可以进行下一步
					bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
					// 阶段提醒
					nextStepSendMessage = new NextStepSendMessage();
					// A new helper is created for each original document and sends the reminder
					// for the step after BidDocument.
					nextStepSendMessage.nextStepSendMessage(bidProject, BidStepEnum.BidDocument);
				}
			}
		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] datas = e.getDataEntities();
		MainEntityType type = null;
		Long projectId = null;
		Long id = null;
		Long parent = null;
		DynamicObject docNow = null;
		// 审核
		if (StringUtils.equals("audit", key)) {
			type = EntityMetadataCache.getDataEntityType("bid_biddocument_edit");
			for (DynamicObject data : datas) {
				id = (Long) data.getPkValue();
				docNow = documentService.getBidDocumentById(id);
				parent = docNow.getLong("parent");
				projectId = docNow.getLong("bidproject.id");
				DynamicObject bidProject = projectService.getBidProjectAllById(projectId);
				HashMap stepMap = BidProjectQueryUtil.queryStep(projectId);
				// Auditing a revision sets its parent to INVALIDXX, so only the revision stays in
				// effect, then checks the next step's bill.
				if (parent != null && parent != 0) {
					DynamicObject parentObject = documentService.getBidDocumentById(parent);
					parentObject.set("billstatus", BillStatusEnum.INVALIDXX.getVal());
					BusinessDataServiceHelper.save(type, new Object[]{parentObject});
					// The first step after BidDocument is used unless it is BidAnswerQuestion and
					// more steps follow; for example [BidAnswerQuestion, BidPublish] picks
					// BidPublish, while [BidAnswerQuestion] alone keeps BidAnswerQuestion.
					BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.BidDocument);
					BidStepEnum next = steps[0];
					if (next.getIndex() == BidStepEnum.BidAnswerQuestion.getIndex() && steps.length > 1) {
						next = steps[1];
					}
					BidStepInteractiveServiceHelper nextService = BidStepInteractiveHelper.getBidStepService(next);
					// The filter finds one bill of the chosen step's form for this project whose
					// status is neither X nor J.
					QFilter qFilter = new QFilter("billstatus", "!=", "X");
					qFilter.and(new QFilter("billstatus", "!=", "J"));
					qFilter.and(new QFilter("bidproject.id", "=", projectId));
					DynamicObject obj = BusinessDataServiceHelper.loadSingle(nextService.getFormId(), "billstatus,evaluatedecideway", new QFilter[]{qFilter});
					// No such bill exists, so once invitation is complete the next step is
					// created; with Clarificaiton present the current step becomes Clarificaiton
					// plus BidPublish.
					if (obj == null) {
						if (BidStepInteractiveHelper.checkStepComplete(projectId, BidStepEnum.SupplierInvitation)) {
							// 已邀请结束的情况下，生成下一步数据
							documentService.createNextStep(bidProject, BidStepEnum.BidDocument);
							if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
								projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{BidStepEnum.Clarificaiton, BidStepEnum.BidPublish});
							}
						}
					} else if (obj.getDataEntityType().getProperties().containsKey("evaluatedecideway")) {
						obj.set("evaluatedecideway", data.get("evaluatedecideway"));
						SaveServiceHelper.save(new DynamicObject[]{obj});
					}
				} else {
					// For an original, the next step is created only after supplier invitation is
					// complete; otherwise the current step stays at SupplierInvitation.
					if (BidStepInteractiveHelper.checkStepComplete(projectId, BidStepEnum.SupplierInvitation)) {
						// 已邀请结束的情况下，生成下一步数据
						documentService.createNextStep(bidProject, BidStepEnum.BidDocument);
						BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.BidDocument);
						// 生成答疑
						if (steps != null && BidStepEnum.BidAnswerQuestion == steps[0]) {
							IBidAnswerQuestionService service = new BidAnswerQuestionServiceImpl();
							service.createNextStep(bidProject, BidStepEnum.BidAnswerQuestion);
						}
						BidStepEnum[] stepNew = null;
						// Clarificaiton is added after the next steps; for example
						// [BidAnswerQuestion, BidPublish] becomes [BidAnswerQuestion, BidPublish,
						// Clarificaiton].
						if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
							List<BidStepEnum> list = new LinkedList<>();
							for (BidStepEnum temp : steps) {
								list.add(temp);
							}
							list.add(BidStepEnum.Clarificaiton);
							stepNew = list.toArray(new BidStepEnum[list.size()]);
						} else {
							stepNew = steps;
						}
						projectService.saveCurrentBidStep(projectId, stepNew);
					} else {
						if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
							projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{BidStepEnum.SupplierInvitation, BidStepEnum.Clarificaiton});
						} else {
							projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{BidStepEnum.SupplierInvitation});
						}
					}
				}
				// The document is read again after the saves above to get docchange, which the
				// operated entity does not load.
				DynamicObject now = documentService.getBidDocumentById(id);
				Integer docIsChange = (Integer) now.get("docchange");
				if (docIsChange != null && docIsChange == 1) {
					QFilter qFilter = new QFilter("billstatus", "!=", "X");
					qFilter.and(new QFilter("bidproject.id", "=", projectId));
					// Sorting by createtime descending makes bidPublishes[0] the newest publish
					// bill whose status is not X.
					DynamicObject[] bidPublishes = BusinessDataServiceHelper.load("bid_bidpublish", "id,isdocchange", new QFilter[]{qFilter}, "createtime desc");
					// Only a revision, whose parent is nonzero, marks the newest publish bill as
					// changed; an audited original with docchange 1 leaves it as is.
					if (bidPublishes.length > 0 && Long.compare(parent, 0) != 0) {
						DynamicObject obj = bidPublishes[0];
						obj.set("isdocchange", Boolean.TRUE);
						SaveServiceHelper.save(new DynamicObject[]{obj});
					}
				}
			}
		} else if (StringUtils.equals(key, "doaudit")) {
			// doaudit reloads each stored document, sets it to AUDITING and saves it through the
			// edit entity type.
			type = EntityMetadataCache.getDataEntityType("bid_biddocument_edit");
			for (DynamicObject data : datas) {
				id = (Long) data.getPkValue();
				docNow = documentService.getBidDocumentById(id);
				docNow.set("billstatus", BillStatusEnum.AUDITING.getVal());
				BusinessDataServiceHelper.save(type, new Object[]{docNow});
			}
		}
	}

	/**
	 * Reports an error per data entity for each operation key; one entity can collect several
	 * messages, since most checks do not stop at the first.
	 */
	private class ValidatorForBidDocument extends AbstractValidator {
		public void validate() {
			String key = getOperateKey();
			ExtendedDataEntity[] dateEntities = getDataEntities();
			Long projectId = null;
			Long parent = null;
			Long id = null;
			DynamicObject now = null;
			// Save: a revision must pass checkReviseDocument on its parent, and no other document
			// may share that parent.
			if (StringUtils.equals("save", key)) {
				for (ExtendedDataEntity dataEntity : dateEntities) {
					id = (Long) dataEntity.getBillPkId();
					parent = (Long) dataEntity.getValue("parent");
					if ((parent != null) && (parent != 0)) {
						String mess = documentService.checkReviseDocument(parent);
						if (mess != null) {
							addErrorMessage(dataEntity, mess);
						} else {
							QFilter qFilter = new QFilter("parent", "=", parent);
							// Example: parent 100 already has revision 201; saving a new revision
							// 202 finds one row whose id 201 differs from 202 and fails, while
							// saving 201 again passes, and two or more rows always fail.
							DynamicObjectCollection searchDatas = QueryServiceHelper.query("bid_biddocument_edit", "id", new QFilter[]{qFilter});
							if (searchDatas.size() == 1) {
								DynamicObject temp = searchDatas.get(0);
								Long toId = temp.getLong("id");
								Long nowId = (Long) dataEntity.getValue("id");
								if (toId.longValue() != nowId.longValue()) {
									addErrorMessage(dataEntity,
											ResManager.loadKDString("该条数据已存在标书修订信息，不允许保存。", "BidDocumentOperationServicePlugin_11", "scm-bid-opplugin", new Object[0]));
								}
							}
							if (searchDatas.size() > 1) {
								addErrorMessage(dataEntity,
										ResManager.loadKDString("该条数据已存在标书修订信息，不允许保存。", "BidDocumentOperationServicePlugin_11", "scm-bid-opplugin", new Object[0]));
							}

						}
					}
				}
			} else if (StringUtils.equals("unaudit", key)) {
				for (ExtendedDataEntity dataEntity : dateEntities) {
					id = (Long) dataEntity.getBillPkId();
					now = documentService.getBidDocumentById(id);
					parent = now.getLong("parent");
					// checkRecodeBill stays true only for originals, so the later-step checks
					// below apply to originals only.
					boolean checkRecodeBill = true;
					if ((parent != null) && (parent != 0)) {
						checkRecodeBill = false;
					}
					projectId = now.getLong("bidproject.id");
					// The newest document of the project is found by createtime; if its id string
					// differs from this bill's id, a newer revision exists and unaudit is refused.
					DynamicObject[] bidDocColl = BusinessDataServiceHelper.load("bid_biddocument_edit", "id", new QFilter[]{new QFilter("bidProject", "=", projectId)}, "createtime desc");
					if (bidDocColl.length > 0 && (!bidDocColl[0].getString("id").equals(id.toString()))) {
						addErrorMessage(dataEntity, ResManager.loadKDString("已存在新的标书修订单，不允许反审核原单据。", "BidDocumentOperationServicePlugin_12", "scm-bid-opplugin", new Object[0]));
					} else {
						boolean isComplete;
						DynamicObjectCollection records;
						DynamicObject bidProject = projectService.getBidProjectAllById(projectId);
						boolean isPublish = bidProject.getBoolean("bidpublish");
						boolean isAnswer = bidProject.getBoolean("bidanswerquestion");
						// When the project has answering questions but no publish step, an
						// original is blocked if the answer-question bill is COMPLETE or any
						// answer record exists; continue then skips the remaining checks.
						if (!isPublish && isAnswer && checkRecodeBill) {
							new BidAnswerQuestionServiceImpl();
							IBidAnswerQuestionRecoService recoService = new BidAnswerQuestionRecoServiceImpl();
							// The answer-question form id is the document's app id followed by
							// _answerquestion.
							isComplete = documentService.checkBillIsStatus(projectId, ((MainEntityType) dataEntity.getDataEntity().getDataEntityType()).getAppId() + "_answerquestion", BillStatusEnum.COMPLETE);
							records = recoService.getRecordByProjectId(projectId);
							if (isComplete) {
								addErrorMessage(dataEntity,
										ResManager.loadKDString("当前记录已发生后续业务，不允许反审核。", "BidDocumentOperationServicePlugin_13", "scm-bid-opplugin", new Object[0]));
								continue;
							} else if (records.size() > 0) {
								addErrorMessage(dataEntity,
										ResManager.loadKDString("当前记录存在答疑记录，不允许反审核。", "BidDocumentOperationServicePlugin_14", "scm-bid-opplugin", new Object[0]));
								continue;
							}
						}
						// An original whose next step after BidDocument has started cannot be
						// unaudited.
						if ((!documentService.checkNextStepUnStarted(bidProject, BidStepEnum.BidDocument)) && checkRecodeBill) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("当前记录已发生后续业务，不允许反审核。", "BidDocumentOperationServicePlugin_13", "scm-bid-opplugin", new Object[0]));
						}
						BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.BidDocument);
						IBidAnswerQuestionService service = new BidAnswerQuestionServiceImpl();
						// When answering questions follows directly, the step after it must also
						// be unstarted.
						if (nextStep != null && (BidStepEnum.BidAnswerQuestion == nextStep[0]) && checkRecodeBill) {
							if (!service.checkNextStepUnStarted(bidProject, BidStepEnum.BidAnswerQuestion)) {
								addErrorMessage(dataEntity,
										ResManager.loadKDString("当前记录已发生后续业务，不允许反审批。", "BidDocumentOperationServicePlugin_15", "scm-bid-opplugin", new Object[0]));
							}

						}
						// Any bid_bidpublish bill of this project that points to this document and
						// whose status is not X or J blocks unaudit, for originals and revisions
						// alike.
						boolean isrepublish = QueryServiceHelper.exists("bid_bidpublish", new QFilter[]{new QFilter("bidproject", "=", projectId),
								new QFilter("billstatus", "not in", new String[]{"X", "J"}), new QFilter("biddocument", "=", id)});
						if (isrepublish) {
							addErrorMessage(dataEntity, ResManager.loadKDString("再次发标后，不允许反审批。", "BidDocumentOperationServicePlugin_16", "scm-bid-opplugin", new Object[0]));
						}
					}
				}
			} else if (StringUtils.equals("submit", key)) {
				// Submit checks file counts first, then checks revisions for uniqueness in the
				// same way as save.
				for (ExtendedDataEntity dataEntity : dateEntities) {

					id = (Long) dataEntity.getBillPkId();
					int techFileNum = (Integer) dataEntity.getValue("tech_docnum");
					int comFileNum = (Integer) dataEntity.getValue("com_docnum");
					int bidDocNum = (Integer) dataEntity.getValue("biddoc_num");
					parent = (Long) dataEntity.getValue("parent");
					DynamicObject bidProject = (DynamicObject) dataEntity.getValue("bidproject");
					String docTypeStr = bidProject.getString("doctype");
					// With separate documents, both counts at zero gives one message; otherwise a
					// missing technical file counts for TECHNICAL or MULTI, and a missing
					// commercial file only when the technical check did not fire; for example tech
					// 0, com 2, MULTI reports the technical file.
					if ((Boolean) dataEntity.getValue("isseparatedoc")) {
						if ((techFileNum == 0) && (comFileNum == 0)) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("该立项对应的“技术标文件”、“商务标文件”尚未编制，不允许提交。", "BidDocumentOperationServicePlugin_17", "scm-bid-opplugin", new Object[0]));
						} else if ((techFileNum == 0)
								&& (BidOpenTypeEnum.TECHNICAL.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr))) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("该立项对应的”技术标文件“尚未编制，不允许提交。", "BidDocumentOperationServicePlugin_18", "scm-bid-opplugin", new Object[0]));
						} else if ((comFileNum == 0) && (BidOpenTypeEnum.BUSSINESS.getValue().equals(docTypeStr) || BidOpenTypeEnum.MULTI.getValue().equals(docTypeStr))) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("该立项对应的“商务标文件”尚未编制，不允许提交。", "BidDocumentOperationServicePlugin_19", "scm-bid-opplugin", new Object[0]));
						}
					} else if (bidDocNum == 0) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("请上传该立项的标书文件。", "BidDocumentOperationServicePlugin_20", "scm-bid-opplugin", new Object[0]));
					}
					// Originals skip the revision checks below.
					if ((parent == null) || (parent == 0)) {
						continue;
					}
					String mess = documentService.checkReviseDocument(parent);
					if (mess != null) {
						addErrorMessage(dataEntity, mess);
					} else {
						QFilter qFilter = new QFilter("parent", "=", parent);
						DynamicObjectCollection searchDatas = QueryServiceHelper.query("bid_biddocument_edit", "id", new QFilter[]{qFilter});
						if (searchDatas.size() == 1) {
							DynamicObject temp = searchDatas.get(0);
							Long toId = temp.getLong("id");
							Long nowId = (Long) dataEntity.getValue("id");
							if (toId.longValue() != nowId.longValue()) {
								addErrorMessage(dataEntity,
										ResManager.loadKDString("该条数据已存在标书修订信息，不允许提交。", "BidDocumentOperationServicePlugin_21", "scm-bid-opplugin", new Object[0]));
							}
						}
						if (searchDatas.size() > 1) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("该条数据已存在标书修订信息，不允许提交。", "BidDocumentOperationServicePlugin_21", "scm-bid-opplugin", new Object[0]));
						}
					}
				}
			} else if (StringUtils.equals(key, "delete")) {
				// 删除校验标书编辑（跟修订编制）是否处于正在修订中的状态
				for (ExtendedDataEntity dataEntity : dateEntities) {
					// Delete: only a revision whose parent is ADJUSTING is refused; originals and
					// other revisions pass on to beginOperationTransaction.
					parent = (Long) dataEntity.getValue("parent");
					if ((parent == null) || (parent == 0)) {
						continue;
					}
					DynamicObject obj = documentService.getBidDocumentById(parent, "billstatus");
					String status = obj.getString("billstatus");
					if (StringUtils.equals(status, BillStatusEnum.ADJUSTING.getVal())) {
						addErrorMessage(dataEntity, ResManager.loadKDString("该条数据正在修订中，不能删除。", "BidDocumentOperationServicePlugin_22", "scm-bid-opplugin", new Object[0]));
					}
				}
			}
		}
	}
}
