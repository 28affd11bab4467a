/*
 * Enforces preconditions and side effects for the save, submit, unsubmit, audit, unaudit and
 * delete operations of a bid decision bill. The inner validator runs first and attaches per-bill
 * errors. beforeExecuteOperationTransaction and beginOperationTransaction then adjust bill status,
 * close the answer-question stage and rescale rate fields. endOperationTransaction keeps linked
 * records in step: supplier recommendation and abandon counters, my-tender section statuses,
 * business-talk bills and the project's current bid step. Every hook builds related entity names
 * from an app id prefix, taken either from billEntityType.getAppId() or from the project's
 * entitytypeid before its first underscore.
 */
package kd.scm.bid.opplugin.bill;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.scm.bid.business.bill.IBidBustalkService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.serviceImpl.BidBustalkServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MyTenderStatusUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.BidBustalkUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;
import kd.sdk.annotation.SdkDeprecated;

/**
 * Each operation key is read from the event arguments, and each hook acts only on the keys it
 * tests for, so one instance can serve all of the bill's operations.
 */
public class BidDecisionOperationServicePlugin extends AbstractOperationServicePlugIn {
    /**
     * Supplies the recommendation counter updates, the decision reload used for the staleness
     * check, and the bid-document completion check.
     */
    private IBidDecisionService service = new BidDecisionServiceImpl();
    /**
     * Sets the project's current bid step in endOperationTransaction; projectService below does
     * the same job in beginOperationTransaction and the validator.
     */
    private IBidProjectService bidProjectService = new BidProjectServiceImpl();
    /**
     * Finds, reloads and completes the project's business-talk bills, and answers whether an
     * unaudited one exists.
     */
    private IBidBustalkService bidBustalkService = new BidBustalkServiceImpl();
    /**
     * Only used on delete, to remove decision-related data for the bill's project.
     */
    private BidBustalkUtil bidBustalkUtil = new BidBustalkUtil();

    private IBidProjectService projectService = new BidProjectServiceImpl();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        Validator4BidDecision validator = new Validator4BidDecision();
        e.addValidator(validator);
    }

    @Override
    @SdkDeprecated
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The keys listed here are added to the loaded field set, so the hooks and the validator
        // can read them on the in-memory data entities. The rate fields feed
        // updateAllRateEntityData, isrecommended and supplier feed the counters, and synxkflag
        // with datasource feed the unaudit check.
        List<String> fields = e.getFieldKeys();
        fields.add("bidproject");
        fields.add("sectionname");
        fields.add("supplierentry");
        fields.add("supplier");
        fields.add("finalprice");
        fields.add("isrecommended");
        fields.add("finalvat");
        fields.add("finalexceptvat");
        fields.add("tenderprice");
        fields.add("tendervat");
        fields.add("tenderexceptvat");
        fields.add("supplierentry.finalrate");
        fields.add("supplierentry.finaltaxrate");
        fields.add("supplierentry.tendertaxrate");
        fields.add("supfinaldetail.lcostrate");
        fields.add("supfinaldetail.ltaxrate");
        fields.add("supplierentry.rate");

        // Back-detail rates are loaded so updateAllRateEntityData can rescale them along with the
        // final-detail rates.
        fields.add("supbackdetail.costrate");
        fields.add("supbackdetail.taxrate");
        fields.add("bidproject.bidbottommake");

        // entitytypeid, the material, quantity and resource fields of supfinaldetail are read by
        // the validator's quantity check for bid types 1 and 2.
        fields.add("entitytypeid");
        fields.add("bidsection");
        fields.add("supplierentry");
        fields.add("supfinaldetail.lpursupplier");
        fields.add("supfinaldetail.lmaterialid");
        fields.add("supfinaldetail.lqty");
        fields.add("supfinaldetail.lmaterialdes");
        fields.add("xkpurorderbillno");
        fields.add("datasource");
        fields.add("synxkflag");
        fields.add("supfinaldetail.lresourceitem");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only entities that passed validation are seen here, so bills rejected by
        // Validator4BidDecision keep their status.
        String key = e.getOperationKey();
        List<ExtendedDataEntity> dataEntities = e.getValidExtDataEntities();
        if (StringUtils.equals("save", key)) {
            for (ExtendedDataEntity dataEntity : dataEntities) {
                String billstatus = dataEntity.getDataEntity().getString("billstatus");
                // On save, a bill whose status is D or A is moved to the SAVE value; a bill in any
                // other status keeps it unchanged.
                if ("D".equals(billstatus) || "A".equals(billstatus)) {
                    dataEntity.setValue("billstatus", BillStatusEnum.SAVE.getVal());
                }
            }
        }
    }

    @SdkDeprecated
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        // Unaudit reverses the recommendation counters that audit added: each recommended
        // occurrence of a supplier contributes -1 to that supplier's entry in dataMap.
        if (StringUtils.equals("unaudit", key)){
            Map<Long, Integer> dataMap = new HashMap<Long, Integer>();
            DynamicObject[] dataEntities = e.getDataEntities();
            // A null array ends the whole hook, so the save, submit and audit branch below is not
            // reached either.
            if (dataEntities == null) {
                return;
            }
            for (DynamicObject temp : dataEntities) {
                // The bill is reloaded by id from storage, so the sections counted are the stored
                // ones rather than the trimmed in-memory entity.
                DynamicObject dataEntity = BusinessDataServiceHelper.loadSingle(temp.getLong("id"), FormTypeConstants.getFormConstant("decision", this.getClass()));
                DynamicObjectCollection sections = dataEntity.getDynamicObjectCollection("bidsection");
                for (DynamicObject section : sections) {
                    DynamicObjectCollection supplierEntrys = section.getDynamicObjectCollection("supplierentry");
                    for (int i = 0; i < supplierEntrys.size(); i++) {
                        DynamicObject supplierEntry = supplierEntrys.get(i);
                        boolean isRecommended = supplierEntry.getBoolean("isrecommended");
                        if (isRecommended) {
                            // A recommended entry must carry a supplier, because getLong is called
                            // on it with no null check.
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            Long supplierId = supplier.getLong("id");
                            // Example: a supplier recommended in two sections is first put with
                            // -1, then found in the map and put with -1 + -1 = -2.
                            Integer num = -1;
                            if (dataMap.containsKey(supplierId)) {
                                num = num + dataMap.getOrDefault(supplierId, 0);
                            }
                            dataMap.put(supplierId, num);
                        }
                    }
                }
            }
            // billEntityType is the plugin's own bill type; its app id prefixes the statistics
            // entity, giving names such as bid_supplierstatistic.
            String appId = billEntityType.getAppId();
            // The service is only called when at least one recommended supplier was found.
            if(!CollectionUtils.isEmpty(dataMap)){
                service.insertRecommendStatisticSubOne(dataMap, (appId+"_supplierstatistic"));
            }

        }
        // Save, submit and audit share the rate rescaling below; submit first tries to close the
        // project's answer-question stage.
        if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)||StringUtils.equals("audit", key)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            if (dataEntities == null) {
                return;
            }
            for (DynamicObject dataEntity : dataEntities) {
                if (StringUtils.equals("submit", key)) {

                    // The inner loop walks every bill in the batch, independent of the outer
                    // dataEntity, so with several bills each project's answer-question bill is
                    // handled once per outer iteration.
                    for (DynamicObject data : dataEntities) {
                        DynamicObject project = data.getDynamicObject("bidproject");
                        long projectId = project.getLong("id");
                        QFilter qFilter = new QFilter("bidproject.id", "=", projectId);

                        Date date = new Date();
                        // nextStep is the step that follows the answer-question step for this
                        // project; element 0 is the only one examined.
                        BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(project, BidStepEnum.BidAnswerQuestion);
                        // The business-talk bill with the highest judge number is reloaded by id,
                        // so judge_num and auditor are read from the full record.
                        DynamicObject bustalk = bidBustalkService.findMaxJudgenumBustalk(projectId);
                        if (null != bustalk) {
                            bustalk = bidBustalkService.getBustalkById(bustalk.getLong("id"));
                        }

                        // Because && binds tighter than ||, this reads: nextStep is non-null and
                        // either the next step is BidBustalk with a first-round (judge_num 0) talk
                        // bill that has no auditor, or the next step is BidDecision.
                        if (null != nextStep && (BidStepEnum.BidBustalk == nextStep[0] &&
                                (null != bustalk && bustalk.getInt("judge_num") == 0 && bustalk.get("auditor") == null) ||
                                BidStepEnum.BidDecision == nextStep[0])) {

                            // loadSingle takes the first answer-question bill of the project and
                            // loads only the listed fields, which are all that is changed and
                            // saved.
                            DynamicObject answer = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("answerquestion", this.getClass()), "billstatus,realanswertime,modifytime,modifier,auditor,auditdate", new QFilter[]{qFilter});

                            // With no answer-question bill, neither the bill nor the project step
                            // is changed.
                            if (answer != null) {
                                answer.set("realanswertime", date);
                                answer.set("billstatus", BillStatusEnum.COMPLETE.getVal());
                                SaveServiceHelper.save(new DynamicObject[]{answer});

                                // Once the answer-question bill is COMPLETE, the project's current
                                // step becomes BidDecision alone.
                                projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{BidStepEnum.BidDecision});
                            }
                        }
                    }

                }

                // The workflow check uses the bill's primary key as a string and picks which
                // caller form triggers rate rescaling.
                boolean inProcess = WorkflowServiceHelper.inProcess(dataEntity.getPkValue().toString());

                // Outside a workflow, rates are rescaled unless the form variable is "List".
                // Inside a workflow they are rescaled only when it is "edit". Without a "form"
                // variable nothing is rescaled in either case.
                if (!inProcess) {
                    Map<String, String> variables = this.getOption().getVariables();
                    if (variables.get("form") != null) {
                        String form = this.getOption().getVariableValue("form");
                        if (!"List".equals(form)) {
                            updateAllRateEntityData(dataEntity);
                        }
                    }
                } else {
                    Map<String, String> variables = this.getOption().getVariables();
                    if (variables.get("form") != null) {
                        String form = this.getOption().getVariableValue("form");
                        if ("edit".equals(form)) {
                            updateAllRateEntityData(dataEntity);
                        }
                    }
                }

            }
        }
    }

    /**
     * Divides every rate field of each section's supplier, final-detail and back-detail rows by
     * 100 in place, e.g. a finaltaxrate of 13 becomes 0.13. Division by 100 always has an exact
     * decimal result, so BigDecimal.divide never throws here. Each call divides again (13 → 0.13 →
     * 0.0013), so it must run at most once per operation on the same entity.
     */
    protected void updateAllRateEntityData(DynamicObject dataEntity) {
        DynamicObjectCollection bidSectionColl = dataEntity.getDynamicObjectCollection("bidsection");
        for (int i = 0; i < bidSectionColl.size(); i++) {
            DynamicObjectCollection supplierEntry = bidSectionColl.get(i).getDynamicObjectCollection("supplierentry");
            // A null or empty supplier collection is skipped; the final-detail and back-detail
            // rows of that section are still processed.
            if (supplierEntry != null && supplierEntry.size() > 0) {
                for (int j = 0; j < supplierEntry.size(); j++) {
                    supplierEntry.get(j).set("finaltaxrate", supplierEntry.get(j).getBigDecimal("finaltaxrate").divide(new BigDecimal("100")));
                    supplierEntry.get(j).set("tendertaxrate", supplierEntry.get(j).getBigDecimal("tendertaxrate").divide(new BigDecimal("100")));
                    supplierEntry.get(j).set("finalrate", supplierEntry.get(j).getBigDecimal("finalrate").divide(new BigDecimal("100")));
                    supplierEntry.get(j).set("rate", supplierEntry.get(j).getBigDecimal("rate").divide(new BigDecimal("100")));
                }
            }
            // Final-detail rows hold cost and tax rates under the l-prefixed keys; they get the
            // same division by 100.
            DynamicObjectCollection supplierFinalEntry = bidSectionColl.get(i).getDynamicObjectCollection("supfinaldetail");
            if (supplierFinalEntry != null && supplierFinalEntry.size() > 0) {
                for (int j = 0; j < supplierFinalEntry.size(); j++) {
                    supplierFinalEntry.get(j).set("lcostrate", supplierFinalEntry.get(j).getBigDecimal("lcostrate").divide(new BigDecimal("100")));
                    supplierFinalEntry.get(j).set("ltaxrate", supplierFinalEntry.get(j).getBigDecimal("ltaxrate").divide(new BigDecimal("100")));
                }
            }
            // Back-detail rows carry taxrate and costrate and are scaled the same way.
            DynamicObjectCollection supplierBackEntry = bidSectionColl.get(i).getDynamicObjectCollection("supbackdetail");
            if (supplierBackEntry != null && supplierBackEntry.size() > 0) {
                for (int j = 0; j < supplierBackEntry.size(); j++) {
                    supplierBackEntry.get(j).set("taxrate", supplierBackEntry.get(j).getBigDecimal("taxrate").divide(new BigDecimal("100")));
                    supplierBackEntry.get(j).set("costrate", supplierBackEntry.get(j).getBigDecimal("costrate").divide(new BigDecimal("100")));
                }
            }

        }
    }

    /**
     * Reopens the project's answer-question bill. It sets status QUESTIONING while the deadline is
     * missing or not yet reached, and ENDED once it has passed. It clears realanswertime, saves,
     * and moves the project's current step back to BidAnswerQuestion. The local projectService
     * shadows the field of the same name.
     */
    private void changeAnswerQuesData(DynamicObject data) {
        IBidProjectService projectService = new BidProjectServiceImpl();
        DynamicObject project = data.getDynamicObject("bidproject");
        Long projectId = project.getLong("id");
        // Only answerquestiontime is loaded, since that is the one project value the status choice
        // needs.
        DynamicObject tempProject = projectService.getBidProjectById(projectId, "answerquestiontime");
        Date date = new Date();
        Date answerQuestionTime = tempProject.getDate("answerquestiontime");
        // Both times are formatted with the same zero-padded pattern, whose strings sort in time
        // order, so compareTo on them compares times to the second.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
        DynamicObject answer = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("answerquestion", this.getClass()), "billstatus,realanswertime,modifytime,modifier,auditor,auditdate", new QFilter[]{qFilter});

        if (answer != null) {
            // A null deadline or a deadline later than now gives QUESTIONING. For example, a
            // deadline one second ahead formats to a larger string, so the compare result is
            // negative.
            if (answerQuestionTime == null || formatter.format(date).compareTo(formatter.format(answerQuestionTime)) < 0) {
                answer.set("billstatus", BillStatusEnum.QUESTIONING.getVal());
            } else if (answerQuestionTime == null || formatter.format(date).compareTo(formatter.format(answerQuestionTime)) >= 0) {
                answer.set("billstatus", BillStatusEnum.ENDED.getVal());
            }

            // Clearing realanswertime undoes what the submit path sets when it completes the
            // answer-question bill.
            answer.set("realanswertime", null);
            SaveServiceHelper.save(new DynamicObject[]{answer});

            // The step is reset only when an answer-question bill was found and saved.
            projectService.saveCurrentBidStep(projectId, new BidStepEnum[]{BidStepEnum.BidAnswerQuestion});
        }
    }

    @SdkDeprecated
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();


        DynamicObject[] dataEntities = e.getDataEntities();
        // Delete passes each bill's project and the app id to deleteDecision, one call per bill.
        if (StringUtils.equals("delete", key)) {
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
                String appId = billEntityType.getAppId();
                bidBustalkUtil.deleteDecision(bidProject, appId);
            }
        }else if(StringUtils.equals("audit", key)){
            Map<Long, Integer> dataMap = new HashMap<Long, Integer>();

            for (DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection sections = dataEntity.getDynamicObjectCollection("bidsection");
                for (DynamicObject section : sections) {
                    DynamicObjectCollection supplierEntrys = section.getDynamicObjectCollection("supplierentry");
                    for (int i = 0; i < supplierEntrys.size(); i++) {
                        DynamicObject supplierEntry = supplierEntrys.get(i);
                        boolean isRecommended = supplierEntry.getBoolean("isrecommended");
                        if(isRecommended){
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            Long supplierId = supplier.getLong("id");
                            // Example: a supplier recommended in three sections ends with 1, then
                            // 1 + 1 = 2, then 1 + 2 = 3.
                            Integer num = 1;
                            if(dataMap.containsKey(supplierId)){
                                num = num + dataMap.getOrDefault(supplierId, 0);
                            }
                            dataMap.put(supplierId, num);
                        }
                    }
                }
            }
            String appId = billEntityType.getAppId();
            service.insertRecommendStatisticaddOne(dataMap, (appId+"_supplierstatistic"));
        }

        // Keeps the suppliers' my-tender records in step with the decision. Project ids are
        // collected first, so all matching tenders load in one query.
        if ("audit".equals(key) || "unaudit".equals(key)) {
            HashSet<Long> bidProjectIDSet = new HashSet<>();
            for (DynamicObject bidDecision : dataEntities) {
                bidProjectIDSet.add((Long) bidDecision.getDynamicObject("bidproject").getPkValue());
            }
            String appId = billEntityType.getAppId();
            // The "enable" parameter is read at the root org. Audit updates my-tender records only
            // when it is false, while the unaudit branch runs regardless of it.
            boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
            if (!enable && "audit".equals(key)) {
                String selectFields =
                        "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus";
                // The my-tender entity is ten_mytender when the app id is "bid" and resp_mytender
                // for any other app. Only tenders still in a status before DECIDED are loaded.
                DynamicObject[] myTenderArr = BusinessDataServiceHelper.load("bid".equals(appId) ? "ten_mytender" : "resp_mytender",
                        selectFields, new QFilter[] {
                                new QFilter("bidproject", "in", bidProjectIDSet),
                                new QFilter("tenderstatus", "in", MyTenderStatusUtil.getPreviousValidStatus(MyTenderStatus.DECIDED))
                });

                if (myTenderArr.length > 0) {
                    for (DynamicObject bidDecision : dataEntities) {
                        Long bidProjectID = (Long) bidDecision.getDynamicObject("bidproject").getPkValue();
                        // Tenders are matched to this decision by comparing project ids with
                        // compareTo equal to 0.
                        ArrayList<DynamicObject> targetMyTenderArr = new ArrayList<>();
                        for (DynamicObject aMyTender : myTenderArr) {
                            if (bidProjectID.compareTo((Long) aMyTender.getDynamicObject("bidproject").getPkValue()) == 0) {
                                targetMyTenderArr.add(aMyTender);
                            }
                        }
                        // Entries are keyed by supplier pk concatenated with section name, e.g.
                        // supplier 1001 in section S1 gives "1001S1"; the decision side builds the
                        // same key to look entries up.
                        HashMap<String, DynamicObject> myTenderEntryMap = new HashMap<>();
                        for (DynamicObject aMyTender : targetMyTenderArr) {
                            for (DynamicObject aMyTenderEntry : aMyTender.getDynamicObjectCollection("entry")) {
                                myTenderEntryMap.put(aMyTender.getDynamicObject("supplier").getPkValue() + aMyTenderEntry.getString("sectionname"), aMyTenderEntry);
                            }
                        }
                        for (DynamicObject bidSectionEntry : bidDecision.getDynamicObjectCollection("bidsection")) {
                            DynamicObjectCollection supplierEntryColl = bidSectionEntry.getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplierEntry : supplierEntryColl) {
                                DynamicObject myTenderEntry = myTenderEntryMap.get(supplierEntry.getDynamicObject("supplier").getPkValue() + bidSectionEntry.getString("sectionname"));
                                // Only recommended suppliers with a matching tender entry are
                                // marked DECIDED; other entries are settled in the loop below.
                                if ((myTenderEntry != null) && supplierEntry.getBoolean("isrecommended")) {
                                    myTenderEntry.set("sectionstatus", MyTenderStatus.DECIDED);
                                }
                            }
                        }
                    }

                    // Each loaded tender's status is recomputed from its entries. An entry that is
                    // neither invalid nor DECIDED becomes UNDECIDED, and DECIDED entries are
                    // counted. Example: entries DECIDED, DECIDED and an invalid one give
                    // decidedCount 2 against size 3, so the header becomes SECTIONAL_DECIDED.
                    for (DynamicObject myTender : myTenderArr) {
                        DynamicObjectCollection myTenderEntryColl = myTender.getDynamicObjectCollection("entry");
                        int decidedCount = 0;
                        for (DynamicObject myTenderEntry : myTenderEntryColl) {
                            // sectionstatus must hold a MyTenderStatus constant name, since
                            // valueOf rejects any other string.
                            MyTenderStatus myTenderEntryStatus = MyTenderStatus.valueOf(myTenderEntry.getString("sectionstatus"));
                            if (!MyTenderStatusUtil.getAllUnValidStatus().contains(myTenderEntryStatus) && (MyTenderStatus.DECIDED != myTenderEntryStatus)) {
                                myTenderEntry.set("sectionstatus", MyTenderStatus.UNDECIDED);
                            } else if (MyTenderStatus.DECIDED == myTenderEntryStatus) {
                                decidedCount++;
                            }
                        }
                        if (decidedCount == 0) {
                            myTender.set("tenderstatus", MyTenderStatus.UNDECIDED);
                        } else if (decidedCount == myTenderEntryColl.size()) {
                            myTender.set("tenderstatus", MyTenderStatus.DECIDED);
                        } else {
                            myTender.set("tenderstatus", MyTenderStatus.SECTIONAL_DECIDED);
                        }
                    }
                    // One update call writes the entry and header changes of all loaded tenders.
                    SaveServiceHelper.update(myTenderArr);
                }
            } else if ("unaudit".equals(key)) {
                // Unaudit rolls back tenders that reached any decided state for these projects,
                // whatever the "enable" parameter says.
                String selectFields =
                        "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus";
                DynamicObject[] myTenderArr = BusinessDataServiceHelper.load("bid".equals(appId) ? "ten_mytender" : "resp_mytender", selectFields, new QFilter[] {
                        new QFilter("bidproject", "in", bidProjectIDSet),
                        new QFilter("tenderstatus", "in", new HashSet<>(Arrays.asList(MyTenderStatus.UNDECIDED, MyTenderStatus.DECIDED, MyTenderStatus.SECTIONAL_DECIDED)))
                });
                if (myTenderArr.length > 0) {
                    for (DynamicObject myTender : myTenderArr) {
                        DynamicObject bidProject = myTender.getDynamicObject("bidproject");
                        MyTenderStatus previousStatus = null;
                        // The fallback status depends on the project's bidpublish flag: TENDERED
                        // when it is set, INVITED otherwise.
                        if (bidProject.getBoolean("bidpublish")) {
                            previousStatus = MyTenderStatus.TENDERED;
                        } else {
                            previousStatus = MyTenderStatus.INVITED;
                        }
                        myTender.set("tenderstatus", previousStatus);
                        for (DynamicObject myTenderEntry : myTender.getDynamicObjectCollection("entry")) {
                            MyTenderStatus myTenderEntryStatus = MyTenderStatus.valueOf(myTenderEntry.getString("sectionstatus"));
                            // Only DECIDED and UNDECIDED entries are reverted; entries in any
                            // other status keep it.
                            if ((MyTenderStatus.DECIDED == myTenderEntryStatus) || (MyTenderStatus.UNDECIDED == myTenderEntryStatus)) {
                                myTenderEntry.set("sectionstatus", previousStatus);
                            }
                        }
                    }
                    SaveServiceHelper.update(myTenderArr);
                }
                // Per decision, the project step and business-talk bills are rolled back according
                // to what follows the answer-question step.
                for (DynamicObject bidDecision : dataEntities) {
                    DynamicObject project = bidDecision.getDynamicObject("bidproject");
                    Long bidProjectId = (Long) project.getPkValue();
                    DynamicObject bustalk = bidBustalkService.findMaxJudgenumBustalk(bidProjectId);
                    if (null != bustalk) {
                        bustalk = bidBustalkService.getBustalkById(bustalk.getLong("id"));
                    }

                    BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(project, BidStepEnum.BidAnswerQuestion);
                    // When the decision comes straight after answer-question, the answer-question
                    // bill is reopened.
                    if (null != nextStep && BidStepEnum.BidDecision == nextStep[0]) {
                        changeAnswerQuesData(bidDecision);
                    } else if (null != nextStep && BidStepEnum.BidBustalk == nextStep[0]) {
                        // First-round talk (judge_num 0): with an auditor the step becomes
                        // BidBustalk plus BidDecision, otherwise the answer-question bill reopens.
                        // In both cases every talk bill of the project is set back to AUDITED with
                        // a null date.
                        if (null != bustalk && bustalk.getInt("judge_num") == 0) {
                            if (bustalk.get("auditor") != null) {
                                BidStepEnum[] steps = {BidStepEnum.BidBustalk, BidStepEnum.BidDecision};
                                bidProjectService.saveCurrentBidStep(bidProjectId, steps);
                            } else {
                                changeAnswerQuesData(bidDecision);
                            }
                            DynamicObjectCollection bustalks = bidBustalkService.findBustalkByBidprojectId(bidProjectId);
                            bidBustalkService.updateBustalkComplete(bustalks, BillStatusEnum.AUDITED.getVal(), null);
                        } else {
                            DynamicObjectCollection bustalks = bidBustalkService.findBustalkByBidprojectId(bidProjectId);
                            if (null != bustalks && bustalks.size() > 0) {
                                bidBustalkService.updateBustalkComplete(bustalks, BillStatusEnum.AUDITED.getVal(), null);
                                BidStepEnum[] steps = {BidStepEnum.BidBustalk, BidStepEnum.BidDecision};
                                bidProjectService.saveCurrentBidStep(bidProjectId, steps);
                            }
                        }
                    } else {
                        // Any other next step, or none, takes the same path: reset existing talk
                        // bills to AUDITED and set the step to BidBustalk plus BidDecision.
                        DynamicObjectCollection bustalks = bidBustalkService.findBustalkByBidprojectId(bidProjectId);
                        if (null != bustalks && bustalks.size() > 0) {
                            bidBustalkService.updateBustalkComplete(bustalks, BillStatusEnum.AUDITED.getVal(), null);
                            BidStepEnum[] steps = {BidStepEnum.BidBustalk, BidStepEnum.BidDecision};
                            bidProjectService.saveCurrentBidStep(bidProjectId, steps);
                        }
                    }

                }
            }
        }
        // Audit adds 1 to abandonnums for each supplier that the open-bid record lists as not
        // having tendered; unaudit below subtracts 1 for the same set.
        if ("audit".equals(key)) {
            String appId = billEntityType.getAppId();
            for(DynamicObject bidDecision : dataEntities){
                HashSet<Object> supplierSet = querySupplierSet(bidDecision, appId);
                if(!CollectionUtils.isEmpty(supplierSet)){
                    QFilter supplierFilter = new QFilter("supplier.id", "in", supplierSet);
                    // Only existing statistics rows are loaded and changed; a supplier in the set
                    // with no row gets no new row.
                    DynamicObject[] supplierstatistic = BusinessDataServiceHelper.load((appId+"_supplierstatistic"), "abandonnums", new QFilter[]{supplierFilter});
                    for(DynamicObject supstatis : supplierstatistic){
                        supstatis.set("abandonnums", supstatis.getInt("abandonnums") + 1);
                    }
                    SaveServiceHelper.save(supplierstatistic);
                }
            }
        } else if ("unaudit".equals(key)) {
            String appId = billEntityType.getAppId();
            for(DynamicObject bidDecision : dataEntities){
                HashSet<Object> supplierSet = querySupplierSet(bidDecision, appId);
                if(!CollectionUtils.isEmpty(supplierSet)){
                    QFilter supplierFilter = new QFilter("supplier.id", "in", supplierSet);
                    DynamicObject[] supplierstatistic = BusinessDataServiceHelper.load((appId+"_supplierstatistic"), "abandonnums", new QFilter[]{supplierFilter});
                    for(DynamicObject supstatis : supplierstatistic){
                        supstatis.set("abandonnums", supstatis.getInt("abandonnums") - 1);
                    }
                    SaveServiceHelper.save(supplierstatistic);
                }
            }
        }
        // Submit marks every talk bill of the project COMPLETE with the current date and sets the
        // step to BidDecision. A project without talk bills is left as is.
        if ("submit".equals(key)) {
            for (DynamicObject bidDecision : dataEntities) {
                Long bidProjectId = (Long) bidDecision.getDynamicObject("bidproject").getPkValue();
                DynamicObjectCollection bustalks = bidBustalkService.findBustalkByBidprojectId(bidProjectId);
                if (null != bustalks && bustalks.size() > 0) {
                    bidBustalkService.updateBustalkComplete(bustalks,
                            BillStatusEnum.COMPLETE.getVal(), new Date());
                    bidProjectService.saveCurrentBidStep(bidProjectId, new BidStepEnum[]{BidStepEnum.BidDecision});
                }
            }
        }
        // Unsubmit follows the unaudit rollback, except that a missing first talk bill under a
        // BidBustalk next step reopens the answer-question bill instead of checking for talk
        // bills.
        if ("unsubmit".equals(key)) {
            for (DynamicObject bidDecision : dataEntities) {
                DynamicObject project = bidDecision.getDynamicObject("bidproject");
                Long bidProjectId = (Long) project.getPkValue();
                DynamicObject bustalk = bidBustalkService.findMaxJudgenumBustalk(bidProjectId);
                if (null != bustalk) {
                    bustalk = bidBustalkService.getBustalkById(bustalk.getLong("id"));
                }
                BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(project, BidStepEnum.BidAnswerQuestion);
                if (null != nextStep && BidStepEnum.BidDecision == nextStep[0]) {
                    changeAnswerQuesData(bidDecision);
                } else if (null != nextStep && BidStepEnum.BidBustalk == nextStep[0]) {
                    // First-round talk: an audited one sets the step to BidBustalk plus
                    // BidDecision, an unaudited one reopens answer-question; all talk bills then
                    // go back to AUDITED.
                    if (null != bustalk && bustalk.getInt("judge_num") == 0) {
                        if (null != bustalk.get("auditor")) {
                            BidStepEnum[] steps = {BidStepEnum.BidBustalk, BidStepEnum.BidDecision};
                            bidProjectService.saveCurrentBidStep(bidProjectId, steps);
                        } else {
                            changeAnswerQuesData(bidDecision);
                        }
                        DynamicObjectCollection bustalks = bidBustalkService.findBustalkByBidprojectId(bidProjectId);
                        bidBustalkService.updateBustalkComplete(bustalks, BillStatusEnum.AUDITED.getVal(), null);
                    } else if (null == bustalk) {
                        changeAnswerQuesData(bidDecision);
                    } else {
                        DynamicObjectCollection bustalks = bidBustalkService.findBustalkByBidprojectId(bidProjectId);
                        if (null != bustalks && bustalks.size() > 0) {
                            bidBustalkService.updateBustalkComplete(bustalks, BillStatusEnum.AUDITED.getVal(), null);
                            BidStepEnum[] steps = {BidStepEnum.BidBustalk, BidStepEnum.BidDecision};
                            bidProjectService.saveCurrentBidStep(bidProjectId, steps);
                        }
                    }
                } else {
                    DynamicObjectCollection bustalks = bidBustalkService.findBustalkByBidprojectId(bidProjectId);
                    if (null != bustalks && bustalks.size() > 0) {
                        bidBustalkService.updateBustalkComplete(bustalks, BillStatusEnum.AUDITED.getVal(), null);
                        BidStepEnum[] steps = {BidStepEnum.BidBustalk, BidStepEnum.BidDecision};
                        bidProjectService.saveCurrentBidStep(bidProjectId, steps);
                    }
                }
            }
        }
    }

    /**
     * Builds the filters for the project's open-bid record with status "O". The open type follows
     * the project's bidopentype: UNIONOPEN → MULTI, TECHBUSINESS → TECHNICAL, anything else
     * including null → BUSSINESS. It then collects that record's non-tendering suppliers.
     */
    private HashSet<Object> querySupplierSet(DynamicObject bidDecision, String appId) {
        Object bidProjectId = bidDecision.getDynamicObject("bidproject").getPkValue();
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, EntityMetadataCache.getDataEntityType(appId + "_project"));
        String projectType = bidProject.getString("bidopentype");
        List<QFilter> qfilters = new ArrayList<>();
        qfilters.add(new QFilter("billstatus", "=", "O"));
        qfilters.add(new QFilter("bidproject", "=", bidProject.getPkValue()));
        // The set starts empty, and queryOpenBid fills it in place, so an empty result means no
        // matching open-bid record or no non-tendering supplier.
        HashSet<Object> supplierSet = new HashSet<>(16);
        if ("UNIONOPEN".equals(projectType)) {
            qfilters.add(new QFilter("opentype", "=", "MULTI"));
        } else if ("TECHBUSINESS".equals(projectType)) {
            qfilters.add(new QFilter("opentype", "=", "TECHNICAL"));
        } else {
            qfilters.add(new QFilter("opentype", "=", "BUSSINESS"));
        }
        queryOpenBid(appId, qfilters, supplierSet);
        return  supplierSet;
    }

    /**
     * Takes the first open-bid record matching the filters, reloads it in full by pk to reach its
     * section entries, and adds the pk of each supplier whose supplier_istender flag is false.
     * Rows with no supplier are skipped, and duplicate pks collapse in the set.
     */
    protected void queryOpenBid(String appId, List<QFilter> qfilters, HashSet<Object> supplierSet) {
        DynamicObject bidOpen =  BusinessDataServiceHelper.loadSingle(appId + "_bidopen", "billno", qfilters.toArray(new QFilter[qfilters.size()]));
        if (bidOpen != null) {
            DynamicObject openBid =  BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(), EntityMetadataCache.getDataEntityType(appId + "_bidopen"));
            DynamicObjectCollection openSectionEntry = openBid.getDynamicObjectCollection("bidsection");
            for (DynamicObject openSection : openSectionEntry) {
                DynamicObjectCollection supplierEntry = openSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject openSupplier : supplierEntry) {
                    DynamicObject supplier = openSupplier.getDynamicObject("supplier");
                    boolean isTender = openSupplier.getBoolean("supplier_istender");
                    if (!isTender && supplier != null) {
                        supplierSet.add(supplier.getPkValue());
                    }
                }
            }
        }
    }

    /**
     * Runs before the transaction; each addErrorMessage marks that bill invalid, so later hooks do
     * not receive it. The checks apply per operation key, in the order written.
     */
    private class Validator4BidDecision extends AbstractValidator {

        @Override
        public void validate() {
            String key = this.getOperateKey();
            ExtendedDataEntity[] dataEntities = this.getDataEntities();
            IBidProjectService projectService = new BidProjectServiceImpl();
            // These five operations all require that the project has no supplier-invitation or
            // bid-publish bill in status A or B.
            if (StringUtils.equals("save", key) || StringUtils.equals("audit", key) || StringUtils.equals("submit", key)
            || StringUtils.equals("unsubmit", key) || StringUtils.equals("unaudit", key)) {
                bills:
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject pro = (DynamicObject) dataEntity.getValue("bidproject");
                    Long projectId = pro.getLong("id");
                    DynamicObject tempProject = projectService.getBidProjectAllById(projectId);
                    // The app id is the entitytypeid prefix before the first underscore, e.g.
                    // "rebm_project" gives "rebm"; it prefixes the entity names queried below.
                    String appId = tempProject.getString("entitytypeid").split("_")[0];
                    QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
                    DynamicObject[] supplierInvitation =  BusinessDataServiceHelper.load(appId + "_supplierinvitation", "billstatus", qFilter.toArray());
                    for (int i = 0; i < supplierInvitation.length; i++) {
                        String billStatus = supplierInvitation[i].getString("billstatus");
                        if ("A".equals(billStatus) || "B".equals(billStatus)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("存在修订中状态的增补入围单，请先处理完成后，再进行后续业务操作。",
                                    "BidDecisionOperationServicePlugin_21", "scm-bid-opplugin"));
                            // continue bills moves to the next bill, so one error per bill is
                            // reported and the bid-publish check is skipped for it.
                            continue bills;
                        }
                    }
                    DynamicObject[] bidPublish = BusinessDataServiceHelper.load(appId + "_bidpublish", "billstatus", qFilter.toArray());
                    for (int i = 0; i < bidPublish.length; i++) {
                        String billStatus = bidPublish[i].getString("billstatus");
                        if ("A".equals(billStatus) || "B".equals(billStatus)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。",
                                    "BidDecisionOperationServicePlugin_22", "scm-bid-opplugin"));
                            continue bills;
                        }
                    }


                }
            }
            // Save and submit also check for an unfinished re-return bid, open business talks and
            // recommended quantities above the project's quantities.
            if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
                bills:
                for (ExtendedDataEntity dataEntity : dataEntities) {

                    DynamicObject pro = (DynamicObject) dataEntity.getValue("bidproject");

                    Object bidproject = pro.getPkValue();
                    // The util gets the third dot-separated segment of this validator's class
                    // name; for kd.scm.bid.opplugin.bill... that is "bid".
                    boolean unfinishedBackBidExists = new ReBackBidUtil(this.getClass().getName().split("\\.")[2]).hasUnfinishedBackBid(bidproject);
                    if (unfinishedBackBidExists) {
                        addErrorMessage(dataEntity, ResManager.loadKDString("存在未完成的重新回标，请先完成后在进行操作。", "BidDecisionOperationServicePlugin_41",
                                "scm-bid-opplugin"));
                        // A bill with an unfinished re-return bid skips every remaining check in
                        // this loop.
                        continue;

                    }


                    boolean existBusTalk = pro.getBoolean("bidbustalk");
                    if(existBusTalk){

                        DynamicObject tempProject = projectService.getBidProjectAllById(pro.getLong("id"));
                        String appId = tempProject.getString("entitytypeid").split("_")[0];
                        boolean existFlag = QueryServiceHelper.exists(appId + "_bustalk", new QFilter[]{new QFilter("bidproject", "=", pro.getPkValue()),
                                new QFilter("billstatus", "in", new String[]{"A", "B", "I"})});

                        if(existFlag){
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未处理的商务谈判单，请处理完成后再进行此操作。",
                                    "BidDecisionOperationServicePlugin_23", "scm-bid-opplugin"));
                            continue;
                        }

                        // Online-synergy talk bills in status C are checked newest first. One
                        // whose offer stop time is still in the future blocks the bill. Each such
                        // bill must carry offerstoptime, because getTime is called on it directly.
                        DynamicObject[] bustalkC = BusinessDataServiceHelper.load(appId + "_bustalk", "id,offerstoptime,createtime", new QFilter[]{new QFilter("bidproject", "=", pro.getPkValue()) ,new QFilter("openonlinesynergy", "=", Boolean.TRUE),
                                new QFilter("billstatus", "in", new String[]{"C"})}, "createtime desc");
                        Date date = new Date();
                        for (DynamicObject bustalk : bustalkC) {
                            Date offerstoptime = bustalk.getDate("offerstoptime");
                            if (offerstoptime.getTime() > date.getTime()) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未处理的商务谈判单，请处理完成后再进行此操作。",
                                        "BidDecisionOperationServicePlugin_23", "scm-bid-opplugin"));
                                continue bills;
                            }
                        }
                    }


                    DynamicObject bidDecision = dataEntity.getDataEntity();
                    // The project is reloaded with its section and material entries. For app
                    // "rebm" it is loaded again from rebm_project so the resourceitem field is
                    // included.
                    DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(pro.getPkValue(), FormTypeConstants.getFormConstant("project", this.getClass()), "bidtype,ismaterialpur,enablemultisection, bidsection,bidsection.sectionname,projectentry,projectentry.materialid,projectentry.qty,projectentry.materialdes,entitytypeid");
                    bidProject.getBoolean("ismaterialpur");
                    String appId = bidProject.getString("entitytypeid").split("_")[0];
                    if ("rebm".equals(appId)) {
                        bidProject =  BusinessDataServiceHelper.loadSingle(pro.getPkValue(), appId + "_" + "project", "bidtype,ismaterialpur,enablemultisection, bidsection,bidsection.sectionname,projectentry,projectentry.materialid,projectentry.qty,projectentry.materialdes,entitytypeid,projectentry.resourceitem");
                    }
                    int bidtype = bidProject.getInt("bidtype");
                    boolean enableMultiSection = bidProject.getBoolean("enablemultisection");
                    // Quantity check for bid types 1 and 2: the recommended suppliers' quantities
                    // per item may not exceed the project's quantity.
                    if ((bidtype == 1 || bidtype == 2)) {
                        // Keys join section name, material id and number, description, and
                        // resource item id and number with "_". Unset parts appear as "null", so
                        // project and decision keys match only when built the same way.
                        HashMap<String, BigDecimal> materialNumberMap = new HashMap<>(16);
                        DynamicObjectCollection bidProjectSection = bidProject.getDynamicObjectCollection("bidsection");
                        for (DynamicObject bidSection : bidProjectSection) {
                            String resourceitemId = null;
                            String materialNumber = null;
                            String materialId = null;
                            String resourceitemNumber = null;
                            String sectionName = bidSection.getString("sectionname");
                            DynamicObjectCollection projectEntryList = bidSection.getDynamicObjectCollection("projectentry");
                            for (DynamicObject projectEntry : projectEntryList) {
                                BigDecimal purQty = projectEntry.getBigDecimal("qty");
                                // For bid type 2 in rebm the resource item identifies the line;
                                // otherwise the material, which then must be set since its id is
                                // read with no null check.
                                if (bidtype == 2 && "rebm".equals(appId)) {
                                    DynamicObject resourceitem = projectEntry.getDynamicObject("resourceitem");
                                    if (resourceitem != null) {
                                        resourceitemId = resourceitem.getString("id");
                                        resourceitemNumber = resourceitem.getString("number");
                                    }
                                } else {
                                    DynamicObject material = projectEntry.getDynamicObject("materialid");
                                    materialId = material.getString("id");
                                    materialNumber = material.getString("number");

                                }

                                String materialDesc = projectEntry.getString("materialdes");
                                String materialKey = sectionName + "_" + materialId + "_" + materialNumber + "_" + materialDesc
                                        + "_" + resourceitemId + "_" + resourceitemNumber;
                                // A repeated key within the project keeps the quantity of the last
                                // entry put.
                                materialNumberMap.put(materialKey, purQty);
                            }
                        }

                        // The decision side sums lqty per key over final-detail rows whose
                        // lpursupplier is recommended in the same section. Example: two
                        // recommended suppliers offering 60 and 50 of one material give 110.
                        HashMap<String, BigDecimal> decisionMaterialNumberMap = new HashMap<>(16);
                        DynamicObjectCollection bidSectionList = bidDecision.getDynamicObjectCollection("bidsection");
                        for (DynamicObject bidSection : bidSectionList) {
                            String sectionName = bidSection.getString("sectionname");
                            DynamicObjectCollection supplierEntryList = bidSection.getDynamicObjectCollection("supplierentry");
                            TreeSet<String> supplierIdSet = new TreeSet<>();
                            for (DynamicObject supplierEntry : supplierEntryList) {
                                boolean isRecommended = supplierEntry.getBoolean("isrecommended");
                                if (isRecommended) {
                                    supplierIdSet.add(supplierEntry.getDynamicObject("supplier").getString("id"));
                                }
                            }
                            String resourceitemId = null;
                            String resourceitemNumber = null;
                            String materialNumber = null;
                            String  materialId = null;
                            DynamicObjectCollection supFinalDetailList = bidSection.getDynamicObjectCollection("supfinaldetail");
                            for (DynamicObject supFinalDetail : supFinalDetailList) {
                                String lPurSupplierId = supFinalDetail.getDynamicObject("lpursupplier").getString("id");
                                // With no recommended supplier in a section, none of its detail
                                // rows is counted.
                                if (!CollectionUtils.isEmpty(supplierIdSet) && supplierIdSet.contains(lPurSupplierId)) {
                                    BigDecimal lQty = supFinalDetail.getBigDecimal("lqty");
                                    if (bidtype == 2 && "rebm".equals(appId)) {
                                        DynamicObject resourceitem = supFinalDetail.getDynamicObject("lresourceitem");
                                        if (resourceitem != null) {
                                            resourceitemId = resourceitem.getString("id");
                                            resourceitemNumber = resourceitem.getString("number");
                                        }
                                    } else {
                                        DynamicObject material = supFinalDetail.getDynamicObject("lmaterialid");
                                        materialNumber = material.getString("number");
                                        materialId = material.getString("id");


                                    }
                                    String materialDec = supFinalDetail.getString("lmaterialdes");
                                    String materialKey = sectionName + "_" + materialId + "_" + materialNumber + "_" + materialDec
                                            + "_" + resourceitemId + "_" + resourceitemNumber;
                                    if (decisionMaterialNumberMap != null && decisionMaterialNumberMap.containsKey(materialKey)) {
                                        BigDecimal qty = decisionMaterialNumberMap.get(materialKey);
                                        decisionMaterialNumberMap.put(materialKey, lQty.add(qty));
                                    } else {
                                        decisionMaterialNumberMap.put(materialKey, lQty);
                                    }
                                }
                            }
                        }
                        // Keys found on only one side are skipped, and nothing is checked when
                        // either map is empty. Example: project 100 against decision 110 gives k =
                        // 1, which is an error.
                        if (!CollectionUtils.isEmpty(decisionMaterialNumberMap) && !CollectionUtils.isEmpty(materialNumberMap)) {
                            for (Map.Entry<String, BigDecimal> mapEntry : materialNumberMap.entrySet()) {
                                String materialKey = mapEntry.getKey();
                                BigDecimal projectMaterialNumber = mapEntry.getValue();
                                BigDecimal decisionMaterialNumber = decisionMaterialNumberMap.get(materialKey);
                                if (projectMaterialNumber != null && decisionMaterialNumber != null) {
                                    int k = decisionMaterialNumber.subtract(projectMaterialNumber).compareTo(BigDecimal.ZERO);
                                    if (k > 0) {
                                        // The item shown is key segment 2 (material number) for
                                        // bid type 1 and the last segment (resource item number)
                                        // otherwise; segment 0 is the section name.
                                        String[] materialKeySplit = materialKey.split("_");
                                        // Multi-section projects use the message that names both
                                        // item and section; single-section ones name only the
                                        // item.
                                        if (enableMultiSection) {
                                            this.addErrorMessage(dataEntity,
                                                    String.format(ResManager.loadKDString("%1$s：%2$s的中标单位的产品数量之和不允许大于%3$s。",
                                                            "BidDecisionOperationServicePlugin_24", "scm-bid-opplugin"),
                                                            bidtype == 1 ? materialKeySplit[2] : materialKeySplit[materialKeySplit.length - 1],
                                                            materialKeySplit[0],
                                                            projectMaterialNumber));
                                        } else {
                                            this.addErrorMessage(dataEntity,
                                                    String.format(ResManager.loadKDString("%1$s：的中标单位的产品数量之和不允许大于%2$s。",
                                                            "BidDecisionOperationServicePlugin_25", "scm-bid-opplugin"),
                                                            bidtype == 1 ? materialKeySplit[2] : materialKeySplit[materialKeySplit.length - 1],
                                                            projectMaterialNumber));
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if (StringUtils.equals("save", key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // Save is blocked while the bill's bid document is not finished; the bill
                    // still goes on to the staleness check.
                    if (!service.checkBidDocFinished(dataEntity.getBillPkId())) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录存在未审批的标书编制，不允许保存。", "BidDecisionOperationServicePlugin_26",
                                "scm-bid-opplugin"));
                    }
                    DynamicObject pro = (DynamicObject) dataEntity.getValue("bidproject");

                    pro.getBoolean("isratebidding");

                    // For projects with business talks, the bill's modifytime is compared to the
                    // stored bill's, to the second. It is stale if the stored bill has a time and
                    // the entity has none, or if both exist and differ, e.g. times one second
                    // apart.
                    boolean isBustalk = pro.getBoolean("bidbustalk");
                    if (isBustalk) {
                        Date oldModifytime = (Date) dataEntity.getValue("modifytime");
                        DynamicObject bidDecision = service.getBidDecisionById((Long) dataEntity.getBillPkId());
                        Date newModifytime = bidDecision.getDate("modifytime");
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        boolean loadedWithoutModifytime = null == oldModifytime && null != newModifytime;
                        boolean modifytimeDiffers = null != oldModifytime && null != newModifytime && !format.format(oldModifytime).equals(format.format(newModifytime));
                        if (loadedWithoutModifytime || modifytimeDiffers) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("你选择的数据已过期，请刷新页面再操作。", "BidDecisionOperationServicePlugin_27",
                                    "scm-bid-opplugin"));
                            continue;
                        }
                    }
                }
            } else if (StringUtils.equals("submit", key)) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // On submit an unfinished bid document gives one error, and all later submit
                    // checks are skipped for that bill.
                    if (!service.checkBidDocFinished(dataEntity.getBillPkId())) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录存在未审批的标书编制，不允许提交。", "BidDecisionOperationServicePlugin_30",
                                "scm-bid-opplugin"));
                    } else {
                        DynamicObject bidProjectTemp = dataEntity.getDataEntity().getDynamicObject("bidproject");
                        boolean bidBottomMake = bidProjectTemp.getBoolean("bidbottommake");
                        if(bidBottomMake) {
                            // With bidbottommake set, at least one bid_bottom_make bill of the
                            // project in status C must exist.
                            boolean isAudit = checkIsAuditBottomMake(bidProjectTemp);
                            if (!isAudit) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在进行中状态的标底编制单，请先处理完成后，再进行后续业务操作", "BidDecisionOperationServicePlugin_31",
                                        "scm-bid-opplugin"));
                            }
                        }

                        DynamicObject pro = (DynamicObject) dataEntity.getValue("bidproject");
                        // A missing project gives id 0, and nextStep stays null so the
                        // answer-question checks are skipped.
                        Long	projectId = pro!=null ? pro.getLong("id") : 0L;
                        DynamicObject tempProject = projectService.getBidProjectAllById(projectId);
                        BidStepEnum[] nextStep = null;
                        if(pro!=null) {
                            nextStep = BidStepInteractiveHelper.getNextStep(pro, BidStepEnum.BidAnswerQuestion);
                        }
                        // When the decision or a business talk follows answer-question, the answer
                        // deadline must have passed and every answer record must be in status C.
                        if (null != nextStep && (BidStepEnum.BidDecision == nextStep[0] || BidStepEnum.BidBustalk == nextStep[0])) {
                            QFilter qFilter = new QFilter("bidproject.id", "=", projectId);

                            DynamicObject[] answerQuestionReco = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("answerquestion_reco", this.getClass()), "id,billstatus", new QFilter[]{qFilter});
                            boolean allAnswersAudited = true;
                            for (DynamicObject question : answerQuestionReco) {
                                // An empty set of answer records counts as all audited.
                                if (!"C".equals(question.get("billstatus"))) {
                                    allAnswersAudited = false;
                                    break;
                                }
                            }

                            Date date = new Date();
                            Date answerQuestionTime = tempProject.getDate("answerquestiontime");
                            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            // Same second-precision string compare as in changeAnswerQuesData; a
                            // null deadline never blocks.
                            if (answerQuestionTime != null && formatter.format(date).compareTo(formatter.format(answerQuestionTime)) < 0) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("“答疑截止时间”尚未截止，不允许提交。", "BidDecisionOperationServicePlugin_32",
                                        "scm-bid-opplugin"));
                            }

                            if (!allAnswersAudited) {
                                this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未审批的答疑信息，不允许提交。", "BidDecisionOperationServicePlugin_33",
                                        "scm-bid-opplugin"));
                            }
                        }

                        boolean enableMultiSection = false;
                        if(pro!=null) {
                            enableMultiSection = pro.getBoolean("enablemultisection");
                        }
                        DynamicObjectCollection sections = (DynamicObjectCollection) dataEntity.getValue("bidsection");
                        // An unaudited business talk blocks the bill, and the section checks below
                        // are skipped.
                        boolean isExist = bidBustalkService.findBustalkByUnauditExpFirst(pro!=null ? pro.getLong("id") : 0L);
                        if (isExist) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录存在未完成审批的商务谈判，不允许提交。", "BidDecisionOperationServicePlugin_34",
                                    "scm-bid-opplugin"));
                        } else {
                            boolean isBustalk = pro.getBoolean("bidbustalk");
                            Date createtime = (Date) dataEntity.getValue("createtime");
                            // Staleness is checked only for bills that already have a createtime,
                            // i.e. ones stored before; a stale bill skips the remaining checks.
                            if (isBustalk && null != createtime) {
                                Date oldModifytime = (Date) dataEntity.getValue("modifytime");
                                DynamicObject bidDecision = service.getBidDecisionById((Long) dataEntity.getBillPkId());
                                Date newModifytime = bidDecision.getDate("modifytime");
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                                boolean loadedWithoutModifytime = null == oldModifytime && null != newModifytime;
                                boolean modifytimeDiffers = null != oldModifytime && null != newModifytime && !format.format(oldModifytime).equals(format.format(newModifytime));
                                if (loadedWithoutModifytime || modifytimeDiffers) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("你选择的数据已过期，请刷新页面再操作。", "BidDecisionOperationServicePlugin_27",
                                            "scm-bid-opplugin"));
                                    continue;
                                }
                            }

                            // Each section needs at least one supplier row, a supplier on every
                            // non-null row, and at least one recommended row. Messages carry the
                            // section name only for multi-section projects, and row numbers start
                            // at 1.
                            for (int i = 0; i < sections.size(); i++) {

                                DynamicObject section = sections.get(i);
                                String name = section.getLocaleString("sectionname").getLocaleValue();

                                DynamicObjectCollection supEntries = section.getDynamicObjectCollection("supplierentry");

                                String msgHeadStr = "";
                                if (enableMultiSection) {
                                    msgHeadStr = String.format(ResManager.loadKDString("当前标段“%s”对应的", "BidDecisionOperationServicePlugin_1",
                                            "scm-bid-opplugin"), name);
                                }

                                if (supEntries == null || supEntries.size() == 0) {
                                    this.addErrorMessage(dataEntity,
                                            String.format(ResManager.loadKDString("%s供应商信息不能为空。", "BidDecisionOperationServicePlugin_35",
                                                    "scm-bid-opplugin"), msgHeadStr));
                                } else {

                                    boolean hasRecommended = false;
                                    for (int j = 0; j < supEntries.size(); j++) {

                                        DynamicObject supEntry = supEntries.get(j);

                                        if (supEntry != null) {
                                            String msgLineStr = String.format(ResManager.loadKDString("%1$s供应商信息中第%2$s行。",
                                                    "BidDecisionOperationServicePlugin_36", "scm-bid-opplugin"), msgHeadStr, String.valueOf(j + 1));
                                            DynamicObject supplier = supEntry.getDynamicObject("supplier");
                                            if (supplier == null) {
                                                this.addErrorMessage(dataEntity,
                                                        String.format(ResManager.loadKDString("%s“供应商名称”不能为空。",
                                                                "BidDecisionOperationServicePlugin_37", "scm-bid-opplugin"), msgLineStr));
                                            }

                                            boolean isrecommended = supEntry.getBoolean("isrecommended");
                                            if (isrecommended) hasRecommended = true;
                                        }
                                    }

                                    if (!hasRecommended) {

                                        this.addErrorMessage(dataEntity,
                                                String.format(ResManager.loadKDString("%s供应商信息中“中标单位”不能为空。",
                                                        "BidDecisionOperationServicePlugin_38", "scm-bid-opplugin"), msgHeadStr));
                                    }
                                }

                            }

                            // A bid-publish bill that is not ADJUSTING or INVALID must be
                            // PUBLISHED.
                            DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(tempProject.getString("entitytypeid").split("_")[0] + "_bidpublish", "id,billstatus", new QFilter[]{new QFilter("billstatus", "not in", new String[]{BillStatusEnum.ADJUSTING.getVal(), BillStatusEnum.INVALID.getVal()}), new QFilter("bidproject", "=", pro.getPkValue())});
                            // No bid-publish bill outside the adjusting and invalid statuses means
                            // no check; one that exists must be PUBLISHED.
                            if (bidPublish != null) {
                                String billStatus = bidPublish.getString("billstatus");
                                if (!BillStatusEnum.PUBLISHED.getVal().equals(billStatus)) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("请先处理发标业务再提交。", "BidDecisionOperationServicePlugin_39",
                                            "scm-bid-opplugin"));
                                }
                            }
                        }

                    }
                }

            }

            // Unaudit is refused when synxkflag is set and datasource is "1" or "2".
            if(StringUtils.equals("unaudit", key)){
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject decision = dataEntity.getDataEntity();
                    boolean synxkflag = decision.getBoolean("synxkflag");
                    String dataSource = decision.getString("datasource");
                    if(synxkflag && ("1".equals(dataSource) || "2".equals(dataSource))){
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前招标项已生成下游单据，不允许反审核。","BidDecisionOperationServicePlugin_40",
                                "scm-bid-opplugin"));
                        continue;
                    }

                }
            }

        }

        /**
         * Returns true when the project has at least one bid_bottom_make bill in status C. The
         * entity name is fixed, not app-prefixed, and the loaded fields only decide the count.
         */
        public boolean checkIsAuditBottomMake(DynamicObject bidProjectData) {
            DynamicObject[] bidBottomMakes = BusinessDataServiceHelper.load("bid_bottom_make","bidbottomamount,bidsection.totalfinalauditamount", new QFilter[]{new QFilter("bidproject","=" , bidProjectData.getPkValue()),new QFilter("billstatus", "=","C")});
            if (bidBottomMakes.length > 0){
                return true;
            }
            return false;
        }
    }


}
