/*
 * Checks, for each bill in the operation, whether its bid project can be cancelled. For every form
 * id built from APPID plus a suffix in BIDPROJECT_PROCESS, it loads that form's bills for the
 * project and adds an error if any is still in progress. Most forms use one shared set of accepted
 * statuses; the open, decision, pay, adjustment, multi-question and question-clarify forms have
 * their own rules. getTip turns a form id back into a localized step name for the generic message.
 */
package kd.scm.bid.opplugin.bill.cancel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;

public class ValidatorBidProject extends AbstractValidator {

	/**
	 * Maps each step key to the form-id suffix appended to APPID; the shown code reads only the
	 * values, through getSonFormIdSet.
	 */
	final static Map<String, String> BIDPROJECT_PROCESS = new HashMap<String, String>();

	static {
		BIDPROJECT_PROCESS.put("supplierinvitation", "_supplierinvitation");// 供方入围
		BIDPROJECT_PROCESS.put("biddocument", "_biddocument_edit");// 标书编制
		BIDPROJECT_PROCESS.put("bidbottommake", "_bottom_make");// 标底编制
		BIDPROJECT_PROCESS.put("clarificaiton", "_clarificaiton");// 交底
		BIDPROJECT_PROCESS.put("bidpublish", "_bidpublish");// 发标
		BIDPROJECT_PROCESS.put("bidanswerquestion", "_answerquestion_reco");// 答疑
		BIDPROJECT_PROCESS.put("bidopen", "_bidopen");// 开标
		BIDPROJECT_PROCESS.put("bidevaluation", "_bidevaluation");// 评标
		BIDPROJECT_PROCESS.put("bidbustalk", "_bustalk");// 谈判
		BIDPROJECT_PROCESS.put("bidDecision", "_decision");// 定标
		BIDPROJECT_PROCESS.put("adjustmentrecord", "_adjustmentrecord");// 立项调整
		BIDPROJECT_PROCESS.put("onlinebideval", "_onlinebideval");// 在线评标
		BIDPROJECT_PROCESS.put("multiquestclarify", "_multiquestclarify");//质疑单据
		BIDPROJECT_PROCESS.put("questionclarify", "_questionclarify");//澄清单据
		BIDPROJECT_PROCESS.put("rebackbid", "_rebackbid");//重新回标单
		BIDPROJECT_PROCESS.put("pay", "_pay");// 缴费记录
	}

	/**
	 * Step names for messages, keyed by the form id with the app prefix and underscore removed;
	 * getTip refills it on every call, so its puts overwrite the same 16 entries.
	 */
	Map<String, String> FORM_NAME = new HashMap<String, String>();

	/**
	 * Form-id prefix; getTip strips it by assuming a length of 3 when it equals "bid" and 4
	 * otherwise, plus the underscore.
	 */
	private String APPID = "";

	@Override
	public void validate() {
		String key = this.getOperateKey();
		// The invalid operation skips every check, so no error is ever raised for it.
		if (StringUtils.equals("invalid", key)) {
			// 无效不作任何处理
			return;
		}
		// Statuses that let the cancel go ahead for the generic step check and for
		// supplier-elimination bills; any other status blocks it.
		Set<String> billStatusSet = new HashSet<String>();
		billStatusSet.add("D");
		billStatusSet.add("A");
		billStatusSet.add("C");
		billStatusSet.add("P");
		billStatusSet.add("F");
		billStatusSet.add("X");
		billStatusSet.add("XX");
		billStatusSet.add("UNCLARIFIED");
		
		final ExtendedDataEntity[] dataEntities = this.getDataEntities();
		//校验质疑单据是否仍在生效中
		IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
		// The service created above is one instance, shared by all projects for the
		// multiquestclarify check.
		projects: for (ExtendedDataEntity dataEntity : dataEntities) {

			DynamicObject project = (DynamicObject) dataEntity.getValue("bidproject");// 立项信息
			// APPID defaults to "" until setAppID is called. Form ids and the branch comparisons
			// below depend on it being set first.
			Set<String> sonFormIdSet = this.getSonFormIdSet(APPID, project);
			if (sonFormIdSet == null || sonFormIdSet.size() <= 0) {
				this.addErrorMessage(dataEntity,
						ResManager.loadKDString("该招标流程没有下一步，请管理员进行确认！", "ValidatorBidProject_15", "scm-bid-opplugin", new Object[0]));
				// Like every error below, this moves on to the next project. At most one message
				// is raised per project.
				continue;
			}
			// filter matches bills that reference the project through bidproject; projectIdFilter
			// is for adjustment records, which hold it in a projectid field instead.
			QFilter filter = new QFilter("bidproject.id", "=", project.getPkValue());
			QFilter projectIdFilter = new QFilter("projectid", "=", project.getPkValue());
			DynamicObject[] load;
			for (String table : sonFormIdSet) {
				// Only id and billstatus are loaded here; branches that need more fields or
				// another condition query again.
				load = BusinessDataServiceHelper.load(table, "id,billstatus",
						new QFilter[] { table.contains("adjustmentrecord") ? projectIdFilter : filter });
				// A step with no bills for this project imposes nothing and is skipped before any
				// branch runs, so the questionclarify exists check only runs when that form has at
				// least one bill.
				if (load == null || load.length <= 0) {
					continue;
				}
				// 开标单及其供应商淘汰单的处理
				if ((APPID + "_bidopen").equals(table)) {
					for (int i = 0; i < load.length; i++) {
						String status = load[i].getString("billstatus");
						// 如果处于审核中或开标中，则提示不允许作废
						if ("I".equals(status) || "P".equals(status) || "B".equals(status)) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("开标单处于审核中或开标中，不允许作废！", "ValidatorBidProject_16", "scm-bid-opplugin", new Object[0]));
							continue projects;
						}
					}
					// 校验“供应商淘汰”是否已完成
					load = BusinessDataServiceHelper.load(APPID + "_supplierinvalid", "id,billstatus",
							new QFilter[] { filter });
					// No elimination bills means nothing more to check for this step.
					if (load == null || load.length <= 0) {
						continue;
					}
					for (int i = 0; i < load.length; i++) {
						// Each elimination bill must hold a status from billStatusSet.
						if (!billStatusSet.contains(load[i].getString("billstatus"))) {
							this.addErrorMessage(dataEntity, ResManager
									.loadKDString("供应商淘汰没完成，请先完成后进行作废！", "ValidatorBidProject_17", "scm-bid-opplugin", new Object[0]));
							continue projects;
						}
					}
					continue;
				} else if ((APPID + "_decision").equals(table)) {
					// 单据状态既不为XX也不为D，提示不允许作废
					for (int i = 0; i < load.length; i++) {
						// Decision bills pass only in XX or D; a decision bill in C blocks the
						// cancel even though C is in billStatusSet.
						if (!"XX".equals(load[i].getString("billstatus"))
								&& !load[i].getString("billstatus").equals("D")) {
							this.addErrorMessage(dataEntity,
									ResManager.loadKDString("定标已处于非未开始状态，不允许进行作废！", "ValidatorBidProject_34",
											"scm-bid-opplugin", new Object[0]));
							continue projects;
						}
					}
					continue;
				} else if ((APPID + "_pay").equals(table)) {
					for (int i = 0; i < load.length; i++) {
						DynamicObject payRecord = load[i];
						// The list load holds only id and billstatus, so each pay record is loaded
						// in full to reach its bidsection entries and their supplierentry rows.
						DynamicObject loadSingle = BusinessDataServiceHelper.loadSingle(payRecord.getPkValue(),
								table);
						DynamicObjectCollection bidsections = loadSingle.getDynamicObjectCollection("bidsection");
						Iterator<DynamicObject> bidSectionsIter = bidsections.iterator();
						while (bidSectionsIter.hasNext()) {
							DynamicObject nextSection = bidSectionsIter.next();
							DynamicObjectCollection supplierentry = nextSection
									.getDynamicObjectCollection("supplierentry");
							for (DynamicObject row : supplierentry) {
								// One supplier row with status "1", in any section of any pay
								// record, blocks the cancel; the message names this form through
								// getTip.
								if (row.getString("status").equals("1")) {
									String tip = getTip(table);
									this.addErrorMessage(dataEntity, tip);
									continue projects;
								}
							}
						}
					}
					continue;
				} else if ((APPID + "_adjustmentrecord").equals(table)) {
					// Every adjustment record of the project must be in status C.
					QFilter qFilter = new QFilter("projectid", "=", project.getPkValue());
					// Reloads with the same projectid condition as the first load, then requires
					// every record to be in C, so a status such as D that billStatusSet accepts
					// still blocks here.
					load = BusinessDataServiceHelper.load(table, "id,billstatus", new QFilter[] { qFilter });
					if (load == null || load.length <= 0) {
						continue;
					}
					for (int i = 0; i < load.length; i++) {
						if (!load[i].getString("billstatus").equals("C")) {
							this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未完成的立项调整，不允许进行作废！", "ValidatorBidProject_19",
									"scm-bid-opplugin", new Object[0]));
							continue projects;
						}
					}
					continue;
				}
				else if ((APPID + "_multiquestclarify").equals(table)) {
					QFilter qFilter = new QFilter("bidproject", "=", project.getPkValue());
					// publicstatis is loaded alongside billstatus before each record goes to
					// checkMultiquestclarifyIsEnable; the first record it reports as true blocks
					// the cancel.
					load = BusinessDataServiceHelper.load(table, "id,billstatus,publicstatis", new QFilter[] { qFilter });
					if (load == null || load.length <= 0) {
						continue;
					}
					for (int i = 0; i < load.length; i++) {
						boolean inEffect = questionClarifyService.checkMultiquestclarifyIsEnable(load[i]);
						if(inEffect){
							this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未完成的质疑澄清记录，不允许进行作废！", "ValidatorBidProject_20",
									"scm-bid-opplugin", new Object[0]));
							continue projects;
						}
					}
					continue;
				}else if ((APPID + "_questionclarify").equals(table)) {
					QFilter qFilter = new QFilter("bidproject", "=", project.getPkValue());
					QFilter statusQFilter = new QFilter("billstatus", "=", "UNCLARIFIED");
					// Rather than scanning the loaded bills, one exists query looks for any bill
					// of this project still in UNCLARIFIED.
					boolean exists = QueryServiceHelper.exists(table, new QFilter[] { qFilter,statusQFilter });
					if(exists){
						this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未完成的待澄清问题，不允许进行作废！", "ValidatorBidProject_21",
								"scm-bid-opplugin", new Object[0]));
						continue projects;						
					}
					continue;
				}
				// 单据状态不在允许作废的状态集合中，都作提示
				for (int i = 0; i < load.length; i++) {
					// Generic rule for every other step, such as bidpublish or bidevaluation: the
					// first bill whose status is outside billStatusSet blocks the cancel.
					if (!billStatusSet.contains(load[i].getString("billstatus"))) {
						String tip = getTip(table);
						this.addErrorMessage(dataEntity, tip);
						continue projects;
					}
				}
			}
		}
	}

	
	/**
	 * 构造提示语
	 */
	public String getTip(String step){
		// Names come from localized resources through loadKDString each time the message is built.
		FORM_NAME.put("supplierinvitation",
				ResManager.loadKDString("供方入围", "ValidatorBidProject_0", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("biddocument_edit",
				ResManager.loadKDString("标书编制", "ValidatorBidProject_1", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("bottom_make",
				ResManager.loadKDString("标底编制", "ValidatorBidProject_2", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("clarificaiton",
				ResManager.loadKDString("招标交底", "ValidatorBidProject_3", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("bidpublish", ResManager.loadKDString("发标", "ValidatorBidProject_4", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("answerquestion_reco",
				ResManager.loadKDString("答疑", "ValidatorBidProject_5", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("bidopen", ResManager.loadKDString("开标", "ValidatorBidProject_6", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("bidevaluation",
				ResManager.loadKDString("评标", "ValidatorBidProject_7", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("bustalk",
				ResManager.loadKDString("商务谈判", "ValidatorBidProject_8", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("biddecision", ResManager.loadKDString("定标", "ValidatorBidProject_9", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("adjustmentrecord",
				ResManager.loadKDString("立项调整", "ValidatorBidProject_10", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("pay", ResManager.loadKDString("缴费记录", "ValidatorBidProject_11", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("onlinebideval",
				ResManager.loadKDString("在线评标", "ValidatorBidProject_12", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("multiquestclarify",
				ResManager.loadKDString("质疑单据", "ValidatorBidProject_13", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("questionclarify",
				ResManager.loadKDString("澄清单据", "ValidatorBidProject_14", "scm-bid-opplugin", new Object[0]));
		FORM_NAME.put("rebackbid",
				ResManager.loadKDString("重新回标单", "ValidatorBidProject_33", "scm-bid-opplugin", new Object[0]));
		
		String formKey = "";
		// With APPID "bid", step "bid_bidpublish" loses four characters and becomes "bidpublish";
		// with a four-letter APPID five characters go, so "abcd_pay" becomes "pay".
		if(APPID.equals("bid")){
			formKey = step.substring(4);
		}else {
			formKey = step.substring(5);	
		}
		
		StringBuilder tipBuffer = new StringBuilder();
		// The localized template has one %s, filled with the step name stored under formKey.
		String str = String.format(
				ResManager.loadKDString("该招标中的%s,还在处理中,请处理完成后,进行作废！", "ValidatorBidProject_35", "scm-bid-opplugin", new Object[0]),
				FORM_NAME.get(formKey));
		tipBuffer.append(str);
		return tipBuffer.toString();
	}
	
	/**
	 * 获取招标项目的下一步
	 */
	public Set<String> getSonFormIdSet(String appId, DynamicObject project) {
		// Ignores project and builds one id per map entry, appId plus the lowercased suffix; the
		// result is a set with no fixed order, so the order in which steps are checked for a
		// project is not fixed either.
		return BIDPROJECT_PROCESS.entrySet().parallelStream().map(e -> appId + e.getValue().toLowerCase())
				.collect(Collectors.toSet());
	}

	/**
	 * Sets the prefix read by getSonFormIdSet, the branch comparisons in validate and the prefix
	 * stripping in getTip.
	 */
	public void setAppID(String appid) {
		this.APPID = appid;
	}

	public String getAppID() {
		return this.APPID;
	}

}
