/*
 * Guards and carries out the side effects of the save, submit, audit, unsubmit and unaudit
 * operations on bustalk bills in either the bid or the rebm application. A nested validator runs
 * first. On submit it checks the answer-question stage and the bid publish bill. On submit or
 * audit it rejects bills whose suppliers were eliminated in a bid-open bill, or whose project has
 * other pending bills. At the start of the transaction, the code completes or rolls back the
 * project's answer-question record and step, converts rate fields from percent, and updates
 * supplier service orgs on audit. At the end of the transaction, audited results are written to
 * the decision-support detail table, and unaudit deletes them.
 */
package kd.scm.bid.opplugin.bill;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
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
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.SupplierServiceOrgUtil;
import kd.scm.bid.formplugin.bill.util.BidBustalkUtil;

public class BidBustalkOperationServicePlugIn extends AbstractOperationServicePlugIn {

    /**
     * Helper used only by the audit handling in endOperationTransaction, to push supplier and
     * price results and to stamp the auditor; each plugin object gets its own instance.
     */
    private BidBustalkUtil bidBustalkUtil = new BidBustalkUtil();

    /**
     * Static so the static nested validator can reach it; it reads projects and records the
     * project's current bid step, and every plugin instance shares it.
     */
    private static IBidProjectService projectService = new BidProjectServiceImpl();

    /**
     * Registers the fields that the validator and the transaction handlers read, so the operation
     * loads them into the data entities it passes on.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("bidsection");
        e.getFieldKeys().add("supplierentry");
        e.getFieldKeys().add("supplierdetail");
        // Both entries' rate fields are listed because updateEntityRateData rewrites them during
        // save, submit and audit.
        e.getFieldKeys().add("supplierentry.taxrate");
        e.getFieldKeys().add("supplierentry.newrate");
        e.getFieldKeys().add("supplierentry.uprate");
        e.getFieldKeys().add("supplierentry.supplier");
        e.getFieldKeys().add("supplierdetail.staxrate");
        e.getFieldKeys().add("supplierdetail.costrate");
        e.getFieldKeys().add("entitytypeid");
        e.getFieldKeys().add("bidsection.sectionname");
        // is_again_bidding is reset on submit, and openonlinesynergy decides whether audit and
        // unaudit touch decision support.
        e.getFieldKeys().add("is_again_bidding");
        e.getFieldKeys().add("openonlinesynergy");
    }

    /**
     * Attaches the nested validator so its checks run before the transaction handlers below.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new Validator4BidBustalk());
    }

    /**
     * Checks submit and audit in three passes over the same entities: answer-question and
     * bid-publish state on submit only, then eliminated suppliers, then pending invitation and
     * publish bills. A failing rule adds an error to that entity and moves on, so one bill can
     * collect errors from several passes.
     */
    private static class Validator4BidBustalk extends AbstractValidator {

        @Override
        public void validate() {

            final String Submit = "submit";
            final String Audit = "audit";
            String key = this.getOperateKey();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();

            if (StringUtils.equals(key, Submit)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();

                    DynamicObject project = data.getDynamicObject("bidproject");
                    Long projectId = project.getLong("id");
                    // tempProject is the fully loaded project; it supplies answerquestiontime for
                    // the deadline check below.
                    DynamicObject tempProject = projectService.getBidProjectAllById(projectId);

                    // Only the first step after answer-question is checked; when it is the bustalk
                    // step the answer-question rules apply, and a null or different next step goes
                    // straight to the publish bill check.
                    BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(project, BidStepEnum.BidAnswerQuestion);
                    if (null != nextStep && BidStepEnum.BidBustalk == nextStep[0]) {
                        QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
                        DynamicObject[] answerQuestionRecos =
                            BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()),
                                "id,billstatus", new QFilter[] {qFilter});

                        boolean allAnswersAudited = true;
                        // Any answer-question record whose status is not C marks the stage as
                        // unaudited; with no records at all the flag stays true and nothing fails
                        // here.
                        for (DynamicObject question : answerQuestionRecos) {
                            if (!question.get("billstatus").equals("C")) {
                                allAnswersAudited = false;
                                break;
                            }
                        }

                        // 验证时间
                        Date date = new Date();
                        Date answerQuestionTime = tempProject.getDate("answerquestiontime");
                        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                        // Both dates are formatted as yyyy-MM-dd HH:mm:ss, whose text order
                        // matches time order, so this compares to the second: now at 09:00:00
                        // against a deadline at 10:00:00 the same day compares below zero and
                        // blocks submit. A null deadline never blocks.
                        if (answerQuestionTime != null && formatter.format(date).compareTo(formatter.format(answerQuestionTime)) < 0) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("“答疑截止时间”尚未截止，不允许提交。",
                                "BidBustalkOperationServicePlugIn_2", "scm-bid-opplugin", new Object[0]));
                        }

                        if (!allAnswersAudited) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未审批的答疑信息，不允许提交。",
                                "BidBustalkOperationServicePlugIn_3", "scm-bid-opplugin", new Object[0]));
                        }
                    }

                    // 商务谈判提交时，验证发标单状态
                    // 根据项目id 获取发标单
                    DynamicObject bidPublish =
                        BusinessDataServiceHelper.loadSingle(("bid_bustalk".equals(data.getString("entitytypeid")) ? "bid" : "rebm") + "_bidpublish", "id,billstatus", new QFilter[] {
                            new QFilter("billstatus", "not in", new String[] {BillStatusEnum.ADJUSTING.getVal(), BillStatusEnum.INVALID.getVal()}),
                            new QFilter("bidproject", "=", project.getPkValue())});
                    // The publish bill was looked up in bid_bidpublish when entitytypeid is
                    // bid_bustalk and in rebm_bidpublish otherwise, ignoring adjusting and invalid
                    // ones; a found bill must already be published.
                    if (bidPublish != null) {
                        String billStatus = bidPublish.getString("billstatus");
                        if (!BillStatusEnum.PUBLISHED.getVal().equals(billStatus)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("请先处理发标业务再提交。",
                                "BidBustalkOperationServicePlugIn_4", "scm-bid-opplugin", new Object[0]));
                        }
                    }else {
                        // With no publish bill at all, submit fails only when online synergy is
                        // switched on for this bill.
                        boolean openOnlineSynErgy = data.getBoolean("openonlinesynergy");
                        if(openOnlineSynErgy) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("不存在发标单，不允许发起线上协同。",
                                "BidBustalkOperationServicePlugIn_9", "scm-bid-opplugin", new Object[0]));
                        }
                    }
                    
                }
            }

            // 校验被淘汰的供应商再提交或审核时不可提交
            if (StringUtils.equals(key, Submit) || StringUtils.equals(key, Audit)) {

                // Both are reassigned for every bill inside the loop, so no value carries over
                // from one bill to the next.
                DynamicObject project = null;
                Map<Integer, Map<Long, DynamicObject>> sectionSupplierMaps = null;

                // The label lets the inner loops jump to the next bill after the first eliminated
                // supplier, so this pass adds at most one error per bill.
                bills:
                for (ExtendedDataEntity entity : dataEntities) {

                    DynamicObject data = entity.getDataEntity();

                    project = data.getDynamicObject("bidproject");
                    Long projectId = project.getLong("id");

                    // Maps a section's position to the suppliers marked invalid at that position
                    // in a bid-open bill, keyed by supplier id.
                    sectionSupplierMaps = new HashMap<>();

                    // 根据商务项目查开标一览表
                    QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
                    // Only bid-open bills of this project whose status is O are read.
                    qFilter.and(new QFilter("billstatus", "=", "O"));
                    final DynamicObjectCollection bidOpenColl = QueryServiceHelper.query("bid_bidopen", "id,entitytypeid", qFilter.toArray());
                    for (DynamicObject bidOpen : bidOpenColl) {
                        String entityTypeId = bidOpen.getString("entitytypeid");
                        // Each query row is reloaded as a full object under its own entitytypeid,
                        // so its section and supplier entries become available.
                        DynamicObject loadedBidOpen = BusinessDataServiceHelper.loadSingle(bidOpen.getLong("id"), entityTypeId);
                        // 标段
                        DynamicObjectCollection bidsectioncoll = loadedBidOpen.getDynamicObjectCollection("bidsection");
                        // The position counter restarts for each bid-open bill, so sections are
                        // matched by order. A later bid-open bill with eliminated suppliers at the
                        // same position replaces the earlier entry.
                        int section = 0;
                        for (DynamicObject bidsection : bidsectioncoll) {
                            // 标段服务包下的供应商分录
                            DynamicObjectCollection supplierentrycoll = bidsection.getDynamicObjectCollection("supplierentry");
                            Map<Long, DynamicObject> supplierMap = new HashMap<>();
                            for (DynamicObject supplierentry : supplierentrycoll) {
                                // Only entries flagged supplier_isinvalid are collected.
                                boolean isInvalid = supplierentry.getBoolean("supplier_isinvalid");
                                if (isInvalid) {
                                    DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                                    supplierMap.put(supplier.getLong("id"), supplier);
                                }
                            }
                            // Positions without eliminated suppliers get no entry, and a lookup
                            // for them later returns null.
                            if (supplierMap.size() > 0) {

                                sectionSupplierMaps.put(section, supplierMap);
                            }

                            section++;
                        }
                    }
                    // With no eliminated supplier at any position, nothing in this pass can fail
                    // for this bill.
                    if (sectionSupplierMaps.size() == 0) {
                        continue;
                    }
                    // sectionSupplierMaps 标段对应的被淘汰的供应商

                    // 当前商务谈判项目的标段
                    DynamicObjectCollection bidsectioncoll = data.getDynamicObjectCollection("bidsection");
                    // 单据实体类型
                    String entitytypeid = data.getString("entitytypeid");
                    // Starts at -1 and is incremented first, so the bill's first section lines up
                    // with position 0 of the bid-open map.
                    int section = -1;
                    for (DynamicObject bidsection : bidsectioncoll) {
                        section++;
                        String bidsectionname = bidsection.getString("sectionname");
                        // 标段对应的被淘汰的供应商
                        Map<Long, DynamicObject> sectionMap = sectionSupplierMaps.get(section);
                        // 当前数据包标段中没有在开标表淘汰的供应商时
                        if (null == sectionMap || sectionMap.size() <= 0) {
                            continue;
                        }
                        // 循环当前商务谈判标段下的供应商
                        DynamicObjectCollection supplierentrycoll = bidsection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierentry : supplierentrycoll) {
                            DynamicObject suppliers = supplierentry.getDynamicObject("supplier");
                            // Suppliers are matched by id against the eliminated ones at the same
                            // section position.
                            if (null == sectionMap.get(suppliers.getLong("id"))) {
                                continue;
                            }
                            // 若数据包标段中供应商是开标一览表的淘汰供应商
                            // 校验不通过
                            String name = null;
                            // The name for the message comes from bd_supplier for bid_bustalk
                            // bills and from resm_official_supplier for any other entity type.
                            if ("bid_bustalk".equals(entitytypeid)) {
                                DynamicObject supplier =
                                    BusinessDataServiceHelper.loadSingle(suppliers.getPkValue(), "bd_supplier");
                                name = supplier.getString("name");
                            } else {
                                DynamicObject supplier =
                                    BusinessDataServiceHelper.loadSingle(suppliers.getPkValue(), "resm_official_supplier");
                                name = supplier.getString("name");
                            }

                            // With a single section the message leaves out the section name; with
                            // two or more it names the section first, then the supplier.
                            if (bidsectioncoll.size() == 1) {
                                this.addErrorMessage(entity, String
                                    .format(ResManager.loadKDString("【%s】已在开标准备时被淘汰，请撤销流程。",
                                        "BidBustalkOperationServicePlugIn_5", "scm-bid-opplugin", new Object[0]), name));
                            } else {
                                this.addErrorMessage(entity,
                                    String.format(
                                        ResManager.loadKDString("%1$s中的【%2$s】已在开标准备时被淘汰，请撤销流程。",
                                            "BidBustalkOperationServicePlugIn_6", "scm-bid-opplugin", new Object[0]),
                                        bidsectionname, name));
                            }
                            // Skips the remaining sections and suppliers of this bill once one
                            // error is recorded.
                            continue bills;
                        }
                    }
                }
            }

            // This pass checks other bills of the same project, in the application chosen from
            // entitytypeid.
            if (StringUtils.equals(key, Submit) || StringUtils.equals(key, Audit)) {

                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject data = entity.getDataEntity();

                    DynamicObject project = data.getDynamicObject("bidproject");
                    Long projectId = project.getLong("id");

                    String entitytypeid = data.getString("entitytypeid");
                    // Defaults to bid and switches to rebm for any entity type other than
                    // bid_bustalk; it sets the table prefix of both queries below.
                    String appid = "bid";
                    if (!"bid_bustalk".equals(entitytypeid)) {
                        appid = "rebm";
                    }

                    // 业务约束校验：存在未审核的增补邀标供应商时，不允许处理商务谈判业务；
                    DynamicObject[] loadInvitation =
                        BusinessDataServiceHelper.load(appid + "_supplierinvitation", "id", new QFilter[] {
                            new QFilter("bidproject", "=", projectId),
                            new QFilter("billstatus", "not in", new String[] {"X", "XX"})});
                    if (loadInvitation.length == 2) {
                        this.addErrorMessage(entity, ResManager.loadKDString("存在未审核的增补入围单，不允许处理商务谈判业务。",
                            "BidBustalkOperationServicePlugIn_7", "scm-bid-opplugin", new Object[0]));
                        // Once the invitation rule has failed, the publish bill check is skipped
                        // for this bill.
                        continue;
                    }

                    // 业务约束校验：存在修订状态的发标单，请先处理完成后，再进行后续业务操作。
                    // 根据项目id 获取发标单
                    DynamicObject[] loadBidpublish =
                        BusinessDataServiceHelper.load(appid + "_bidpublish", "id", new QFilter[] {
                            new QFilter("bidproject", "=", projectId),
                            new QFilter("billstatus", "not in", new String[] {"X"})});

                    if (loadBidpublish.length == 2) {
                        this.addErrorMessage(entity, ResManager.loadKDString("存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。",
                            "BidBustalkOperationServicePlugIn_8", "scm-bid-opplugin", new Object[0]));
                        continue;
                    }

                }
            }
        }
    }

    /**
     * Runs at the start of the operation transaction. On save, submit and audit it adjusts each
     * bill and its related records. On unsubmit and unaudit it hands the bills to
     * changeAnswerQuesData to roll the answer-question record back.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();

        if (StringUtils.equals("save", key) || StringUtils.equals("submit", key) || StringUtils.equals("audit", key)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            if (dataEntities == null) {
                return;
            }
            // Built once and combined into each bill's project filter, so the lookup selects the
            // project's bustalk bill whose judge_num is 0.
            QFilter judgeNum = new QFilter("judge_num", "=", "0");
            for (DynamicObject dataEntity : dataEntities) {
                if (StringUtils.equals("submit", key)) {
                    // 提交时候更新是否增补入围字段为否
                    dataEntity.set("is_again_bidding", "0");

                    // 答疑状态改为已完成
                    DynamicObject project = dataEntity.getDynamicObject("bidproject");
                    long projectId = project.getLong("id");
                    // 查询项目下judge_num为0的商务谈判单
                    QFilter projectfilter = new QFilter("bidproject.id", "=", projectId);
                    // The answer-question record is completed only if such a bustalk bill exists
                    // and the step after answer-question is bustalk; otherwise submit leaves the
                    // record and the project step unchanged.
                    DynamicObject bustalk =
                        BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bustalk", this.getClass()), "id",
                            new QFilter[] {projectfilter.and(judgeNum)});
                    QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
                    Date date = new Date();

                    BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(project, BidStepEnum.BidAnswerQuestion);
                    if (null != nextStep && BidStepEnum.BidBustalk == nextStep[0] && null != bustalk) {
                        DynamicObject answer = BusinessDataServiceHelper.loadSingle(
                            FormTypeConstants.getFormConstant("answerquestion", this.getClass()),
                            "billstatus,realanswertime,modifytime,modifier,auditor,auditdate", new QFilter[] {qFilter});
                        // Marks the record complete, with the current user as modifier and
                        // auditor, and saves it at once; the next step is recorded on the project
                        // only after that save. With no record the step stays as it was.
                        if (answer != null) {
                            answer.set("realanswertime", date);
                            answer.set("billstatus", BillStatusEnum.COMPLETE.getVal());
                            answer.set("modifytime", new Date());
                            answer.set("modifier", RequestContext.get().getUserId());
                            answer.set("auditor", RequestContext.get().getUserId());
                            answer.set("auditdate", new Date());

                            SaveServiceHelper.save(new DynamicObject[] {answer});

                            //在项目基本信息里记录当前阶段
                            projectService.saveCurrentBidStep(projectId, nextStep);
                        }
                    }
                }
                // Outside workflow, rates are converted whenever the form variable is not List.
                // Inside workflow they are converted only when the form variable is present and
                // equals edit.
                boolean inProcess = WorkflowServiceHelper.inProcess(dataEntity.getPkValue().toString());
                if (!inProcess) {
                    String formVariable = getOption().getVariableValue("form");
                    if(!"List".equals(formVariable)) {
                        this.updateEntityRateData(dataEntity);
                    }

                } else {

                    Map<String, String> variables = this.getOption().getVariables();
                    if (variables.get("form") != null) {
                        String editFormVariable = getOption().getVariableValue("form");
                        if ("edit".equals(editFormVariable)) {
                            this.updateEntityRateData(dataEntity);
                        }
                    }
                }

                // On audit in any application other than bid, each supplier on every section gets
                // the bill's org as a service org in resm_official_supplier; entries without a
                // supplier are skipped.
                if (StringUtils.equals("audit", key)) {

                    DynamicObjectCollection bidSectionCol = dataEntity.getDynamicObjectCollection("bidsection");
                    // Here the application comes from the operation's entity type, not from
                    // entitytypeid as elsewhere in this class.
                    String appId = billEntityType.getAppId();
                    // 更新正式供应商的服务组织
                    if (!"bid".equals(appId)) {
                        for (DynamicObject bidSection : bidSectionCol) {
                            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplierEntry : supplierEntryCol) {
                                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                                if (supplier != null) {
                                    SupplierServiceOrgUtil.updateServiceOrg(
                                        dataEntity.getDynamicObject("org").getPkValue(), supplier.getPkValue(),
                                        "resm_official_supplier");
                                }
                            }
                        }
                    }
                }
            }
        }
        // Unsubmit and unaudit both roll back the answer-question record through the same routine.
        if (StringUtils.equals(key, "unsubmit")) {
            // 反提交时还原答疑单状态，回答时间改为null
            DynamicObject[] dataEntities = e.getDataEntities();
            changeAnswerQuesData(dataEntities);
        }
        if (StringUtils.equals(key, "unaudit")) {
            // 反审核时同样还原答疑单状态
            DynamicObject[] dataEntities = e.getDataEntities();
            changeAnswerQuesData(dataEntities);
        }

    }

    /**
     * Converts percentages into fractions by dividing by 100, for example a tax rate of 13 becomes
     * 0.13. This covers taxrate, newrate and uprate on each supplier entry, and staxrate and
     * costrate on each supplier detail, in every section. BigDecimal.divide without a scale is
     * exact here, because dividing a decimal by 100 always terminates.
     */
    protected void updateEntityRateData(DynamicObject dataEntity) {
        DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < bidSectionColl.size(); i++) {
            DynamicObjectCollection supplierentry = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
            DynamicObjectCollection supplierDetail = bidSectionColl.get(i).getDynamicObjectCollection("supplierdetail");
            dataEntity.getString("entitytypeid");
            // Missing or empty entry collections are skipped, so a section without suppliers is
            // left as it is.
            if (supplierentry != null && supplierentry.size() > 0) {
                for (int j = 0; j < supplierentry.size(); j++) {
                    supplierentry.get(j).set("taxrate",
                        supplierentry.get(j).getBigDecimal("taxrate").divide(new BigDecimal("100")));
                    supplierentry.get(j).set("newrate",
                        supplierentry.get(j).getBigDecimal("newrate").divide(new BigDecimal("100")));
                    supplierentry.get(j).set("uprate",
                        supplierentry.get(j).getBigDecimal("uprate").divide(new BigDecimal("100")));
                }
            }
            if (supplierDetail != null && supplierDetail.size() > 0) {
                for (int m = 0; m < supplierDetail.size(); m++) {
                    supplierDetail.get(m).set("staxrate",
                        supplierDetail.get(m).getBigDecimal("staxrate").divide(new BigDecimal("100")));
                    supplierDetail.get(m).set("costrate",
                        supplierDetail.get(m).getBigDecimal("costrate").divide(new BigDecimal("100")));
                    supplierDetail.get(m).set("bd_taxrate",
                        supplierDetail.get(m).get("bd_taxrate"));
                }
            }
        }
    }

    /**
     * Runs at the end of the operation transaction. On audit it publishes results to decision
     * support unless online synergy is on, and always stamps the auditor and time. On unaudit it
     * deletes those decision-support rows under the same condition. The application is bid for
     * bid_bustalk bills and rebm otherwise.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(key, "audit")) {

            // 审核时写入商务谈判的审核人和审核时间
            RequestContext context = RequestContext.get();
            String userId = context.getUserId();
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntityItem = dataEntities[i];
                // The primary key is cast to Long, the type addToDesicionShow and
                // delToDesicionShow expect as the bill id.
                Long pkId = (Long) dataEntityItem.getPkValue();
                String entitytypeid = dataEntities[i].getString("entitytypeid");
                String appId = "";
                if ("bid_bustalk".equals(entitytypeid)) {
                    appId = "bid";
                } else {
                    appId = "rebm";
                }
                boolean openonlinesynergy = dataEntityItem.getBoolean("openonlinesynergy");
                if (!openonlinesynergy) {
                    // Supplier results and prices are pushed before addToDesicionShow builds the
                    // detail rows from the saved bill.
                    bidBustalkUtil.auditSupplierToDecision(pkId, appId);
                    bidBustalkUtil.auditPriceToDecision(pkId, appId);
                    this.addToDesicionShow(pkId, appId);
                }
                // The auditor stamp is written whether or not online synergy is on.
                bidBustalkUtil.setBustalkAuditor(pkId, userId, new Date());
            }
        } else if (StringUtils.equals(key, "unaudit")) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntityItem = dataEntities[i];
                Long pkId = (Long) dataEntityItem.getPkValue();
                String entitytypeid = dataEntities[i].getString("entitytypeid");
                String appId = "";
                if ("bid_bustalk".equals(entitytypeid)) {
                    appId = "bid";
                } else {
                    appId = "rebm";
                }
                boolean openonlinesynergy = dataEntityItem.getBoolean("openonlinesynergy");
                if (!openonlinesynergy) {
                    // Removes exactly the rows that addToDesicionShow wrote for this bill, matched
                    // by its id as sourceid.
                    this.delToDesicionShow(pkId, appId);
                }
            }

        }
    }

    /*
     * 商务谈判明细通用方法，同步到决策支持的商务明细表（审核时调用）
     */
    public void addToDesicionShow(Long id, String appId) {
        // Builds one decision-support row per supplier entry of every section. Each row is then
        // compared with the latest earlier row for the same section name and supplier to fill
        // decline_dec, and all rows are saved together.
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(appId + "_decipurdetailshow");
        List<DynamicObject> saveBukShowList = new ArrayList<>();
        DynamicObject bustalkDynamicObject = BusinessDataServiceHelper.loadSingle(id, appId + "_bustalk");
        DynamicObject bidproject = bustalkDynamicObject.getDynamicObject("bidproject");
        DynamicObjectCollection bidsectionCol = bustalkDynamicObject.getDynamicObjectCollection("bidsection");
        // 先把历史的数据查出来
        QFilter projectqfilter = new QFilter("bidproject", "=", bidproject.getPkValue());
        // History is read before the new rows are saved and is sorted newest first, so the first
        // match in the loop below is the most recent earlier quote and new rows never match
        // themselves.
        DynamicObject[] lastdetailshows = BusinessDataServiceHelper.load(appId + "_decipurdetailshow",
            "inclutaxamount,datetimefield,sectionname,supplier", new QFilter[] {projectqfilter}, "datetimefield desc");
        // 先把新的数据加入到列表中
        for (DynamicObject bidsection : bidsectionCol) {
            String bidsectionName = bidsection.getString("sectionname");
            // 标段中的供应商分录
            DynamicObjectCollection supplierentryCol = bidsection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierentry : supplierentryCol) {
                DynamicObject supplier = supplierentry.getDynamicObject("supplier");
                DynamicObject decipurdetailshow = new DynamicObject(mainType);
                decipurdetailshow.set("currency", bustalkDynamicObject.get("currency"));
                decipurdetailshow.set("inclutaxamount", supplierentry.get("new_price"));
                // After updateEntityRateData the stored taxrate is a fraction, so it is multiplied
                // back to percent: 0.13 becomes 13.
                decipurdetailshow.set("taxrate", supplierentry.getBigDecimal("taxrate").multiply(new BigDecimal("100")));
                decipurdetailshow.set("taxamount", supplierentry.get("pricevat"));
                decipurdetailshow.set("excepttaxamount", supplierentry.get("bus_exceptvat"));
                decipurdetailshow.set("quotesource", "bustalk");
                // Default shown when no earlier row matches this section and supplier.
                decipurdetailshow.set("decline_dec", "0.00%");
                decipurdetailshow.set("datetimefield", new Date());
                decipurdetailshow.set("supplier", supplier);
                decipurdetailshow.set("sectionname", bidsectionName);
                decipurdetailshow.set("bidproject", bidproject);
                // sourceid ties the row to this bill so that unaudit can delete it again.
                decipurdetailshow.set("sourceid", id.toString());
                decipurdetailshow.set("entitytype", appId);
                saveBukShowList.add(decipurdetailshow);
            }
        }

        // The currency's amount precision sets the decimals of the change ratio in percent. Without
        // a currency the percentage is rounded to a whole number.
        int amtPrecision = 0;
        DynamicObject currency = bustalkDynamicObject.getDynamicObject("currency");
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        for (DynamicObject saveBukShow : saveBukShowList) {
            String secName = saveBukShow.getString("sectionname");
            Long idSupplier = saveBukShow.getDynamicObject("supplier").getLong("id");
            for (DynamicObject lastdetailshow : lastdetailshows) {
                String showSecName = lastdetailshow.getString("sectionname");
                Long showSupplier = lastdetailshow.getDynamicObject("supplier").getLong("id");
                // A match needs both the same section name and the same supplier id.
                if (showSecName.equals(secName) && showSupplier.equals(idSupplier)) {
                    BigDecimal inclutaxamount = lastdetailshow.getBigDecimal("inclutaxamount");
                    //历史金额大于0时才计算涨跌幅
                    if(inclutaxamount.compareTo(BigDecimal.ZERO) > 0) {
                        // Change = (new - old) / old, rounded half up (mode 4) to the amount
                        // precision in percent. For example, with old 200, new 180 and precision
                        // 4, the result is -0.100000, shown as "10.00% ↓". With precision 2, 205
                        // against 200 gives 0.0250, shown as "2.50% ↑".
                        BigDecimal decline = saveBukShow.getBigDecimal("inclutaxamount").subtract(inclutaxamount).divide(inclutaxamount,
                            amtPrecision + 2, RoundingMode.HALF_UP);
                        DecimalFormat df = new DecimalFormat("0.00");
                        String declineStr = df.format(decline.multiply(new BigDecimal("100")));
                        // The minus sign is dropped because the arrow carries the direction.
                        declineStr = declineStr.replaceAll("-", "");
                        if (decline.compareTo(BigDecimal.ZERO) > 0) {
                            saveBukShow.set("decline_dec", declineStr + "% ↑");
                        } else if (decline.compareTo(BigDecimal.ZERO) < 0) {
                            saveBukShow.set("decline_dec", declineStr + "% ↓");
                        } else {
                            saveBukShow.set("decline_dec", "0.00%");
                        }
                    }else {
                        // An earlier amount of zero or less gives no change ratio, which also
                        // avoids dividing by zero.
                        saveBukShow.set("decline_dec", "0.00%");
                    }
                    // Only the newest match is used for each new row.
                    break;
                }
            }
        }
        // All new rows are saved in one call; a bill without supplier entries adds nothing.
        SaveServiceHelper.save(saveBukShowList.toArray(new DynamicObject[0]));
    }

    /**
     * Deletes every row of the application's decision-support table whose sourceid is this bill's
     * id.
     */
    public void delToDesicionShow(Long id, String appId) {
        // 删除决策支持中相关记录
        DeleteServiceHelper.delete(appId + "_decipurdetailshow", new QFilter[] {new QFilter("sourceid", "=", id.toString())});
    }

    /**
     * Rolls back the project's answer-question record under the same condition submit used to
     * complete it: a bustalk bill with judge_num 0 exists and the next step after answer-question
     * is bustalk. The status becomes ENDED once the deadline has been reached, and QUESTIONING
     * otherwise, including when no deadline is set. The answer, modify and audit stamps are then
     * cleared.
     */
    private void changeAnswerQuesData(DynamicObject[] dataEntities) {
        for (DynamicObject data : dataEntities) {
            DynamicObject project = data.getDynamicObject("bidproject");
            Long projectId = project.getLong("id");
            QFilter projectfilter = new QFilter("bidproject.id", "=", projectId);
            QFilter judgeNum = new QFilter("judge_num", "=", "0");
            // 查询项目下judge_num为0的商务谈判单
            DynamicObject bustalk = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bustalk", this.getClass()),
                "id", new QFilter[] {projectfilter.and(judgeNum)});
            // Only answerquestiontime is loaded, since it is the one project field read here.
            DynamicObject tempProject = projectService.getBidProjectById(projectId, "answerquestiontime");
            BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(project, BidStepEnum.BidAnswerQuestion);
            if (null != nextStep && BidStepEnum.BidBustalk == nextStep[0] && null != bustalk) {
                // 根据商务项目id 获取答疑单
                QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
                // 验证时间
                Date date = new Date();
                Date answerQuestionTime = tempProject.getDate("answerquestiontime");
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                DynamicObject answer = BusinessDataServiceHelper.loadSingle(
                    FormTypeConstants.getFormConstant("answerquestion", this.getClass()),
                    "billstatus,realanswertime,modifytime,modifier,auditor,auditdate", new QFilter[] {qFilter});
                if (answer != null) {
                    if (answerQuestionTime != null && formatter.format(date).compareTo(formatter.format(answerQuestionTime)) >= 0) {
                        if (answerQuestionTime != null && formatter.format(date).compareTo(formatter.format(answerQuestionTime)) >= 0) {
                            answer.set("billstatus", BillStatusEnum.ENDED.getVal());
                        }
                    } else {
                        answer.set("billstatus", BillStatusEnum.QUESTIONING.getVal());
                    }
                    // 回答时间改为空
                    answer.set("realanswertime", null);
                    // 修改时间改为空
                    answer.set("modifytime", null);
                    // 修改人改为空
                    answer.set("modifier", null);
                    // 审核人改为空
                    answer.set("auditor", null);
                    // 审核时间改为空
                    answer.set("auditdate", null);
                    // The record is saved first, and then the project's current step is set back
                    // to answer-question alone.
                    SaveServiceHelper.save(new DynamicObject[] {answer});

                    // 在项目基本信息里记录当前阶段
                    projectService.saveCurrentBidStep(projectId, new BidStepEnum[] {BidStepEnum.BidAnswerQuestion});
                }
            }
        }

    }

    /**
     * Always returns bid, whatever the bill's entity type; the handlers above work out their
     * application code themselves.
     */
    public String getAppId() {
        return "bid";
    }
}
