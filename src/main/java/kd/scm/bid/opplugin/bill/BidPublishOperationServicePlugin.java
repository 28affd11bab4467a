/*
 * Runs the business side of a bid publish bill's save, submit, delete, audit, unaudit, auditing
 * and confirmpublish operations, keeping the bid project, the supplier tender records, bid open
 * and answer-question bills, pay records and question-clarify bills in step with the bill.
 * onPreparePropertys requests the fields the hooks use, and the nested validator rejects bills
 * before any change is made. beginOperationTransaction then branches on the operation key to make
 * the data changes, delegating to the helper methods below. For confirmpublish each bill first
 * copies its plan dates to the project and advances the project's steps, and the gathered projects
 * then get one batched update of their tender records. The later hooks sync partner users onto
 * tender records and move selected dates to the end of their day, while the app id of
 * billEntityType picks entity names such as ten_mytender versus resp_mytender.
 */
package kd.scm.bid.opplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidPayService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IBidPublishService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPayServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidPublishServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.common.util.DateUtils;
import kd.scm.bid.common.util.MyTenderStatusUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SupplierHelper;
import kd.scm.bid.common.util.SupplierServiceOrgUtil;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;
import kd.scm.bid.formplugin.bill.util.SupplierInvitationUtil;
import kd.scm.bid.opplugin.bill.util.BidProjectQueryUtil;
import kd.scm.bid.opplugin.bill.util.NextStepSendMessage;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Every hook compares the operation key against fixed strings, so a key not named in a branch gets
 * only the superclass behavior from that hook.
 */
public class BidPublishOperationServicePlugin extends AbstractOperationServicePlugIn {

    /**
     * Service helpers shared by all hooks of one plugin instance; they are protected and
     * non-final, so a subclass can swap an implementation.
     */
    protected IBidPublishService publishService = new BidPublishServiceImpl();
    protected IBidPayService bidPayService = new BidPayServiceImpl();
    protected IBidOpenService bidOpenService = new BidOpenServiceImpl();
    /**
     * Static because the static nested validator calls it to look for pending questions, and a
     * static nested class cannot reach the instance fields above.
     */
    protected final static IQuestionClarifyService clarifyService = new QuestionClarifyServiceImpl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("sourcepublish");
        e.getFieldKeys().add("bidopendeadline");
        e.getFieldKeys().add("bidevaluationdate");
        e.getFieldKeys().add("bidproject.id");
        e.getFieldKeys().add("modifytime");
        e.getFieldKeys().add("modifier");
        e.getFieldKeys().add("auditor");
        e.getFieldKeys().add("auditdate");

        // Backup fields that updateProjectTime fills with the project's dates before it overwrites
        // those dates with this bill's plan dates.
        e.getFieldKeys().add("probidpublishdate");
        e.getFieldKeys().add("proanswerquestiontime");
        e.getFieldKeys().add("probidopendeadline");
        e.getFieldKeys().add("probidevaluationdate");
        e.getFieldKeys().add("probiddecisiondate");

        // Plan dates that confirmpublish copies onto the project; the save and submit branch also
        // copies planbiddecisiondate into biddecisiondate.
        e.getFieldKeys().add("planbidpublishdate1");
        e.getFieldKeys().add("plananswerquestiontime");
        e.getFieldKeys().add("planbidopendeadline");

        e.getFieldKeys().add("busbackbidtime");
        e.getFieldKeys().add("planbidevaluationdate");
        e.getFieldKeys().add("planbiddecisiondate");

        // Supplier entry fields read by the validator's tender-strategy checks and by the
        // per-section tender status updates of confirmpublish.
        e.getFieldKeys().add("supplierinvitationid");
        e.getFieldKeys().add("bidsection");
        e.getFieldKeys().add("supplierentry");
        e.getFieldKeys().add("sourcepublish");
        e.getFieldKeys().add("supplierentry.supplier");//供应商
        e.getFieldKeys().add("supplierentry.tenderstrategy");//投标策略
        e.getFieldKeys().add("supplierentry.tenderstatus");// 投标状态
        e.getFieldKeys().add("supplierentry.invalidflag");//是否失效
        e.getFieldKeys().add("supplierentry.projectpartner");
        e.getFieldKeys().add("supplierinvitationid");
        e.getFieldKeys().add("bidsection.sectionname");

        // isnewbill marks the newest bill of a project; deleting a republished bill hands the flag
        // back to its source bill.
        e.getFieldKeys().add("isnewbill");//是否为最新单据
        e.getFieldKeys().add("supplierentry.isnew");//是否本轮新增供应商
        e.getFieldKeys().add("source"); // 数据来源

        // Download fields that setSupplierRecordHistory fills from the project's download records
        // when a replacing bill is saved or submitted.
        e.getFieldKeys().add("supplierentry.isillegalbid");
        e.getFieldKeys().add("supplierentry.isdowndoc");
        e.getFieldKeys().add("supplierentry.downdoctime");
        e.getFieldKeys().add("supplierentry.downdocip");
        e.getFieldKeys().add("supplierentry.downdocuser");
        e.getFieldKeys().add("supplierentry.downrecord");

        // The back fields keep the project's answer-complete and business-talk dates that
        // updateProjectTime replaces with answeringendtime and bidbustalkdate.
        e.getFieldKeys().add("answeringendtimeback");
        e.getFieldKeys().add("bidbustalkdateback");
        e.getFieldKeys().add("answeringendtime");
        e.getFieldKeys().add("bidbustalkdate");

        e.getFieldKeys().add("answeringendtimeback");
        e.getFieldKeys().add("bidbustalkdateback");
        e.getFieldKeys().add("answeringendtime");
        e.getFieldKeys().add("bidbustalkdate");
        e.getFieldKeys().add("publishtimes");
        e.getFieldKeys().add("planbiddecisiondate");
        e.getFieldKeys().add("plananswerquestiontime");
        e.getFieldKeys().add("biddecisiondate");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Registers the validator, so its checks can reject a bill before
        // beginOperationTransaction changes any data.
        e.addValidator(new ValidatorForBidPublish());
    }

    @Override
    @SdkDeprecated
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        final String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Every save puts the bill back into the saved status, whatever status it held before.
        if ("save".equals(key)) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntitie = dataEntities[i];
                dataEntitie.set("billstatus", BillStatusEnum.SAVE.getVal());
            }
        }

        if (!"save".equals(key) && !"submit".equals(key)) {
            // Deleting a bill restores what it replaced: a bill whose source is "new" has the step
            // before publishing rebuilt through createByLastStep, and a republished bill makes its
            // source bill the newest bill again.
            if ("delete".equals(key)) {
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject dataEntitie = dataEntities[i];
                    //删除后按来源恢复上一步骤，或将来源发标单恢复为最新单据

                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(dataEntitie.get("bidproject.id"), billEntityType.getAppId() + "_project");

                    Object sourcePublishId = dataEntitie.get("sourcepublish");
                    String source = dataEntitie.getString("source");
                    if (!StringUtils.isEmpty("source")) {

                        if ("new".equals(source)) { // 当source的值为new时
                            publishService.createByLastStep(bidProject, BidStepEnum.BidPublish);
                        } else if ("republish".equals(source)) { // 当source的值为republish时
                            // A source id of "0" marks a bill with no source, so there is nothing
                            // to restore.
                            if (!"0".equals(sourcePublishId.toString())) {
                                // The source is loaded and saved as a separate bill, outside the
                                // entities this operation deletes.
                                DynamicObject temp = BusinessDataServiceHelper.loadSingle(sourcePublishId, "bid_bidpublish");
                                temp.set("isnewbill", true);
                                SaveServiceHelper.save(new DynamicObject[]{temp});
                            }
                        }
                    }
                }
            } else if ("audit".equals(key)) {
                beginOperationTransactionAuditOp(dataEntities);
            } else if ("unaudit".equals(key)) {
                beginOperationTransactionUnAuditOp(dataEntities);
            } else if ("confirmpublish".equals(key)) {
                // State gathered over the whole batch: project ids for the bulk queries after the
                // loop, each project for its bid open deadline, and per project the suppliers
                // whose tender strategy is NEEDBID, whose tender records keep their status in the
                // bulk update.
                Set<Long> bidProjectIDSet = new HashSet<>();
                Map<Long, DynamicObject> bidProjectIDMap = new HashMap<>();
                Map<Long, HashMap<Long, String>> projectAndSupplierStatus = new HashMap<>();
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject dataEntitie = dataEntities[i];
                    Long id = dataEntitie.getLong("id");

                    //根据发标单更新项目单商务要求
                    RequestContext request = RequestContext.get();

                    // Runs first so the open type and member duties are saved to the project
                    // before updateProjectTime loads the project again, which keeps that later
                    // save from writing back an older copy.
                    updateBidProjectBusiness(id);

                    // Read before any step is changed, so it shows whether the project's steps
                    // held Clarificaiton before this confirmation; both getCurrentSteps calls
                    // below rely on it to keep that step.
                    HashMap<String, String> stepMap = BidProjectQueryUtil.queryStep(dataEntitie.get("bidproject.id"));
                    IBidProjectService bidProService = new BidProjectServiceImpl();
                    // Stamps the bill's entity name and the current time onto the bill before the
                    // update below writes them.
                    dataEntitie.set("entitytypeid", billEntityType.getName());
                    dataEntitie.set("modifytime", new Date());
                    // Modifier, auditor and audit date are filled with the current user and time
                    // only when empty, so a bill that already has them keeps its first values.
                    if (dataEntitie.getDynamicObject("modifier") == null) {
                        dataEntitie.set("modifier", request.getUserId());
                    }

                    if (dataEntitie.getDynamicObject("auditor") == null) {
                        dataEntitie.set("auditor", request.getUserId());
                    }

                    if (dataEntitie.getDate("auditdate") == null) {
                        dataEntitie.set("auditdate", new Date());
                    }
                    // Set before the update so the confirmed bill is stored as the newest bill of
                    // its project.
                    dataEntitie.set("isnewbill", true);//标记为最新单据
                    Object sourcePublishId = dataEntitie.get("sourcepublish");

                    //用发标单计划时间更新项目单，并备份项目单原时间
                    updateProjectTime(dataEntitie, sourcePublishId);
                    // Loaded after updateProjectTime has saved the project, so the bidopendeadline
                    // later read from bidProjectIDMap is this bill's planbidopendeadline and the
                    // step flags are current.
                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(dataEntitie.get("bidproject.id"), "bid_project");

                    // sourcepublish "0" or null means this is the first publish bill. Only a
                    // replacing bill invalidates its source.
                    if (sourcePublishId != null && !sourcePublishId.toString().equals("0")) {
                        publishService.updateBidPublishStatusById(sourcePublishId, BillStatusEnum.INVALID.getVal());
                        //默认更新后跟更新前日期修改为否
                        dataEntitie.set("isdocchange", Boolean.FALSE);
                    }

                    // One update stores the audit fields, isnewbill, isdocchange and the backups
                    // written by updateProjectTime; getBidPublishById below reads the bill back by
                    // id after this write.
                    SaveServiceHelper.update(new DynamicObject[]{dataEntitie});

                    if (sourcePublishId != null && !sourcePublishId.toString().equals("0")) {
                        // The project's step flags decide which later bills are reset when a
                        // replacing bill is confirmed.
                        boolean isAnswer = bidProject.getBoolean("bidanswerquestion");//项目是否有澄清答疑这个环节
                        boolean isOpen = bidProject.getBoolean("bidopen");//项目是否有开标这个环节
                        boolean isDecision = bidProject.getBoolean("biddecision");//项目是否有决标这个环节
                        // With an answer step, a completed answer-question bill is reopened, and
                        // decision bills not yet started are deleted when the project has a
                        // decision step but no open step; without an answer step, those decision
                        // bills are deleted whenever there is no open step, whatever the decision
                        // flag.
                        if (isAnswer) {
                            //如果答疑单已完成，则需要将答疑单的状态改成答疑中
                            if (publishService.checkBillIsStatus(dataEntitie.get("bidproject.id"), billEntityType.getAppId() + "_answerquestion", BillStatusEnum.COMPLETE)) {
                                IBidAnswerQuestionService answerService = new BidAnswerQuestionServiceImpl();
                                // The service returns only the listed fields, so the bill is
                                // loaded in full by its id before being saved back with the
                                // QUESTIONING status and an empty real answer time.
                                DynamicObject answer = answerService.getAnswerByProjectId(dataEntitie.getLong("bidproject.id"), "id,billstatus,realanswertime");
                                //先查询出答疑单id，再加载完整单据
                                Long answerId = answer.getLong("id");
                                answer = BusinessDataServiceHelper.loadSingle(answerId, EntityMetadataCache.getDataEntityType(billEntityType.getAppId() + "_answerquestion"));
                                answer.set("billstatus", BillStatusEnum.QUESTIONING.getVal());
                                answer.set("realanswertime", null);
                                SaveServiceHelper.save(new DynamicObject[]{answer});
                            }
                            if (!isOpen && isDecision) {
                                IBidDecisionService decisionService = new BidDecisionServiceImpl();
                                decisionService.deleteUnStarted(bidProject.getLong("id"));
                            }
                        } else {
                            //无开标环节时删除未开始的决标单
                            if (!isOpen) {
                                IBidDecisionService decisionService = new BidDecisionServiceImpl();
                                decisionService.deleteUnStarted(bidProject.getLong("id"));
                            }
                        }

                        // 按发标单创建付款记录
                        DynamicObject bidPublish = publishService.getBidPublishById(id);
                        // The root-org "enable" parameter is passed to the pay service; the same
                        // parameter gates the supplier-user check in the validator and the
                        // later-bill updates on audit and unaudit.
                        boolean enable = SystemParamHelper.getSystemParameter(billEntityType.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
                        createPayRecond(bidPublish, enable, billEntityType.getAppId());
                        // Only reached for a replacing bill; it resets tender records by each
                        // section's strategy and raises their round counts.
                        setBiddingInvaild(bidPublish, key);

                    } else {
                        //项目没有来源发标单时候
                        // 项目尚无付款记录时按发标单创建付款记录
                        DynamicObject bidPublish = publishService.getBidPublishById(id);
                        boolean enable = SystemParamHelper.getSystemParameter(billEntityType.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");

                        // For a first publish, pay records are created only when the project has
                        // neither a type "0" nor a type "1" pay record, so confirming a first bill
                        // again does not add a second set.
                        DynamicObject paylist0 = bidPayService.getPayByBidProjectIdAndType(bidProject.getLong("id"), "0");
                        DynamicObject paylist1 = bidPayService.getPayByBidProjectIdAndType(bidProject.getLong("id"), "1");
                        if (null == paylist0 && null == paylist1) {
                            createPayRecond(bidPublish, enable, billEntityType.getAppId());
                        }
                    }
                    //发标单确定按钮，投标阶段拆分之前，生成对应的开标单
                    BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.BidPublish);
                    // When the step after publishing is the answer-question step and the project
                    // has an open step, an open bill is created now if the project has none yet;
                    // isTenNew is passed as false.
                    if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0] && bidProject.getBoolean("bidopen")) {
                        boolean isTenNew = false;
                        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen",
                                "billstatus", new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue())});
                        if (bidOpen == null && bidProject.getBoolean("bidopen")) {
                            bidOpenService.saveBidOpen(bidProject.getLong("id"), isTenNew);
                        }

                    }

                    //下一环节为答疑且项目无开标环节时，推进到答疑之后的环节
                    if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0] && !bidProject.getBoolean("bidopen")) {
                        // Without an open step the bill is marked published and the project is
                        // moved past the answer-question step right away; the steps are saved
                        // again with Clarificaiton when the project had that step.
                        IBidAnswerQuestionService service = new BidAnswerQuestionServiceImpl();

                        publishService.saveBidPublishPublishStatus(dataEntitie.getPkValue() + "");
                        service.createNextStep(bidProject, BidStepEnum.BidAnswerQuestion);
                        //当前步骤contains澄清
                        if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
                            // getCurrentSteps gives the steps after publishing with Clarificaiton
                            // appended, so saving them keeps clarification among the current
                            // steps.
                            BidStepEnum[] stepEnums = getCurrentSteps(bidProject, BidStepEnum.BidPublish);
                            bidProService.saveCurrentBidStep(bidProject.getPkValue(), stepEnums);
                        }
                    }

                    // 如果返回开标，项目属性选择了开标则 重新初始化开标单
                    if (bidProject.getBoolean("bidopen")) {
                        // With an open step and more than one publish bill for the project, open
                        // bills with sourcebillid 0 in status "D" are deleted along with their
                        // bid_biddark rows, and saveBidOpen creates an open bill again; with a
                        // single publish bill nothing happens here.
                        QFilter openFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue())
                                .and("sourcebillid", "=", 0L);
                        // The publish form number is resolved through FormTypeConstants with this
                        // plugin's class rather than written out.
                        String formNum = FormTypeConstants.getFormConstant("bidpublish", this.getClass());
                        DynamicObject[] bidPublishLoadArray = BusinessDataServiceHelper.load(formNum, "billstatus",
                                new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue())});
                        if (bidPublishLoadArray != null && bidPublishLoadArray.length > 1) {
                            // 这里删除开标单
                            DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load("bid_bidopen", "billstatus", new QFilter[]{openFilter});
                            if (bidOpenArray != null && bidProject.getBoolean("bidopen")) {
                                List<Long> deleteOpenIdList = new ArrayList<Long>();
                                for (DynamicObject bidOpen : bidOpenArray) {
                                    BizLog.log(bidOpen.getLong("id") + "***" + dataEntitie.getLong("id") + "***" + bidProject.getLong("id"));
                                    if (bidOpen.getString("billstatus").equals("D")) {
                                        deleteOpenIdList.add(bidOpen.getLong("id"));
                                    }
                                }

                                if (!CollectionUtils.isEmpty(deleteOpenIdList)) {
                                    // The bid_biddark rows pointing at the open bills are deleted
                                    // before the open bills themselves.
                                    DeleteServiceHelper.delete("bid_biddark", new QFilter[]{new QFilter("bidopen", "in", deleteOpenIdList)});
                                    DeleteServiceHelper.delete("bid_bidopen", new QFilter[]{new QFilter("id", "in", deleteOpenIdList)});
                                }
                            }
                            // Runs whenever more than one publish bill exists, whether or not any
                            // open bill was deleted above.
                            bidOpenService.saveBidOpen(bidProject.getLong("id"), false);
                        }
                    }
                    //初始化答疑单的单据状态和截止时间
                    Date answerQuestionTime = dataEntitie.getDate("plananswerquestiontime");
                    // compareTo stays -1 when no deadline is set. Date.compareTo returns only -1,
                    // 0 or 1, so a deadline exactly equal to now gives 0 and the "E" status, while
                    // a deadline one hour ahead gives 1 and "Q".
                    int compareTo = -1;
                    if (answerQuestionTime != null) {
                        Date currentDate = new Date();
                        compareTo = answerQuestionTime.compareTo(currentDate);
                    }

                    // Only one answer-question bill of the project is loaded; its deadline is set
                    // to the bill's planned answer time, which may be null.
                    DynamicObject answerQuestion = BusinessDataServiceHelper.loadSingle("bid_answerquestion",
                            "billstatus,answerquestiondeadline", new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue())});
                    if (answerQuestion != null) {
                        if (compareTo != -1 && compareTo != 0 || answerQuestionTime == null) {//截止时间晚于当前时间或未设置时为Q，否则为E
                            answerQuestion.set("billstatus", "Q");
                        } else {
                            answerQuestion.set("billstatus", "E");
                        }
                        answerQuestion.set("answerquestiondeadline", answerQuestionTime);
                        SaveServiceHelper.save(new DynamicObject[]{answerQuestion});
                    }

                    //执行投标发标操作相关步骤
                    publishService.saveBidPublishPublishStatus(dataEntitie.getPkValue() + "");
                    // The bill is marked published and the step after publishing is created for
                    // every confirmed bill, including those already advanced in the
                    // answer-question branch above.
                    publishService.createNextStep(bidProject, BidStepEnum.BidPublish);
                    //当前步骤contains澄清
                    if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
                        BidStepEnum[] stepEnums = getCurrentSteps(bidProject, BidStepEnum.BidPublish);
                        bidProService.saveCurrentBidStep(bidProject.getPkValue(), stepEnums);
                    }

                    // Stored per project, so a batch with several bills for one project keeps one
                    // entry, the project as loaded for the last of them.
                    bidProjectIDSet.add(bidProject.getLong("id"));
                    bidProjectIDMap.put(bidProject.getLong("id"), bidProject);

                    //根据推荐供应商列表关联的供应商进行投标状态更新
                    //获取发标单的标段明细
                    DynamicObjectCollection bidSectionColl = dataEntitie.getDynamicObjectCollection("bidsection");
                    //根据标段里的供应商数据记录【项目+供应商】的投标状态
                    for (int j = 0; j < bidSectionColl.size(); j++) {
                        //建立【供应商Id、投标策略】的Map对应关系
                        HashMap<Long, String> supplierAndStatus = new HashMap<>();
                        // Only NEEDBID entries are recorded; suppliers with an empty or other
                        // strategy in this section stay out of the map and so receive a new status
                        // in the bulk update.
                        DynamicObjectCollection supplierEntryColl = bidSectionColl.get(j).getDynamicObjectCollection("supplierentry");
                        for (int k = 0; k < supplierEntryColl.size(); k++) {
                            DynamicObject supplierEntry = supplierEntryColl.get(k);
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            String tenderStrategy = supplierEntry.getString("tenderstrategy");
                            //标段明细表中的投标策略为需要投标,则不修改我的投标中的投标状态。
                            if (!StringUtils.isEmpty(tenderStrategy) && tenderStrategy.equals("NEEDBID")) {
                                supplierAndStatus.put(supplier.getLong("id"), tenderStrategy);
                            }
                        }
                        // The NEEDBID suppliers of every section are gathered for each project.
                        projectAndSupplierStatus.computeIfAbsent(bidProject.getLong("id"), k -> new HashMap<>()).putAll(supplierAndStatus);
                    }
                }

                //更新我的投标中对应供应商投标状态
                String selectFields = "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus";
                // Loads the tender records of every gathered project whose status is among those
                // getPreviousValidStatus returns for PRETENDERED; records in other statuses are
                // not touched by the loop below.
                DynamicObject[] myTenderArr = BusinessDataServiceHelper.load(
                        getMytenderEntityName(billEntityType.getAppId()), selectFields,
                        new QFilter[]{new QFilter("bidproject", "in", bidProjectIDSet),
                                new QFilter("tenderstatus", "in", MyTenderStatusUtil.getPreviousValidStatus(MyTenderStatus.PRETENDERED))});

                //查询所有推荐供应商 isrecommend=1 标段、供应商id
                String supplierInvitationForm = billEntityType.getAppId() + "_supplierinvitation";
                String supplierInvitationSelectFields = "bidsection,bidsection.sectionname,bidsection.supplierentry,supplierentry,supplierentry.supplier,supplierentry.isrecommend";
                // Invitation bills of the gathered projects are loaded unless their status is "XX"
                // or "X".
                DynamicObject[] supplierInvitatioArr = BusinessDataServiceHelper.load(
                        supplierInvitationForm, supplierInvitationSelectFields,
                        new QFilter[]{new QFilter("billstatus", "not in", new String[]{"XX", "X"}),
                                new QFilter("bidproject", "in", bidProjectIDSet)});

                List<Map<Object, String>> supplierIdMapList = new ArrayList<>();
                if (supplierInvitatioArr != null && supplierInvitatioArr.length > 0) {
                    // Only the first invitation bill loaded is read, so the recommended suppliers
                    // for the whole batch come from that one bill.
                    supplierIdMapList = queryRecommendSupplierId(supplierInvitatioArr[0]);
                }

                // Each map in the list holds one supplier id, so this collects every recommended
                // supplier id, with repeats when a supplier is recommended in several sections.
                List<Object> recommendSupplierIds = new ArrayList<>();
                if (supplierIdMapList != null && supplierIdMapList.size() > 0) {
                    for (Map<Object, String> map : supplierIdMapList) {
                        Set<Object> supplierIdList = map.keySet();
                        recommendSupplierIds.addAll(supplierIdList);
                    }
                }
                Date nowDate = new Date();
                /*设置供应商投标状态
                1、如果【供应商】没有投标策略（本轮新增）则只变更【供应商的投标状态】与【标段里面未落标的投标状态】
                2、如果【供应商】投标策略为需要投标（第一标段中一般为此）则不修改【供应商的投标状态与标段里的投标状态】
                3、如果【供应商】投标策略为不需要投标（第一标段中一般为此）则只变更【供应商的投标状态】与【标段里面未落标的投标状态】*/
                for (DynamicObject myTender : myTenderArr) {
                    //根据开标截至日期判断是否需要补投标
                    Date bidOpenDeadLineDate = bidProjectIDMap.get(myTender.getDynamicObject("bidproject").getPkValue()).getDate("bidopendeadline");
                    // Uses the project's bid open deadline, which updateProjectTime copied from
                    // this bill's plan: a deadline at or before now gives UNTENDERED, and a later
                    // or missing deadline gives PRETENDERED. For example, a deadline one day ago
                    // yields UNTENDERED for every changed record of that project.
                    MyTenderStatus targetStatus = bidOpenDeadLineDate != null
                            && bidOpenDeadLineDate.compareTo(nowDate) <= 0 ?
                            MyTenderStatus.UNTENDERED : MyTenderStatus.PRETENDERED;
                    //更新我的投标中的投标状态字段
                    Long projectId = (Long) myTender.getDynamicObject("bidproject").getPkValue();
                    Long suppliertId = (Long) myTender.getDynamicObject("supplier").getPkValue();
                    // A project appears in the map once its bill had any section, even one without
                    // NEEDBID suppliers; a supplier found there as NEEDBID keeps its record
                    // unchanged.
                    if (projectAndSupplierStatus.containsKey(projectId)) {
                        HashMap<Long, String> supplierAndStatus = projectAndSupplierStatus.get(projectId);
                        if (!supplierAndStatus.containsKey(suppliertId)) {
                            // A recommended supplier gets the target status and any other supplier
                            // UNINVITED, both on the header and, through the loop below, per
                            // section.
                            if ((!recommendSupplierIds.isEmpty()) && recommendSupplierIds.contains(suppliertId)) {
                                myTender.set("tenderstatus", targetStatus);
                            } else {
                                myTender.set("tenderstatus", MyTenderStatus.UNINVITED.getValue());
                            }
                            //更新我的投标中标段明细里面的状态字段
                            DynamicObjectCollection myTenderEntries = myTender.getDynamicObjectCollection("entry");
                            // A section counts as invited when a recommended pair holds this
                            // supplier with the same section name; matching is by name, and an
                            // entry already UNINVITED is left as it is.
                            for (DynamicObject myTenderEntry : myTenderEntries) {
                                String sectionName = myTenderEntry.getString("sectionname");
                                boolean isInvited = false;
                                if (supplierIdMapList != null && supplierIdMapList.size() > 0) {
                                    for (Map<Object, String> map : supplierIdMapList) {
                                        if (sectionName.equals(map.get(suppliertId))) {
                                            isInvited = true;
                                            break;
                                        }
                                    }
                                }

                                //如果没有被邀请的供应商，投标状态改成 - 未邀请
                                if (!MyTenderStatus.UNINVITED.getValue().equals(myTenderEntry.getString("sectionstatus"))) {
                                    if (isInvited) {
                                        myTenderEntry.set("sectionstatus", targetStatus);
                                    } else {
                                        myTenderEntry.set("sectionstatus", MyTenderStatus.UNINVITED.getValue());
                                    }
                                }

                            }
                        }
                    } else {
                        // Reached only when the project's bills contributed no section rows; every
                        // record then gets the target status, and sections already UNINVITED keep
                        // it.
                        myTender.set("tenderstatus", targetStatus);

                        //更新我的投标中标段明细里面的状态字段
                        DynamicObjectCollection myTenderEntries = myTender.getDynamicObjectCollection("entry");
                        for (DynamicObject myTenderEntry : myTenderEntries) {
                            if (!MyTenderStatus.UNINVITED.getValue().equals(myTenderEntry.getString("sectionstatus"))) {
                                myTenderEntry.set("sectionstatus", targetStatus);
                            }
                        }
                    }
                }
                //更新并保存我的投标中的数据
                SaveServiceHelper.update(myTenderArr);

                //更新项目提问表对应的是否重新投标字段
                if (billEntityType.getAppId().equals("bid")) {
                    // The bid app marks questions in both the bid_ and ten_ question-clarify
                    // tables; any other app marks only resp_questionclarify.
                    updateQuestionClarifyIsAgainBidding(bidProjectIDSet, "bid_questionclarify");//update bid 提问表 bid_questionclarify
                    updateQuestionClarifyIsAgainBidding(bidProjectIDSet, "ten_questionclarify");//update bid 提问表 ten_questionclarify
                } else {
                    updateQuestionClarifyIsAgainBidding(bidProjectIDSet, "resp_questionclarify");
                }


            } else if ("auditing".equals(key)) {
                // Each bill is loaded again in full and saved with the AUDITING status, separately
                // from the entity the operation itself saves.
                for (int i = 0; i < dataEntities.length; i++) {
                    DynamicObject dataEntitie = dataEntities[i];
                    Object id = dataEntitie.getPkValue();

                    DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(id, "bid_bidpublish");
                    bidPublish.set("billstatus", BillStatusEnum.AUDITING.getVal());
                    SaveServiceHelper.save(new DynamicObject[]{bidPublish});
                }
            }
        } else {
            // Shared by save and submit: the project is reloaded in full so its currentstep is
            // current, and a replacing bill records its download history, republishes its source
            // and stores the project's step on the source.
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntitie = dataEntities[i];
                //修改保存和提交逻辑
                DynamicObject project = dataEntitie.getDynamicObject("bidproject");
                //重新查询项目单，获取最新数据
                Long projectId = project.getLong("id");
                IBidProjectService projectService = new BidProjectServiceImpl();
                project = projectService.getBidProjectAllById(projectId);

                Object sourcePublishId = dataEntitie.get("sourcepublish");
                String source = dataEntitie.getString("source");

                //表示是最新单据
                dataEntitie.set("isnewbill", true);

                //计划决标日期不为空时同步到决标日期
                Date planBidDecisionDate = dataEntitie.getDate("planbiddecisiondate");
                // A planned decision date, when set, overwrites the decision date; an empty plan
                // leaves the existing decision date.
                if (planBidDecisionDate != null) {
                    dataEntitie.set("biddecisiondate", planBidDecisionDate);
                }
                // A replacing bill is one with a non-zero source id and a non-empty source other
                // than "new"; first bills and bills whose source is "new" skip this block.
                if (sourcePublishId != null
                        && source != null
                        && !sourcePublishId.toString().equals("0")
                        && !"new".equals(source)
                        && !source.isEmpty()) {

                    // Runs before the source bill is changed below and only touches this bill's
                    // supplier entries, which the operation then saves with the bill.
                    setSupplierRecordHistory(dataEntitie);

                    //更新来源发标单状态
                    if (!StringUtils.isEmpty(source) && !"resupplierInvitation".equals(source)) {
                        // A bill sourced from resupplierInvitation leaves its source's status
                        // unchanged; other sources set it to PUBLISHED.
                        publishService.updateBidPublishStatusById(sourcePublishId, BillStatusEnum.PUBLISHED.getVal());

                    }
                    //将项目当前步骤记录到来源发标单
                    DynamicObject sourceBidPublish = BusinessDataServiceHelper.loadSingle(sourcePublishId, "bid_bidpublish", "id,bidstep");
                    String currentStep = project.getString("currentstep");
                    //项目当前步骤包含发标环节时不更新
                    if (!StringUtils.isEmpty("currentStep") && !currentStep.contains("BidPublish")) {
                        // The step is stored on the source so that unaudit can later put the
                        // project back onto it in beginOperationTransactionUnAuditOp; a current
                        // step that already includes BidPublish is not stored.
                        sourceBidPublish.set("bidstep", project.get("currentstep"));
                        SaveServiceHelper.save(new DynamicObject[]{sourceBidPublish});
                    }
                }
            }
        }
    }

    // 项目付款跟发标单创建付款
    public void createPayRecond(DynamicObject bidPublish, boolean enable, String appId) {
        // Delegates pay record creation to bidPayService; callers pass the root-org "enable"
        // system parameter as the flag.
        bidPayService.createPayByBidPublish(bidPublish, enable, billEntityType.getAppId());
    }

    // 根据标书下载记录回填供应商分录的下载信息
    protected void setSupplierRecordHistory(DynamicObject dataEntity) {
        // Copies the project's download records onto the bill's supplier entries. Records whose
        // curbidpublishid equals this bill are keyed by supplier id text followed by bill id text,
        // the rest by the supplier id alone; for supplier 1001 on bill 55 the keys are "100155"
        // and 1001. When several records share a key, the last one loaded wins.
        Object id = dataEntity.getPkValue();
        Object projectId = dataEntity.getDynamicObject("bidproject").getPkValue();

        DynamicObject[] downdocrecords = BusinessDataServiceHelper.load(billEntityType.getAppId() + "_downdocrecord",
                "downdocuser,downdoctime,downdocip,isillegalbid,supplier,curbidpublishid",
                new QFilter[]{new QFilter("bidproject", "=", projectId)});
        // With no download records the entries are left as they are; even NEEDBID entries are not
        // reset.
        if (downdocrecords == null || downdocrecords.length == 0) {
            return;
        }
        Map<Object, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject downdocrecord : downdocrecords) {
            Object supplier = downdocrecord.getDynamicObject("supplier").getPkValue();
            if (id != null && downdocrecord.getLong("curbidpublishid") == (Long) id) {
                map.put(supplier + String.valueOf(id), downdocrecord);
            } else {
                map.put(supplier, downdocrecord);
            }
        }

        DynamicObjectCollection sectionEntry = dataEntity.getDynamicObjectCollection("bidsection");
        sectionEntry.forEach(e -> {
            DynamicObjectCollection supplierentry = e.getDynamicObjectCollection("supplierentry");
            supplierentry.forEach(s -> {
                long supplier = (long) s.getDynamicObject("supplier").getPkValue();
                String tenderstrategy = s.getString("tenderstrategy");
                //需要投标的供应商只取本发标单的下载记录
                if ("NEEDBID".equals(tenderstrategy)) {
                    DynamicObject data = map.get(String.valueOf(supplier) + id);
                    // A NEEDBID supplier with no download record for this bill is reset to NOTDOWN
                    // with empty download details, even if it downloaded for an earlier bill.
                    if (data == null) {
                        s.set("isillegalbid", false);
                        s.set("isdowndoc", "NOTDOWN");
                        s.set("downdoctime", null);
                        s.set("downdocip", null);
                        s.set("downdocuser", null);
                        s.set("downrecord", null);
                    } else {
                        s.set("isillegalbid", data.get("isillegalbid"));
                        s.set("isdowndoc", "DOWM");
                        s.set("downdoctime", data.get("downdoctime"));
                        s.set("downdocip", data.get("downdocip"));
                        s.set("downdocuser", data.get("downdocuser"));
                        s.set("downrecord", ResManager.loadKDString("查看", "BidPublishOperationServicePlugin_102", "scm-bid-opplugin"));
                    }
                } else {
                    // Other suppliers take any project record keyed by supplier id alone; records
                    // keyed for this bill are text and are not found here, so a supplier whose
                    // only record is for this bill keeps its current values.
                    DynamicObject data = map.get(supplier);
                    if (data != null) {
                        s.set("isillegalbid", data.get("isillegalbid"));
                        s.set("isdowndoc", "DOWM");
                        s.set("downdoctime", data.get("downdoctime"));
                        s.set("downdocip", data.get("downdocip"));
                        s.set("downdocuser", data.get("downdocuser"));
                        s.set("downrecord", ResManager.loadKDString("查看", "BidPublishOperationServicePlugin_102", "scm-bid-opplugin"));
                    }
                }
            });
        });
    }

    /**
     * Ten localized digit words indexed by digit value 0 to 9, read by getroundsList.
     */
    protected String[] getDigitWords() {
        return new String[]{
                ResManager.loadKDString("零", "BidPublishOperationServicePlugin_26", "scm-bid-opplugin"), ResManager.loadKDString("一", "BidPublishOperationServicePlugin_27", "scm-bid-opplugin"), ResManager.loadKDString("二", "BidPublishOperationServicePlugin_28", "scm-bid-opplugin"), ResManager.loadKDString("三", "BidPublishOperationServicePlugin_29", "scm-bid-opplugin"), ResManager.loadKDString("四", "BidPublishOperationServicePlugin_30", "scm-bid-opplugin"),
                ResManager.loadKDString("五", "BidPublishOperationServicePlugin_31", "scm-bid-opplugin"), ResManager.loadKDString("六", "BidPublishOperationServicePlugin_32", "scm-bid-opplugin"), ResManager.loadKDString("七", "BidPublishOperationServicePlugin_33", "scm-bid-opplugin"), ResManager.loadKDString("八", "BidPublishOperationServicePlugin_34", "scm-bid-opplugin"), ResManager.loadKDString("九", "BidPublishOperationServicePlugin_35", "scm-bid-opplugin")
        };
    }

    /**
     * Unit words indexed from the tens place: index i is the unit for a digit with i + 1 digits
     * after it, so 十 百 千 repeat after 万 and again after 亿.
     */
    protected String[] getUnitWords() {
        return new String[]{
                ResManager.loadKDString("十", "BidPublishOperationServicePlugin_36", "scm-bid-opplugin"), ResManager.loadKDString("百", "BidPublishOperationServicePlugin_37", "scm-bid-opplugin"), ResManager.loadKDString("千", "BidPublishOperationServicePlugin_38", "scm-bid-opplugin"), ResManager.loadKDString("万", "BidPublishOperationServicePlugin_39", "scm-bid-opplugin"),
                ResManager.loadKDString("十", "BidPublishOperationServicePlugin_36", "scm-bid-opplugin"), ResManager.loadKDString("百", "BidPublishOperationServicePlugin_37", "scm-bid-opplugin"), ResManager.loadKDString("千", "BidPublishOperationServicePlugin_38", "scm-bid-opplugin"),
                ResManager.loadKDString("亿", "BidPublishOperationServicePlugin_40", "scm-bid-opplugin"),
                ResManager.loadKDString("十", "BidPublishOperationServicePlugin_36", "scm-bid-opplugin"), ResManager.loadKDString("百", "BidPublishOperationServicePlugin_37", "scm-bid-opplugin"), ResManager.loadKDString("千", "BidPublishOperationServicePlugin_38", "scm-bid-opplugin")
        };
    }


    /**
     * Each recommended supplier in a section becomes its own one-entry map from supplier id to
     * section name; a list of maps keeps a supplier recommended in several sections once per
     * section, which a single map could not. Entries without a supplier are skipped.
     */
    protected List<Map<Object, String>> queryRecommendSupplierId(DynamicObject supplierInvitationObj) {

        List<Map<Object, String>> bidSupplierIdList = new ArrayList<>();
        DynamicObjectCollection bidSectionCol = supplierInvitationObj.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidSection : bidSectionCol) {
            String sectionname = bidSection.getString("sectionname");
            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryCol) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                boolean isRecommend = supplierEntry.getBoolean("isrecommend");
                if (supplier != null && isRecommend) {
                    Map<Object, String> supplierIdSectionMap = new HashMap<>();
                    supplierIdSectionMap.put(supplier.getPkValue(), sectionname);
                    bidSupplierIdList.add(supplierIdSectionMap);
                }
            }
        }
        return bidSupplierIdList;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        if ("confirmpublish".equals(key)) {
            NextStepSendMessage nextStepSendMessage = null;
            BidOpenServiceImpl bidOpenServiceImpl = null;
            for (DynamicObject proObj : datas) {
                DynamicObject bidProject = proObj.getDynamicObject("bidproject");
                bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
                BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.BidPublish);
                if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0]) {
                    //只有当项目有下个环节答疑，项目属性中选择了开标的时候才处理
                    if (bidProject.getBoolean("bidopen")) {
                        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "billstatus", new QFilter[]{new QFilter("bidproject.id", "=", bidProject.getPkValue())});
                        if (bidOpen != null && bidProject.getBoolean("bidopen")) {
                            String openType = bidProject.getString("bidopentype");
                            String docType = bidProject.getString("doctype");
                            String paraOpenType = null;
                            if (StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), openType)) {
                                if (BidOpenTypeEnum.BUSSINESS.getValue().equals(docType)) {
                                    paraOpenType = BidOpenTypeEnum.BUSSINESS.getValue();
                                } else if (BidOpenTypeEnum.MULTI.getValue().equals(docType)) {
                                    paraOpenType = BidOpenTypeEnum.MULTI.getValue();
                                }
                            } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), openType)) {
                                paraOpenType = BidOpenTypeEnum.BUSSINESS.getValue();
                            } else if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), openType)) {
                                paraOpenType = BidOpenTypeEnum.TECHNICAL.getValue();
                            }
                        }
                    }
                }
                // Runs for every confirmed bill, whatever the project's next step is.
                invalidQuestionclarify(bidProject);
            }
        }
        if ("save".equals(key) || "submit".equals(key) || "audit".equals(key) || "confirmpublish".equals(key)) {
            for (DynamicObject pubObj : datas) {
                BusinessDataServiceHelper.loadSingle(pubObj.getLong("id"), FormTypeConstants.getFormConstant("bidpublish", this.getClass()));
                //将以下日期的时间设为当天结束时刻
                setEndTime(pubObj, "planbidpublishdate1");
                setEndTime(pubObj, "answeringendtime");
                setEndTime(pubObj, "planbidevaluationdate");
                setEndTime(pubObj, "bidbustalkdate");
                setEndTime(pubObj, "planbiddecisiondate");


                //更新日期

                SaveServiceHelper.update(pubObj);

            }
        }
    }

    /**
     * Replaces the date in the named field with DateUtils.endOfDay of it on the given object only;
     * the caller saves the object.
     */
    public void setEndTime(DynamicObject pubObj, String initial) {
        Date initialTime = pubObj.getDate(initial);
        if (initialTime != null) {
            Date initialTimeEnd = DateUtils.endOfDay(initialTime);
            pubObj.set(initial, initialTimeEnd);
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        final String key = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        if ("confirmpublish".equals(key)) {
            for (DynamicObject proObj : datas) {
                DynamicObject bidProject = proObj.getDynamicObject("bidproject");
                bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
                String appId = "bid";
                String entitytypeid = bidProject.getString("entitytypeid");
                if (entitytypeid.startsWith("rebm")) {
                    appId = "rebm";
                }
                //将项目组成员的商务伙伴用户同步到投标单
                updateTenderByPartUser(proObj, appId);
            }
        }

    }

    //更新投标单和答疑转移记录中的商务伙伴用户
    public void updateTenderByPartUser(DynamicObject dataEntity, String appId) {
        // Maps supplier id text to the project partner chosen on the supplier entry; a supplier
        // listed in several sections keeps the partner of the last entry read, and a null partner
        // is stored too.
        Map<String, DynamicObject> partnerUserMap = new HashMap<>();
        DynamicObjectCollection bidsections = dataEntity.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidsectionIter = bidsections.iterator();
        while (bidsectionIter.hasNext()) {
            DynamicObject bidsection = bidsectionIter.next();
            DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = supplierentry.iterator();
            while (supplierIter.hasNext()) {
                DynamicObject supplierRow = supplierIter.next();
                DynamicObject supplier = supplierRow.getDynamicObject("supplier");
                DynamicObject projectpartner = supplierRow.getDynamicObject("projectpartner");
                partnerUserMap.put(supplier.getPkValue().toString(), projectpartner);
            }
        }

        //更新投标单
        DynamicObject bidproject = dataEntity.getDynamicObject("bidproject");
        QFilter bidProjectQFilter = new QFilter("bidproject", "=", bidproject.getPkValue());
        // Every tender record of the project is given a tenderer, including suppliers not on this
        // bill, which fall back to their business partner's admin user.
        DynamicObject[] myTenderArr = BusinessDataServiceHelper.load(getMytenderEntityName(appId),
                "id,supplier,tenderer", new QFilter[]{bidProjectQFilter});

        for (DynamicObject myTender : myTenderArr) {
            DynamicObject supplier = myTender.getDynamicObject("supplier");
            DynamicObject partner = partnerUserMap.get(supplier.getPkValue().toString());
            // With no partner on the bill, the first admin user ("isadmin" "1") of the supplier's
            // business partner becomes the tenderer and is cached in the map, so the transfer
            // records below reuse it without a second query.
            if (partner == null) {
                DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
                QFilter partnerFilter = new QFilter("bizpartner", "=", bizpartner.getPkValue());
                QFilter manageFile = new QFilter("isadmin", "=", "1");
                DynamicObject[] bos_bizpartnerusers = BusinessDataServiceHelper.load("bos_bizpartneruser", "user", new QFilter[]{partnerFilter, manageFile});
                if (bos_bizpartnerusers != null && bos_bizpartnerusers.length > 0) {
                    DynamicObject user = bos_bizpartnerusers[0].getDynamicObject("user");
                    myTender.set("tenderer", user);
                    partnerUserMap.put(supplier.getPkValue().toString(), user);
                }
            } else {
                myTender.set("tenderer", partner);
            }
        }
        SaveServiceHelper.update(myTenderArr);

        // Transfer records are only updated for the rebm app, so other apps stop after the tender
        // records.
        if (!"rebm".equals(appId)) {
            return;
        }
        //更新答疑转移记录
        QFilter sourceQFilter = new QFilter("source", "=", "mytender");
        // Only transfer records of the project whose source is "mytender" are loaded and updated.
        DynamicObject[] transfdataRecords = BusinessDataServiceHelper.load("resp_transfdata_record",
                "id,bidproject,supplier,currentuser,afteruser", new QFilter[]{bidProjectQFilter, sourceQFilter});
        if (transfdataRecords != null && transfdataRecords.length != 0) {
            DynamicObject afterUser = null;
            for (DynamicObject transfdataRecord : transfdataRecords) {
                // afterUser is reset for each record so one supplier's user does not carry over to
                // the next record.
                DynamicObject supplier = transfdataRecord.getDynamicObject("supplier");
                DynamicObject partner = partnerUserMap.get(supplier.getPkValue().toString());

                //更新答疑当前供应商和转入供应商
                afterUser = null;
                if (partner == null) {
                    DynamicObject bizpartner = supplier.getDynamicObject("bizpartner");
                    QFilter partnerFilter = new QFilter("bizpartner", "=", bizpartner.getPkValue());
                    QFilter manageFile = new QFilter("isadmin", "=", "1");
                    DynamicObject[] bos_bizpartnerusers = BusinessDataServiceHelper.load("bos_bizpartneruser", "user", new QFilter[]{partnerFilter, manageFile});
                    if (bos_bizpartnerusers != null && bos_bizpartnerusers.length > 0) {
                        DynamicObject user = bos_bizpartnerusers[0].getDynamicObject("user");
                        afterUser = user;
                    }
                } else {
                    afterUser = partner;
                }
                if (afterUser != null) {
                    // The user must have a resp_usermanagement row for the supplier's business
                    // partner; the first such row becomes both the current and the after user, and
                    // a record with no row keeps its values.
                    DynamicObject[] userManagements = BusinessDataServiceHelper.load("resp_usermanagement",
                            "id", new QFilter[]{new QFilter("bizpartner", "=", supplier.getDynamicObject("bizpartner").getPkValue()),
                                    new QFilter("user", "=", afterUser.getPkValue())});
                    if (userManagements.length > 0) {
                        transfdataRecord.set("currentuser", userManagements[0]);
                        transfdataRecord.set("afteruser", userManagements[0]);
                    }
                }
            }
            SaveServiceHelper.update(transfdataRecords);
        }

    }

    /**
     * 失效提问
     */
    protected void invalidQuestionclarify(DynamicObject bidProject) {
        // Marks every UNCLARIFIED question of the project in bid_questionclarify as NOCLARIFIED
        // and saves them; a null project or no such question leaves everything unchanged.
        if (null == bidProject) {
            return;
        }
        QFilter qFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        qFilter.and(new QFilter("billstatus", "=", ClarifyStatusEnum.UNCLARIFIED.getValue()));
        DynamicObject[] clarifyQest = BusinessDataServiceHelper.load("bid_questionclarify", "billstatus", qFilter.toArray());
        if (clarifyQest.length > 0) {
            Arrays.stream(clarifyQest).forEach(item -> item.set("billstatus", ClarifyStatusEnum.NOCLARIFIED.getValue()));
            SaveServiceHelper.save(clarifyQest);
        }
    }

    /**
     * Checks run before the operation. Each check adds errors to the entity it concerns, and a
     * failed check ends the remaining checks of that entity.
     */
    private static class ValidatorForBidPublish extends AbstractValidator {
        @Override
        public void validate() {
            String key = this.getOperateKey();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();

            if (StringUtils.equals(key, "save")
                    || StringUtils.equals(key, "audit")
                    || StringUtils.equals(key, "submit")
                    || StringUtils.equals("unaudit", key)
                    || "republish".equals(key)
                    || "confirmpublish".equals(key)) {
                // 存在增补入围单，不允许保存等一些操作
                bills: for (ExtendedDataEntity dataEntity : dataEntities) {
                    // A supplementary invitation still being revised blocks the operation; a
                    // missing invitation or an id of "0" skips the lookup.
                    DynamicObject supplierInvitation = dataEntity.getDataEntity().getDynamicObject("supplierinvitationid");
                    if (supplierInvitation != null) {
                        String supplierInvitationId = supplierInvitation.getString("id");
                        if (!"0".equals(supplierInvitationId)) {
                            boolean existAgainSupplierInvitation = SupplierInvitationUtil.existAgainSupplierInvitation(supplierInvitationId);
                            if (existAgainSupplierInvitation) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在修订中状态的增补入围单，请先处理完成后，再进行后续业务操作。", "BidPublishOperationServicePlugin_46", "scm-bid-opplugin"));
                            }
                        }
                    }

                    // unaudit and republish skip the disabled partner user check; save, audit,
                    // submit and confirmpublish run it.
                    if (!StringUtils.equals("unaudit", key) &&
                            !"republish".equals(key)) {
                        //验证项目组成员的商务伙伴用户是否被禁用

                        DynamicObject bidProject = dataEntity.getDataEntity().getDynamicObject("bidproject");
                        // The app id is the text of the project's entitytypeid before its first
                        // underscore, so "bid_project" gives "bid".
                        String appId = bidProject.getString("entitytypeid").split("_")[0];
                        DynamicObjectCollection bidsections = dataEntity.getDataEntity().getDynamicObjectCollection("bidsection");
                        for (DynamicObject bidsection : bidsections) {
                            DynamicObjectCollection supplierentry = bidsection.getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplierRow : supplierentry) {
                                DynamicObject projectPartner = supplierRow.getDynamicObject("projectpartner");
                                DynamicObject supplier = supplierRow.getDynamicObject("supplier");
                                if (projectPartner != null) {
                                    Object pkValue = projectPartner.getPkValue();
                                    QFilter userQfilter = new QFilter("user", "=", pkValue);
                                    // Every business partner user record of the chosen user is
                                    // checked; a disabled one only counts when its business
                                    // partner belongs to this supplier, looked up in bd_supplier
                                    // for the bid app and in resm_official_supplier otherwise.
                                    DynamicObject[] bosBizPartnerUsers = BusinessDataServiceHelper.load("bos_bizpartneruser", "id,bizpartner,isadmin,user,enable", new QFilter[]{userQfilter});
                                    for (DynamicObject bosBizPartnerUser : bosBizPartnerUsers) {
                                        DynamicObject user = bosBizPartnerUser.getDynamicObject("user");
                                        boolean enable = bosBizPartnerUser.getBoolean("enable");
                                        if (!enable && user != null) {
                                            DynamicObject bizPartner = bosBizPartnerUser.getDynamicObject("bizpartner");
                                            if ("bid".equals(appId)) {
                                                DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "bizpartner", new QFilter[]{new QFilter("id", "=", supplier.getPkValue()), new QFilter("bizpartner", "=", bizPartner.getPkValue())});
                                                if (bdSupplier != null) {
                                                    String tip = String.format(ResManager.loadKDString("供应商：%1$s的商务伙伴用户被禁用了，请重新更换商务伙伴用户！", "BidPublishOperationServicePlugin_103", "scm-bid-opplugin"), supplier.getString("name"));
                                                    this.addErrorMessage(dataEntity, tip);
                                                    // The first disabled partner found ends this pass
                                                    // for the bill, so each bill gets at most one such
                                                    // message.
                                                    continue bills;
                                                }
                                            } else {
                                                DynamicObject resmOfFicialSupplier = BusinessDataServiceHelper.loadSingle("resm_official_supplier", "bizpartner", new QFilter[]{new QFilter("id", "=", supplier.getPkValue()), new QFilter("bizpartner", "=", bizPartner.getPkValue())});
                                                if (resmOfFicialSupplier != null) {
                                                    String tip = String.format(ResManager.loadKDString("供应商：%1$s的商务伙伴用户被禁用了，请重新更换商务伙伴用户！", "BidPublishOperationServicePlugin_103", "scm-bid-opplugin"), supplier.getString("name"));
                                                    this.addErrorMessage(dataEntity, tip);
                                                    continue bills;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }

            if (StringUtils.equals(key, "save")
                    || StringUtils.equals(key, "submit")
            ) {
                // 来源为重新邀请供应商或重新发标时，非本轮新增供应商必须填写投标策略
                bills: for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject publish = dataEntity.getDataEntity();
                    String source = publish.getString("source");
                    // With resupplierInvitation, an entry fails when it has no strategy, is not
                    // marked invalid, and has a non-empty status other than UNTENDERED and
                    // PRETENDERED; for example an empty strategy with status PRETENDERED passes.
                    // The first failing entry ends the pass for that bill.
                    if (!StringUtils.isEmpty(source) && source.equals("resupplierInvitation")) {
                        DynamicObjectCollection bidSectionColl = publish.getDynamicObjectCollection("bidsection");
                        for (int i = 0; i < bidSectionColl.size(); i++) {
                            DynamicObject bidSection = bidSectionColl.get(i);
                            DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                            for (int j = 0; j < supplierEntryColl.size(); j++) {
                                DynamicObject supplierEntry = supplierEntryColl.get(j);
                                String tenderStrategy = supplierEntry.getString("tenderstrategy");
                                String tenderstatus = supplierEntry.getString("tenderstatus");
                                Boolean invalid = supplierEntry.getBoolean("invalidflag");
                                if (StringUtils.isEmpty(tenderStrategy)
                                        && !StringUtils.isEmpty(tenderstatus)
                                        && !invalid && !StringUtils.isEmpty(tenderstatus)
                                        && (!tenderstatus.equals("UNTENDERED"))
                                        && !(StringUtils.isEmpty(tenderStrategy)
                                        && tenderstatus.equals("PRETENDERED"))

                                ) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("非本轮新增供应商，投标策略不能为空。", "BidPublishOperationServicePlugin_41", "scm-bid-opplugin"));
                                    continue bills;
                                }
                            }
                        }
                        //重新邀请供应商的重新提交还需判断是否存在质疑未答复的提问
                        DynamicObject bidProject = dataEntity.getDataEntity().getDynamicObject("bidproject");
                        String appId = bidProject.getString("entitytypeid").split("_")[0];
                        // After the strategy checks pass, a non-blank message from
                        // checkQueryIsProcess for the project becomes the bill's error.
                        String pendingQuestionMessage = clarifyService.checkQueryIsProcess(Long.parseLong(bidProject.getPkValue().toString()), appId);
                        if (StringUtils.isNotBlank(pendingQuestionMessage)) {
                            this.addErrorMessage(dataEntity, pendingQuestionMessage);
                            continue;
                        }
                    } else if (!StringUtils.isEmpty(source) && source.equals("republish")) {

                        DynamicObjectCollection bidSectionColl = publish.getDynamicObjectCollection("bidsection");
                        for (int i = 0; i < bidSectionColl.size(); i++) {
                            DynamicObject bidSection = bidSectionColl.get(i);
                            DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
                            for (int j = 0; j < supplierEntryColl.size(); j++) {
                                DynamicObject supplierEntry = supplierEntryColl.get(j);
                                String tenderStrategy = supplierEntry.getString("tenderstrategy");
                                Boolean invalid = supplierEntry.getBoolean("invalidflag");
                                String tenderstatus = supplierEntry.getString("tenderstatus");
                                boolean isnew = supplierEntry.getBoolean("isnew");
                                // Same rule as for resupplierInvitation, except that suppliers
                                // added in this round (isnew) are exempt.
                                if (!isnew && StringUtils.isEmpty(tenderStrategy) && !invalid && !StringUtils.isEmpty(tenderstatus) && (!tenderstatus.equals("UNTENDERED")) && !(StringUtils.isEmpty(tenderStrategy) && tenderstatus.equals("PRETENDERED"))
                                ) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("非本轮新增供应商，投标策略不能为空。", "BidPublishOperationServicePlugin_41", "scm-bid-opplugin"));
                                    continue bills;
                                }
                            }
                        }

                        //重新发标的重新提交还需判断是否存在质疑未答复的提问
                        DynamicObject bidProject = dataEntity.getDataEntity().getDynamicObject("bidproject");
                        String appId = bidProject.getString("entitytypeid").split("_")[0];
                        String pendingQuestionMessage = clarifyService.checkQueryIsProcess(Long.parseLong(bidProject.getPkValue().toString()), appId);
                        if (StringUtils.isNotBlank(pendingQuestionMessage)) {
                            this.addErrorMessage(dataEntity, pendingQuestionMessage);
                            continue;
                        }
                    }
                }
            }

            if (StringUtils.equals("delete", key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // The check is per project: an ADJUSTING publish bill anywhere in the project
                    // blocks deleting this bill.
                    QFilter bidProjectIdFilter = new QFilter("bidproject", "=", ((DynamicObject) dataEntity.getValue("bidproject")).get("id"));
                    QFilter billStatusFilter = new QFilter("billstatus", "=", BillStatusEnum.ADJUSTING.getVal());
                    DynamicObject adjustingBidPub = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id,billstatus", new QFilter[]{bidProjectIdFilter, billStatusFilter});
                    if (adjustingBidPub != null) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("该条数据正在修订中，不能删除。", "BidPublishOperationServicePlugin_21", "scm-bid-opplugin"));
                    }
                }
            }

            if (StringUtils.equals("unaudit", key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bidPublish = dataEntity.getDataEntity();
                    Object billStatus = bidPublish.get("billstatus");
                    // Only status "C" passes: "P" and "J" get their own messages and every other
                    // status asks for submission first.
                    if (billStatus.equals("P")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("招标项已发标，不允许反审核。", "BidPublishOperationServicePlugin_22", "scm-bid-opplugin"));
                    } else if (billStatus.equals("J")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("已存在新的发标单，不允许反审核原单据。", "BidPublishOperationServicePlugin_42", "scm-bid-opplugin"));
                    } else if (!billStatus.equals("C") && !billStatus.equals("P")) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请先提交审核。", "BidPublishOperationServicePlugin_24", "scm-bid-opplugin"));
                    }
                }

            }

            if ("submit".equals(key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {

                    // One empty supplier list in any section blocks submit; a bill without
                    // sections passes.
                    boolean isEmptySupplier = false;
                    DynamicObjectCollection bidSections = (DynamicObjectCollection) dataEntity.getValue("bidsection");
                    for (DynamicObject section : bidSections) {
                        DynamicObjectCollection suppliers = section.getDynamicObjectCollection("supplierentry");
                        if (suppliers.size() == 0) {
                            isEmptySupplier = true;
                        }
                    }

                    if (isEmptySupplier) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录存在标段供应商为空，不允许提交。", "BidPublishOperationServicePlugin_25", "scm-bid-opplugin"));
                    }
                }

            }

            //系统参数开关打开时，供应商未维护供应商用户不允许点击“确定”
            if ("confirmpublish".equals(key)) {
                // Runs only when the app's root-org "enable" parameter is on: each supplier on the
                // bill needs an admin pur_supuser for its business partner, and each missing
                // supplier name is reported once.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject bidProject = dataEntity.getDataEntity().getDynamicObject("bidproject");
                    String appId = bidProject.getString("entitytypeid").split("_")[0];
                    boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
                    if (enable) {
                        DynamicObject nowObject = dataEntity.getDataEntity();
                        DynamicObjectCollection nowSections = nowObject.getDynamicObjectCollection("bidsection");
                        StringBuilder supuserNameSb = new StringBuilder();
                        List<String> supuserNameList = new ArrayList<>();
                        for (int m = 0; m < nowSections.size(); m++) {
                            DynamicObjectCollection nowSuppliers = nowSections.get(m).getDynamicObjectCollection("supplierentry");
                            if (nowSuppliers.size() > 0) {
                                for (int n = 0; n < nowSuppliers.size(); n++) {
                                    //判断商务伙伴用户情况
                                    long nowSupplier = nowSuppliers.get(n).getLong("supplier.id");

                                    if ("rebm".equals(appId)) {
                                        // rebm suppliers are first mapped to their system
                                        // supplier, since the user lookup below goes through
                                        // bd_supplier.
                                        nowSupplier = (Long) SupplierHelper.getSysSupByRESMSup(nowSupplier).getPkValue();
                                    }
                                    DynamicObject bdSupplier = BusinessDataServiceHelper.loadSingle(nowSupplier, "bd_supplier", "bizpartner");
                                    long bizpartnerid = bdSupplier.getLong("bizpartner.id");
                                    DynamicObject pur_supuser = BusinessDataServiceHelper.loadSingle("pur_supuser", "user",
                                            new QFilter[]{new QFilter("bizpartner", "=", bizpartnerid),
                                                    new QFilter("isadmin", "=", "1")});
                                    if (pur_supuser == null) {
                                        String nowSulliperName = nowSuppliers.get(n).getString("supplier.name");
                                        // Names are deduplicated, joined with a trailing comma and
                                        // split again below; for missing suppliers A, B and A
                                        // again the text is "A,B," and two messages are added.
                                        if (!supuserNameList.contains(nowSulliperName)) {
                                            String nowSulliperNameStr = nowSulliperName + ",";
                                            supuserNameSb.append(nowSulliperNameStr);
                                        }
                                        supuserNameList.add(nowSulliperName);
                                    }

                                }
                            }

                        }
                        String supuserNameS = supuserNameSb.toString();
                        if (!supuserNameS.equals("")) {
                            String supplierNames = supuserNameS.substring(0, supuserNameS.length() - 1);
                            String[] supplierNameArr = supplierNames.split(",");
                            for (String supplierName : supplierNameArr) {
                                String tip = String.format(ResManager.loadKDString("供应商”%s“未设置供应商用户，请先在系统设置。", "BidPublishOperationServicePlugin_100", "scm-bid-opplugin"), supplierName);
                                this.addErrorMessage(dataEntity, tip);
                            }
                            continue;
                        }
                    }
                }
            }

        }
    }

    /**
     * 发标单确定时，用发标单计划时间更新项目单时间，并将项目单原时间备份到发标单
     *
     * @param publish         当前发标单对象
     * @param sourcePublishId 源发标单对象
     */

    public void updateProjectTime(DynamicObject publish, Object sourcePublishId) {

        // Loads the project, backs up seven of its dates into this bill, then overwrites eight
        // project dates with the bill's plan dates and saves the project; busbackbidtime has no
        // backup field. The backups are only set on the bill object, and confirmpublish writes
        // them with its update.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(publish.get("bidproject.id"), "bid_project");


        //用项目单里的时间备份到发标单

        publish.set("probidpublishdate", bidProject.get("bidpublishdate"));
        publish.set("proanswerquestiontime", bidProject.get("answerquestiontime"));
        publish.set("probidopendeadline", bidProject.get("bidopendeadline"));
        publish.set("probidevaluationdate", bidProject.get("bidevaluationdate"));
        publish.set("probiddecisiondate", bidProject.get("biddecisiondate"));
        publish.set("answeringendtimeback", bidProject.get("answercomplete"));
        publish.set("bidbustalkdateback", bidProject.get("bidbustalkdate"));


        // The backups must be taken before these writes, since they replace the same project
        // fields.
        bidProject.set("bidpublishdate", publish.get("planbidpublishdate1"));
        bidProject.set("answerquestiontime", publish.get("plananswerquestiontime"));
        bidProject.set("bidopendeadline", publish.get("planbidopendeadline"));
        bidProject.set("busbackbidtime", publish.get("busbackbidtime"));
        bidProject.set("bidevaluationdate", publish.get("planbidevaluationdate"));
        bidProject.set("biddecisiondate", publish.get("planbiddecisiondate"));
        bidProject.set("answercomplete", publish.get("answeringendtime"));
        bidProject.set("bidbustalkdate", publish.get("bidbustalkdate"));

        SaveServiceHelper.save(new DynamicObject[]{bidProject});

    }


    /**
     * 发标单反审核时，来源不是重新邀请供应商则恢复源发标单状态
     *
     * @param publish         当前发标单对象
     * @param sourcePublishId 源发标单对象
     */
    public void reverseProjectTime(DynamicObject publish, Object sourcePublishId) {
        // Used by unaudit to set the source bill back to PUBLISHED unless the source is
        // resupplierInvitation.
        String source = publish.getString("source");
        if (!StringUtils.isEmpty("source") && !source.equals("resupplierInvitation")) {
            publishService.updateBidPublishStatusById(sourcePublishId, BillStatusEnum.PUBLISHED.getVal());
        }
    }

    /**
     * 设置供应商投标状态
     *
     * @param publish 发标单对象，用于获取本轮发标单中供应商的投标状态
     */
    public void setBiddingInvaild(DynamicObject publish, String operateKey) {
        // Only replacing bills are processed: tender records of the bill's suppliers are reset per
        // section by strategy, suppliers that need no new bid are linked to this bill, and all
        // others get one more round.
        Object sourcePublishId = publish.get("sourcepublish");

        if (sourcePublishId != null && !sourcePublishId.toString().equals("0")) {

            DynamicObject bidProject = publish.getDynamicObject("bidproject");
            Set<Long> supplierIdSet = new HashSet<>(20);
            DynamicObjectCollection publishSectionColl = publish.getDynamicObjectCollection("bidsection");
            //标段名称 ==》（供应商id ==》投标策略）
            Map<String, Map<String, String>> sectionNameSupplierIdAndTenderStatusMap = new HashMap<>(16);

            // Builds section name to (supplier id text to strategy); two sections with the same
            // name keep only the later one's suppliers.
            for (int i = 0; i < publishSectionColl.size(); i++) {
                DynamicObject publishSection = publishSectionColl.get(i);
                //供应商id ==》投标策略
                Map<String, String> supplierAndTenderStatusMap = new HashMap<>(16);
                String sectionName = publishSection.getString("sectionname");
                DynamicObjectCollection supplierEntryColl = publishSection.getDynamicObjectCollection("supplierentry");
                for (int j = 0; j < supplierEntryColl.size(); j++) {
                    DynamicObject supplierEntry = supplierEntryColl.get(j);
                    String tenderStrategy = supplierEntry.getString("tenderstrategy");
                    String supplierId = supplierEntry.getDynamicObject("supplier").getPkValue().toString();
                    // The id set used for the query holds the supplier's "id" field, while the map
                    // keys hold its primary key as text.
                    supplierIdSet.add(supplierEntry.getDynamicObject("supplier").getLong("id"));
                    supplierAndTenderStatusMap.put(supplierId, tenderStrategy);
                }
                sectionNameSupplierIdAndTenderStatusMap.put(sectionName, supplierAndTenderStatusMap);

            }

            //不需要投标的供应商id集合
            Set<Long> unNeedSupplierId = getUnNeedSupplierId(sectionNameSupplierIdAndTenderStatusMap);

            //查询对应供应商的我的投标
            DynamicObject[] mytenders = BusinessDataServiceHelper.load(getMytenderEntityName(billEntityType.getAppId()),
                    "id,supplier,rounds,listrounds,tenderstatus,biddingdate,billstatus,node,backbidtype,backbidway,clearstatus,entry.sectionname,entry.sectionstatus,entry.untenderflag"
                    , new QFilter[]{new QFilter("bidproject", "=", bidProject.getPkValue())
                    , new QFilter("supplier", "in", supplierIdSet)});

            // 根据横向的标段纵向的供应商 设置投标的投标轮次、投标动作和投标状态
            for (Map.Entry<String, Map<String, String>> sectionSupplierAndTenderStatusMap : sectionNameSupplierIdAndTenderStatusMap.entrySet()) {
                // For each section and supplier: NEEDBID calls setNeedBidTenderStatus, an empty
                // strategy resets the record to PRETENDERED and reopens that section, and
                // UNNEEDBID changes nothing here. A supplier in several sections is visited once
                // per section.
                String sectionName = sectionSupplierAndTenderStatusMap.getKey();

                Map<String, String> supplierAndTenderStatusMap = sectionSupplierAndTenderStatusMap.getValue();
                for (Map.Entry<String, String> supplierAndTenderStatus : supplierAndTenderStatusMap.entrySet()) {
                    String supplierId = supplierAndTenderStatus.getKey();
                    String tenderStrategy = supplierAndTenderStatus.getValue();
                    for (int i = 0; i < mytenders.length; i++) {
                        DynamicObject mytender = mytenders[i];
                        String tenSupplierId = mytender.getDynamicObject("supplier").getPkValue().toString();
                        if (tenSupplierId.equals(supplierId)) {
                            //最后一轮 投标 策略
                            if (StringUtils.isNotEmpty(tenderStrategy) && tenderStrategy.equals("NEEDBID")) {
                                setNeedBidTenderStatus(mytender, sectionName, bidProject);
                            } else if (StringUtils.isEmpty(tenderStrategy)) {
                                mytender.set("tenderstatus", "PRETENDERED");
                                //补充投标类型
                                String backBidWay = mytender.getString("backbidway");
                                //reset backbidtype
                                if (StringUtils.isNotEmpty(backBidWay) && backBidWay.equals("totaltechnical")) {
                                    mytender.set("backbidtype", "TECHANDBUSS");
                                } else if (StringUtils.isNotEmpty(backBidWay) && backBidWay.equals("firsttechnical")) {
                                    mytender.set("backbidtype", "TECHNICAL");
                                }
                                String docType = bidProject.getString("doctype");
                                if (StringUtils.isNotEmpty(docType) && docType.equals("BUSSINESS")) {
                                    mytender.set("backbidtype", "BUSSINESS");
                                }
                                DynamicObjectCollection entrys = mytender.getDynamicObjectCollection("entry");

                                for (DynamicObject entry : entrys) {
                                    String tenSectionName = entry.getString("sectionname");
                                    if (sectionName.equals(tenSectionName)) {
                                        entry.set("sectionstatus", "PRETENDERED");
                                        entry.set("untenderflag", false);
                                    }
                                }
                            }

                        }
                    }
                }
            }
            // Suppliers in the set have their node cleared, all sections flagged untendered and
            // their newest online bid linked to this bill through setUnNeedBidTenderStatus.
            if (!unNeedSupplierId.isEmpty()) {
                for (Long supplierId : unNeedSupplierId) {
                    for (int i = 0; i < mytenders.length; i++) {
                        DynamicObject mytender = mytenders[i];
                        String tenSupplierId = mytender.getDynamicObject("supplier").getPkValue().toString();
                        if (tenSupplierId.equals(supplierId.toString())) {
                            setUnNeedBidTenderStatus(mytender, publish);
                        }
                    }
                }
            }
            // 非不需要投标的供应商投标轮次加一
            for (DynamicObject mytender : mytenders) {
                // Suppliers outside the set go up one round; with an empty set the else branch
                // gives every record one more round, the same result. A record at rounds 2 becomes
                // 3, and listrounds is built from CommonUtil.toChinese("3").
                if (unNeedSupplierId != null && unNeedSupplierId.size() != 0) {
                    Long tenSupplierId = (Long) mytender.getDynamicObject("supplier").getPkValue();
                    if (!unNeedSupplierId.contains(tenSupplierId)) {
                        int currentRounds = mytender.getInt("rounds");
                        mytender.set("rounds", ++currentRounds);
                        mytender.set("listrounds", String.format(
                                ResManager.loadKDString("第%s次", "BidPublishOperationServicePlugin_104", "scm-bid-opplugin"), CommonUtil.toChinese(currentRounds + "")));
                    }
                } else { // 没有不需要投标的供应商时全部加一
                    int currentRounds = mytender.getInt("rounds");
                    mytender.set("rounds", ++currentRounds);
                    mytender.set("listrounds", String.format(
                            ResManager.loadKDString("第%s次", "BidPublishOperationServicePlugin_104", "scm-bid-opplugin"), CommonUtil.toChinese(currentRounds + "")));
                }
            }
            // Records are saved only when any were loaded.
            if (mytenders.length > 0) {
                //保存我的投标表
                SaveServiceHelper.save(mytenders);
            }
        }
    }

    /**
     * rebm uses resp_mytender; every other app, including a null one, uses ten_mytender.
     */
    private String getMytenderEntityName(String appid) {
        if ("rebm".equals(appid)) {
            return "resp_mytender";
        }
        return "ten_mytender";
    }

    /**
     * Same choice for online bid records: resp_online_bid for rebm, ten_online_bid otherwise.
     */
    private String getBiddingEntityName(String appid) {
        if ("rebm".equals(appid)) {
            return "resp_online_bid";
        }
        return "ten_online_bid";
    }

    /**
     * Builds an ordinal text from a decimal string: 第, the spelled digits, then 次 when remarks is
     * "tender" and 轮发标 for any other value, null included. For "12" the result is 第一十二 followed by
     * the suffix.
     */
    public String getroundsList(String number, String remarks) {
        StringBuilder result = new StringBuilder();
        result.append(ResManager.loadKDString("第", "BidPublishOperationServicePlugin_44", "scm-bid-opplugin"));
        int n = number.length();
        for (int i = 0; i < n; i++) {
            // Each character is turned into a digit by subtracting '0', so the input must hold
            // only the characters 0 to 9. Any other character gives an index outside getDigitWords() and
            // throws.
            int num = number.charAt(i) - '0';
            // A non-zero digit that is not the last one gets a unit from getUnitWords(). Index n - 2 - i
            // counts the unit from the right, so 0 is 十 and 1 is 百. For example, "105" gives 一百,
            // then 零 (the middle zero takes the else branch), then 五, so the result is 第一百零五 plus
            // the suffix.
            if (i != n - 1 && num != 0) {
                // getUnitWords() holds eleven units, so the input may have at most twelve digits before n
                // - 2 - i goes negative.
                result.append(getDigitWords()[num]).append(getUnitWords()[n - 2 - i]);
            } else {
                result.append(getDigitWords()[num]);
            }
        }
        if ("tender".equals(remarks)) {
            result.append(ResManager.loadKDString("次", "BidPublishOperationServicePlugin_45", "scm-bid-opplugin"));
        } else {
            result.append(ResManager.loadKDString("轮发标", "BidPublishOperationServicePlugin_101", "scm-bid-opplugin"));
        }
        return result.toString();
    }

    //更新项目提问表对应的是否重新投标字段
    private void updateQuestionClarifyIsAgainBidding(Set<Long> bidprojectIdSet, String billType) {
        // An empty set returns at once, so no "in" query runs with an empty list.
        if (0 == bidprojectIdSet.size()) {
            return;
        }
        QFilter bidProjectFilter = new QFilter("bidproject", "in", bidprojectIdSet);
        // Every question not already "2" gets is_again_bidding 1; ones already holding "2" keep
        // it.
        QFilter isAgainBiddingFilter = new QFilter("is_again_bidding", "!=", "2");
        DynamicObject[] clarifyQestColl = BusinessDataServiceHelper.load(billType, "id,is_again_bidding"
                , new QFilter[]{bidProjectFilter, isAgainBiddingFilter});
        if (clarifyQestColl.length > 0) {
            for (DynamicObject clarifyQest : clarifyQestColl) {
                clarifyQest.set("is_again_bidding", 1);
            }
            SaveServiceHelper.save(clarifyQestColl);
        }
    }

    /**
     * 获取指定环节的下一环节，并追加澄清环节
     */
    public static BidStepEnum[] getCurrentSteps(DynamicObject bidProject, BidStepEnum step) {
        // Returns the steps after the given one with Clarificaiton appended last; with no next
        // step the result is only Clarificaiton. For next step BidAnswerQuestion the result is
        // BidAnswerQuestion then Clarificaiton.
        BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(bidProject, step);
        List<BidStepEnum> stepslist = new LinkedList<>();
        if (steps != null && steps.length > 0) {
            for (BidStepEnum temp : steps) {
                stepslist.add(temp);
            }
        }
        stepslist.add(BidStepEnum.Clarificaiton);
        return stepslist.toArray(new BidStepEnum[stepslist.size()]);
    }

    /**
     * @param dataEntities
     * @Describe 发标单审核时要操作的一些步骤
     */
    public void beginOperationTransactionAuditOp(DynamicObject[] dataEntities) {
        // For a replacing bill, audit invalidates the source and its open bills, invalidates later
        // bills when "enable" is on, and sets the project's current step back to publishing;
        // outside the bid app every supplier's service organization is refreshed for the bill's
        // org.
        IBidProjectService projectService = new BidProjectServiceImpl();
        BidStepEnum publishEnum = BidStepEnum.BidPublish;
        String appId = billEntityType.getAppId();
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntitie = dataEntities[i];
            String sourcePublishId = dataEntitie.getString("sourcepublish");
            if (sourcePublishId != null && !"0".equals(sourcePublishId)) {

                publishService.updateBidPublishStatusById(sourcePublishId, BillStatusEnum.INVALID.getVal());
                // Read after the source is invalidated but before the step is saved, so it still
                // shows whether Clarificaiton was among the project's steps.
                HashMap<String, String> stepMap = BidProjectQueryUtil.queryStep(dataEntitie.get("bidproject.id"));

                DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(
                        dataEntitie.get("bidproject.id"), "bid_project");

                //失效来源发标单对应的开标单
                DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(appId + "_bidopen", "id",
                        new QFilter[]{new QFilter("bidpublishid", "=", Long.valueOf(sourcePublishId)),
                                new QFilter("billstatus", "not in", new String[]{BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.INVALID.getVal()}),
                        });
                if (bidOpenArray != null && bidOpenArray.length > 0) {
                    for (DynamicObject bidOpen : bidOpenArray) {
                        InvalidBillUtil.invalidBidAssinviteBill(appId, bidOpen.getLong("id"));
                    }
                }

                //更新动作日志
                boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
                if (enable) {
                    InvalidBillUtil.invalidLaterBillByCurrentStep(bidProject, null, null, Long.parseLong(sourcePublishId), publishEnum);
                }

                DynamicObject project = dataEntitie.getDynamicObject("bidproject");

                //更新业务状态跟环节

                Long projectId = project.getLong("id");
                if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
                    // Clarificaiton stays among the current steps next to BidPublish when the
                    // project had it.
                    projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{BidStepEnum.Clarificaiton, publishEnum});
                } else {
                    projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{publishEnum});
                }
            }

            // 非 bid 应用时刷新供应商的服务组织
            DynamicObjectCollection bidSectionCol = dataEntitie.getDynamicObjectCollection("bidsection");
            if (!"bid".equals(appId)) {
                for (DynamicObject bidSection : bidSectionCol) {
                    DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierEntry : supplierEntryCol) {
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        if (supplier != null) {
                            SupplierServiceOrgUtil.updateServiceOrg(dataEntitie.getDynamicObject("org").getPkValue(), supplier.getPkValue(), "resm_official_supplier");
                        }
                    }
                }
            }

        }
    }

    /**
     * 发标单反审核时恢复来源发标单、开标单及项目当前步骤
     */
    public void beginOperationTransactionUnAuditOp(DynamicObject[] dataEntities) {
        // Reverses the audit for a replacing bill: the source goes back to PUBLISHED, its newest
        // open bills are made valid again, later bills are revalidated when "enable" is on, and
        // the project's step is restored from the source's stored bidstep.
        BidStepEnum publishEnum = BidStepEnum.BidPublish;
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject dataEntitie = dataEntities[i];
            String sourcePublishId = dataEntitie.getString("sourcepublish");
            if (sourcePublishId != null && !"0".equals(sourcePublishId)) {

                reverseProjectTime(dataEntitie, sourcePublishId);

                HashMap<String, String> stepMap = BidProjectQueryUtil.queryStep(dataEntitie.get("bidproject.id"));

                DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(dataEntitie.get("bidproject.id"), "bid_project");

                String appId = billEntityType.getAppId();

                // With TECHBUSINESS the newest technical and the newest business open bill of the
                // source are revalidated, whatever their status; any other open type revalidates
                // only the newest open bill in INVALIDXX status.
                String bidOpenType = bidProject.getString("bidopentype");
                if ("TECHBUSINESS".equals(bidOpenType)) {
                    DynamicObject[] openBillTechArrays = BusinessDataServiceHelper.load(appId + "_bidopen", "id"
                            , new QFilter[]{new QFilter("bidpublishid", "=", Long.valueOf(sourcePublishId)),
                                    new QFilter("opentype", "=", "TECHNICAL"),
                            }, "createtime desc");
                    if (openBillTechArrays != null && openBillTechArrays.length > 0) {
                        InvalidBillUtil.validBidAssinviteBill(appId, openBillTechArrays[0].getLong("id"));
                    }
                    DynamicObject[] openBillBussArrays = BusinessDataServiceHelper.load(appId + "_bidopen", "id"
                            , new QFilter[]{new QFilter("bidpublishid", "=", Long.valueOf(sourcePublishId)),
                                    new QFilter("opentype", "=", "BUSSINESS"),
                            }, "createtime desc");
                    if (openBillBussArrays != null && openBillBussArrays.length > 0) {
                        InvalidBillUtil.validBidAssinviteBill(appId, openBillBussArrays[0].getLong("id"));
                    }
                } else {
                    //生效来源发标单对应的最新开标单
                    DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(appId + "_bidopen", "id"
                            , new QFilter[]{new QFilter("bidpublishid", "=", Long.valueOf(sourcePublishId)),
                                    new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())
                            }, "createtime desc");
                    if (bidOpenArray != null && bidOpenArray.length > 0) {
                        InvalidBillUtil.validBidAssinviteBill(appId, bidOpenArray[0].getLong("id"));
                    }
                }


                String source = dataEntitie.getString("source");
                //更新动作日志
                boolean enable = SystemParamHelper.getSystemParameter(billEntityType.getAppId(), OrgUnitHelper.ROOT_ORG_ID, "enable");
                if (enable && !StringUtils.isEmpty("source") && !"resupplierInvitation".equals(source)) {
                    InvalidBillUtil.validLaterBillByCurrentStep(bidProject, null, null, publishEnum, Long.parseLong(sourcePublishId));
                }

                //恢复项目当前步骤为来源发标单记录的步骤
                if (!StringUtils.isEmpty("source") && !"resupplierInvitation".equals(source)) {
                    // bidstep was stored on the source when this bill was saved or submitted; with
                    // Clarificaiton among the steps, the text ",Clarificaiton" is placed in front
                    // of it.
                    DynamicObject sourceBidPublish = BusinessDataServiceHelper.loadSingle(sourcePublishId, "bid_bidpublish", "id,bidstep");
                    Object bidStep = sourceBidPublish.get("bidstep");
                    if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
                        bidProject.set("currentstep", ",Clarificaiton" + bidStep);
                    } else {
                        bidProject.set("currentstep", bidStep);
                    }
                    SaveServiceHelper.save(new DynamicObject[]{bidProject});
                }
            }
        }
    }


    /**
     * 设置需要投标的投标信息
     */
    public void setNeedBidTenderStatus(DynamicObject mytender, String sectionName, DynamicObject bidProject) {
        // Resets the record for a new bid: PRETENDERED, a node message, no clear status or bidding
        // date, and a backbidtype derived from backbidway and the project's doc type; only the
        // entry of the given section is reopened.
        mytender.set("tenderstatus", "PRETENDERED");
        mytender.set("node", ResManager.loadKDString("标书发生变化，需再次投标", "BidPublishOperationServicePlugin_43", "scm-bid-opplugin"));
        mytender.set("clearstatus", null);
        mytender.set("biddingdate", null);
        //补充投标类型
        String backBidWay = mytender.getString("backbidway");
        //reset backbidtype
        if (StringUtils.isNotEmpty(backBidWay) && backBidWay.equals("totaltechnical")) {
            mytender.set("backbidtype", "TECHANDBUSS");
        } else if (StringUtils.isNotEmpty(backBidWay) && backBidWay.equals("firsttechnical")) {
            mytender.set("backbidtype", "TECHNICAL");
        }
        String docType = bidProject.getString("doctype");
        if (StringUtils.isNotEmpty(docType) && docType.equals("BUSSINESS")) {
            mytender.set("backbidtype", "BUSSINESS");
        }
        DynamicObjectCollection entrys = mytender.getDynamicObjectCollection("entry");

        for (DynamicObject entry : entrys) {
            String tenSectionName = entry.getString("sectionname");
            if (sectionName.equals(tenSectionName)) {
                entry.set("sectionstatus", "PRETENDERED");
                entry.set("untenderflag", false);
            }
        }

        //投标状态更新为无效
        Long myTenderId = mytender.getLong("id");
        // The newest online bid of the record gets status "XX", and its rounds become the count of
        // online bids the record has; with three bids, rounds is 3 and listrounds is 第三次.
        DynamicObject[] tempBiddings = BusinessDataServiceHelper.load(getBiddingEntityName(billEntityType.getAppId()),
                "id,billstatus,rounds,listrounds"
                , new QFilter[]{new QFilter("mytender", "=", myTenderId)}, "createtime desc");
        if (tempBiddings.length > 0) {
            DynamicObject tempBidding = tempBiddings[0];
            DynamicObject bidding = BusinessDataServiceHelper.loadSingle(tempBidding.getPkValue(), getBiddingEntityName(billEntityType.getAppId()));
            int rounds = tempBiddings.length;
            String listrounds = getroundsList(rounds + "", "tender");
            bidding.set("billstatus", "XX");
            bidding.set("rounds", rounds);
            bidding.set("listrounds", listrounds);
            SaveServiceHelper.save(new DynamicObject[]{bidding});
        }
    }

    /**
     * 设置不需要投标的投标信息
     */
    public void setUnNeedBidTenderStatus(DynamicObject mytender, DynamicObject publish) {
        // The record's status is not changed here: the node text is cleared, every section entry
        // is flagged untendered, and the newest online bid is linked to this publish bill through
        // bidpublishid.
        mytender.set("node", "");

        DynamicObjectCollection entrys = mytender.getDynamicObjectCollection("entry");

        for (DynamicObject entry : entrys) {
            entry.set("untenderflag", true);
        }

        //最新的投标单关联本次发标单
        List<Long> mytenderIDList = new ArrayList<Long>();

        Long id = mytender.getLong("id");
        mytenderIDList.add(id);
        DynamicObject[] tempBiddings = BusinessDataServiceHelper.load(getBiddingEntityName(billEntityType.getAppId()),
                "id,billstatus,rounds,listrounds"
                , new QFilter[]{new QFilter("mytender", "in", mytenderIDList)}, "createtime desc");
        if (tempBiddings.length > 0) {
            DynamicObject tempBidding = tempBiddings[0];
            DynamicObject bidding = BusinessDataServiceHelper.loadSingle(tempBidding.getPkValue(), getBiddingEntityName(billEntityType.getAppId()));
            bidding.set("bidpublishid", publish.getPkValue());
            SaveServiceHelper.save(new DynamicObject[]{bidding});
        }
    }

    /**
     * 获取不需要投标的供应商ID集合
     *
     * @return 不需要投标的供应商ID集合
     */
    public Set<Long> getUnNeedSupplierId(Map<String, Map<String, String>> sectionNameSupplierIdAndTenderStatusMap) {

        // Two passes: the first collects suppliers marked NEEDBID in any section, the second
        // returns those marked UNNEEDBID in some section and NEEDBID in none. A supplier NEEDBID
        // in one section and UNNEEDBID in another is left out; an empty strategy counts as
        // neither.
        Set<Long> needSupplierId = new HashSet<>(20);
        Set<Long> unNeedSupplierId = new HashSet<>(20);

        for (Map.Entry<String, Map<String, String>> sectionSupplierAndTenderStatusMap : sectionNameSupplierIdAndTenderStatusMap.entrySet()) {
            String sectionName = sectionSupplierAndTenderStatusMap.getKey();
            Map<String, String> supplierAndTenderStatusMap = sectionSupplierAndTenderStatusMap.getValue();
            for (Map.Entry<String, String> supplierAndTenderStatus : supplierAndTenderStatusMap.entrySet()) {
                String supplierId = supplierAndTenderStatus.getKey();
                String tenderStrategy = supplierAndTenderStatus.getValue();
                if (StringUtils.isNotEmpty(tenderStrategy) && tenderStrategy.equals("NEEDBID")) {
                    needSupplierId.add(Long.parseLong(supplierId));
                }
            }
        }

        for (Map.Entry<String, Map<String, String>> sectionSupplierAndTenderStatusMap : sectionNameSupplierIdAndTenderStatusMap.entrySet()) {
            String sectionName = sectionSupplierAndTenderStatusMap.getKey();
            Map<String, String> supplierAndTenderStatusMap = sectionSupplierAndTenderStatusMap.getValue();
            for (Map.Entry<String, String> supplierAndTenderStatus : supplierAndTenderStatusMap.entrySet()) {
                String supplierId = supplierAndTenderStatus.getKey();
                String tenderStrategy = supplierAndTenderStatus.getValue();
                if (StringUtils.isNotEmpty(tenderStrategy) && tenderStrategy.equals("UNNEEDBID") && !needSupplierId.contains(Long.parseLong(supplierId))) {
                    unNeedSupplierId.add(Long.parseLong(supplierId));
                }
            }
        }

        return unNeedSupplierId;
    }

    /**
     * @Describe 设置发标单的发标轮次
     */
    public void setPublishTimes(DynamicObject publish, String appId) {

        // Counts the project's bills in the app's publish entity; a bill whose id already exists
        // in bid_bidpublish is counted among them, so only an unsaved bill adds one. With two
        // stored bills, a new bill gets 第三轮发标 and a stored one 第二轮发标.
        DynamicObject[] historyBidpubs;

        Long pkValue = publish.getLong("id");
        QFilter qFilter = new QFilter("id", "=", pkValue);

        boolean exists = QueryServiceHelper.exists("bid_bidpublish", new QFilter[]{qFilter});
        long bidprojectId = publish.getDynamicObject("bidproject").getLong("id");
        QFilter bidFilter = new QFilter("bidproject", "=", bidprojectId);
        historyBidpubs = BusinessDataServiceHelper.load(appId + "_bidpublish", "id", bidFilter.toArray());

        int publishtimes = 0;
        if (historyBidpubs != null) {
            publishtimes = historyBidpubs.length;
        }
        //已存在的单据不计入新的轮次
        if (exists) {
            publish.set("publishtimes", getroundsList(String.valueOf(publishtimes) + "", "publish"));
        } else {
            publish.set("publishtimes", getroundsList(String.valueOf(publishtimes + 1) + "", "publish"));
        }
    }

    // 发标单更新项目单商务要求
    protected void updateBidProjectBusiness(Long bidPublishId) {
        //发标单
        DynamicObject bidPublishBill = QueryServiceHelper.queryOne("bid_bidpublish", "bidopentype,bidproject.id",
                new QFilter("id", "=", bidPublishId).toArray());
        // Reads only the bill's open type and project, then loads the project's open type, open
        // times and member duty fields; matching open types return without saving.
        Long bidProjectId = bidPublishBill.getLong("bidproject.id");
        String bidPublishBidOpenType = bidPublishBill.getString("bidopentype");
        //项目单
        DynamicObject bidProjectBill = BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project",
                "bidopentype,bidopentime,techopenbidtime,busopenbidtime,memberleaderentity.respbusinessleader,memberentity.respbusiness");
        String bidProjectBidOpenType = bidProjectBill.getString("bidopentype");
        DynamicObjectCollection leaderEntries = bidProjectBill.getDynamicObjectCollection("memberleaderentity");
        DynamicObjectCollection memberEntries = bidProjectBill.getDynamicObjectCollection("memberentity");
        if (StringUtils.equals(bidPublishBidOpenType, bidProjectBidOpenType)) {
            return;
        }
        //统一开标改成单独开标
        if ("UNIONOPEN".equalsIgnoreCase(bidProjectBidOpenType)
                && !"UNIONOPEN".equalsIgnoreCase(bidPublishBidOpenType)) {
            //06 07 改成 11 12 13 14
            leaderEntries.forEach(entry -> {
                // Moving away from UNIONOPEN replaces "06" with "11" and "12" and "07" with "13"
                // and "14" in each leader's duty list. The list is split on commas, blanks are
                // dropped and it is rejoined between commas, so ",06,09," becomes ",09,11,12,".
                String respbusinessleader = entry.getString("respbusinessleader");
                if (StringUtils.isNotEmpty(respbusinessleader)) {
                    List<String> businessList = Arrays.stream(respbusinessleader.split(",")).collect(Collectors.toList());
                    if (businessList.contains("06")) {
                        businessList.removeIf(r -> r.equals("06"));
                        businessList.add("11");
                        businessList.add("12");
                    }
                    if (businessList.contains("07")) {
                        businessList.removeIf(r -> r.equals("07"));
                        businessList.add("13");
                        businessList.add("14");
                    }
                    businessList.removeIf(r -> StringUtils.isEmpty(r));
                    entry.set("respbusinessleader", "," + businessList.stream().collect(Collectors.joining(",")) + ",");
                }
            });
            memberEntries.forEach(entry -> {
                // Member duties get the same replacement as the leader duties above.
                String respbusiness = entry.getString("respbusiness");
                if (StringUtils.isNotEmpty(respbusiness)) {
                    List<String> businessList = Arrays.stream(respbusiness.split(",")).collect(Collectors.toList());
                    if (businessList.contains("06")) {
                        businessList.removeIf(r -> r.equals("06"));
                        businessList.add("11");
                        businessList.add("12");
                    }
                    if (businessList.contains("07")) {
                        businessList.removeIf(r -> r.equals("07"));
                        businessList.add("13");
                        businessList.add("14");
                    }
                    businessList.removeIf(r -> StringUtils.isEmpty(r));
                    entry.set("respbusiness", "," + businessList.stream().collect(Collectors.joining(",")) + ",");
                }
            });
        }
        //单独开标改成统一开标 11 12 13 14 改成 06 07
        if (!"UNIONOPEN".equalsIgnoreCase(bidProjectBidOpenType)
                && "UNIONOPEN".equalsIgnoreCase(bidPublishBidOpenType)) {
            //11 12 13 14改成 06 07
            leaderEntries.forEach(entry -> {
                // Moving to UNIONOPEN folds "11" or "12" into one "06" and "13" or "14" into one
                // "07", so ",11,12,13," becomes ",06,07,".
                String respbusinessleader = entry.getString("respbusinessleader");
                if (StringUtils.isNotEmpty(respbusinessleader)) {
                    List<String> businessList = Arrays.stream(respbusinessleader.split(",")).collect(Collectors.toList());
                    if (businessList.contains("11") || businessList.contains("12")) {
                        businessList.removeIf(r -> r.equals("11"));
                        businessList.removeIf(r -> r.equals("12"));
                        businessList.add("06");
                    }
                    if (businessList.contains("13") || businessList.contains("14")) {
                        businessList.removeIf(r -> r.equals("13"));
                        businessList.removeIf(r -> r.equals("14"));
                        businessList.add("07");
                    }
                    businessList.removeIf(r -> StringUtils.isEmpty(r));
                    entry.set("respbusinessleader", "," + businessList.stream().collect(Collectors.joining(",")) + ",");
                }
            });
            memberEntries.forEach(entry -> {
                // Member duties get the same folding as the leader duties above.
                String respbusiness = entry.getString("respbusiness");
                if (StringUtils.isNotEmpty(respbusiness)) {
                    List<String> businessList = Arrays.stream(respbusiness.split(",")).collect(Collectors.toList());
                    if (businessList.contains("11") || businessList.contains("12")) {
                        businessList.removeIf(r -> r.equals("11"));
                        businessList.removeIf(r -> r.equals("12"));
                        businessList.add("06");
                    }
                    if (businessList.contains("13") || businessList.contains("14")) {
                        businessList.removeIf(r -> r.equals("13"));
                        businessList.removeIf(r -> r.equals("14"));
                        businessList.add("07");
                    }
                    businessList.removeIf(r -> StringUtils.isEmpty(r));
                    entry.set("respbusiness", "," + businessList.stream().collect(Collectors.joining(",")) + ",");
                }
            });
            //统一开标时间取技术开标时间，为空则取商务开标时间
            Date updateDate = Objects.isNull(bidProjectBill.getDate("techopenbidtime"))
                    ? bidProjectBill.getDate("busopenbidtime") : bidProjectBill.getDate("techopenbidtime");
            // The union open time takes the technical time, or the business time when the
            // technical one is empty, and all three open time fields get that value.
            bidProjectBill.set("bidopentime",updateDate);
            bidProjectBill.set("techopenbidtime",updateDate);
            bidProjectBill.set("busopenbidtime",updateDate);
        }

        //开标方式更新
        bidProjectBill.set("bidopentype", bidPublishBidOpenType);
        // For any change of open type, including one between two non-union types where neither
        // branch ran, the project takes the bill's open type and is saved.
        SaveServiceHelper.save(new DynamicObject[]{bidProjectBill});
    }
}
