/*
 * Backs the operations of a multi-supplier question and clarification bill: it validates save,
 * submit, audit, send and unsend, creates or reconciles one question-clarify bill per supplier row
 * of each section on send, and resets those linked bills to unsent on unsend. The platform calls
 * onPreparePropertys, then the validator, then beginOperationTransaction, then
 * afterExecuteOperationTransaction. During send, each created or updated clarify bill is appended
 * to the SEND_QUES operate variable, which the after-transaction step reads to message each
 * supplier and then removes. After the transaction each bill is reloaded and its publicstatis set.
 * On unsend, its linked clarify bills are also deleted and the links cleared.
 */
package kd.scm.bid.opplugin.bill.clarify;

import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.helper.BidFileHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.ClarifyStatusEnum;
import kd.scm.bid.common.util.BidDarkUtil;
import kd.scm.bid.common.util.BidMessageUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;

/**
 * Operation service plugin whose app id, taken from the bill entity type, chooses between bid and
 * rebm form ids and behaviour throughout.
 */
public class MultiQuestionClarifyOP extends AbstractOperationServicePlugIn {

    /**
     * Used only by the validator, to ask whether the theme, or a supplier and section pair, is
     * reported as repeated for the same project and open type.
     */
    protected IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();

    /**
     * Operation keys are compared against the current operate key. SEND_QUES names the
     * operate-option variable that carries sent clarify bills from the transaction step to the
     * after-transaction step.
     */
    protected String OP_KEY_SEND = "send";
    protected String OP_KEY_UNSEND = "unsend";
    protected String SEND_QUES = "send_ques";
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Lists the header, entry and link fields that the validator and transaction steps read,
        // so they are loaded into the data entities this plugin receives; a field read later but
        // not listed here may be missing from those entities.
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("clarifysupplier");
        e.getFieldKeys().add("clarifydeadline");
        e.getFieldKeys().add("clarifytheme");
        e.getFieldKeys().add("opentype");
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("multiclarifyentry");
        e.getFieldKeys().add("resubmisstenders");
        e.getFieldKeys().add("clarifytype");
        e.getFieldKeys().add("questclarifyid");
        e.getFieldKeys().add("qcbillstatus");
        e.getFieldKeys().add("questiondescription");
        e.getFieldKeys().add("questiondescription_tag");
        e.getFieldKeys().add("sectionname");

        // These are the source-bill links copied onto each new clarify bill, the letter flag
        // checked on send, and the per-supplier attachment entry copied to the clarify bill's
        // attachment panel.
        e.getFieldKeys().add("bidevaluationid");
        e.getFieldKeys().add("supplierinvitationid");
        e.getFieldKeys().add("bidpublishid");
        e.getFieldKeys().add("bidopenid");
        e.getFieldKeys().add("isletter");
        e.getFieldKeys().add("supclarifyattach");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Errors from this validator stop the affected bills before beginOperationTransaction
        // runs.
        e.addValidator(new ValidatorMultiQuestionClarify());
    }

    /**
     * Checks each bill according to the operate key. A submit passes through both the re-back-bid
     * check and the audit/submit checks, and each continue stops further checks for that bill
     * after its first error.
     */
    private class ValidatorMultiQuestionClarify extends AbstractValidator {
        @Override
        public void validate() {
            String key = getOperateKey();
            ExtendedDataEntity[] dataEntities = getDataEntities();
            // Taken once, so every bill in the batch is compared against the same instant.
            Date nowDate = new Date();
            for (ExtendedDataEntity de : dataEntities) {
                DynamicObject data = de.getDataEntity();
                DynamicObject bidProject = data.getDynamicObject("bidproject");
                Object bidProjectId = bidProject.getPkValue();
                String openType = data.getString("openType");
                if (StringUtils.equals("save", key) || "submit".equals(key)) {
                    // The app segment is the third dot-separated part of this validator's class
                    // name, which under the package kd.scm.bid.opplugin.bill.clarify is bid; a
                    // project with an unfinished re-back-bid blocks save and submit.
                    boolean unfinishedBackBidExists = new ReBackBidUtil(getClass().getName().split("\\.")[2]).hasUnfinishedBackBid(bidProjectId);
                    if (unfinishedBackBidExists) {
                        this.addErrorMessage(de,
                                ResManager.loadKDString("存在未完成的重新回标，请先完成后在进行操作。", "MultiQuestionClarifyOP_7",
                                        "scm-bid-opplugin", new Object[]{}));
                        continue;
                    }
                }

                // Audit and submit run four checks in order: duplicate theme, deadline in the
                // future, no open supplier-elimination bill, and no supplier and section pair
                // reported as repeated by the service.
                if (StringUtils.equals("audit", key) || "submit".equals(key)) {
                    OrmLocaleValue clarifyTheme = ((OrmLocaleValue) de.getValue("clarifytheme"));
                    Object billPkId = de.getBillPkId();
                    Boolean checkRepeatedFlag = questionClarifyService.checkRepeatedClarifytheme(bidProjectId, openType, clarifyTheme.getLocaleValue(), billPkId, billPkId.toString());
                    if (checkRepeatedFlag) {
                        // The whole OrmLocaleValue is formatted into %s, so the theme text in the
                        // message comes from its toString.
                        this.addErrorMessage(de, String.format(ResManager
                                        .loadKDString("质疑/澄清主题：“%s”重复，不能发送。", "MultiQuestionClarifyOP_9",
                                                "scm-bid-opplugin", new Object[]{}),
                                clarifyTheme));
                        continue;
                    }
                    Date clarifydeadline = data.getDate("clarifydeadline");
                    if (clarifydeadline != null) {
                        // A compareTo result of 0 or more means the deadline is now or already
                        // past; for example, a deadline equal to nowDate is rejected. A bill
                        // without a deadline skips this check.
                        int compareTo = nowDate.compareTo(clarifydeadline);
                        if (compareTo >= 0) {
                            this.addErrorMessage(de, ResManager
                                    .loadKDString("“澄清截止时间”必须晚于服务器当前时间。", "MultiQuestionClarifyOP_2",
                                            "scm-bid-opplugin", new Object[]{}));
                            continue;
                        }
                    }

                    // 判断是否有未处理的供应商淘汰单据
                    QFilter supplierInvalidProjectFilter = new QFilter("bidproject", "=", bidProjectId);
                    // Any bill of this project in the app's supplierinvalid form whose billstatus
                    // is anything other than C blocks the operation; the form id is built from the
                    // app id, for example bid_supplierinvalid.
                    QFilter supplierInvalidStatusFilter = new QFilter("billstatus", "!=", "C");
                    boolean exists = QueryServiceHelper.exists(getAppId() + "_supplierinvalid", new QFilter[]{supplierInvalidProjectFilter, supplierInvalidStatusFilter});
                    if (exists) {
                        this.addErrorMessage(de, ResManager
                                .loadKDString("存在没有审核完成的供应商淘汰单据，请及时处理！", "MultiQuestionClarifyOP_3",
                                        "scm-bid-opplugin", new Object[]{}));
                        continue;
                    }

                    // Every supplier row of every section is checked, and each repeated pair adds
                    // its own message naming the section and supplier. No continue follows, so all
                    // repeats are reported together.
                    DynamicObjectCollection bidsections = data.getDynamicObjectCollection("bidsection");
                    Iterator<DynamicObject> bidsectionIter = bidsections.iterator();
                    while (bidsectionIter.hasNext()) {
                        DynamicObject section = bidsectionIter.next();
                        String sectionname = section.getString("sectionname");
                        DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
                        Iterator<DynamicObject> entryIter = supplierentry.iterator();
                        while (entryIter.hasNext()) {
                            DynamicObject supplierRow = entryIter.next();
                            // clarifysupplier must be filled on each row, since its pk and name
                            // are read directly for the check and the message.
                            Object supplierId = supplierRow.getDynamicObject("clarifysupplier").getPkValue();
                            String supplierName = supplierRow.getDynamicObject("clarifysupplier").getString("name");
                            Boolean checkRepeatedSupplier = questionClarifyService.checkRepeatedSupplierAndSection(bidProjectId, data.getPkValue(), openType, supplierId, sectionname);
                            if (checkRepeatedSupplier) {
                                this.addErrorMessage(de, String.format(ResManager.loadKDString("标段名称为：%1$s,供应商：%2$s。", "MultiQuestionClarifyOP_4",
                                        "scm-bid-opplugin", new Object[]{}), sectionname, supplierName));
                            }
                        }
                    }
                } else if (StringUtils.equals(OP_KEY_UNSEND, key)) {
                    // Unsend is refused when a clarify bill linked to this bill has already
                    // reached the clarified status. The break ends only the current section's
                    // supplier loop, and the next section is still checked.
                    DynamicObjectCollection bidsections = data.getDynamicObjectCollection("bidsection");
                    Iterator<DynamicObject> bidsectionIter = bidsections.iterator();
                    while (bidsectionIter.hasNext()) {
                        DynamicObject section = bidsectionIter.next();
                        String sectionname = section.getString("sectionname");
                        DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
                        Iterator<DynamicObject> entryIter = supplierentry.iterator();
                        while (entryIter.hasNext()) {
                            DynamicObject supplierRow = entryIter.next();
                            Object supplierId = supplierRow.getDynamicObject("clarifysupplier").getPkValue();
                            String supplierName = supplierRow.getDynamicObject("clarifysupplier").getString("name");
                            Boolean hasClarifiedBill = unsubmitStatus(data.getPkValue(), openType, supplierId, sectionname);
                            if (hasClarifiedBill) {
                                this.addErrorMessage(de, ResManager.loadKDString("已发生后续业务，不允许撤销发布", "MultiQuestionClarifyOP_10",
                                        "scm-bid-opplugin", new Object[]{}));
                                break;
                            }
                        }
                    }
                } else if (StringUtils.equals(OP_KEY_SEND, key)) {
                    // Sending a bill flagged as a letter needs at least one letter record whose
                    // queryid is this bill's pk and whose status is C. Under rebm the record is
                    // looked up in rebm_query_letters_inh, and in every other app in
                    // bid_query_letters.
                    boolean isletter = data.getBoolean("isletter");
                    if (isletter) {
                        String leterFormId = "";
                        if (getAppId().equals("rebm")) {
                            leterFormId = "rebm_query_letters_inh";
                        } else {
                            leterFormId = "bid_query_letters";
                        }
                        boolean auditedLetterExists = QueryServiceHelper.exists(leterFormId, new QFilter[]{new QFilter("queryid", "=", data.getPkValue()), new QFilter("status", "=", "C")});
                        if (!auditedLetterExists) {
                            this.addErrorMessage(de,
                                    ResManager.loadKDString("请添加已审核的质疑函！", "MultiQuestionClarifyOP_6",
                                            "scm-bid-opplugin", new Object[]{}));
                            continue;
                        }
                    }
                }

            }
        }
    }

    //通过两个单据的提交状态判断是否可以撤销此单据
    public Boolean unsubmitStatus(Object mulPk, String openType, Object supplierId, String bidName) {
        QFilter multiClarifyFilter = new QFilter("multiquestclarifyid", "=", mulPk);
        String appId = this.getAppId();
        DynamicObject[] clarifyQest = BusinessDataServiceHelper.load(appId + "_questionclarify", "id,billstatus", new QFilter[]{multiClarifyFilter});
        if (clarifyQest == null || clarifyQest.length <= 0) {
            return false;
        } else {
            for (DynamicObject clarify : clarifyQest) {
                String billstatus = clarify.getString("billstatus");
                // billstatus must be non-null on each loaded clarify bill, since equals is called
                // on it.
                if (billstatus.equals(ClarifyStatusEnum.CLARIFIED.getValue())) {
                    return true;
                }
            }
            return false;

        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String opkey = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();
        // Every bill of the batch is sent or unsent.
        for (DynamicObject data : datas) {
            if(StringUtils.equals(OP_KEY_UNSEND,opkey)) {
                unSubmitQuestionClarifyDataByModel(data, opkey);
            }else if (StringUtils.equals(OP_KEY_SEND, opkey)){
                createQuestionClarifyDataByModel(data,opkey);
            }
        }
    }

    /**
     * Runs after the transaction. It reloads each multi-clarify bill, sets its publish status, and
     * then persists that status with update at the end.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String opkey = e.getOperationKey();
        for (DynamicObject data : e.getDataEntities()) {
            // The bill is reloaded by pk, so the questclarifyid links saved during the transaction
            // step are present before they are read or cleared.
            final String table =FormTypeConstants.getFormConstant("multiquestclarify",this.getClass());
            data = BusinessDataServiceHelper
                    .loadSingle(data.getPkValue(), table);
            if(StringUtils.equals(OP_KEY_UNSEND,opkey)) {
                // The unsend path collects the pk of every linked clarify bill and clears each
                // link on the reloaded bill. It then deletes those clarify bills in one call, and
                // the update at the end saves the cleared links with status B.
                data.set("publicstatis","B");
                List<Object> ids = new ArrayList<>();
                DynamicObjectCollection bidsections = data.getDynamicObjectCollection("bidsection");
                Iterator<DynamicObject> bidsectionIter = bidsections.iterator();
                while (bidsectionIter.hasNext()) {
                    DynamicObject section = bidsectionIter.next();
                    DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
                    Iterator<DynamicObject> entryIter = supplierentry.iterator();
                    while (entryIter.hasNext()) {
                        DynamicObject supplierRow = entryIter.next();
                        DynamicObject questclarifyid = supplierRow.getDynamicObject("questclarifyid");
                        if (questclarifyid != null) {
                            ids.add(questclarifyid.getPkValue());
                            supplierRow.set("questclarifyid",null);
                        }

                    }
                }
                String questionclarify = String.format("%s%s", this.getAppId(), "_questionclarify");
                QFilter qFilter = new QFilter("id","in",ids);
                // The form id is built from the app id, for example bid_questionclarify. The call
                // runs even when no row had a link, in which case ids is empty.
                DeleteServiceHelper.delete(questionclarify, new QFilter[]{qFilter});
            }else if (StringUtils.equals(OP_KEY_SEND, opkey)) {
                data.set("publicstatis", "S");
                // SEND_QUES holds entries appended by putVariableValue across the whole batch, for
                // example ";101_7;102_8". Splitting on ";" gives an empty first element, which is
                // skipped, and then "101_7" and "102_8". Each of those is split on "_" into
                // clarify bill pk 101 and supplier pk 7. The variable is removed after the first
                // send bill of the loop, so every message is sent while that bill is handled and
                // later bills find the variable empty.
                String variableValue = getOption().getVariableValue(SEND_QUES);
                if (StringUtils.isNotEmpty(variableValue)) {
                    String[] split = variableValue.split(";");
                    for (String value : split) {
                        if(StringUtils.isNotEmpty(value)) {
                            String[] quArr = value.split("_");
                            // Each listed clarify bill is reloaded in full, so its project can be
                            // passed with the supplier pk to BidMessageUtil.
                            DynamicObject questclarify = BusinessDataServiceHelper.loadSingle(Long.parseLong(quArr[0]), FormTypeConstants.getFormConstant("questionclarify", this.getClass()));
                            BidMessageUtil.sendMsgByQuestionClarify(questclarify, questclarify.getDynamicObject("bidproject"), Long.parseLong(quArr[1]), getAppId());
                        }
                    }
                    getOption().removeVariable(SEND_QUES);
                }
            }
            // Runs for every operate key, including keys that set no status here.
            SaveServiceHelper.update(new DynamicObject[]{data});
        }
    }

    /**
     * For each supplier row that links a clarify bill, reloads only billstatus, resets it to
     * UNSENT and updates that bill on its own; rows without a link are skipped.
     */
    public void unSubmitQuestionClarifyDataByModel(DynamicObject model,String opkey) {
        DynamicObjectCollection bidsections = model.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidSectionIter = bidsections.iterator();
        while (bidSectionIter.hasNext()) {
            DynamicObject bidRow = bidSectionIter.next();
            DynamicObjectCollection supplierentry = bidRow.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierEntryIter = supplierentry.iterator();
            while (supplierEntryIter.hasNext()) {
                DynamicObject supplierRow = supplierEntryIter.next();
                DynamicObject questionClarify = supplierRow.getDynamicObject("questclarifyid");
                if (questionClarify != null) {
                    DynamicObject questionClarifyForm = BusinessDataServiceHelper.loadSingle(questionClarify.getPkValue(), FormTypeConstants.getFormConstant("questionclarify", this.getClass()),
                            "billstatus");
                    questionClarifyForm.set("billstatus", ClarifyStatusEnum.UNSENT.getValue());//置为未发送
                    SaveServiceHelper.update(questionClarifyForm);
                }
            }
        }
    }

    /**
     * Handles the "send" operation inside the operation transaction. If clarify bills already
     * point at this multi-clarify bill, the method reconciles them. Otherwise it creates one
     * clarify bill per supplier row in each section. Rows are matched by the key
     * "supplierId&&supplierName&&sectionname", so the same supplier in two sections yields two
     * separate bills.
     */
    public void createQuestionClarifyDataByModel(DynamicObject model, String opkey) {
        DynamicObject bidProject = model.getDynamicObject("bidproject");
        String opentype = model.getString("opentype");
        // The bid-open bill is found by project, open type and a billstatus outside X and XX. A
        // matching one must exist, since its pk is read directly at the isDark step, and it
        // supplies the currency and the per-section supplier detail rows of each new clarify bill.
        QFilter bidProjectFilter = new QFilter("bidproject", "=", bidProject.getPkValue());
        QFilter openTypeFilter = new QFilter("openType", "=", opentype);
        QFilter statusFilter = new QFilter("billstatus", "not in", new String[]{"X", "XX"});
        // 开标单
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                "id,currency,bidsection,bidsection.sectionname,supplierdetail,supplierdetail.pursupplier,supplierdetail.purentrycontent,supplierdetail.purentryproject,supplierdetail.materialid,"
                        + "supplierdetail.baseunit," + "supplierdetail.resourceitem,supplierdetail.materialdes," + "supplierdetail.qty,"
                        + "supplierdetail.inclutaxprice," + "supplierdetail.inclutaxamount,"
                        + "supplierdetail.taxrate," + "supplierdetail.taxamount,supplierdetail.excepttaxamount,supplierdetail.listnumber,supplierdetail.listname,supplierdetail.costrate", new QFilter[]{bidProjectFilter, openTypeFilter, statusFilter});
        String entityName = FormTypeConstants.getFormConstant("multiquestclarify", this.getClass());
        Object pkId = model.getPkValue();
        String questFormId = FormTypeConstants.getFormConstant("questionclarify", this.getClass());
        // Decided once per bill; when true, each new clarify bill gets the supplier's dark name
        // for its section.
        boolean isDark = BidDarkUtil.isDarkEvaluation(this.getAppId(), bidOpen.getPkValue(), opentype);
        // Whether any clarify bill already points at this bill decides between reconciliation and
        // first-time creation.
        boolean exist = QueryServiceHelper.exists(questFormId, new QFilter[]{new QFilter("multiquestclarifyid", "=", pkId)});
        if (exist) {
            // 此处比较model 和db中哪些数据是多余的，哪些是需要更新的
            Map<String, DynamicObject> supplierMap_database = new HashMap<>();
            // The database copy of this bill gives the rows as last saved, with their
            // questclarifyid links, while model holds the rows being sent now.
            DynamicObject multiQuestionClarify = BusinessDataServiceHelper.loadSingle(pkId, entityName);
            DynamicObjectCollection bidsections = multiQuestionClarify.getDynamicObjectCollection("bidsection");
            Iterator<DynamicObject> bidSectionIter = bidsections.iterator();
            while (bidSectionIter.hasNext()) {
                DynamicObject bidRow = bidSectionIter.next();
                String sectionname = bidRow.getString("sectionname");
                DynamicObjectCollection supplierentry = bidRow.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierEntryIter = supplierentry.iterator();
                while (supplierEntryIter.hasNext()) {
                    DynamicObject next = supplierEntryIter.next();
                    String supplierId = next.getDynamicObject("clarifysupplier").getPkValue().toString();
                    String supplierName = next.getDynamicObject("clarifysupplier").getString("name");
                    // For example, supplier pk 7 named Alpha in section Lot 1 gives the key
                    // 7&&Alpha&&Lot 1; a later row with an identical key replaces the earlier map
                    // entry.
                    String clarifysupplierName = supplierId+"&&"+supplierName+"&&"+sectionname;
                    supplierMap_database.put(clarifysupplierName, next);

                }
            }

            Map<String, DynamicObject> supplierMap_model = new HashMap<>(); // 当前单据中的所有供应商列表id+相对应的分录行
            bidsections = model.getDynamicObjectCollection("bidsection");
            bidSectionIter = bidsections.iterator();
            while (bidSectionIter.hasNext()) {
                DynamicObject bidRow = bidSectionIter.next();
                String sectionname = bidRow.getString("sectionname");
                DynamicObjectCollection supplierentry = bidRow.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierEntryIter = supplierentry.iterator();
                while (supplierEntryIter.hasNext()) {
                    DynamicObject entry = supplierEntryIter.next();
                    String supplierId = entry.getDynamicObject("clarifysupplier").getPkValue().toString();
                    String supplierName = entry.getDynamicObject("clarifysupplier").getString("name");
                    String clarifysupplierName = supplierId+"&&"+supplierName+"&&"+sectionname;
                    // A key absent from the database copy gets a new clarify bill linked to the
                    // row. A known key reuses the row's own link, or the database row's link when
                    // the model row has none, and that clarify bill is then updated in place.
                    if (!supplierMap_database.containsKey(clarifysupplierName)) {
                        DynamicObject questionClarifyForm = newQuestionClarify(model, entry, bidOpen, opkey, sectionname, isDark);
                        entry.set("questclarifyid", questionClarifyForm);
                    } else {
                        DynamicObject questionClarify = entry.getDynamicObject("questclarifyid");
                        if (questionClarify == null) {
                            DynamicObject questionClarifyDB = supplierMap_database.get(clarifysupplierName);
                            // updateQuestionClarify needs a non-null link here, because it reads
                            // the link's pk directly.
                            questionClarify = questionClarifyDB.getDynamicObject("questclarifyid");
                            entry.set("questclarifyid", questionClarify);
                        }
                        updateQuestionClarify(model, entry, bidOpen, opkey);
                    }
                    supplierMap_model.put(clarifysupplierName, entry);
                }
            }
            // Keys present in the database copy but absent from the model belong to rows removed
            // since the last save. Their linked clarify bills, where a link exists, are deleted by
            // pk in one call.
            List deleteList = new ArrayList<DynamicObject>(supplierMap_database.size());
            for (Map.Entry<String, DynamicObject> supplierMapEntry : supplierMap_database.entrySet()) {
                String key = supplierMapEntry.getKey();
                if (!supplierMap_model.containsKey(key)) {
                    DynamicObject questclarify = supplierMapEntry.getValue().getDynamicObject("questclarifyid");
                    if (questclarify != null) {
                        deleteList.add(questclarify.getPkValue());
                    }
                }
            }

            if (deleteList.size() > 0) {
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(FormTypeConstants.getFormConstant("questionclarify", this.getClass())), deleteList.toArray());
            }
            // Writes back the model with its new or refreshed links with update; the creation
            // branch below uses save instead.
            SaveServiceHelper.update(new DynamicObject[]{model});
        } else {
            // No clarify bill points at this bill yet, so every supplier row of every section gets
            // a new one.
            DynamicObjectCollection bidsections = model.getDynamicObjectCollection("bidsection");
            Iterator<DynamicObject> bidSectionIter = bidsections.iterator();
            while (bidSectionIter.hasNext()) {
                DynamicObject bidRow = bidSectionIter.next();
                String sectionname = bidRow.getString("sectionname");
                DynamicObjectCollection supplierentry = bidRow.getDynamicObjectCollection("supplierentry");
                Iterator<DynamicObject> supplierEntryIter = supplierentry.iterator();
                while (supplierEntryIter.hasNext()) {
                    DynamicObject next = supplierEntryIter.next();
                    DynamicObject questionClarifyForm = newQuestionClarify(model, next, bidOpen, opkey, sectionname, isDark);
                    next.set("questclarifyid", questionClarifyForm);
                }
            }
            SaveServiceHelper.save(new DynamicObject[]{model});
        }
    }

    /**
     * Reloads the linked clarify bill in full and overwrites its header values from the bill and
     * the row. It then sets UNCLARIFIED with the current send date, queues the bill in SEND_QUES
     * for messaging, saves it and copies the row's attachments. Unlike newQuestionClarify, it
     * queues the bill whatever opKey is.
     */
    public void updateQuestionClarify(DynamicObject model, DynamicObject entry, DynamicObject bidOpen, String opKey) {
        DynamicObject questionClarify = entry.getDynamicObject("questclarifyid");
        DynamicObject questionClarifyForm = BusinessDataServiceHelper.loadSingle(questionClarify.getPkValue(), FormTypeConstants.getFormConstant("questionclarify", this.getClass()));

        questionClarifyForm.set("clarifytheme", model.get("clarifytheme"));
        questionClarifyForm.set("clarifydeadline", model.get("clarifydeadline"));
        questionClarifyForm.set("initiationtime", model.get("initiationtime"));
        questionClarifyForm.set("clarifytype", model.get("clarifytype"));
        // The description is first taken from questiondescription and then replaced by
        // questiondescription_tag when that is not blank, so the tag text wins when both exist.
        questionClarifyForm.set("bigquestiondescription_tag", entry.get("questiondescription"));
        String bigText = entry.getString("questiondescription_tag");
        if (StringUtils.isNotBlank(bigText)) {
            questionClarifyForm.set("bigquestiondescription_tag", bigText);
        }
        questionClarifyForm.set("resubmisstenders", entry.get("resubmisstenders"));
        questionClarifyForm.set("billstatus", ClarifyStatusEnum.UNCLARIFIED.getValue());
        questionClarifyForm.set("senddate",new Date());
        String clarifysupplier = entry.getDynamicObject("clarifysupplier").getPkValue().toString();
        Long supplierId = Long.parseLong(clarifysupplier);
        putVariableValue(questionClarifyForm.getPkValue(), supplierId);
        SaveServiceHelper.update(questionClarifyForm);
        copyClarifyAttachEntryToBill(entry, questionClarifyForm.getPkValue(), opKey);
    }

    /**
     * Builds and saves one clarify bill for a supplier row. The id is generated up front with
     * ORM.genLongId, so the pk can be used for the attachment copy and the SEND_QUES entry right
     * after the save.
     */
    public DynamicObject newQuestionClarify(DynamicObject model, DynamicObject entry, DynamicObject bidOpen, String opKey,String bidSectionName,boolean isDark) {
        String serviceAppId = "bid";
        // An entity name starting with rebm selects rebm_questionclarify; any other name selects
        // bid_questionclarify.
        String name = model.getDataEntityType().getName();    // 这个用来判断，前缀是bid还是rebm
        if(name.startsWith("rebm")){
            serviceAppId = "rebm";
        }

        final MainEntityType mainType = EntityMetadataCache.getDataEntityType(
                serviceAppId + "_" + "questionclarify");
        DynamicObject questionClarifyForm = new DynamicObject(mainType); // 质疑单
        ORM orm = ORM.create();
        long id = orm.genLongId(mainType);
        questionClarifyForm.set("id", id);
        questionClarifyForm.set("org", model.get("org"));
        questionClarifyForm.set("creator", model.get("creator"));
        questionClarifyForm.set("modifytime", new Date());
        questionClarifyForm.set("createtime", new Date());
        questionClarifyForm.set("currency", bidOpen.get("currency"));

        questionClarifyForm.set("clarifytheme", model.get("clarifytheme"));
        questionClarifyForm.set("clarifydeadline", model.get("clarifydeadline"));
        questionClarifyForm.set("initiationtime", model.get("initiationtime"));
        questionClarifyForm.set("clarifytype", model.get("clarifytype"));
        // Same description rule as in updateQuestionClarify: the non-blank tag text overrides the
        // plain description.
        questionClarifyForm.set("bigquestiondescription_tag", entry.get("questiondescription"));
        String bigText = entry.getString("questiondescription_tag");
        if (StringUtils.isNotBlank(bigText)) {
            questionClarifyForm.set("bigquestiondescription_tag", bigText);
        }
        questionClarifyForm.set("resubmisstenders", entry.get("resubmisstenders"));
        DynamicObject clarifysupplier = entry.getDynamicObject("clarifysupplier");
        String supplierName = clarifysupplier.getString("name");
        Long supplierId = Long.parseLong(clarifysupplier.getPkValue().toString());
        // supplier keeps the plain name, while clarifysupplier stores the same id&&name&&section
        // key that createQuestionClarifyDataByModel uses to match rows.
        questionClarifyForm.set("supplier", supplierName);

        // 同一供应商id，同名，不同一个标段
        String clarifysupplierName = clarifysupplier.getPkValue().toString()+"&&"+supplierName+"&&"+bidSectionName;
        questionClarifyForm.set("clarifysupplier", clarifysupplierName);

        // 回显供应商在标段内的评标暗标名称给质疑单的供应商暗标字段
        if (isDark) {
            // The dark-name table is keyed by section name and supplier pk; a supplier without an
            // entry there leaves supdarkname null.
            final Table<String, Object, String> evaluationDarkTable = BidDarkUtil.getEvaluationDark(this.getAppId(), bidOpen.getPkValue());
            String supDarkName = evaluationDarkTable.get(bidSectionName, clarifysupplier.getPkValue());
            questionClarifyForm.set("supdarkname", supDarkName);
        }
        questionClarifyForm.set("opentype", model.get("opentype"));

        questionClarifyForm.set("bidproject", model.get("bidproject"));
        // 添加多情况质疑单id
        questionClarifyForm.set("multiquestclarifyid", model.getPkValue());

        // Only save and send set a status here, and only send also sets the send date; any other
        // opKey leaves billstatus as the new object holds it.
        if (StringUtils.equals("save", opKey)) {
            questionClarifyForm.set("billstatus", ClarifyStatusEnum.UNSENT.getValue());//未发送
        } else if (StringUtils.equals(OP_KEY_SEND, opKey)) {
            questionClarifyForm.set("billstatus", ClarifyStatusEnum.UNCLARIFIED.getValue());//未澄清
            questionClarifyForm.set("senddate", new Date());
        }

        DynamicObjectCollection bidsectioncoll = bidOpen.getDynamicObjectCollection("bidsection");
        DynamicObject bidProject = model.getDynamicObject("bidproject");
        // When the project does not use multiple sections, every section of the bid open is
        // copied; otherwise only the section whose name equals this row's section is copied.
        boolean enablemultisection = bidProject.getBoolean("enablemultisection");

        // seq numbers the copied sections from 1, and index restarts at 1 for the supplier detail
        // of each section; for example, two matching detail rows in one section get 1 and 2.
        int seq = 1;
        for (int i = 0; i < bidsectioncoll.size(); i++) {
            DynamicObject bidsection = bidsectioncoll.get(i);
            String sectionName = bidsection.getString("sectionname");
            if (!enablemultisection || bidSectionName.equals(sectionName)) {
                DynamicObjectCollection supplierDetail = bidsection.getDynamicObjectCollection("supplierdetail");
                DynamicObject clarifyBidsection = questionClarifyForm.getDynamicObjectCollection("bidsection").addNew();
                clarifyBidsection.set("seq", seq++);
                clarifyBidsection.set("sectionname", sectionName);
                DynamicObjectCollection clarifySupplierDetailColl = clarifyBidsection.getDynamicObjectCollection("supplierdetail");
                int index = 1;
                for (int j = 0; j < supplierDetail.size(); j++) {
                    DynamicObject supplierentry = supplierDetail.get(j);
                    DynamicObject pursupplier = supplierentry.getDynamicObject("pursupplier");
                    // Only bid-open detail rows of this supplier are copied. Long.equals is true
                    // only when the pk object is a Long with the same value.
                    if (supplierId.equals(pursupplier.getPkValue())) {
                        DynamicObject newSupplierDetail = clarifySupplierDetailColl.addNew();
                        newSupplierDetail.set("pursupplier", supplierentry.get("pursupplier"));
                        newSupplierDetail.set("seq", index++);
                        newSupplierDetail.set("purentrycontent", supplierentry.get("purentrycontent"));
                        newSupplierDetail.set("purentryproject", supplierentry.get("purentryproject"));
                        newSupplierDetail.set("materialid", supplierentry.get("materialid"));
                        newSupplierDetail.set("baseunit", supplierentry.get("baseunit"));
                        newSupplierDetail.set("materialdes", supplierentry.get("materialdes"));
                        newSupplierDetail.set("qty", supplierentry.get("qty"));

                        // List number, list name and resource item are copied only under the rebm
                        // app; they are taken from the bid-open field list loaded earlier.
                        if ("rebm".equals(this.getAppId())) {
                            // 处理清单信息
                            newSupplierDetail.set("listnumber", supplierentry.get("listnumber"));
                            newSupplierDetail.set("listname", supplierentry.get("listname"));
                            // 处理资源信息
                            newSupplierDetail.set("resourceitem", supplierentry.get("resourceitem"));
                        }

                    }
                }
            }
        }


        // The links back to the source bills are set before the save, so the clarify bill carries
        // them from its first write.
        questionClarifyForm.set("bidevaluationid", model.get("bidevaluationid"));
        questionClarifyForm.set("supplierinvitationid", model.get("supplierinvitationid"));
        questionClarifyForm.set("bidpublishid", model.get("bidpublishid"));
        questionClarifyForm.set("bidopenid", model.get("bidopenid"));
        // The save comes before the attachment copy and the SEND_QUES entry, because both use the
        // pk of the stored bill.
        SaveServiceHelper.save(new DynamicObject[]{questionClarifyForm});
        copyClarifyAttachEntryToBill(entry, questionClarifyForm.getPkValue(), opKey);
        if (StringUtils.equals(OP_KEY_SEND, opKey)) {
            putVariableValue(questionClarifyForm.getPkValue(), supplierId);
        }
        return questionClarifyForm;
    }

    /**
     * Appends ";pk_supplier" to SEND_QUES, starting from an empty string when the variable is
     * unset. For example, pk 101 and supplier 7 on an empty variable give ";101_7", and a second
     * call with 102 and 8 gives ";101_7;102_8".
     */
    public void putVariableValue(Object questionClarifyId, Object supplierId) {
        String variableValue = getOption().getVariableValue(SEND_QUES, "");
        variableValue += ";" + questionClarifyId + "_" + supplierId;
        getOption().setVariableValue(SEND_QUES, variableValue);
    }

    /**
     * Takes the file base data of each attachment row of the supplier entry and returns at once
     * when there is none. Otherwise it attaches the list to the clarifyattachpanel of the app's
     * clarify bill form. On send it also attaches the list to a second form: resp_questionclarify
     * under rebm, ten_questionclarify otherwise.
     */
    public void copyClarifyAttachEntryToBill(DynamicObject entry,Object questionClarifyFormId,String opKey){
        // 获取多情况质疑单供应商附件
        DynamicObjectCollection comAttachCol = entry.getDynamicObjectCollection("supclarifyattach");

        //组装附件列表
        List<DynamicObject> fileList = comAttachCol
                .stream().map(item -> item.getDynamicObject("fbasedataid")).collect(Collectors.toList());

        // 如果取到了附件，则添加至质疑单供应商附件面板中
        if (CollectionUtils.isEmpty(fileList)) {
            return;
        }

        // The attachment writes run in a new transaction of their own; any throwable marks it for
        // rollback and is rethrown to the caller.
        try (TXHandle txHandle = TX.requiresNew()) {
            try{
                String clarifyattachpanel = "clarifyattachpanel";
                if("rebm".equals(getAppId())){
                    BidFileHelper.entryToPanelAttachment(fileList, "rebm_questionclarify",
                            questionClarifyFormId, clarifyattachpanel);
                    if (StringUtils.equals(OP_KEY_SEND, opKey)){
                        BidFileHelper.entryToPanelAttachment(fileList, "resp_questionclarify",
                                questionClarifyFormId, clarifyattachpanel);

                    }

                }else {
                    BidFileHelper.entryToPanelAttachment(fileList, "bid_questionclarify",
                            questionClarifyFormId, clarifyattachpanel);
                    if (StringUtils.equals(OP_KEY_SEND, opKey)){
                        BidFileHelper.entryToPanelAttachment(fileList, "ten_questionclarify",
                                questionClarifyFormId, clarifyattachpanel);
                    }
                }
            }catch (Throwable ex) {
                txHandle.markRollback();
                throw ex;
            }
        }
    }

    /**
     * 按质疑单向供应商发送消息
     *
     * @param data
     * @param bidProject
     * @param supplierId
     */
    public void sendMessage(DynamicObject data, DynamicObject bidProject, Long supplierId) {
        BidMessageUtil.sendMsgByQuestionClarify(data, bidProject, supplierId, this.getAppId());
    }
    /**
     * Comes from the bill entity type of the current operation. It prefixes form ids such as
     * bid_questionclarify and selects the rebm-specific branches.
     */
    public String getAppId() {
        return this.billEntityType.getAppId();
    }
}
