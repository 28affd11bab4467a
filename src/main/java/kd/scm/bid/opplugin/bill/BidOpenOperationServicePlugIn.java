/*
 * Runs the bid-open bill's operations: save, submit, audit, unaudit, confirm-open, delete and
 * related keys. A nested validator blocks bad bills first, and beginOperationTransaction adjusts
 * the bills inside the transaction before they are stored. endOperationTransaction then updates
 * the stored copies, the project, the paired technical or business open bill and the suppliers'
 * tender bills, and afterExecuteOperationTransaction sends notices once that work is done. The app
 * prefix taken from the project's entitytypeid (for example "bid" or "rebm") picks which entity
 * names are loaded, while the system parameters "enable" and "msg" switch rate handling and
 * messaging. A split opening keeps two bills per project, one technical and one business, and most
 * steps check which half is being handled.
 */
package kd.scm.bid.opplugin.bill;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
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
import kd.bos.id.ID;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.business.basedata.IProficientService;
import kd.scm.bid.business.basedata.serviceImpl.ProficientServiceImpl;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.bill.IBidDocumentService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IBidSupplierFileService;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidSupplierFileServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.EvalItemType;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.enums.RespBusiness;
import kd.scm.bid.common.enums.ScoreMode;
import kd.scm.bid.common.enums.ScoreType;
import kd.scm.bid.common.util.BidOpenUtil;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.SupplierInvitationUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;
import kd.scm.bid.opplugin.bill.util.BidProjectQueryUtil;
import kd.scm.bid.opplugin.bill.util.NextStepSendMessage;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Operation plug-in called by the platform for each operation on the bill. The service fields
 * below are created once per plug-in instance and are shared by all handlers and by the inner
 * validator, which reaches them through the outer instance.
 */
public class BidOpenOperationServicePlugIn extends AbstractOperationServicePlugIn {
	/**
	 * Loads stored open bills by id and app, creates or removes the steps that follow opening, and
	 * records the open again after a delete.
	 */
	protected IBidOpenService bidOpenService = new BidOpenServiceImpl();

	protected IBidProjectService bidProjectService = new BidProjectServiceImpl();

	protected IBidDocumentService documentService = new BidDocumentServiceImpl();

	protected IBidSupplierFileService bidSupplierFileService = new BidSupplierFileServiceImpl();

	protected IBidAnswerQuestionService answerQuestion = new BidAnswerQuestionServiceImpl();

	protected IProficientService proficientService = new ProficientServiceImpl();

	protected IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();
	/**
	 * A second project service instance beside bidProjectService; the begin and end handlers and
	 * the validator use this one to save current steps and to load full projects.
	 */
	protected IBidProjectService projectService = new BidProjectServiceImpl();

	/**
	 * Set in the static block near the end of the class and used only for the URL trace lines in
	 * sendMessageToProficients.
	 */
	private static Log logger;

	/**
	 * Registers one validator per operation. Its appId comes from the bill's entity type and is
	 * read only by the submit branch, to resolve the app for the "enable" system parameter.
	 */
	public void onAddValidators(AddValidatorsEventArgs e) {
		BidOpenOperationServicePlugIn.ValidatorForBidOpen validator = new BidOpenOperationServicePlugIn.ValidatorForBidOpen();
		validator.appId = this.billEntityType.getAppId();
		e.addValidator(validator);
	}

	/**
	 * Lists the fields the platform loads into the data entities before the handlers run. A field
	 * that the handlers, the validator or the helpers read but that is missing here may not be
	 * loaded, so add a key here when reading a new field. Dotted keys such as
	 * "supplierdetail.taxrate" load a sub-entry field, and "bidproject.bidopentype" loads a field
	 * of the referenced project.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("bidsection");
		e.getFieldKeys().add("bidopen_proficient");
		e.getFieldKeys().add("supplierentry");
		e.getFieldKeys().add("bidproject");
		e.getFieldKeys().add("techweight");
		e.getFieldKeys().add("comweight");
		e.getFieldKeys().add("supplier_deposit");
		e.getFieldKeys().add("supplier_exceptvat");
		e.getFieldKeys().add("supplier_pricevat");
		e.getFieldKeys().add("supplier_istender");
		e.getFieldKeys().add("supplier_tenderprice");
		e.getFieldKeys().add("supplier_rate");
		e.getFieldKeys().add("supplier_isinvalid");
		e.getFieldKeys().add("supplier_deposittype");
		e.getFieldKeys().add("sectionname");
		e.getFieldKeys().add("proficient_technical");
		e.getFieldKeys().add("proficient_commercial");
		e.getFieldKeys().add("isonlineeval");
		e.getFieldKeys().add("bidopendeadline");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("type1");
		e.getFieldKeys().add("bidopen_evalitementry");
		e.getFieldKeys().add("bidopen_evalitementry.seq");
		e.getFieldKeys().add("scoremode");
		e.getFieldKeys().add("scoretype");
		e.getFieldKeys().add("type");
		e.getFieldKeys().add("item");
		e.getFieldKeys().add("score");
		e.getFieldKeys().add("weight");
		e.getFieldKeys().add("supplier_isinvalid");
		e.getFieldKeys().add("evaluatedecideway");
		e.getFieldKeys().add("opentype");
		e.getFieldKeys().add("bidproject.bidopentype");
		e.getFieldKeys().add("supplierdetail");
		e.getFieldKeys().add("supplierdetail.taxrate");
		e.getFieldKeys().add("supplierdetail.costrate");
		e.getFieldKeys().add("supplierdetail.materialid");
		e.getFieldKeys().add("supplierdetail.materialdes");
		e.getFieldKeys().add("supplierdetail.purentryproject");
		e.getFieldKeys().add("supplierdetail.purentrycontent");
		e.getFieldKeys().add("supplierdetail.resourceitem");
		e.getFieldKeys().add("supplierentry.supplier_taxrate");
		e.getFieldKeys().add("supplierentry.supplier_rate");
		e.getFieldKeys().add("bidproject.bidsection.projectentry");
		e.getFieldKeys().add("bidproject.bidopendeadline");
		e.getFieldKeys().add("bidproject");
		e.getFieldKeys().add("supplierentry.supplier");
		e.getFieldKeys().add("supplierdetail.pursupplier");
		e.getFieldKeys().add("supplierinvitationid");
		e.getFieldKeys().add("evaluatedmethod");
		e.getFieldKeys().add("bidproject.bidbottommake");
		e.getFieldKeys().add("bottomsection");
		e.getFieldKeys().add("botsectionname");
		e.getFieldKeys().add("bottomentry");
		e.getFieldKeys().add("botpurentrycontent");
		e.getFieldKeys().add("botpurentryproject");
		e.getFieldKeys().add("botmaterialid");
		e.getFieldKeys().add("botcontrolamount");
		e.getFieldKeys().add("botcontrolvat");
		e.getFieldKeys().add("botctrlamtexceptvat");
		e.getFieldKeys().add("declareamount");
		e.getFieldKeys().add("finalauditamount");
		e.getFieldKeys().add("botqty");
		e.getFieldKeys().add("planamount");
		e.getFieldKeys().add("nottaxplanamount");
		e.getFieldKeys().add("baseprice");
		e.getFieldKeys().add("botlistnumber");
		e.getFieldKeys().add("botlistname");
		e.getFieldKeys().add("botresourceitem");
		e.getFieldKeys().add("botmaterialdes");
		e.getFieldKeys().add("bidopentime");
		e.getFieldKeys().add("techopenbidtime");
		e.getFieldKeys().add("busopenbidtime");
		e.getFieldKeys().add("lbidopentime");
		e.getFieldKeys().add("ltechopenbidtime");
		e.getFieldKeys().add("lbusopenbidtime");
		e.getFieldKeys().add("isfromreback");
	}

	/**
	 * Runs inside the transaction before the bills are written. save and submit prune supplier
	 * file records, renumber evaluation items and adjust rates, and submit also writes purchase
	 * details. confirmopen and audit restore rates from the stored bill; confirmopen also syncs
	 * the open deadline, may close answer-question and may notify the team for the other half of a
	 * split opening.
	 */
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		Long id = null;
		DynamicObject now = null;
		// The first bill's project decides appId for the whole batch, so the batch is expected to
		// be non-empty and to hold bills of one app.
		DynamicObject tempProject = dataEntities[0].getDynamicObject("bidproject");
		String appId = getAppId(tempProject);
		// The "enable" parameter, read for the root org, picks the rate path below: true copies
		// rates from the stored bill, and false divides the entered rates by 100.
		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
		if (StringUtils.equals(key, "save") || StringUtils.equals(key, "submit")) {
			// list gathers the ids of the supplier file records to keep, and sections gathers the
			// section ids whose file records are pruned at the end.
			List<Long> list = new ArrayList<>();


			List<Long> sections = new ArrayList<>();

			//清除多余附件
			for (DynamicObject data : dataEntities){
				DynamicObjectCollection saveSections = data.getDynamicObjectCollection("bidsection");
				for (DynamicObject saveSection : saveSections){
					DynamicObjectCollection saveSuppliers = saveSection.getDynamicObjectCollection("supplierentry");
					Long sectionId = saveSection.getLong("id");
					sections.add(sectionId);
					for (DynamicObject saveSupplier : saveSuppliers){
						Long supplierId = null;
						// A supplier row whose "supplier.id" cannot be read keeps no file record;
						// the other rows and bills go on.
						try {
							supplierId = saveSupplier.getLong("supplier.id");
						}catch (Exception e1){
							continue;
						}

						// Looks up at most one record per file kind for this supplier and section.
						// Each record found is kept, so after the delete below only records
						// reachable from a current supplier row remain in these sections.
						DynamicObject tech = bidSupplierFileService.getOneFileRecordByIds(supplierId,sectionId,"techFile","id");
						DynamicObject com = bidSupplierFileService.getOneFileRecordByIds(supplierId,sectionId,"comFile","id");
						DynamicObject ten = bidSupplierFileService.getOneFileRecordByIds(supplierId,sectionId,"tenFile","id");
						DynamicObject other = bidSupplierFileService.getOneFileRecordByIds(supplierId,sectionId,"otherFile","id");

						if (tech != null){
							list.add(tech.getLong("id"));
						}
						if (com != null){
							list.add(com.getLong("id"));
						}
						if (ten != null){
							list.add(ten.getLong("id"));
						}
						if (other != null){
							list.add(other.getLong("id"));
						}
					}
				}

				DynamicObjectCollection entryEntityColl = data.getDynamicObjectCollection("entryentity");
				for (DynamicObject entryEntityRow : entryEntityColl) {
					DynamicObjectCollection evalItemEntryColl = entryEntityRow.getDynamicObjectCollection("bidopen_evalitementry");
					// Rewrites the seq of each evaluation item row as its position plus one, so
					// rows at positions 0, 1 and 2 end with seq 1, 2 and 3 whatever seq they were
					// saved with.
					for (int i = 0; i < evalItemEntryColl.size(); i++) {
						DynamicObject evalItemEntryRow = evalItemEntryColl.get(i);
						evalItemEntryRow.set("seq", i + 1);
					}
				}
			}

			// Deletes every bid_supplier_file record whose sectionid is one of the saved sections
			// and whose id was not collected above. A supplier removed from a section loses its
			// file records here.
			QFilter qFilter1 = new QFilter("sectionid","in",sections.toArray());
			QFilter qFilter2 = new QFilter("id","not in",list.toArray());

			DeleteServiceHelper.delete("bid_supplier_file", new QFilter[]{qFilter1,qFilter2});

			// For each bill, now is the stored copy loaded by id and app. restoreRateEntityDate
			// changes nothing when now is null, so those rates stay as entered.
			for (DynamicObject obj : dataEntities) {
				id = obj.getLong("id");
				now = this.bidOpenService.getBidOpenByIdAndType(id, appId);
				if (enable) {
					// 取税率
					restoreRateEntityDate(obj, now, appId);
				} else {
					// 费率转换，除100
					updateRateEntityData(obj);
				}
			}
			// Only submit writes purchase details, and the bill ends at status "B" after that
			// call.
			if (StringUtils.equals(key, "submit")) {
				for (DynamicObject data : dataEntities) {
					DynamicObject bidProject = data.getDynamicObject("bidproject");
					// 写入采购明细时临时置为暂存状态
					data.set("billstatus", "A");
					BidOpenUtil.setPurDetail(appId, bidProject, data);
					data.set("billstatus", "B");
				}
			}
		} else if (StringUtils.equals(key, "confirmopen") || StringUtils.equals(key, "audit")) {
			// confirmopen and audit restore rates from the stored copy on every bill regardless of
			// "enable", so rates changed in the form since the last save are replaced by the
			// stored ones.
			for (DynamicObject obj : dataEntities) {
				id = obj.getLong("id");
				DynamicObject bidProjectData = obj.getDynamicObject("bidproject");
				now = this.bidOpenService.getBidOpenByIdAndType(id, appId);
				restoreRateEntityDate(obj, now, appId);
				if (StringUtils.equals(key, "confirmopen")) {
					// The project's open deadline is copied onto the bill of this operation at
					// confirmation.
					Date bidOpenDeadline = obj.getDate("bidproject.bidopendeadline");
					Object pkValue = obj.getPkValue();
					DynamicObject bidopen = BusinessDataServiceHelper.loadSingle(pkValue, appId + "_bidopen");
					obj.set("bidopendeadline", bidOpenDeadline);
					SaveServiceHelper.save(new DynamicObject[] { bidopen });
					long projectId = bidProjectData.getLong("id");
					QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
					// Next steps after answer-question, read from the project's step setup. The
					// result may be null, and only its first entry is compared below.
					BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(bidProjectData,
							BidStepEnum.BidAnswerQuestion);
					// 答疑的下一步为开标时，开标确认即完成答疑
					if (nextStep != null && BidStepEnum.BidOpen == nextStep[0]) {
						DynamicObject answer = BusinessDataServiceHelper.loadSingle(
								FormTypeConstants.getFormConstant("answerquestion", getClass()),
								"billstatus,realanswertime,modifytime,modifier,auditor,auditdate",
								new QFilter[] { qFilter });
						// A missing answer-question bill, or one already at status "F", is left
						// alone. Otherwise it is closed with the current user as modifier and
						// auditor, and the project's current step moves to the steps that follow
						// answer-question.
						if (null != answer && !answer.get("billstatus").equals("F")) {
							answer.set("realanswertime", new Date());
							answer.set("billstatus", BillStatusEnum.COMPLETE.getVal());
							answer.set("modifytime", new Date());
							answer.set("modifier", RequestContext.get().getUserId());
							answer.set("auditor", RequestContext.get().getUserId());
							answer.set("auditdate", new Date());
							SaveServiceHelper.save(new DynamicObject[] { answer });
							this.projectService.saveCurrentBidStep(projectId, nextStep);
						}
					}
					// The full project is loaded to read bidmode and bidopentype. Only when the
					// bid mode has no evaluation does confirming one half of a split opening
					// notify the team for the other half: in TECHBUSINESS order the technical bill
					// triggers it, and in BUSSINESSTECH order the business bill does.
					DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(projectId,
							FormTypeConstants.getFormConstant("project", getClass()));
					DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
					if (!bidMode.getBoolean("bidevaluation")) {
						String bidOpenSelectType = bidProject.getString("bidopentype");
						String openType = obj.getString("opentype");
						if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenSelectType)) {
							if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
								DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(
										FormTypeConstants.getFormConstant("bidopen", getClass()), "id,billstatus",
										new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getPkValue()),
												new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()) });
								// The other half's bill is expected to exist, and a notice goes
								// out only while that bill is not yet at status "O".
								if (!"O".equals(bidOpen.getString("billstatus"))) {
									sendMessage(bidProject, openType);
								}
							}
						} else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenSelectType)
								&& StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
							// Mirror of the TECHBUSINESS case: the business bill being confirmed
							// looks up the technical bill.
							DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(
									FormTypeConstants.getFormConstant("bidopen", getClass()), "id,billstatus",
									new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getPkValue()),
											new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()) });
							if (!"O".equals(bidOpen.getString("billstatus"))) {
								sendMessage(bidProject, openType);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * 功能描述： 确认开标时，更新物料清单中 供应商是否逾期未投标字段
	 *
	 * @param obj void
	 */
	protected void updateSupplierDetailUntenStatus(DynamicObject obj) {
		// Marks the supplier rows that did not tender as overdue non-tenders and mirrors that onto
		// the suppliers' tender bills. Rows on the given bill change only in memory, while the
		// tender bills are saved here; the caller in endOperationTransaction saves the bill
		// afterwards.
		DynamicObject bidProject = obj.getDynamicObject("bidproject");
		Object bidProjectId = bidProject.getPkValue();
		// 获取开标单中涉及到的供应商id集合
		List<Object> supplierIdList = new ArrayList<>(16);
		// Builds the distinct supplier ids across all sections. The contains check keeps each id
		// once, and rows without a supplier are skipped.
		DynamicObjectCollection bidsection = obj.getDynamicObjectCollection("bidsection");
		bidsection.forEach(section -> {
			DynamicObjectCollection supplierDetail = section.getDynamicObjectCollection("supplierentry");
			supplierDetail.forEach(detail -> {
				DynamicObject supplier = detail.getDynamicObject("supplier");
				if (supplier == null) {
					return;
				}
				Object supplierId = supplier.getPkValue();
				if (!supplierIdList.contains(supplierId)) {
					supplierIdList.add(supplierId);
				}
			});
		});
		// 获取投标单
		String tenAppId = getTenAppId(bidProject);
		// Tender bills live in the "ten" or "resp" app (see getTenAppId) and are limited to this
		// project, the listed suppliers and a status other than FAILURE.
		DynamicObject[] tenders = BusinessDataServiceHelper.load(tenAppId + "_mytender",
				"tenderstatus,supplier,entry,sectionname,sectionstatus,untenderflag",
				new QFilter[]{new QFilter("bidproject", "=", bidProjectId),
						new QFilter("tenderstatus", "!=", "FAILURE"), new QFilter("supplier", "in", supplierIdList)});
		// With no tender bills found, the method logs and returns before any row is marked, so the
		// bill's untender fields stay as they were.
		if (tenders == null || tenders.length == 0) {
			BizLog.log("BID REBACKBID ================ CONFIRMOPEN ENDOPERATIONTRANSACTION ===========NO MYTENDERS FOUND");
			return;

		}
		// Each key is the section name joined directly to the supplier id; for example, section
		// "Lot1" and supplier 88 give "Lot188". The tender loop below matches entries by the same
		// key.
		List<String> untenderSupplierList = new ArrayList<>(16);
		// 遍历反填 逾期未投标字段
		bidsection.forEach(section -> {
			String sectionname = section.getString("sectionname");
			section.getDynamicObjectCollection("supplierentry").forEach(detail -> {
				DynamicObject supplier = detail.getDynamicObject("supplier");
				if (supplier == null) {
					return;
				}
				Object supplierId = supplier.getPkValue();
				// 是否投标
				boolean istender = detail.getBoolean("supplier_istender");
				// A row that tendered has its untender fields cleared, which also undoes an
				// earlier mark.
				if (istender) {
					detail.set("untendertype", null);
					detail.set("untenderflag", Boolean.FALSE);
					detail.set("untenderreason", null);
					return;
				}
				// 逾期未投标
				boolean untenderflag = detail.getBoolean("untenderflag");
				// A row that is already flagged keeps its type and reason and is not added to the
				// key list, so its tender entry is not changed again below.
				if (untenderflag) {
					return;
				}
				// Type "1" with the flag and the reason marks this supplier in this section as
				// overdue without a tender.
				untenderSupplierList.add(sectionname + supplierId);
				detail.set("untendertype", "1");
				detail.set("untenderflag", Boolean.TRUE);
				detail.set("untenderreason", ResManager.loadKDString("逾期未投标", "BidOpenOperationServicePlugIn_151",
						"scm-bid-opplugin", new Object[0]));
			});
		});
		// 同步反填我的投标单
		for (DynamicObject tender : tenders) {
			// Each tender entry whose key is in the list becomes UNTENDERED, and any other entry
			// not already UNTENDERED counts as tendered. The bill's overall status is TENDERED
			// when at least one such entry remains, otherwise UNTENDERED. Example: entries Lot1
			// (listed) and Lot2 (TENDERED) give Lot1 UNTENDERED and the bill TENDERED.
			Object supplierId = tender.getDynamicObject("supplier").getPkValue();
			DynamicObjectCollection entry = tender.getDynamicObjectCollection("entry");
			boolean hasTenderedSection = false;
			for (DynamicObject e : entry) {
				String sectionname = e.getString("sectionname");
				// 逾期未投标
				if (untenderSupplierList.contains(sectionname + supplierId)) {
					e.set("sectionstatus", "UNTENDERED");
					e.set("untenderflag", Boolean.TRUE);
					continue;
				}
				String sectionstatus = e.getString("sectionstatus");
				// 判断标段投标状态
				if (!"UNTENDERED".equals(sectionstatus)) {
					hasTenderedSection = true;
				}
			}

			// The overall status is recomputed for every loaded tender bill, including bills with
			// no listed entry.
			tender.set("tenderstatus", hasTenderedSection ? "TENDERED" : "UNTENDERED");
		}

		SaveServiceHelper.save(tenders);

	}

	/**
	 * 税率、费率除以100
	 *
	 * @param obj void
	 */
	protected void updateRateEntityData(DynamicObject obj) {
		// Converts percent rates to fractions; for example, a tax rate of 13 becomes 0.13. Used on
		// save and submit when "enable" is off. Division by 100 is exact in BigDecimal, so no
		// rounding mode is needed.
		DynamicObjectCollection bidSectionColl = obj.getDynamicObjectCollection("bidsection");
		for (int i = 0; i < bidSectionColl.size(); i++) {
			DynamicObjectCollection supplierentry = bidSectionColl.get(i)
					.getDynamicObjectCollection("supplierentry");
			DynamicObjectCollection supplierdetail = bidSectionColl.get(i)
					.getDynamicObjectCollection("supplierdetail");
			// A section with no supplier rows, or no detail rows, is skipped for that part only.
			if (supplierentry != null && supplierentry.size() > 0) {
				for (int j = 0; j < supplierentry.size(); j++) {
					supplierentry.get(j).set("supplier_taxrate",
							supplierentry.get(j).getBigDecimal("supplier_taxrate")
									.divide(new BigDecimal("100")));
					supplierentry.get(j).set("supplier_rate",
							supplierentry.get(j).getBigDecimal("supplier_rate")
									.divide(new BigDecimal("100")));
				}
			}
			if (supplierdetail != null && supplierdetail.size() > 0) {
				for (int m = 0; m < supplierdetail.size(); m++) {
					supplierdetail.get(m).set("taxrate",
							supplierdetail.get(m).getBigDecimal("taxrate")
									.divide(new BigDecimal("100")));
					supplierdetail.get(m).set("costrate",
							supplierdetail.get(m).getBigDecimal("costrate")
									.divide(new BigDecimal("100")));
				}
			}
		}
	}

	/**
	 * 功能描述: 开标单税率保存
	 *
	 * @param obj
	 * @param now
	 * @param appId
	 */
	public void restoreRateEntityDate(DynamicObject obj, DynamicObject now, String appId) {
		// Replaces the tax and cost rates on the incoming bill with those of the stored bill now,
		// matched row by row through string keys. Rates typed in since the last save are
		// discarded, and nothing happens when now is null.
		if (now != null) {
			DynamicObjectCollection bidSectionColl = obj.getDynamicObjectCollection("bidsection");
			DynamicObjectCollection oldBidSectionColl = now.getDynamicObjectCollection("bidsection");
			// One map holds every key kind; the suffixes "taxRate", "rate", "detailTaxRate" and
			// "detailRate" keep the four kinds apart.
			Map<String, BigDecimal> oldTaxRateMap = new HashMap<String, BigDecimal>();
			for (int i = 0; i < oldBidSectionColl.size(); i++) {
				String sectionName = oldBidSectionColl.get(i).getString("sectionname");
				DynamicObjectCollection oldSupplierEntryList = oldBidSectionColl.get(i)
						.getDynamicObjectCollection("supplierentry");
				for (DynamicObject oldSupplierEntry : oldSupplierEntryList) {
					DynamicObject supplier = oldSupplierEntry.getDynamicObject("supplier");
					if (supplier != null) {
						// A supplier row key is the section name, the supplier id and a suffix;
						// for example, "Lot1" and 88 give "Lot188taxRate". Rows without a supplier
						// add no key.
						String taxRateKey = sectionName + supplier.getString("id") + "taxRate";
						String rateKey = sectionName + supplier.getString("id") + "rate";
						oldTaxRateMap.put(taxRateKey, oldSupplierEntry.getBigDecimal("supplier_taxrate"));
						oldTaxRateMap.put(rateKey, oldSupplierEntry.getBigDecimal("supplier_rate"));
					}
				}
				DynamicObjectCollection oldSupplierDetailList = oldBidSectionColl.get(i)
						.getDynamicObjectCollection("supplierdetail");
				for (DynamicObject oldSupplierDetail : oldSupplierDetailList) {
					DynamicObject supplier = oldSupplierDetail.getDynamicObject("pursupplier");
					if (supplier != null) {
						DynamicObject biddingDetailMaterial = oldSupplierDetail.getDynamicObject("materialid");
						//对比
						StringBuilder keySb = new StringBuilder();
						// A detail row key joins the section name with the supplier id, then adds,
						// each after "|", the purchase entry content, material id, purchase
						// project id and material description. A missing part becomes empty, and
						// for "rebm" the resource item id is added too. Example: "Lot1", 88, "E1",
						// 7, 9 and "pipe" give "Lot188|E1|7|9|pipe". When two stored rows share a
						// key, the later one wins.
						keySb.append(sectionName).append(supplier.getString("id"));
						keySb.append('|').append(oldSupplierDetail.getString("purentrycontent")); // 采购申请明细分录编号
						keySb.append('|').append(
								biddingDetailMaterial == null ? "" : biddingDetailMaterial.getPkValue().toString()); // 物料
						keySb.append('|').append(
								oldSupplierDetail.getDynamicObject("purentryproject") == null ? ""
										: oldSupplierDetail.getDynamicObject("purentryproject").getString("id")); // 采购申请单
						keySb.append('|').append(
								oldSupplierDetail.getString("materialdes") == null ? ""
										: oldSupplierDetail.getString("materialdes"));
						if ("rebm".equals(appId)) {
							keySb.append('|').append(
									oldSupplierDetail.getDynamicObject("resourceitem") == null ? ""
											: oldSupplierDetail.getDynamicObject("resourceitem").getPkValue().toString());
						}
						String key = keySb.toString();
						String detailTaxRateKey = key + "detailTaxRate";
						String detailRateKey = key + "detailRate";
						oldTaxRateMap.put(detailTaxRateKey, oldSupplierDetail.getBigDecimal("taxrate"));
						oldTaxRateMap.put(detailRateKey, oldSupplierDetail.getBigDecimal("costrate"));
					}
				}
			}
			// Writes the stored values back onto incoming rows, using keys built the same way. A
			// row with no matching stored key, such as a new supplier or a changed material, gets
			// null for both rates.
			for (int i = 0; i < bidSectionColl.size(); i++) {
				DynamicObjectCollection supplierEntry = bidSectionColl.get(i)
						.getDynamicObjectCollection("supplierentry");
				DynamicObjectCollection supplierDetail = bidSectionColl.get(i)
						.getDynamicObjectCollection("supplierdetail");
				String sectionName = bidSectionColl.get(i).getString("sectionname");
				if (supplierEntry != null && supplierEntry.size() > 0) {
					for (int j = 0; j < supplierEntry.size(); j++) {
						DynamicObject supplier = supplierEntry.get(j).getDynamicObject("supplier");
						if (supplier != null) {
							String supplierId = supplier.getString("id");
							String taxRateKey = sectionName + supplierId + "taxRate";
							String rateKey = sectionName + supplierId + "rate";
							supplierEntry.get(j).set("supplier_taxrate", oldTaxRateMap.get(taxRateKey));
							supplierEntry.get(j).set("supplier_rate", oldTaxRateMap.get(rateKey));
						}
					}
				}
				if (supplierDetail != null && supplierDetail.size() > 0) {
					for (int m = 0; m < supplierDetail.size(); m++) {
						DynamicObject supplierDetailEntry = supplierDetail.get(m);
						DynamicObject supplier = supplierDetailEntry.getDynamicObject("pursupplier");
						if (supplier != null) {
							String supplierId = supplier.getString("id");
							DynamicObject detailMaterial = supplierDetailEntry.getDynamicObject("materialid");
							//对比
							StringBuilder keySb = new StringBuilder();
							keySb.append(sectionName).append(supplierId);
							keySb.append('|').append(supplierDetailEntry.getString("purentrycontent")); // 采购申请明细分录编号
							keySb.append('|').append(
									detailMaterial == null ? "" : detailMaterial.getPkValue().toString()); // 物料
							keySb.append('|').append(
									supplierDetailEntry.getDynamicObject("purentryproject") == null ? ""
											: supplierDetailEntry.getDynamicObject("purentryproject").getString("id")); // 采购申请单
							keySb.append('|').append(
									supplierDetailEntry.getString("materialdes") == null ? ""
											: supplierDetailEntry.getString("materialdes"));
							if ("rebm".equals(appId)) {
								keySb.append('|').append(
										supplierDetailEntry.getDynamicObject("resourceitem") == null ? ""
												: supplierDetailEntry.getDynamicObject("resourceitem").getPkValue().toString());
							}
							String key = keySb.toString();
							String detailTaxRateKey = key + "detailTaxRate";
							String detailRateKey = key + "detailRate";

							supplierDetail.get(m).set("taxrate", oldTaxRateMap.get(detailTaxRateKey));
							supplierDetail.get(m).set("costrate", oldTaxRateMap.get(detailRateKey));
						}
					}
				}
			}
		}
	}

	/**
	 * Notifies project members that the other half of a split opening is ready. A technical
	 * openType announces the business stage and points at the business bill, and a business
	 * openType does the reverse. The project is reloaded so its members and entitytypeid are
	 * present.
	 */
	public void sendMessage(DynamicObject bidproject, String openType) {
		DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(),
				FormTypeConstants.getFormConstant("project", getClass()));
		// The app prefix is the part before the first underscore of the project's type; for
		// example, "rebm_project" gives "rebm". It picks the formId below.
		String appid = bidProject.getString("entitytypeid").split("_")[0];
		String content = "";
		DynamicObject bidOpen = new DynamicObject();
		HashMap<String, Object> msgParam = new HashMap<>();
		String name = bidProject.getString("name");
		if (openType.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {
			content = String.format(
					ResManager.loadKDString("您好，您参与的%s项目已进入商务标开标业务办理环节，请及时处理。", "BidOpenOperationServicePlugIn_120",
							"scm-bid-opplugin", new Object[0]),
					name);
			bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", getClass()),
					"id", new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getPkValue()),
							new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()) });
			msgParam.put("tplScene", "createbidbuopen");
		}
		if (openType.equals(BidOpenTypeEnum.BUSSINESS.getValue())) {
			content = String.format(
					ResManager.loadKDString("您好，您参与的%s项目已进入技术标开标业务办理环节，请及时处理。", "BidOpenOperationServicePlugIn_121",
							"scm-bid-opplugin", new Object[0]),
					name);
			bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", getClass()),
					"id", new QFilter[] { new QFilter("bidproject.id", "=", bidProject.getPkValue()),
							new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()) });
			msgParam.put("tplScene", "createbidteopen");
		}
		// If the other half's bill is not found, no message goes out.
		if (bidOpen == null) {
			return;
		}
		String title = String.format(
				ResManager.loadKDString("您好，您有一条%s业务待办消息，请及时处理。", "BidOpenOperationServicePlugIn_122", "scm-bid-opplugin", new Object[0]), name);

		// "msgentity" is set again further down to the app's bidopen form constant, which replaces
		// this value.
		msgParam.put("msgentity", "bid_bidopen");
		if ("bid".equals(appid)) {
			msgParam.put("formId", "bid_bidopen");
		} else {
			msgParam.put("formId", "rebm_bidopen");
		}
		msgParam.put("appId", appid);
		msgParam.put("id", bidOpen.getPkValue());
		msgParam.put("pkId", bidOpen.getPkValue());
		msgParam.put("title", title);
		msgParam.put("operation", "save");
		msgParam.put("urlParams", Arrays.asList(new String[] { "formId", "pkId" }));

		// Recipients are members whose comma-separated respbusiness holds "11" when openType is
		// technical, or "12" when it is business, plus every member marked isdirector. The set
		// collects each member's user object, and the ids are sent in the set's order.
		DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
		HashSet<DynamicObject> MemberSet = new HashSet<>();
		List<Long> receiveUserIds = new ArrayList<>();
		for (DynamicObject member : memberColl) {
			String[] values = member.getString("respbusiness").split(",");
			if (values != null && values.length > 0) {
				for (int m = 0; m < values.length; m++) {
					if ("11".equals(values[m]) && openType.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {
						MemberSet.add(member.getDynamicObject("user"));
					}
					if ("12".equals(values[m]) && openType.equals(BidOpenTypeEnum.BUSSINESS.getValue()))
						MemberSet.add(member.getDynamicObject("user"));
				}
			}
			if (member.getBoolean("isdirector")) {
				MemberSet.add(member.getDynamicObject("user"));
			}
		}

		if (!MemberSet.isEmpty())
			for (DynamicObject user : MemberSet) {
				receiveUserIds.add(user.getLong("id"));
			}
		msgParam.put("msgentity", FormTypeConstants.getFormConstant("bidopen", getClass()));
		msgParam.put("content", content);
		// Passes the parameters and recipient ids to the message helper; an empty recipient list
		// is passed as it is.
		MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds);
	}

	/**
	 * Reopens answer-question when a confirmed open is unaudited; unaudit calls it only when
	 * answer-question comes directly before opening. It acts for a union opening, for the
	 * technical bill in TECHBUSINESS order and for the business bill in BUSSINESSTECH order. The
	 * three branches do the same work.
	 */
	public void changeAnswerQuesStatus(DynamicObject project, DynamicObject data, Long projectId) {
		QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
		String bidOpenSelectType = project.getString("bidopentype");
		String openType = data.getString("opentype");
		// A local service instance that shadows the projectService field; it loads the project
		// with answerquestiontime and saves the step.
		IBidProjectService projectService = (IBidProjectService) new BidProjectServiceImpl();
		DynamicObject tempProject = projectService.getBidProjectAllById(projectId);
		Date answerQuestionTime = tempProject.getDate("answerquestiontime");
		// Times are compared as "yyyy-MM-dd HH:mm:ss" strings, which sort in the same order as the
		// times to the second. A current time before the answer time, or no answer time, gives
		// QUESTIONING; a current time after it gives ENDED. A time equal to the second leaves the
		// status as loaded.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		DynamicObject answer = BusinessDataServiceHelper.loadSingle(
				FormTypeConstants.getFormConstant("answerquestion", getClass()),
				"billstatus,realanswertime,modifytime,modifier,auditor,auditdate", new QFilter[] { qFilter });
		// Without an answer-question bill nothing changes, including the project step.
		if (null != answer) {
			if (!StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidOpenSelectType)) {
				if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenSelectType)
						&& StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
					{
						Date date = new Date();
						if (null == answerQuestionTime
								|| formatter.format(date).compareTo(formatter.format(answerQuestionTime)) < 0) {
							answer.set("billstatus", BillStatusEnum.QUESTIONING.getVal());
						}
						if (null != answerQuestionTime
								&& formatter.format(date).compareTo(formatter.format(answerQuestionTime)) > 0)
							answer.set("billstatus", BillStatusEnum.ENDED.getVal());
						// Clears the real answer time and the audit trail, then moves the
						// project's current step back to answer-question.
						answer.set("realanswertime", null);
						answer.set("modifytime", null);
						answer.set("modifier", null);
						answer.set("auditor", null);
						answer.set("auditdate", null);
						SaveServiceHelper.save(new DynamicObject[] { answer });
						projectService.saveCurrentBidStep(projectId,
								new BidStepEnum[] { BidStepEnum.BidAnswerQuestion });
					}
				}
				if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenSelectType)
						&& StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
					{
						Date date = new Date();
						if (null == answerQuestionTime
								|| formatter.format(date).compareTo(formatter.format(answerQuestionTime)) < 0) {
							answer.set("billstatus", BillStatusEnum.QUESTIONING.getVal());
						}
						if (null != answerQuestionTime
								&& formatter.format(date).compareTo(formatter.format(answerQuestionTime)) > 0)
							answer.set("billstatus", BillStatusEnum.ENDED.getVal());
						answer.set("realanswertime", null);
						answer.set("modifytime", null);
						answer.set("modifier", null);
						answer.set("auditor", null);
						answer.set("auditdate", null);
						SaveServiceHelper.save(new DynamicObject[] { answer });
						projectService.saveCurrentBidStep(projectId,
								new BidStepEnum[] { BidStepEnum.BidAnswerQuestion });
					}
				}
			} else {

				Date date = new Date();
				if (null == answerQuestionTime
						|| formatter.format(date).compareTo(formatter.format(answerQuestionTime)) < 0) {
					answer.set("billstatus", BillStatusEnum.QUESTIONING.getVal());
				}
				if (null != answerQuestionTime
						&& formatter.format(date).compareTo(formatter.format(answerQuestionTime)) > 0)
					answer.set("billstatus", BillStatusEnum.ENDED.getVal());
				answer.set("realanswertime", null);
				answer.set("modifytime", null);
				answer.set("modifier", null);
				answer.set("auditor", null);
				answer.set("auditdate", null);
				SaveServiceHelper.save(new DynamicObject[] { answer });
				projectService.saveCurrentBidStep(projectId, new BidStepEnum[] { BidStepEnum.BidAnswerQuestion });

			}
		}
	}

	/**
	 * After the transaction, confirmopen sends notices: a next-step message per bill and, when the
	 * project's bid mode includes evaluation, messages to the experts. isBidOpenConfirm is re-run
	 * over the whole batch each time, so experts are notified only when every bill in the batch
	 * has all its responsible members confirmed.
	 */
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] dataEntityArray = e.getDataEntities();
		if ("confirmopen".equals(key)) {
			NextStepSendMessage nextStepSendMessage = null;
			String appId = this.billEntityType.getAppId();
			for (DynamicObject dataEntity : dataEntityArray) {
				DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
				// Reloaded as "bid_project" so that bidmode, doctype and bidopentype can be read.
				bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
				nextStepSendMessage = new NextStepSendMessage();
				nextStepSendMessage.nextStepSendMessage(bidProject, BidStepEnum.BidOpen);
				DynamicObject bidMode = bidProject.getDynamicObject("bidmode");
				if ((Boolean) bidMode.get("bidevaluation")) {
					String docType = bidProject.getString("doctype");
					// A business-only document type goes through confirmOpenSendMessage, which
					// checks the "msg" parameter before the expert notice.
					if ("BUSSINESS".equals(docType)) {
						if (isBidOpenConfirm(dataEntityArray)) {
							confirmOpenSendMessage(dataEntity, bidProject);
						}
					} else {
						String bidOpenType = bidProject.getString("bidopentype");
						String openType = dataEntity.getString("opentype");
						// TECHBUSINESS notifies experts from either bill, BUSSINESSTECH only from
						// the business bill, and any other kind from any bill.
						if ("TECHBUSINESS".equals(bidOpenType)) {
							if (isBidOpenConfirm(dataEntityArray)) {
								sendMessageToProficients(dataEntity, bidProject, appId);
							}
						} else if ("BUSSINESSTECH".equals(bidOpenType)) {
							if ("BUSSINESS".equals(openType) && isBidOpenConfirm(dataEntityArray)) {
								sendMessageToProficients(dataEntity, bidProject, appId);
							}
						} else if (isBidOpenConfirm(dataEntityArray)) {
							sendMessageToProficients(dataEntity, bidProject, appId);
						}
					}
				}
			}
		}
	}

	/**
	 * Returns true when every responsible member on each bill's project has confirmed, counting
	 * the current user as confirmed. For each bill it builds the same status string as
	 * endOperationTransaction and searches it for the "not opened" text. An empty batch returns
	 * true, and the member string built here is not stored.
	 */
	public boolean isBidOpenConfirm(DynamicObject[] dataEntities) {
		boolean allConfirmed = true;
		Long id = null;
		DynamicObject project = null;
		Set<String> memberIdSet = null;
		for (DynamicObject obj : dataEntities) {
			id = obj.getLong("id");
			String openType = obj.getString("opentype");
			DynamicObject bidProject = obj.getDynamicObject("bidproject");
			String appId = getAppId(bidProject);
			DynamicObject now = this.bidOpenService.getBidOpenByIdAndType(id, appId);
			Long projectId = now.getLong("bidproject.id");
			project = this.bidProjectService.getBidProjectAllById(projectId);
			String userId = RequestContext.get().getUserId();
			// Confirmed ids are the stored comma-separated "member" list plus the current user;
			// for example, stored "1,2" and current user 3 give {1,2,3}.
			String member = now.getString("member");
			String openStatus = "";
			memberIdSet = new HashSet<>();
			memberIdSet.add(userId);
			if (member != null && !member.equals("")) {
				String[] members = member.split(",");
				for (int i = 0; i < members.length; i++) {
					memberIdSet.add(members[i]);
				}
				member = member + "," + userId;
			} else {
				member = userId;
			}
			// A member counts if their respbusiness contains the BidOpen code, or the
			// TechnicalOpen code on a technical bill, or the BusinessOpen code on a business bill.
			// Each counted member adds "name:opened" or "name:not opened", joined with commas.
			// Codes are matched as substrings of the whole field.
			DynamicObjectCollection memberEntityColl = project.getDynamicObjectCollection("memberentity");
			for (int i = 0; i < memberEntityColl.size(); i++) {
				DynamicObject entry = memberEntityColl.get(i);
				String respBusiness = entry.getString("respbusiness");
				if (respBusiness != null && respBusiness.contains(RespBusiness.BidOpen.getVal())) {
					DynamicObject user = entry.getDynamicObject("user");
					String memberUserId = user.get("id").toString();
					String memberUserName = user.get("name").toString();
					if (memberIdSet.contains(memberUserId)) {
						String str = String.format(
								ResManager.loadKDString("%s:已开标", "BidOpenOperationServicePlugIn_152",
										"scm-bid-opplugin", new Object[0]),
								memberUserName);
						memberUserName = str;
					} else {
						String str = String.format(
								ResManager.loadKDString("%s:未开标", "BidOpenOperationServicePlugIn_153",
										"scm-bid-opplugin", new Object[0]),
								memberUserName);
						memberUserName = str;
					}
					if (openStatus.equals("")) {
						openStatus = memberUserName;
					} else {
						openStatus = openStatus + "," + memberUserName;
					}
				} else if (respBusiness != null && respBusiness.contains(RespBusiness.TechnicalOpen.getVal())
						&& BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
					DynamicObject user = entry.getDynamicObject("user");
					String memberUserId = user.get("id").toString();
					String memberUserName = user.get("name").toString();
					if (memberIdSet.contains(memberUserId)) {
						String str = String.format(
								ResManager.loadKDString("%s:已开标", "BidOpenOperationServicePlugIn_152",
										"scm-bid-opplugin", new Object[0]),
								memberUserName);
						memberUserName = str;
					} else {
						String str = String.format(
								ResManager.loadKDString("%s:未开标", "BidOpenOperationServicePlugIn_153",
										"scm-bid-opplugin", new Object[0]),
								memberUserName);
						memberUserName = str;
					}
					if (openStatus.equals("")) {
						openStatus = memberUserName;
					} else {
						openStatus = openStatus + "," + memberUserName;
					}
				} else if (respBusiness != null && respBusiness.contains(RespBusiness.BusinessOpen.getVal())
						&& BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
					DynamicObject user = entry.getDynamicObject("user");
					String memberUserId = user.get("id").toString();
					String memberUserName = user.get("name").toString();
					if (memberIdSet.contains(memberUserId)) {
						String str = String.format(
								ResManager.loadKDString("%s:已开标", "BidOpenOperationServicePlugIn_152",
										"scm-bid-opplugin", new Object[0]),
								memberUserName);
						memberUserName = str;
					} else {
						String str = String.format(
								ResManager.loadKDString("%s:未开标", "BidOpenOperationServicePlugIn_153",
										"scm-bid-opplugin", new Object[0]),
								memberUserName);
						memberUserName = str;
					}
					if (openStatus.equals("")) {
						openStatus = memberUserName;
					} else {
						openStatus = openStatus + "," + memberUserName;
					}
				}
			}
			// Example: members A (id 1) and B (id 2) are both responsible, the stored list is "1"
			// and the current user is 3. The string shows B as not opened, so the result is false.
			if (openStatus
					.contains(ResManager.loadKDString("未开标", "BidOpenOperationServicePlugIn_2", "scm-bid-opplugin",
							new Object[0]))) {
				allConfirmed = false;
			}
		}
		return allConfirmed;
	}

	/**
	 * Checks the "msg" parameter for the current app before the expert notice;
	 * sendMessageToProficients checks it again.
	 */
	public void confirmOpenSendMessage(DynamicObject proObj, DynamicObject bidProject) {
		String appId = this.billEntityType.getAppId();
		boolean enable = SystemParamHelper.getSystemParameter(appId,
				OrgUnitHelper.ROOT_ORG_ID, "msg");
		if (!enable) {
			return;
		}
		sendMessageToProficients(proObj, bidProject, appId);
	}

	/**
	 * Sends one message per expert user about the confirmed open. Nothing is sent when the scene
	 * "comfiropenToExperter" has no notify types or the "msg" parameter is off.
	 */
	protected void sendMessageToProficients(DynamicObject proObj, DynamicObject bidProject, String appId) {
		String notifyTypes = MessageChannelUtil.getNotifyType("comfiropenToExperter", "bid_bidopen");
		if (StringUtils.isEmpty(notifyTypes)) {
			return;
		}

		boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg");
		// 取系统参数发送消息勾选项为否禁止消息
		if (!enable) {
			return;
		}

		HashMap<String, Object> param = new HashMap<>();
		// Experts are picked by the bill's open type: technical takes those marked
		// proficient_technical, business takes those marked proficient_commercial, and any other
		// type takes all of them.
		DynamicObjectCollection proficientColl = proObj.getDynamicObjectCollection("bidopen_proficient");
		String openType = proObj.getString("opentype");
		boolean isonlineeval = proObj.getBoolean("isonlineeval");
		Set<Long> proficientIds = new HashSet<>(proficientColl.size());
		for (int i = 0; i < proficientColl.size(); i++) {
			if ("TECHNICAL".equals(openType)) {
				DynamicObject proficient = proficientColl.get(i);
				if (proficient.getBoolean("proficient_technical")) {
					proficientIds.add(proficient.getDynamicObject("proficient").getLong("id"));
				}
			} else if ("BUSSINESS".equals(openType)) {
				DynamicObject proficient = proficientColl.get(i);
				if (proficient.getBoolean("proficient_commercial")) {
					proficientIds.add(proficient.getDynamicObject("proficient").getLong("id"));
				}
			} else {
				DynamicObject proficient = proficientColl.get(i);
				proficientIds.add(proficient.getDynamicObject("proficient").getLong("id"));
			}
		}
		QFilter qFilterid = new QFilter("id", "in", proficientIds.toArray());
		// Expert records are loaded ordered by id. Each record's proficientname user id becomes a
		// recipient, and records without a user are dropped.
		DynamicObject[] proficients = BusinessDataServiceHelper.load(appId + "_proficient", "id,proficientname",
				new QFilter[] { qFilterid }, "id");
		List<Long> proficientReceiveUserIds = new ArrayList<>();
		for (int i = 0; i < proficients.length; i++) {
			DynamicObject proficient = proficients[i];
			DynamicObject proficientName = proficient.getDynamicObject("proficientname");
			if (proficientName != null)
				proficientReceiveUserIds.add(proficientName.getLong("id"));
		}
		List<String> onlinePKids = new ArrayList<>();
		// For online evaluation, each evaluation record of these experts on this bill yields a
		// link to its form. Records are filtered by an evaltype matching the open type (all types
		// otherwise) and ordered by bidevaluator.
		if (isonlineeval) {
			if ("bid".equals(appId)) {
				param.put("formId", "bid_onlinebideval");
			} else {
				param.put("formId", "rebm_onlinebideval");
			}
			QFilter qFilter = new QFilter("bidevaluator", "in", proficientIds.toArray());
			QFilter qFilteropen = new QFilter("bidopenid", "=", proObj.getPkValue());
			QFilter qFiltert = new QFilter("evaltype", "=", "TECHNICAL");
			QFilter qFilterb = new QFilter("evaltype", "=", "BUSSINESS");
			QFilter qFilterm = new QFilter("evaltype", "=", "MULTI");
			DynamicObject[] onlinebidevals = null;
			if ("TECHNICAL".equals(openType)) {
				onlinebidevals = BusinessDataServiceHelper.load(appId + "_onlinebideval", "id",
						new QFilter[] { qFilter, qFilteropen, qFiltert }, "bidevaluator");
			} else if ("BUSSINESS".equals(openType)) {
				onlinebidevals = BusinessDataServiceHelper.load(appId + "_onlinebideval", "id",
						new QFilter[] { qFilter, qFilteropen, qFilterb }, "bidevaluator");
			} else {
				onlinebidevals = BusinessDataServiceHelper.load(appId + "_onlinebideval", "id",
						new QFilter[] { qFilter, qFilteropen }, "bidevaluator");
			}
			for (DynamicObject onlinebideval : onlinebidevals) {
				Long onid = onlinebideval.getLong("id");
				param.put("pkId", onid);
				List<String> urlParams = Arrays.asList(new String[] { "formId", "pkId" });
				if (urlParams != null && urlParams.size() > 0) {
					StringBuilder buf = new StringBuilder();
					// The link base is the "domain.contextUrl" system property with "{tenantCode}"
					// replaced by the current tenant; the property is expected to be set.
					String contentUrl = System.getProperty("domain.contextUrl");
					logger.info("First contentUrl---------------" + contentUrl);
					String tenantCode = RequestContext.get().getTenantCode();
					logger.info("tenantCode---------------" + tenantCode);
					contentUrl = contentUrl.replace("{tenantCode}", tenantCode);
					logger.info("Second contentUrl---------------" + contentUrl);
					buf.append(contentUrl);
					// Builds the query string from urlParams in order: the first parameter gets
					// "?" and later ones "&", for example "?formId=bid_onlinebideval&pkId=501".
					int urlParamIndex = 0;
					for (String urlParam : urlParams) {
						if (urlParamIndex == 0) {
							String temp = "?" + urlParam + "=" + param.get(urlParam);
							buf.append(temp);
						} else {
							String temp = "&" + urlParam + "=" + param.get(urlParam);
							buf.append(temp);
						}
						urlParamIndex++;
					}
					onlinePKids.add(buf.toString());
				}
			}
		}
		if (!proficientReceiveUserIds.isEmpty()) {
			for (int i = 0; i < proficientReceiveUserIds.size(); i++) {
				Long proficientReceiveUserId = proficientReceiveUserIds.get(i);
				MessageInfo messageProficientInfo = new MessageInfo();
				messageProficientInfo.setType("message");
				messageProficientInfo.setSenderId(Long.parseLong(RequestContext.get().getUserId()));
				messageProficientInfo.setSenderName(RequestContext.get().getUserName());
				messageProficientInfo.setUserIds(Collections.singletonList(proficientReceiveUserId));
				messageProficientInfo.setBizDataId((Long) proObj.getPkValue());
				messageProficientInfo.setEntityNumber("bid_bidopen");
				messageProficientInfo.setOperation("confirmopen");
				messageProficientInfo.setTitle(null);
				messageProficientInfo.setContent(null);
				messageProficientInfo.setTplScene("comfiropenToExperter");
				messageProficientInfo.setNotifyType(notifyTypes);
				// Links pair with users by position and are attached only when the counts match.
				// Experts are ordered by id and records by evaluator, so they line up when each
				// expert has one record and a user. Example: experts 10 and 20 with one record
				// each give link 0 to expert 10's user and link 1 to expert 20's user. Three
				// records for two users attach no link.
				if (isonlineeval && onlinePKids.size() == proficientReceiveUserIds.size()) {
					messageProficientInfo.setContentUrl(onlinePKids.get(i));
				}
				// Each user gets a separate message; title and content are left null, and the
				// template scene is named instead.
				MessageCenterServiceHelper.sendMessage(messageProficientInfo);
			}
		}
	}

	/**
	 * Updates the stored bill after the operation's own save. save resets the status to "A".
	 * confirmopen records the member's confirmation and, once everyone has confirmed, advances the
	 * project and syncs the paired bill. unaudit rolls the steps back, doaudit marks the bill as
	 * auditing, audit and unaudit move the open times between bill and project, and delete removes
	 * bid_biddark rows.
	 */
	@SdkDeprecated
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		Long id = null;
		MainEntityType type = null;
		DynamicObject project = null;
		if (StringUtils.equals(key, "save")) {
			for (DynamicObject obj : dataEntities) {
				id = obj.getLong("id");
				// The existence check uses the "bid_bidopen" entity for every app, while the
				// stored bill is loaded and saved under the app's own entity.
				boolean exists = QueryServiceHelper.exists("bid_bidopen", new QFilter[] { new QFilter("id", "=", id) });
				if (exists) {
					DynamicObject bidProject = obj.getDynamicObject("bidproject");
					String appId = getAppId(bidProject);
					DynamicObject now = this.bidOpenService.getBidOpenByIdAndType(id, appId);
					now.set("billstatus", "A");
					BusinessDataServiceHelper.save(
							EntityMetadataCache.getDataEntityType(appId + "_bidopen"), new Object[] { now });
				}
			}
		} else if (StringUtils.equals(key, "confirmopen")) {
			// Holds the projects whose next step was created. refreshMyTenderStatus reads it after
			// each bill, so it grows as the batch is processed.
			HashSet<Long> bidProjectIDSet = new HashSet<>();
			Set<String> memberIdSet = null;
			for (DynamicObject obj : dataEntities) {
				id = obj.getLong("id");
				String openType = obj.getString("opentype");
				DynamicObject bidProject = obj.getDynamicObject("bidproject");
				String appId = getAppId(bidProject);
				DynamicObject now = this.bidOpenService.getBidOpenByIdAndType(id, appId);
				Long projectId = now.getLong("bidproject.id");
				project = this.bidProjectService.getBidProjectAllById(projectId);
				type = EntityMetadataCache.getDataEntityType(appId + "_bidopen");
				String userId = RequestContext.get().getUserId();
				String member = now.getString("member");
				String openStatus = "";
				// Uses the same member matching as isBidOpenConfirm, but here the current user's
				// id is appended to the stored "member" string and saved: "1,2" with user 3
				// becomes "1,2,3". A user who confirms twice appears twice, which the set ignores.
				memberIdSet = new HashSet<>();
				memberIdSet.add(userId);
				if (member != null && !member.equals("")) {
					String[] members = member.split(",");
					for (int i = 0; i < members.length; i++) {
						memberIdSet.add(members[i]);
					}
					member = member + "," + userId;
				} else {
					member = userId;
				}
				DynamicObjectCollection memberEntityColl = project.getDynamicObjectCollection("memberentity");
				// Stays at OPEN unless the project is not single-open and a member is still "not
				// opened", which gives "P". A single-open project opens on the first confirmation.
				String billStatus = BillStatusEnum.OPEN.getVal();
				for (int i = 0; i < memberEntityColl.size(); i++) {
					DynamicObject entry = memberEntityColl.get(i);
					String respBusiness = entry.getString("respbusiness");
					if (respBusiness != null && respBusiness.contains(RespBusiness.BidOpen.getVal())) {
						DynamicObject user = entry.getDynamicObject("user");
						String memberUserId = user.get("id").toString();
						String memberUserName = user.get("name").toString();
						if (memberIdSet.contains(memberUserId)) {
							String str = String.format(
									ResManager.loadKDString("%s:已开标", "BidOpenOperationServicePlugIn_152",
											"scm-bid-opplugin", new Object[0]),
									memberUserName);
							memberUserName = str;
						} else {
							String str = String.format(
									ResManager.loadKDString("%s:未开标", "BidOpenOperationServicePlugIn_153",
											"scm-bid-opplugin", new Object[0]),
									memberUserName);
							memberUserName = str;
						}
						if (openStatus.equals("")) {
							openStatus = memberUserName;
						} else {
							openStatus = openStatus + "," + memberUserName;
						}
					} else if (respBusiness != null && respBusiness.contains(RespBusiness.TechnicalOpen.getVal())
							&& BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
						DynamicObject user = entry.getDynamicObject("user");
						String memberUserId = user.get("id").toString();
						String memberUserName = user.get("name").toString();
						if (memberIdSet.contains(memberUserId)) {
							String str = String.format(
									ResManager.loadKDString("%s:已开标", "BidOpenOperationServicePlugIn_152",
											"scm-bid-opplugin", new Object[0]),
									memberUserName);
							memberUserName = str;
						} else {
							String str = String.format(
									ResManager.loadKDString("%s:未开标", "BidOpenOperationServicePlugIn_153",
											"scm-bid-opplugin", new Object[0]),
									memberUserName);
							memberUserName = str;
						}
						if (openStatus.equals("")) {
							openStatus = memberUserName;
						} else {
							openStatus = openStatus + "," + memberUserName;
						}
					} else if (respBusiness != null && respBusiness.contains(RespBusiness.BusinessOpen.getVal())
							&& BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
						DynamicObject user = entry.getDynamicObject("user");
						String memberUserId = user.get("id").toString();
						String memberUserName = user.get("name").toString();
						if (memberIdSet.contains(memberUserId)) {
							String str = String.format(
									ResManager.loadKDString("%s:已开标", "BidOpenOperationServicePlugIn_152",
											"scm-bid-opplugin", new Object[0]),
									memberUserName);
							memberUserName = str;
						} else {
							String str = String.format(
									ResManager.loadKDString("%s:未开标", "BidOpenOperationServicePlugIn_153",
											"scm-bid-opplugin", new Object[0]),
									memberUserName);
							memberUserName = str;
						}
						if (openStatus.equals("")) {
							openStatus = memberUserName;
						} else {
							openStatus = openStatus + "," + memberUserName;
						}
					}
				}
				now.set("openstatus", openStatus);
				if (!bidProject.getBoolean("is_single_open"))
					if (openStatus.contains(
							ResManager.loadKDString("未开标", "BidOpenOperationServicePlugIn_2", "scm-bid-opplugin",
									new Object[0])))
						billStatus = "P";
				now.set("billstatus", billStatus);
				now.set("member", member);
				// Only the "O" status stamps the real open date.
				if ("O".equals(billStatus)) {
					now.set("realbidopendate", new Date());
				}
				// Saved here, so the loads of curOpenBill further down see the new status and
				// member list.
				SaveServiceHelper.save(type, new Object[] { now });
				// Runs once the bill is fully open. When decision is among the steps after
				// opening, the project advances only for a blank or union open kind, or for the
				// second half of a split opening. Otherwise it advances with steps[0] alone as the
				// current step. Advancing creates the next step, adds the bill's experts to the
				// project, rebuilds unstarted online evaluation data when isonlineeval is set, and
				// records the project in bidProjectIDSet.
				if (BillStatusEnum.OPEN.getVal().equals(billStatus)) {
					boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
					String bidOpenSelectType = project.getString("bidopentype");
					// steps is iterated without a null check, so a step after opening is expected
					// to be configured.
					BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(project, BidStepEnum.BidOpen);

					boolean isNextDecision = false;
					for (BidStepEnum step : steps) {
						if (BidStepEnum.BidDecision == step) {
							isNextDecision = true;
						}
					}
					if (isNextDecision) {
						if (StringUtils.isBlank(bidOpenSelectType)
								|| BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenSelectType)) {
							this.bidOpenService.createNextStep(project, BidStepEnum.BidOpen);
							this.bidProjectService.saveCurrentBidStep(now.getLong("bidproject.id"), steps);
							DynamicObjectCollection profis = obj.getDynamicObjectCollection("bidopen_proficient");
							for (DynamicObject profi : profis) {
								DynamicObject proficient = profi.getDynamicObject("proficient");
								Long profiId = proficient.getLong("id");
								this.proficientService.insertProficientProByIds(profiId, project);
							}
							boolean isOnlineEval = now.getBoolean("isonlineeval");

							// Unstarted online evaluations of the project are removed before
							// createByLastStep builds new ones.
							if (isOnlineEval) {
								deleteOnlineEvalUnStartedData(project);
								this.onlineBidEvalService.createByLastStep(project);
							}

							bidProjectIDSet.add(projectId);
						} else if (BidOpenSelectTypeEnum.TECHBUSINESS.getValue().equals(bidOpenSelectType)
								&& BidOpenTypeEnum.BUSSINESS.getValue().equals(openType)) {
							this.bidOpenService.createNextStep(project, BidStepEnum.BidOpen);
							this.bidProjectService.saveCurrentBidStep(now.getLong("bidproject.id"), steps);
							DynamicObjectCollection profis = obj.getDynamicObjectCollection("bidopen_proficient");
							for (DynamicObject profi : profis) {
								DynamicObject proficient = profi.getDynamicObject("proficient");
								Long profiId = proficient.getLong("id");
								this.proficientService.insertProficientProByIds(profiId, project);
							}
							boolean isOnlineEval = now.getBoolean("isonlineeval");

							if (isOnlineEval) {
								deleteOnlineEvalUnStartedData(project);
								this.onlineBidEvalService.createByLastStep(project);
							}

							bidProjectIDSet.add(projectId);
						} else if (BidOpenSelectTypeEnum.BUSSINESSTECH.getValue().equals(bidOpenSelectType)
								&& BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
							this.bidOpenService.createNextStep(project, BidStepEnum.BidOpen);
							this.bidProjectService.saveCurrentBidStep(now.getLong("bidproject.id"), steps);
							DynamicObjectCollection profis = obj.getDynamicObjectCollection("bidopen_proficient");
							for (DynamicObject profi : profis) {
								DynamicObject proficient = profi.getDynamicObject("proficient");
								Long profiId = proficient.getLong("id");
								this.proficientService.insertProficientProByIds(profiId, project);
							}
							boolean isOnlineEval = now.getBoolean("isonlineeval");

							if (isOnlineEval) {
								deleteOnlineEvalUnStartedData(project);
								this.onlineBidEvalService.createByLastStep(project);
							}

							bidProjectIDSet.add(projectId);
						}
					} else {
						// When decision is not among the next steps, only the first next step is
						// saved as current, even if more are configured.
						this.bidOpenService.createNextStep(project, BidStepEnum.BidOpen);
						this.bidProjectService.saveCurrentBidStep(now.getLong("bidproject.id"),
								new BidStepEnum[] { steps[0] });
						DynamicObjectCollection profis = obj.getDynamicObjectCollection("bidopen_proficient");
						for (DynamicObject profi : profis) {
							DynamicObject proficient = profi.getDynamicObject("proficient");
							Long profiId = proficient.getLong("id");
							this.proficientService.insertProficientProByIds(profiId, project);
						}
						boolean isOnlineEval = now.getBoolean("isonlineeval");

						if (isOnlineEval) {
							deleteOnlineEvalUnStartedData(project);
							this.onlineBidEvalService.createByLastStep(project);
						}

						bidProjectIDSet.add(projectId);
					}
					// Syncs the paired bill of a split opening, which is found through the project
					// by the other open type and a status that is not invalid; each case below
					// expects that bill to exist. curOpenBill is re-read from storage, so the
					// stored values are the ones copied.
					String openSelectType = obj.getString("bidproject.bidopentype");
					MainEntityType newOneType = EntityMetadataCache.getDataEntityType(appId + "_bidopen");
					// Technical bill in TECHBUSINESS order: the business bill takes the evaluation
					// settings, both weights and the supplier rows and details, which are copied
					// only when "enable" is off. It also loses the rows whose technical row is
					// invalid or untendered, and gets the bottom sections.
					if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openSelectType)) {
						if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
							QFilter qFilter = new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
							qFilter = qFilter.and(new QFilter("bidproject", "=", project.getPkValue()));
							qFilter = qFilter.and(
									new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
							DynamicObject tempOpen = QueryServiceHelper.queryOne(appId + "_bidopen", "id",
									new QFilter[] { qFilter });

							DynamicObject curOpenBill = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),
									obj.getDynamicObjectType());
							DynamicObject openBill = BusinessDataServiceHelper.loadSingle(
									tempOpen.getLong("id"), curOpenBill.getDynamicObjectType());

							DynamicObjectCollection sectionEntry = openBill.getDynamicObjectCollection("bidsection");
							DynamicObjectCollection curSectionEntry = curOpenBill
									.getDynamicObjectCollection("bidsection");

							openBill.set("evaluatedmethod", obj.getString("evaluatedmethod"));
							openBill.set("quotationscoresch", obj.get("quotationscoresch"));
							openBill.set("bidevaltemplate", obj.getString("bidevaltemplate"));
							openBill.set("isonlineeval", obj.getString("isonlineeval"));

							openBill.set("comweight", obj.get("comweight"));
							openBill.set("techweight", obj.get("techweight"));
							copyBidOpenSupplierEntryAndDetailEntry(appId, curSectionEntry, sectionEntry, newOneType,
									enable);
							updateSupplierIsinvalid(curSectionEntry, sectionEntry);
							resetBottomSection(curOpenBill, openBill);

							SaveServiceHelper.save(openBill.getDataEntityType(), new DynamicObject[] { openBill });
						} else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {

							// Business bill in TECHBUSINESS order: the technical bill gets only
							// the evaluation settings and the bottom sections.
							QFilter qFilter = new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue());
							qFilter = qFilter.and(new QFilter("bidproject", "=", project.getPkValue()));
							qFilter = qFilter.and(
									new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
							DynamicObject targeOpen = QueryServiceHelper.queryOne(appId + "_bidopen", "id",
									new QFilter[] { qFilter });

							DynamicObject curOpenBill = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),
									obj.getDynamicObjectType());
							DynamicObject targetOpenBill = BusinessDataServiceHelper.loadSingle(
									targeOpen.getLong("id"), curOpenBill.getDynamicObjectType());

							targetOpenBill.set("evaluatedmethod", obj.getString("evaluatedmethod"));
							targetOpenBill.set("quotationscoresch", obj.getString("quotationscoresch"));
							targetOpenBill.set("bidevaltemplate", obj.getString("bidevaltemplate"));
							targetOpenBill.set("isonlineeval", obj.getString("isonlineeval"));
							resetBottomSection(curOpenBill, targetOpenBill);
							SaveServiceHelper.save(new DynamicObject[] { targetOpenBill });
						}
					} else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), openSelectType)) {
						if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {

							// Business bill in BUSSINESSTECH order: the technical bill gets the
							// settings, the supplier copy and the bottom sections, but no weights
							// and no invalid-row removal.
							QFilter qFilter = new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue());
							qFilter = qFilter.and(new QFilter("bidproject", "=", project.getPkValue()));
							qFilter = qFilter.and(
									new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
							DynamicObject tempOpen = QueryServiceHelper.queryOne(appId + "_bidopen", "id",
									new QFilter[] { qFilter });

							DynamicObject curOpenBill = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),
									obj.getDynamicObjectType());
							DynamicObject openBill = BusinessDataServiceHelper.loadSingle(
									tempOpen.getLong("id"), curOpenBill.getDynamicObjectType());
							DynamicObjectCollection sectionEntry = openBill.getDynamicObjectCollection("bidsection");
							DynamicObjectCollection curSectionEntry = curOpenBill
									.getDynamicObjectCollection("bidsection");

							openBill.set("evaluatedmethod", obj.getString("evaluatedmethod"));
							openBill.set("quotationscoresch", obj.getString("quotationscoresch"));
							openBill.set("bidevaltemplate", obj.getString("bidevaltemplate"));
							openBill.set("isonlineeval", obj.getString("isonlineeval"));

							copyBidOpenSupplierEntryAndDetailEntry(appId, curSectionEntry, sectionEntry, newOneType,
									enable);
							resetBottomSection(curOpenBill, openBill);
							BusinessDataServiceHelper.save(openBill.getDataEntityType(),
									new DynamicObject[] { openBill });
						} else if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
							// Technical bill in BUSSINESSTECH order: only the bottom sections are
							// copied.
							QFilter qFilter = new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue());
							qFilter = qFilter.and(new QFilter("bidproject", "=", project.getPkValue()));
							qFilter = qFilter.and(
									new QFilter("billstatus", "!=", BillStatusEnum.INVALIDXX.getVal()));
							DynamicObject targetOpen = QueryServiceHelper.queryOne(appId + "_bidopen", "id",
									new QFilter[] { qFilter });
							DynamicObject curOpenBill = BusinessDataServiceHelper.loadSingle(obj.getPkValue(),
									obj.getDynamicObjectType());
							DynamicObject targetOpenBill = BusinessDataServiceHelper.loadSingle(
									targetOpen.getLong("id"), curOpenBill.getDynamicObjectType());
							resetBottomSection(curOpenBill, targetOpenBill);
							BusinessDataServiceHelper.save(targetOpenBill.getDataEntityType(),
									new DynamicObject[] { targetOpenBill });
						}
					}
				}
				// Runs for every bill, including bills left at status "P"; the set holds only the
				// projects advanced so far in this batch.
				refreshMyTenderStatus(bidProjectIDSet, dataEntities, billStatus);
				//更新供应商是否逾期未投标
				updateSupplierDetailUntenStatus(now);
				// Saves now again to store the untender marks set by the call above.
				SaveServiceHelper.save(new DynamicObject[] { now });
				// Finally, the project's current steps are replaced with those that
				// BidProjectQueryUtil returns for this project, after all the step saves above.
				BidStepEnum[] bidStepEnums = BidProjectQueryUtil.filterClarificaitonArr(projectId);
				this.projectService.saveCurrentBidStep(projectId, bidStepEnums);
			}
		} else if (StringUtils.equals(key, "unaudit")) {
			// Undoes an audit. It deletes unstarted records of the steps after opening, and of
			// online evaluation when that is on, and reopens answer-question when it comes
			// directly before opening. It then restores the project's three open times from the
			// bill's lbidopentime, ltechopenbidtime and lbusopenbidtime.
			for (DynamicObject obj : dataEntities) {
				id = obj.getLong("id");
				DynamicObject bidProject = obj.getDynamicObject("bidproject");
				String appId = getAppId(bidProject);
				DynamicObject now = this.bidOpenService.getBidOpenByIdAndType(id, appId);
				project = this.bidProjectService.getBidProjectAllById(now.getLong("bidproject.id"));
				this.bidOpenService.deleteNextStepUnStarted(project, BidStepEnum.BidOpen);

				boolean isOnlineEval = now.getBoolean("isonlineeval");

				if (isOnlineEval) {
					this.onlineBidEvalService.deleteNextStepUnStarted(project);
				}

				long projectId = project.getLong("id");
				BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(project,
						BidStepEnum.BidAnswerQuestion);
				if (null != nextStep && BidStepEnum.BidOpen == nextStep[0]) {
					changeAnswerQuesStatus(project, obj, projectId);
				}

				project.set("bidopentime", obj.get("lbidopentime"));
				project.set("techopenbidtime", obj.get("ltechopenbidtime"));
				project.set("busopenbidtime", obj.get("lbusopenbidtime"));

				SaveServiceHelper.update(project);
			}
		} else if (StringUtils.equals(key, "doaudit")) {
			// doaudit only sets the stored bill to AUDITING.
			for (DynamicObject obj : dataEntities) {
				id = (Long) obj.getPkValue();
				DynamicObject bidProject = obj.getDynamicObject("bidproject");
				String appId = getAppId(bidProject);
				DynamicObject now = this.bidOpenService.getBidOpenByIdAndType(id, appId);
				type = EntityMetadataCache.getDataEntityType(appId + "_bidopen");
				now.set("billstatus", BillStatusEnum.AUDITING.getVal());
				BusinessDataServiceHelper.save(type, new Object[] { now });
			}
		} else if (StringUtils.equalsIgnoreCase(key, "audit")) {
			// Copies the bill's three open times onto the project, while unaudit puts back the "l"
			// fields instead. The key is compared ignoring case.
			for (DynamicObject obj : dataEntities) {
				DynamicObject bidProject = obj.getDynamicObject("bidproject");
				DynamicObject bidproject = BusinessDataServiceHelper.loadSingle(
						FormTypeConstants.getFormConstant("project", getClass()),
						"bidopentime,techopenbidtime,busopenbidtime",
						new QFilter[] { new QFilter("id", "=", bidProject.getPkValue()) });
				bidproject.set("bidopentime", obj.get("bidopentime"));
				bidproject.set("techopenbidtime", obj.get("techopenbidtime"));
				bidproject.set("busopenbidtime", obj.get("busopenbidtime"));
				SaveServiceHelper.update(bidproject);
			}
		}
		// Separate from the chain above: after a delete, the bid_biddark rows linked to the bill
		// are removed and saveBidOpen is called for the project with false.
		if (StringUtils.equals("delete", key)) {
			for (DynamicObject obj : dataEntities) {
				DynamicObject bidProject = obj.getDynamicObject("bidproject");
				Long projectId = (Long) bidProject.getPkValue();
				DeleteServiceHelper.delete("bid_biddark", new QFilter[] {
						new QFilter("bidopen", "=", obj.getPkValue()) });
				this.bidOpenService.saveBidOpen(projectId, false);
			}
		}
	}

	/**
	 * Removes rows from the target bill's supplier entries when the current bill's row for the
	 * same section name and supplier is invalid or did not tender. Target rows with no counterpart
	 * stay. In the TECHBUSINESS sync with "enable" on, the supplier copy is skipped, so this is
	 * the only filter applied to the business bill.
	 */
	public void updateSupplierIsinvalid(DynamicObjectCollection curSectionEntry,
										DynamicObjectCollection sectionEntry) {

		// Keyed by section name and supplier pk. Sections with an empty name are ignored on both
		// sides, and a later duplicate key replaces an earlier one.
		Table<String, Object, DynamicObject> invalidMap = HashBasedTable.create();
		curSectionEntry.stream().forEach(row -> {
			String sectionname = row.getString("sectionname");
			if (StringUtils.isEmpty(sectionname)) {
				return;
			}
			DynamicObjectCollection supplierEntrys = row.getDynamicObjectCollection("supplierentry");
			supplierEntrys.forEach(subRow -> {
				DynamicObject supplier = subRow.getDynamicObject("supplier");
				if (supplier != null) {
					invalidMap.put(sectionname, supplier.getPkValue(), subRow);
				}
			});
		});

		sectionEntry.forEach(row -> {
			String sectionname = row.getString("sectionname");
			if (StringUtils.isEmpty(sectionname)) {
				return;
			}
			// Pks are gathered first and removed afterwards, so the collection is not changed
			// while forEach walks it.
			List<Object> removeIdList = new ArrayList<>();
			DynamicObjectCollection supplierEntrys = row.getDynamicObjectCollection("supplierentry");
			supplierEntrys.forEach(subRow -> {
				DynamicObject supplier = subRow.getDynamicObject("supplier");
				if (supplier != null) {
					DynamicObject tSubRow = invalidMap.get(sectionname, supplier.getPkValue());
					if (tSubRow != null) {
						if (tSubRow.getBoolean("supplier_isinvalid") || !tSubRow.getBoolean("supplier_istender")) {
							removeIdList.add(subRow.getPkValue());
						}
					}
				}
			});

			supplierEntrys.removeIf(subRow -> removeIdList.contains(subRow.getPkValue()));
		});

	}

	/**
	 * Replaces the target bill's bottom sections with copies of the current bill's, matched by
	 * botsectionname, and sets the target's baseprice to the total finalauditamount copied.
	 * Example: section A with 100 and 50 and section B with 30 give 180.
	 */
	public static void resetBottomSection(DynamicObject curOpenBill, DynamicObject targetOpen) {
		DynamicObjectCollection targetBottomSectionEntryCol = targetOpen.getDynamicObjectCollection("bottomsection");
		DynamicObjectCollection curOpenBottomSectionSectionEntryCol = curOpenBill
				.getDynamicObjectCollection("bottomsection");
		// App prefix from the bill's entitytypeid; "rebm" also copies the list and resource
		// fields.
		String appId = (curOpenBill.getString("entitytypeid").split("_"))[0];
		// The target sections are cleared and rebuilt, one per source section with only its name
		// set; the next loop fills in the entries.
		targetBottomSectionEntryCol.clear();
		BigDecimal basePrice = BigDecimal.ZERO;
		for (DynamicObject sourceBottomSectionSectionEntry : curOpenBottomSectionSectionEntryCol) {
			DynamicObject tempBottomSectionEntry = targetBottomSectionEntryCol.addNew();
			tempBottomSectionEntry.set("botsectionname", sourceBottomSectionSectionEntry.get("botsectionname"));
		}
		// Each source section fills every target section of the same name, so with unique names
		// each pair is visited once. basePrice keeps counting across sections and is written after
		// each one, so the last write holds the total. A bill with no bottom sections leaves
		// baseprice as it was.
		for (DynamicObject sourceBottomSectionSectionEntry : curOpenBottomSectionSectionEntryCol) {
			String curSectionName = sourceBottomSectionSectionEntry.getString("botsectionname");
			for (DynamicObject tempBottomSectionEntry : targetBottomSectionEntryCol) {
				String sectionName = tempBottomSectionEntry.getString("botsectionname");
				if (!StringUtils.equals(curSectionName, sectionName))
					continue;
				DynamicObjectCollection supplierEntry = tempBottomSectionEntry
						.getDynamicObjectCollection("bottomentry");
				DynamicObjectCollection sourceSupplierEntry = sourceBottomSectionSectionEntry
						.getDynamicObjectCollection("bottomentry");
				supplierEntry.clear();
				DynamicObject supplierEntryRow;
				for (DynamicObject curSupplierEntryRow : sourceSupplierEntry) {
					supplierEntryRow = supplierEntry.addNew();
					supplierEntryRow.set("botpurentrycontent", curSupplierEntryRow.get("botpurentrycontent"));
					supplierEntryRow.set("botpurentryproject", curSupplierEntryRow.get("botpurentryproject"));
					supplierEntryRow.set("botmaterialid", curSupplierEntryRow.get("botmaterialid"));
					supplierEntryRow.set("botmaterialdes", curSupplierEntryRow.get("botmaterialdes"));
					supplierEntryRow.set("botcontrolamount", curSupplierEntryRow.get("botcontrolamount"));
					supplierEntryRow.set("botcontrolvat", curSupplierEntryRow.get("botcontrolvat"));
					supplierEntryRow.set("botctrlamtexceptvat", curSupplierEntryRow.get("botctrlamtexceptvat"));
					supplierEntryRow.set("declareamount", curSupplierEntryRow.get("declareamount"));
					supplierEntryRow.set("finalauditamount", curSupplierEntryRow.get("finalauditamount"));
					supplierEntryRow.set("botqty", curSupplierEntryRow.get("botqty"));
					supplierEntryRow.set("planamount", curSupplierEntryRow.get("planamount"));
					supplierEntryRow.set("nottaxplanamount", curSupplierEntryRow.get("nottaxplanamount"));
					basePrice = basePrice.add(curSupplierEntryRow.getBigDecimal("finalauditamount"));
					if (StringUtils.equals("rebm", appId)) {
						supplierEntryRow.set("botlistnumber", curSupplierEntryRow.get("botlistnumber"));
						supplierEntryRow.set("botlistname", curSupplierEntryRow.get("botlistname"));
						supplierEntryRow.set("botresourceitem", curSupplierEntryRow.get("botresourceitem"));
					}
				}
			}
			targetOpen.set("baseprice", basePrice);
		}
	}

	/**
	 * Copies supplier rows and detail rows from the current bill's sections into the same-named
	 * sections of the paired bill, replacing what was there. With "enable" on, nothing is copied.
	 * New rows are built from newOneType, the app's bidopen metadata.
	 */
	public void copyBidOpenSupplierEntryAndDetailEntry(String appId, DynamicObjectCollection curSectionEntry,
													   DynamicObjectCollection sectionEntry, MainEntityType newOneType, boolean enable) {
		if (!enable) {
			for (int i = 0; i < curSectionEntry.size(); i++) {
				DynamicObject curSectionEntryRow = curSectionEntry.get(i);
				String curSectionName = curSectionEntryRow.getString("sectionname");
				for (DynamicObject sectionEntryRow : sectionEntry) {
					String sectionName = sectionEntryRow.getString("sectionname");
					if (!StringUtils.equals(curSectionName, sectionName))
						continue;
					DynamicObjectCollection supplierEntry = sectionEntryRow
							.getDynamicObjectCollection("supplierentry");
					DynamicObjectCollection curSupplierEntry = curSectionEntryRow
							.getDynamicObjectCollection("supplierentry");
					supplierEntry.clear();
					DynamicObject supplier;
					for (DynamicObject curSupplierEntryRow : curSupplierEntry) {
						DynamicObject supplierEntryRow = new DynamicObject(
								(DynamicObjectType) newOneType.getAllEntities().get("supplierentry"));
						boolean isTender = curSupplierEntryRow.getBoolean("supplier_istender");
						boolean isInvalid = curSupplierEntryRow.getBoolean("supplier_isinvalid");
						supplier = curSupplierEntryRow.getDynamicObject("supplier");
						// Only rows that tendered, are not invalid and have a supplier are copied.
						// Each copy gets a fresh id from ID.genLongId and keeps its seq.
						if (!isTender || isInvalid || supplier == null)
							continue;
						Long supId = ID.genLongId();
						supplierEntryRow.set("id", supId);
						supplierEntryRow.set("seq", curSupplierEntryRow.get("seq"));
						supplierEntryRow.set("supplier", curSupplierEntryRow.getDynamicObject("supplier"));
						supplierEntryRow.set("suppliercontact", curSupplierEntryRow.getString("suppliercontact"));
						supplierEntryRow.set("contactphone", curSupplierEntryRow.getString("contactphone"));
						supplierEntryRow.set("supplier_deposittype",
								curSupplierEntryRow.getString("supplier_deposittype"));
						supplierEntryRow.set("supplier_deposit",
								curSupplierEntryRow.getBigDecimal("supplier_deposit"));
						supplierEntryRow.set("supplier_istender", curSupplierEntryRow.getBoolean("supplier_istender"));
						supplierEntryRow.set("supplier_tenderdate",
								curSupplierEntryRow.getDate("supplier_tenderdate"));
						supplierEntryRow.set("supplier_manager", curSupplierEntryRow.getString("supplier_manager"));
						supplierEntryRow.set("supplier_workday", curSupplierEntryRow.getInt("supplier_workday"));
						// Attachments are re-linked through copyAttach, so the new rows point at
						// the same file objects.
						copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_techattach"),
								curSupplierEntryRow.getDynamicObjectCollection("supplier_techattach"));
						copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_comattach"),
								curSupplierEntryRow.getDynamicObjectCollection("supplier_comattach"));
						copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_tenattach"),
								curSupplierEntryRow.getDynamicObjectCollection("supplier_tenattach"));
						copyAttach(supplierEntryRow.getDynamicObjectCollection("supplier_otherattach"),
								curSupplierEntryRow.getDynamicObjectCollection("supplier_otherattach"));
						supplierEntryRow.set("supplier_tenderprice",
								curSupplierEntryRow.getBigDecimal("supplier_tenderprice"));
						supplierEntryRow.set("supplier_taxrate", curSupplierEntryRow.getBigDecimal("supplier_taxrate"));
						supplierEntryRow.set("supplier_pricevat",
								curSupplierEntryRow.getBigDecimal("supplier_pricevat"));
						supplierEntryRow.set("supplier_exceptvat",
								curSupplierEntryRow.getBigDecimal("supplier_exceptvat"));
						supplierEntryRow.set("supplier_rate", curSupplierEntryRow.getBigDecimal("supplier_rate"));
						supplierEntryRow.set("supplier_revokebidnumber",
								curSupplierEntryRow.getInt("supplier_revokebidnumber"));
						supplierEntryRow.set("supplier_ip", curSupplierEntryRow.getString("supplier_ip"));
						supplierEntryRow.set("isnew", curSupplierEntryRow.getString("isnew"));
						supplierEntryRow.set("isfromproject", curSupplierEntryRow.getString("isfromproject"));
						supplierEntryRow.set("supplier_isfrombackbid",
								curSupplierEntryRow.getString("supplier_isfrombackbid"));
						supplierEntryRow.set("supplier_illustration",
								curSupplierEntryRow.getString("supplier_illustration"));
						supplierEntryRow.set("supplier_isinvalid",
								curSupplierEntryRow.getBoolean("supplier_isinvalid"));
						supplierEntryRow.set("supplier_invalidreason",
								curSupplierEntryRow.getString("supplier_invalidreason"));
						supplierEntryRow.set("supplier_comment", curSupplierEntryRow.getString("supplier_comment"));
						supplierEntry.add(supplierEntryRow);
					}
					DynamicObjectCollection curSupplierDetail = curSectionEntryRow
							.getDynamicObjectCollection("supplierdetail");
					DynamicObjectCollection supplierDetail = sectionEntryRow
							.getDynamicObjectCollection("supplierdetail");
					// Detail rows are cleared and copied in full, with no tender or invalid
					// filter.
					supplierDetail.clear();
					for (DynamicObject curSupplierDetailRow : curSupplierDetail) {
						DynamicObject supplierDetailRow = new DynamicObject(
								(DynamicObjectType) newOneType.getAllEntities().get("supplierdetail"));

						supplierDetailRow.set("seq", curSupplierDetailRow.get("seq"));
						supplierDetailRow.set("pursupplier", curSupplierDetailRow.getDynamicObject("pursupplier"));
						supplierDetailRow.set("purentrycontent", curSupplierDetailRow.getString("purentrycontent"));
						supplierDetailRow.set("purentryproject",
								curSupplierDetailRow.getDynamicObject("purentryproject"));
						supplierDetailRow.set("materialid", curSupplierDetailRow.getDynamicObject("materialid"));
						supplierDetailRow.set("materialdes", curSupplierDetailRow.getString("materialdes"));
						supplierDetailRow.set("qty", curSupplierDetailRow.getBigDecimal("qty"));
						supplierDetailRow.set("inclutaxprice", curSupplierDetailRow.getBigDecimal("inclutaxprice"));
						supplierDetailRow.set("inclutaxamount", curSupplierDetailRow.getBigDecimal("inclutaxamount"));
						supplierDetailRow.set("bd_taxrate", curSupplierDetailRow.get("bd_taxrate"));
						supplierDetailRow.set("taxrate", curSupplierDetailRow.getBigDecimal("taxrate"));
						supplierDetailRow.set("taxamount", curSupplierDetailRow.getBigDecimal("taxamount"));
						supplierDetailRow.set("excepttaxamount", curSupplierDetailRow.getBigDecimal("excepttaxamount"));
						supplierDetailRow.set("costrate", curSupplierDetailRow.getBigDecimal("costrate"));
						if (StringUtils.equals("rebm", appId)) {
							supplierDetailRow.set("listnumber", curSupplierDetailRow.get("listnumber"));
							supplierDetailRow.set("listname", curSupplierDetailRow.get("listname"));
							supplierDetailRow.set("resourceitem", curSupplierDetailRow.get("resourceitem"));
						}
						supplierDetail.add(supplierDetailRow);
					}
				}
			}
		}
	}

	/**
	 * Appends one row per old attachment, pointing at the same fbasedataid. newAttachFiles is not
	 * cleared first, so it is expected to be empty, as it is on a new row.
	 */
	protected void copyAttach(DynamicObjectCollection newAttachFiles, DynamicObjectCollection oldAttachFiles) {
		oldAttachFiles.stream().forEach(item -> {
			DynamicObject inviteAttach = newAttachFiles.addNew();
			inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
		});
	}

	static {
		// Creates the logger used in sendMessageToProficients.
		logger = LogFactory.getLog(BidOpenOperationServicePlugIn.class);
	}

	/**
	 * Checks before the operation runs. An added error blocks that entity. Some checks end the
	 * checks of that entity, and the next entity is checked.
	 */
	public class ValidatorForBidOpen extends AbstractValidator {
		/**
		 * Set by onAddValidators to the bill type's app id and read only by the submit branch; the
		 * first loop's local appId shadows it.
		 */
		protected String appId = "";

		/**
		 * Branches on the operation key, and several of the if statements can apply to one key.
		 * For example, submit passes the shared invitation and publish checks, the submit checks
		 * and the re-back check at the end. Errors are collected per bill, and continue ends that
		 * bill's checks.
		 */
		public void validate() {
			String key = getOperateKey();
			ExtendedDataEntity[] dataEntities = getDataEntities();
			DynamicObject project = null;
			Long projectId = null;
			// Shared checks for save, audit, submit, unsubmit and unaudit. A bill is blocked when
			// SupplierInvitationUtil.existAgainSupplierInvitation is true for its invitation id
			// (an id of "0" is not checked), or when any publish bill of the project has a status
			// other than C, X, P or J.
			if (StringUtils.equals(key, "save") || StringUtils.equals(key, "audit")
					|| StringUtils.equals(key, "submit") || StringUtils.equals(key, "unsubmit")
					|| StringUtils.equals(key, "unaudit")) {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject data = dataEntity.getDataEntity();
					// App prefix from the bill's own entity name; for example, "rebm_bidopen"
					// gives "rebm".
					String appId = data.getDataEntityType().getName().split("_")[0];
					DynamicObject bidproject = (DynamicObject) dataEntity.getValue("bidproject");
					QFilter qFilter = new QFilter("bidproject.id", "=", bidproject.getLong("id"));
					String supplierInvitationId = data.getString("supplierinvitationid");
					if (!"0".equals(supplierInvitationId)
							&& SupplierInvitationUtil.existAgainSupplierInvitation(supplierInvitationId)) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("存在修订中状态的增补入围单，请先处理完成后，再进行后续业务操作。",
										"BidOpenOperationServicePlugIn_130", "scm-bid-opplugin", new Object[0]));
						continue;
					}
					DynamicObject[] bidpublish = BusinessDataServiceHelper.load(appId + "_bidpublish", "billstatus",
							qFilter.toArray());
					for (int i = 0; i < bidpublish.length; i++) {
						String billstatus = bidpublish[i].getString("billstatus");
						// At most one message per bill: break stops at the first publish bill
						// outside those statuses.
						if (!billstatus.equals("C") && !billstatus.equals("X") && !billstatus.equals("P")
								&& !billstatus.equals("J")) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。",
											"BidOpenOperationServicePlugIn_76", "scm-bid-opplugin", new Object[0]));
							break;
						}
					}
				}
			}
			// A bill at "O" gets only the first message, because the second check excludes "O".
			// Any status other than "C" or "O" gets the second message.
			if (StringUtils.equals("unaudit", key)) {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject bidPublish = dataEntity.getDataEntity();
					Object billStatus = bidPublish.get("billstatus");
					if (billStatus.equals("O")) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("已确认开标，不允许反审核。", "BidOpenOperationServicePlugIn_77",
										"scm-bid-opplugin", new Object[0]));
					}
					if (!billStatus.equals("C") && !billStatus.equals("O")) {
						addErrorMessage(dataEntity, ResManager.loadKDString("请先提交审核。",
								"BidOpenOperationServicePlugIn_78", "scm-bid-opplugin", new Object[0]));
					}
				}
			} else if (StringUtils.equals("save", key)) {
				// save requires the project's bid documents to be audited, as checkDocumentAudited
				// reports.
				for (ExtendedDataEntity dataEntity : dataEntities) {
					project = (DynamicObject) dataEntity.getValue("bidproject");
					projectId = project.getLong("id");
					if (!BidOpenOperationServicePlugIn.this.documentService.checkDocumentAudited(projectId)) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("当前记录存在未审批的标书编制，不允许保存。",
										"BidOpenOperationServicePlugIn_79", "scm-bid-opplugin", new Object[0]));
					}
				}
			} else if (StringUtils.equals("submit", key)) {
				// "enable" is read here through the app number given by onAddValidators and
				// defaults to false when unset. When it is true, validatePrice checks no rows.
				String app = BizAppServiceHelp.getAppIdByAppNumber(this.appId);
				Object enableObj = SystemParamServiceHelper.getSystemParameter("", app, "02",
						OrgUnitHelper.getRootOrgId(), "enable");
				boolean enable = (enableObj != null) ? (Boolean) enableObj : false;
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject data = dataEntity.getDataEntity();
					project = data.getDynamicObject("bidproject");
					projectId = project.getLong("id");
					String openType = data.getString("opentype");
					String docType = project.getString("doctype");
					boolean isRateBidding = project.getBoolean("isratebidding");
					boolean isEmptySupplier = false;
					DynamicObjectCollection bidSections = (DynamicObjectCollection) dataEntity.getValue("bidsection");
					BigDecimal billTechWeight = data.getBigDecimal("techweight");
					BigDecimal billComWeight = data.getBigDecimal("comweight");
					// isMulti only decides whether price messages name the section.
					Boolean isMulti = project.getBoolean("enablemultisection");
					if (!BidOpenOperationServicePlugIn.this.documentService.checkDocumentAudited(projectId)) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("当前记录存在未审批的标书编制，不允许提交。",
										"BidOpenOperationServicePlugIn_80", "scm-bid-opplugin", new Object[0]));
						continue;
					}

					DynamicObject bidProject = data.getDynamicObject("bidproject");
					Boolean bidBottomMake = bidProject.getBoolean("bidbottommake");
					// With bid bottom making on, at least one bottom-make bill at status "C" is
					// required. Unlike the document check, this error does not end the bill's
					// checks.
					if (bidBottomMake) {
						boolean isAudit = checkIsAuditBottomMake(bidProject);
						if (!isAudit) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("存在进行中状态的标底编制单，请先处理完成后，再进行后续业务操作。",
											"BidOpenOperationServicePlugIn_125", "scm-bid-opplugin", new Object[0]));
						}
					}


					// Each weight must lie between 0 and 100 inclusive. Where the sum check
					// further down applies, techweight plus comweight must also equal 1, so 0.6
					// and 0.4 pass both checks while 60 and 40 fail the second.
					if (billTechWeight.doubleValue() < 0.0D) {
						addErrorMessage(dataEntity, ResManager.loadKDString("当前记录“技术标权重”<0，不允许提交。",
								"BidOpenOperationServicePlugIn_83", "scm-bid-opplugin", new Object[0]));
					} else if (billTechWeight.doubleValue() > 100.0D) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("当前记录”技术标权重“>100，不允许提交。",
										"BidOpenOperationServicePlugIn_84", "scm-bid-opplugin", new Object[0]));
					}
					if (billComWeight.doubleValue() < 0.0D) {
						addErrorMessage(dataEntity, ResManager.loadKDString("当前记录“商务标权重”<0，不允许提交。",
								"BidOpenOperationServicePlugIn_85", "scm-bid-opplugin", new Object[0]));
					} else if (billComWeight.doubleValue() > 100.0D) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("当前记录”商务标权重“>100，不允许提交。",
										"BidOpenOperationServicePlugIn_86", "scm-bid-opplugin", new Object[0]));
					}
					// Deposit checks run only when the project charges at the "openproject" stage.
					String chargingstage = bidProject.getString("chargingstage");
					if (StringUtils.equals("openproject", chargingstage)) {
						validateCharge(dataEntity);
					}
					// Every section is price-checked, and one empty section anywhere is enough for
					// the empty-supplier error.
					for (DynamicObject section : bidSections) {
						DynamicObjectCollection suppliers = section.getDynamicObjectCollection("supplierentry");
						if (suppliers.size() == 0)
							isEmptySupplier = true;
						validatePrice(dataEntity, isMulti, section, suppliers, isRateBidding, enable);
					}
					if (isEmptySupplier) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("当前记录存在标段供应商为空，不允许提交。",
										"BidOpenOperationServicePlugIn_87", "scm-bid-opplugin", new Object[0]));
					}
					DynamicObjectCollection proficients = (DynamicObjectCollection) dataEntity
							.getValue("bidopen_proficient");
					// The expert and evaluation-item checks apply only when the project's steps
					// include evaluation.
					Boolean isEvaluation = BidStepInteractiveHelper.checkContainStep(projectId,BidStepEnum.BidEvaluation);
					String evaluatedmethod = dataEntity.getValue("evaluatedmethod").toString();
					if (isEvaluation) {
						// Having no experts gives an error, and each expert must also be marked
						// technical, commercial or both.
						if (((proficients == null) || (proficients.size() == 0))
								&& isEvaluation)
							addErrorMessage(dataEntity,
									ResManager.loadKDString("当前记录“评标专家”为空，不允许提交。",
											"BidOpenOperationServicePlugIn_88", "scm-bid-opplugin", new Object[0]));
						if ((proficients != null) && (proficients.size() > 0)) {
							Boolean hasExpertWithoutContent = false;
							for (DynamicObject proficient : proficients) {
								Boolean isTech = proficient.getBoolean("proficient_technical");
								Boolean isCom = proficient.getBoolean("proficient_commercial");
								if ((!isTech) && (!isCom)) {
									hasExpertWithoutContent = true;
								}
							}
							if (hasExpertWithoutContent) {
								addErrorMessage(dataEntity,
										ResManager.loadKDString("存在未设置评标内容的专家分录，不允许提交。",
												"BidOpenOperationServicePlugIn_89", "scm-bid-opplugin", new Object[0]));
							}
						}
						DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity
								.getValue("entryentity");
						// With online evaluation and an evaluatedmethod other than "1", the
						// evaluation items are checked; otherwise the weight sum check runs.
						boolean isonlineeval = (Boolean) dataEntity.getValue("isonlineeval");
						if ((isonlineeval) && (!StringUtils.equals("1", evaluatedmethod))) {
							// Having no evaluation item groups ends this bill's checks, including
							// the open-order and answer checks below.
							if ((entryentity == null) || (entryentity.isEmpty())) {
								addErrorMessage(dataEntity,
										ResManager.loadKDString("评标项为空，不允许提交。",
												"BidOpenOperationServicePlugIn_133", "scm-bid-opplugin", new Object[0]));
								continue;
							}
							Object scoremode = dataEntity.getValue("scoremode");
							Object scoretype = dataEntity.getValue("scoretype");
							for (DynamicObject entry : entryentity) {
								String type = entry.getString("type1");
								DynamicObjectCollection templateColl = entry
										.getDynamicObjectCollection("bidopen_evalitementry");
								String typeAlias = "";
								if (EvalItemType.TECHNICAL.getVal().equals(type)) {
									typeAlias = EvalItemType.TECHNICAL.getAlias();
								} else if (EvalItemType.COMMERCIAL.getVal().equals(type)) {
									typeAlias = EvalItemType.COMMERCIAL.getAlias();
								}
								// A group with no items gets an error naming the group's type
								// alias, which is empty for other types.
								if (templateColl == null || templateColl.size() == 0) {
									addErrorMessage(dataEntity,
											String.format(ResManager.loadKDString("%s评标项为空，不允许提交。",
													"BidOpenOperationServicePlugIn_90", "scm-bid-opplugin", new Object[0]),
													typeAlias));
								} else {
									// Without a score type, the group's items are not checked at
									// all.
									if (scoretype == null) {
										continue;
									}
									BigDecimal technicalSum = new BigDecimal(0);
									BigDecimal commercialSum = new BigDecimal(0);
									boolean iscorrect = true;
									// Each item needs a type and an item name. In STANDARD mode
									// its score must be above 0 and is added to the technical or
									// commercial sum by type; in WEIGHT mode its weight is handled
									// the same way. Other modes add nothing.
									for (int i = 0; i < templateColl.size(); i++) {
										DynamicObject itemRow = templateColl.get(i);
										String tempType = itemRow.getString("type");
										if (StringUtils.isBlank(tempType)) {
											addErrorMessage(dataEntity,
													String.format(ResManager.loadKDString(
															"请填写评标项区域的第%s行“类别”字段。",
															"BidOpenOperationServicePlugIn_91", "scm-bid-opplugin", new Object[0]),
															String.valueOf(i + 1)));
											iscorrect = false;
										}
										if (StringUtils.isBlank(itemRow.getString("item"))) {
											addErrorMessage(dataEntity,
													String.format(ResManager.loadKDString(
															"请填写评标项区域的第%s行“评分项”字段。",
															"BidOpenOperationServicePlugIn_92", "scm-bid-opplugin", new Object[0]),
															String.valueOf(i + 1)));
											iscorrect = false;
										}
										if (ScoreMode.STANDARD.getVal().equals(scoremode)) {
											BigDecimal detailEntryScore = itemRow.getBigDecimal("score");
											if (detailEntryScore.doubleValue() <= 0.0D) {
												addErrorMessage(dataEntity,
														String.format(ResManager.loadKDString(
																"请填写评标项区域的第%s行“标准分”字段。",
																"BidOpenOperationServicePlugIn_93", "scm-bid-opplugin", new Object[0]),
																String.valueOf(i + 1)));
												iscorrect = false;
											}
											if (EvalItemType.TECHNICAL.getVal().equals(tempType)) {
												technicalSum = technicalSum.add(detailEntryScore);
											} else if (EvalItemType.COMMERCIAL.getVal().equals(tempType)) {
												commercialSum = commercialSum.add(detailEntryScore);
											}
											continue;
										}
										if (ScoreMode.WEIGHT.getVal().equals(scoremode)) {
											BigDecimal detailEntryWeight = itemRow.getBigDecimal("weight");
											if (detailEntryWeight.doubleValue() <= 0.0D) {
												addErrorMessage(dataEntity,
														String.format(ResManager.loadKDString(
																"请填写评标项区域的第%s行“所占权重”字段。",
																"BidOpenOperationServicePlugIn_94", "scm-bid-opplugin", new Object[0]),
																String.valueOf(i + 1)));
												iscorrect = false;
											}
											if (EvalItemType.TECHNICAL.getVal().equals(tempType)) {
												technicalSum = technicalSum.add(detailEntryWeight);
											} else if (EvalItemType.COMMERCIAL.getVal().equals(tempType)) {
												commercialSum = commercialSum.add(detailEntryWeight);
											}
										}
									}
									// Any item error skips the sum checks for this group, so
									// totals are checked only when every row is complete.
									if (!iscorrect) {
										continue;
									}
									// SUM type checks the group's total. STANDARD needs technical
									// plus commercial to equal 100 (for example 60 and 40), and
									// any other mode needs 1 (for example 0.6 and 0.4). compareTo
									// ignores scale, so 100.00 counts as 100. For document type
									// MULTI, both parts must also be non-zero.
									if (ScoreType.SUM.getVal().equals(scoretype)) {
										if (ScoreMode.STANDARD.getVal().equals(scoremode)) {
											if (technicalSum.add(commercialSum).compareTo(new BigDecimal(100)) != 0) {
												addErrorMessage(dataEntity,
														ResManager.loadKDString(
																"评标项总分不等于100分，请修改后提交。",
																"BidOpenOperationServicePlugIn_95", "scm-bid-opplugin", new Object[0]));
												continue;
											}
											if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
												if (technicalSum.compareTo(BigDecimal.ZERO) == 0) {
													addErrorMessage(dataEntity,
															ResManager.loadKDString(
																	"评标项中必须存在技术标部分",
																	"BidOpenOperationServicePlugIn_28", "scm-bid-opplugin", new Object[0]));
												}
												if (commercialSum.compareTo(BigDecimal.ZERO) == 0)
													addErrorMessage(dataEntity, ResManager
															.loadKDString("评标项中必须存在商务标部分",
																	"BidOpenOperationServicePlugIn_29", "scm-bid-opplugin",
																	new Object[0]));
											}
											continue;
										}
										if (technicalSum.add(commercialSum).compareTo(BigDecimal.ONE) != 0) {
											addErrorMessage(dataEntity,
													ResManager.loadKDString("权重合计不等于100%，请修改后提交。",
															"BidOpenOperationServicePlugIn_96", "scm-bid-opplugin", new Object[0]));
											continue;
										}
										if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
											if (technicalSum.compareTo(BigDecimal.ZERO) == 0) {
												addErrorMessage(dataEntity,
														ResManager
																.loadKDString("评标项中必须存在技术标部分",
																		"BidOpenOperationServicePlugIn_28", "scm-bid-opplugin",
																		new Object[0]));
											}
											if (commercialSum.compareTo(BigDecimal.ZERO) == 0) {
												addErrorMessage(dataEntity,
														ResManager
																.loadKDString("评标项中必须存在商务标部分",
																		"BidOpenOperationServicePlugIn_29", "scm-bid-opplugin",
																		new Object[0]));
											}
										}
										continue;
									}
									// PART type checks only the part that matches the group's
									// type1. A technical group needs its technical sum to be 100
									// in STANDARD mode, or 1 otherwise, and a commercial group
									// needs the same of its commercial sum. Groups of other types
									// pass.
									if (ScoreType.PART.getVal().equals(scoretype)) {
										if (ScoreMode.STANDARD.getVal().equals(scoremode)) {
											if (EvalItemType.TECHNICAL.getVal().equals(type)) {
												if (technicalSum.compareTo(new BigDecimal(100)) != 0) {
													addErrorMessage(dataEntity,
															ResManager.loadKDString(
																	"评标项中技术标部分总分不等于100分，请修改后提交。",
																	"BidOpenOperationServicePlugIn_97",
																	"scm-bid-opplugin", new Object[0]));
												}
												continue;
											}
											if (EvalItemType.COMMERCIAL.getVal().equals(type)
													&& commercialSum.compareTo(new BigDecimal(100)) != 0) {
												addErrorMessage(dataEntity,
														ResManager.loadKDString(
																"评标项中商务标部分总分不等于100分，请修改后提交。",
																"BidOpenOperationServicePlugIn_98", "scm-bid-opplugin",
																new Object[0]));
											}
											continue;
										}
										if (EvalItemType.TECHNICAL.getVal().equals(type)) {
											if (technicalSum.compareTo(BigDecimal.ONE) != 0) {
												addErrorMessage(dataEntity,
														ResManager.loadKDString(
																"评标项中技术标部分权重合计不等于100%，请修改后提交。",
																"BidOpenOperationServicePlugIn_99", "scm-bid-opplugin",
																new Object[0]));
											}
											continue;
										}
										if (EvalItemType.COMMERCIAL.getVal().equals(type)
												&& commercialSum.compareTo(BigDecimal.ONE) != 0) {
											addErrorMessage(dataEntity,
													ResManager.loadKDString(
															"评标项中商务标部分权重合计不等于100%，请修改后提交。",
															"BidOpenOperationServicePlugIn_100", "scm-bid-opplugin",
															new Object[0]));
										}
									}
								}
							}
						} else {
							// Weight sum check outside online evaluation: techweight plus
							// comweight must be exactly 1 unless evaluatedmethod is "1"; for
							// example, 0.7 and 0.3 pass.
							BigDecimal techWeight = data.getBigDecimal("techweight");
							BigDecimal comWeight = data.getBigDecimal("comweight");
							BigDecimal sumWeight = techWeight.add(comWeight);
							if ((sumWeight.compareTo(BigDecimal.ONE) != 0) && (!StringUtils.equals("1", evaluatedmethod)))
								addErrorMessage(dataEntity,
										ResManager.loadKDString("技术标权重与商务标权重之和不等于1，不允许提交。",
												"BidOpenOperationServicePlugIn_131", "scm-bid-opplugin", new Object[0]));
						}
					}
					// Enforces the order of a split opening when the later half is submitted: the
					// business bill in TECHBUSINESS order, or the technical bill in BUSSINESSTECH
					// order. A union opening skips these checks.
					String bidOpenSelectType = project.getString("bidopentype");
					if (!StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidOpenSelectType))
						if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenSelectType)) {
							if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
								// With an evaluation step, an existing evaluation of the first
								// half that is not invalid must be audited; when there is no such
								// evaluation, the first half's open bill is checked instead.
								if (isEvaluation) {
									QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
									qFilter = qFilter
											.and(new QFilter("evaltype", "=", BidOpenTypeEnum.TECHNICAL))
											.and(new QFilter("billstatus", "!=", "XX"));
									DynamicObject evaluation = BusinessDataServiceHelper
											.loadSingle("bid_bidevaluation", "billstatus", new QFilter[] { qFilter });
									if (evaluation != null) {
										if (!StringUtils.equals(BillStatusEnum.AUDITED.getVal(),
												evaluation.getString("billstatus"))) {
											addErrorMessage(dataEntity,
													ResManager.loadKDString("技术标评标尚未完成，不允许开商务标。",
															"BidOpenOperationServicePlugIn_102", "scm-bid-opplugin",
															new Object[0]));
										}
									} else {
										QFilter qFilterOpen = new QFilter("bidproject.id", "=", projectId);
										qFilterOpen.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL))
												.and(new QFilter("billstatus", "!=", "XX"));
										DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen",
												"billstatus", new QFilter[] { qFilterOpen });
										if ((bidOpen != null) && (!StringUtils.equals(BillStatusEnum.OPEN.getVal(),
												bidOpen.getString("billstatus")))) {
											addErrorMessage(dataEntity,
													ResManager.loadKDString("请先开技术标。",
															"BidOpenOperationServicePlugIn_103", "scm-bid-opplugin",
															new Object[0]));
										}
									}
								} else {
									// Without an evaluation step, a technical open bill that
									// exists and is not invalid must already be open.
									QFilter qFilterOpen = new QFilter("bidproject.id", "=", projectId);
									qFilterOpen = qFilterOpen.and(
											new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL));
									qFilterOpen = qFilterOpen.and(new QFilter("billstatus", "!=",
											BillStatusEnum.INVALIDXX.getVal()));
									DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen",
											"billstatus", new QFilter[] { qFilterOpen });
									if ((bidOpen != null) && (!StringUtils.equals(BillStatusEnum.OPEN.getVal(),
											bidOpen.getString("billstatus")))) {
										addErrorMessage(dataEntity,
												ResManager.loadKDString("请先开技术标。",
														"BidOpenOperationServicePlugIn_103", "scm-bid-opplugin",
														new Object[0]));
									}
								}
							}
						} else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(),
								bidOpenSelectType)) {
							// Mirror of the TECHBUSINESS case for the technical bill, with the
							// business half checked first.
							if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
								if (isEvaluation) {
									QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
									qFilter = qFilter.and(new QFilter("evaltype", "=", BidOpenTypeEnum.BUSSINESS));
									qFilter = qFilter.and(new QFilter("billstatus", "!=",
											BillStatusEnum.INVALIDXX.getVal()));
									DynamicObject evaluation = BusinessDataServiceHelper
											.loadSingle("bid_bidevaluation", "billstatus", new QFilter[] { qFilter });
									if (evaluation != null) {
										if (!StringUtils.equals(BillStatusEnum.AUDITED.getVal(),
												evaluation.getString("billstatus"))) {
											addErrorMessage(dataEntity,
													ResManager.loadKDString("商务标评标尚未完成，不允许开技术标。",
															"BidOpenOperationServicePlugIn_104", "scm-bid-opplugin",
															new Object[0]));
										}
									} else {
										QFilter qFilterOpen = new QFilter("bidproject.id", "=", projectId);
										qFilterOpen = qFilterOpen.and(
												new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS));
										qFilterOpen = qFilterOpen.and(new QFilter("billstatus", "!=",
												BillStatusEnum.INVALIDXX.getVal()));
										DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen",
												"billstatus", new QFilter[] { qFilterOpen });
										if ((bidOpen != null) && (!StringUtils.equals(BillStatusEnum.OPEN.getVal(),
												bidOpen.getString("billstatus")))) {
											addErrorMessage(dataEntity,
													ResManager.loadKDString("请先开商务标。",
															"BidOpenOperationServicePlugIn_105", "scm-bid-opplugin",
															new Object[0]));
										}
									}
								} else {
									QFilter qFilterOpen = new QFilter("bidproject.id", "=", projectId);
									qFilterOpen = qFilterOpen.and(
											new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS));
									qFilterOpen = qFilterOpen.and(new QFilter("billstatus", "!=",
											BillStatusEnum.INVALIDXX.getVal()));
									DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen",
											"billstatus", new QFilter[] { qFilterOpen });
									if ((bidOpen != null) && (!StringUtils.equals(BillStatusEnum.OPEN.getVal(),
											bidOpen.getString("billstatus")))) {
										addErrorMessage(dataEntity,
												ResManager.loadKDString("请先开商务标。",
														"BidOpenOperationServicePlugIn_105", "scm-bid-opplugin",
														new Object[0]));
									}
								}
							}
						}
					// Re-back bills are checked for the other half of a split opening, or for
					// MULTI when the bill is neither half. For example, a business bill checks
					// technical re-backs.
					String opentype = BidOpenTypeEnum.MULTI.getValue();
					if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), openType)) {
						opentype = BidOpenTypeEnum.TECHNICAL.getValue();
					} else if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), openType)) {
						opentype = BidOpenTypeEnum.BUSSINESS.getValue();
					}
					boolean unfinishedBackBidExists = (new ReBackBidUtil(
							BidOpenOperationServicePlugIn.this.getAppId(project))).hasUnfinishedBackBid(projectId,
							opentype);
					if (unfinishedBackBidExists) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("存在未完成的重新回标单，不允许操作。",
										"BidOpenOperationServicePlugIn_150", "scm-bid-opplugin", new Object[0]));
						continue;
					}
					DynamicObject tempProject = BidOpenOperationServicePlugIn.this.projectService
							.getBidProjectAllById(projectId);
					BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(project,
							BidStepEnum.BidAnswerQuestion);
					// When answer-question comes directly before opening, every answer-question
					// record of the project must be at status "C".
					if ((null != nextStep) && (BidStepEnum.BidOpen == nextStep[0])) {
						QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
						DynamicObject[] AnswerQuestionReco = BusinessDataServiceHelper
								.load(FormTypeConstants.getFormConstant("answerquestion_reco",
										getClass()), "id,billstatus", new QFilter[] { qFilter });
						boolean allAnswersAudited = true;
						for (DynamicObject question : AnswerQuestionReco) {
							if (!question.get("billstatus").equals("C")) {
								allAnswersAudited = false;
							}
						}
						Date date = new Date();
						Date answerQuestionTime = tempProject.getDate("answerquestiontime");
						SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
						if (!allAnswersAudited) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("存在未审批的答疑信息，不允许提交。",
											"BidOpenOperationServicePlugIn_127", "scm-bid-opplugin", new Object[0]));
						}
					}
				}
			} else if (StringUtils.equals("confirmopen", key)) {
				for (ExtendedDataEntity dataEntity : dataEntities) {
					project = (DynamicObject) dataEntity.getValue("bidproject");
					projectId = project.getLong("id");
					DynamicObject[] bidPayList = BusinessDataServiceHelper.load("bid_pay_list", "id",
							new QFilter[] { new QFilter("bidproject.id", "=", projectId),
									new QFilter("status", "=", "1") });
					// Unpaid fee records, status "1", block confirmopen and end validation for this
					// bill.
					if ((null != bidPayList) && (bidPayList.length > 0)) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("请先处理缴费信息。", "BidOpenOperationServicePlugIn_106",
										"scm-bid-opplugin", new Object[0]));
						continue;
					}
					// Bid documents that are not audited block the open, but this check does not
					// end the bill's checks.
					if (!BidOpenOperationServicePlugIn.this.documentService.checkDocumentAudited(projectId)) {
						addErrorMessage(dataEntity,
								ResManager.loadKDString("当前记录存在未审批的标书编制，不允许开标。",
										"BidOpenOperationServicePlugIn_107", "scm-bid-opplugin", new Object[0]));
					}
					project = BusinessDataServiceHelper.loadSingle(project.getPkValue(), "bid_project",
							"bidopendeadline");
					Date bidOpenDeadline = project.getDate("bidopendeadline");

				}
			}
			// delete checks only a bill stored at "A". A supplier row that both tendered and came
			// from a re-back blocks the delete, and continue bills stops at the first such row.
			if (StringUtils.equals("delete", key))
				bills: for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject tempObj = dataEntity.getDataEntity();
					DynamicObject bidOpen = BidOpenOperationServicePlugIn.this.bidOpenService
							.getAllBidOpenById((Long) tempObj.getPkValue());
					Object billstatus = bidOpen.get("billstatus");
					if (billstatus.equals("A")) {
						DynamicObjectCollection bidSection = bidOpen.getDynamicObjectCollection("bidsection");
						for (int i = 0; i < bidSection.size(); i++) {
							DynamicObjectCollection supplierEntry = bidSection.get(i)
									.getDynamicObjectCollection("supplierentry");
							for (int j = 0; j < supplierEntry.size(); j++) {
								Boolean istender = supplierEntry.get(j).getBoolean("supplier_istender");
								Boolean isFormBackBid = supplierEntry.get(j).getBoolean("supplier_isfrombackbid");
								if (isFormBackBid && istender) {
									addErrorMessage(dataEntity,
											ResManager.loadKDString("存在供应商回标记录不允许删除。",
													"BidOpenOperationServicePlugIn_110", "scm-bid-opplugin", new Object[0]));
									continue bills;
								}
							}
						}
					}
				}
			else if (("submit".equals(key)) || ("save".equals(key)))
				for (ExtendedDataEntity dataEntity : dataEntities) {
					// For submit and save, a bill created from a re-back is blocked while any
					// re-back bill created from it is not at status "C".
					DynamicObject data = dataEntity.getDataEntity();
					boolean isfromreback = data.getBoolean("isfromreback");
					if (isfromreback) {
						boolean exists = QueryServiceHelper.exists(FormTypeConstants.getFormConstant("rebackbid",
								getClass()), new QFilter[] { new QFilter("createopenid", "=", data.getPkValue()),
								new QFilter("billstatus", "!=", "C") });
						if (exists) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("存在未完成的重新回标单，不允许操作。",
											"BidOpenOperationServicePlugIn_150", "scm-bid-opplugin", new Object[0]));
							continue;
						}
					}
				}
		}

		/**
		 * Requires every tendered, valid supplier row to have deposit type PAID or NOTPAY. Only
		 * the first failing row is reported before the method returns, and the message names the
		 * section only for bills with more than one section.
		 */
		protected void validateCharge(ExtendedDataEntity dataEntity) {
			DynamicObjectCollection bidSections = (DynamicObjectCollection) dataEntity.getValue("bidsection");
			Iterator<DynamicObject> bidSectionIter = bidSections.iterator();
			boolean isMultiSection = false;
			if (bidSections.size() > 1)
				isMultiSection = true;
			while (bidSectionIter.hasNext()) {
				DynamicObject section = bidSectionIter.next();
				DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
				Iterator<DynamicObject> supplierIter = supplierEntry.iterator();
				String sectoinName = "";
				if (isMultiSection)
					sectoinName = section.getString("sectionname");
				while (supplierIter.hasNext()) {
					DynamicObject row = supplierIter.next();
					boolean supplierIstender = row.getBoolean("supplier_istender");
					boolean supplierIsinvalid = row.getBoolean("supplier_isinvalid");
					if (supplierIstender && !supplierIsinvalid) {
						String supplierDeposittype = row.getString("supplier_deposittype");
						if (!StringUtils.equals("PAID", supplierDeposittype)
								&& !StringUtils.equals("NOTPAY", supplierDeposittype)) {
							String tip = "";
							String supplierName = row.getDynamicObject("supplier").getString("name");
							if (isMultiSection) {
								tip = String.format(ResManager.loadKDString(
										"标段名称为：%1$s,供应商为：%2$s,存在投标保证金未缴纳或未确认。",
										"BidOpenOperationServicePlugIn_128", "scm-bid-opplugin", new Object[0]),
										new Object[] { sectoinName, supplierName });
							} else {
								tip = String.format(
										ResManager.loadKDString("供应商为：%s,存在投标保证金未缴纳或未确认。",
												"BidOpenOperationServicePlugIn_129", "scm-bid-opplugin", new Object[0]),
										new Object[] { supplierName });
							}
							addErrorMessage(dataEntity, tip);
							return;
						}
					}
				}
			}
		}

		/**
		 * Checks the prices of one section's supplier rows. The message prefix names the section
		 * only when isMulti, then adds the row number, for example row 2 of section "Lot1". A row
		 * is skipped when "enable" is on or the row is marked invalid, and only the MULTI and
		 * BUSSINESS open types are checked.
		 */
		protected void validatePrice(ExtendedDataEntity dataEntity, Boolean isMulti, DynamicObject section,
									 DynamicObjectCollection suppliers, Boolean isRateBidding, boolean enable) {
			String msgPre = "";
			if (isMulti) {
				msgPre = String.format(ResManager.loadKDString("当前标段“%s”对应的",
						"BidOpenOperationServicePlugIn_7", "scm-bid-opplugin", new Object[0]),
						new Object[] { section.getLocaleString("sectionname").getLocaleValue() });
			}
			msgPre = String.format(
					ResManager.loadKDString("%s供应商信息中", "BidOpenOperationServicePlugIn_43", "scm-bid-opplugin",
							new Object[0]),
					new Object[] { msgPre });
			String openType = dataEntity.getDataEntity().getString("opentype");
			for (int i = 0; i < suppliers.size(); i++) {
				DynamicObject supplier = suppliers.get(i);
				String msgStr = String.format(ResManager.loadKDString("%1$s第%2$s行",
						"BidOpenOperationServicePlugIn_61", "scm-bid-opplugin", new Object[0]),
						new Object[] { msgPre, String.valueOf(i + 1) });
				Boolean isTender = supplier.getBoolean("supplier_istender");
				Boolean isInvalid = supplier.getBoolean("supplier_isinvalid");
				if (enable)
					continue;
				if (isInvalid)
					continue;
				if ((BidOpenTypeEnum.MULTI.getValue().equals(openType))
						|| (BidOpenTypeEnum.BUSSINESS.getValue().equals(openType))) {
					// Rate bidding checks only that a tendered row's rate is above 0 and skips the
					// price checks.
					if (isRateBidding) {
						BigDecimal rate = supplier.getBigDecimal("supplier_rate");
						if ((isTender) && ((rate == null) || (rate.doubleValue() <= 0.0D))) {
							addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("%s“费率”需>0。",
											"BidOpenOperationServicePlugIn_114", "scm-bid-opplugin", new Object[0]),
											new Object[] { msgStr }));
						}
						continue;
					}
					BigDecimal exceptVat = supplier.getBigDecimal("supplier_exceptvat");
					// A tendered row needs a tender price and a VAT amount; the negative-price
					// check below applies to untendered rows too.
					if (isTender) {
						BigDecimal tenderPrice = supplier.getBigDecimal("supplier_tenderprice");
						BigDecimal priceVat = supplier.getBigDecimal("supplier_pricevat");
						if (tenderPrice == null) {
							addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("%s“投标报价”不能为空。",
											"BidOpenOperationServicePlugIn_115", "scm-bid-opplugin", new Object[0]),
											new Object[] { msgStr }));
						}
						if (priceVat == null) {
							addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("%s“税额”不能为空。",
											"BidOpenOperationServicePlugIn_116", "scm-bid-opplugin", new Object[0]),
											new Object[] { msgStr }));
						}
					}
					if ((exceptVat != null) && (!isInvalid)
							&& (exceptVat.compareTo(BigDecimal.ZERO) < 0)) {
						addErrorMessage(dataEntity,
								String.format(
										ResManager.loadKDString("%s“投标报价（不含税）”不能为负数。",
												"BidOpenOperationServicePlugIn_119", "scm-bid-opplugin", new Object[0]),
										new Object[] { msgStr }));
					}
				}
			}
		}

		/**
		 * Returns true when at least one bottom-make bill of the project is at status "C", and
		 * false when there is none.
		 */
		public boolean checkIsAuditBottomMake(DynamicObject bidProjectData) {

			DynamicObject[] bidBottomMakes = BusinessDataServiceHelper.load("bid_bottom_make",
					"bidbottomamount,bidsection.totalfinalauditamount", new QFilter[]{
							new QFilter("bidproject", "=", bidProjectData.getPkValue()),
							new QFilter("billstatus", "=", "C")
					});
			if (bidBottomMakes.length > 0) {
				return true;
			}
			return false;
		}

	}

	/**
	 * Settles suppliers' tender bills still at PRETENDERED once opening is done. It acts only when
	 * billStatus is "O" and a project in the set has no open deadline, and each PRETENDERED entry
	 * becomes UNTENDERED. A bill whose entries are all untendered becomes UNTENDERED; otherwise
	 * one TENDERED entry makes it TENDERED. Example: PRETENDERED and TENDERED become UNTENDERED
	 * and TENDERED, so the bill is TENDERED.
	 */
	public void refreshMyTenderStatus(HashSet<Long> bidProjectIDSet, DynamicObject[] dataEntities, String billStatus) {
		String selectFields = "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus";
		// The app is taken from the first bill's project, and the tender bills at PRETENDERED of
		// every project in the set are loaded.
		DynamicObject[] myTenderArr = BusinessDataServiceHelper.load(getTenAppId(dataEntities[0].getDynamicObject("bidproject")) + "_mytender", selectFields,
				new QFilter[] { new QFilter("bidproject", "in", bidProjectIDSet),
						new QFilter("tenderstatus", "=", MyTenderStatus.PRETENDERED) });
		if (myTenderArr.length > 0) {
			Long[] idArr = bidProjectIDSet.<Long>toArray(new Long[bidProjectIDSet.size()]);
			DynamicObjectCollection projectColl = this.bidProjectService.listBidProjectByIds(idArr,
					"bidopendeadline");
			for (int i = 0; i < projectColl.size(); i++) {
				if (projectColl.get(i).get("bidopendeadline") == null) {
					for (DynamicObject myTender : myTenderArr) {
						// A second pass over the same bill finds no PRETENDERED entries and
						// reaches the same status, so repeated processing gives the same result.
						if (billStatus.equals("O")) {
							int unIndex = 0;
							int index = 0;
							DynamicObjectCollection myTenderEntryColl = myTender.getDynamicObjectCollection("entry");
							for (DynamicObject myTenderEntry : myTenderEntryColl) {
								String sectionStatus = myTenderEntry.getString("sectionstatus");
								if (StringUtils.isNotEmpty(sectionStatus) && sectionStatus.equals("PRETENDERED")) {
									myTenderEntry.set("sectionstatus", MyTenderStatus.UNTENDERED);
									unIndex++;
									continue;
								}
								if (StringUtils.isNotEmpty(sectionStatus) && sectionStatus.equals("UNTENDERED")) {
									unIndex++;
									continue;
								}
								if (StringUtils.isNotEmpty(sectionStatus) && sectionStatus.equals("TENDERED")) {
									index++;
								}
							}
							if (unIndex == myTenderEntryColl.size()) {
								myTender.set("tenderstatus", MyTenderStatus.UNTENDERED);
							} else if (index > 0) {
								myTender.set("tenderstatus", MyTenderStatus.TENDERED);
							}
						}
					}
				}
			}
			// The loaded bills are written back whether or not any of them changed.
			SaveServiceHelper.update(myTenderArr);
		}
	}

	/**
	 * Returns the prefix before the first underscore of the project's entitytypeid; for example,
	 * "rebm_project" gives "rebm". It returns "bid" when the id is null or has no underscore.
	 */
	public String getAppId(DynamicObject bidProject) {
		String appId = "bid";
		// A project object without an entitytypeid property is reloaded as "bid_project" so the id
		// can be read.
		if (!bidProject.getDataEntityType().getProperties().containsKey("entitytypeid"))
			bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
		String typeId = bidProject.getString("entitytypeid");
		if ((typeId != null) && (typeId.indexOf('_') != -1)) {
			appId = typeId.substring(0, typeId.indexOf('_'));
		}
		return appId;
	}

	/**
	 * 删除项目下未启动的在线评标记录
	 */
	public boolean deleteOnlineEvalUnStartedData(DynamicObject bidProject) {
		// Deletes a project's online evaluations still at DISBEGIN, together with their score
		// detail and supplier detail records. Returns false only for a null project or id, and
		// true otherwise, including when nothing was found. It uses the "bid_" entities whatever
		// the app.
		if ((bidProject == null) || (bidProject.get("id") == null)) {
			return false;
		}
		Object bidProjectPk = bidProject.getPkValue();
		QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectPk)
				.and(new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal()));
		QFilter[] qFilters = new QFilter[] { qFilter };
		DynamicObject[] onlineBidEvalColl = BusinessDataServiceHelper.load("bid_onlinebideval", "id,billstatus",
				qFilters);

		Set<Long> onlineBidEvalIdSet = new HashSet<>(100);
		// Collects the ids of the loaded evaluations, checking the status again although the query
		// already filters on it.
		for (int i = 0; i < onlineBidEvalColl.length; ++i) {
			DynamicObject onlineBidEval = onlineBidEvalColl[i];
			String billStatus = onlineBidEval.getString("billstatus");
			if (BillStatusEnum.DISBEGIN.getVal().equals(billStatus)) {
				onlineBidEvalIdSet.add(onlineBidEval.getLong("id"));
			}
		}

		qFilter = new QFilter("onlinebideval.id", "in", onlineBidEvalIdSet);
		qFilters = new QFilter[] { qFilter };

		DynamicObject[] onlineScoreDetailColl = BusinessDataServiceHelper.load("bid_onlinescoredetail", "id",
				qFilters);
		DynamicObject[] onlineSupplierDetailColl = BusinessDataServiceHelper.load("bid_onlinesupplierdetail", "id",
				qFilters);

		// The detail records are loaded first and are deleted only when at least one evaluation
		// was found.
		if (onlineBidEvalColl.length > 0) {
			MainEntityType type = EntityMetadataCache.getDataEntityType("bid_onlinebideval");
			MainEntityType scoreType = EntityMetadataCache.getDataEntityType("bid_onlinescoredetail");
			MainEntityType suppType = EntityMetadataCache.getDataEntityType("bid_onlinesupplierdetail");
			BusinessDataServiceHelper.delete(type, onlineBidEvalColl);
			BusinessDataServiceHelper.delete(scoreType, onlineScoreDetailColl);
			BusinessDataServiceHelper.delete(suppType, onlineSupplierDetailColl);
		}
		return true;
	}

	/**
	 * Tender bills use app "ten" for "bid" projects (compared ignoring case) and "resp" for any
	 * other app, such as "rebm".
	 */
	protected String getTenAppId(DynamicObject bidProject) {
		return "bid".equalsIgnoreCase(getAppId(bidProject)) ? "ten" : "resp";
	}
}
