/*
 * Applies an audited schedule adjustment record to its bid project and to the documents that
 * depend on it. A validator blocks the combined submit-and-audit operation when a workflow process
 * is enabled for the adjustment form. Before the audit or submit-and-audit transaction, each
 * record is reloaded with its project. Its plan rows are written to project date fields and to bid
 * publish and bid open documents. Its team rows add, edit or remove member and leader rows, and
 * supplier groups are copied for the rebm application, before the project is saved and the new
 * deadlines go to the announcement, invitation, answer question, clarification and bottom make
 * documents. Plan rows and team row content are matched by localized label text, so the
 * constructor's two lookup maps and every comparison must resolve labels in the same language.
 */
package kd.scm.bid.opplugin.bill;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.lang.Lang;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnnocumentService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidAnnocumentServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.DateUtils;
import kd.scm.bid.common.util.ReWfUtil;
import kd.sdk.annotation.SdkDeprecated;

public class AdjustmentrecordOperationServicePlugin extends AbstractOperationServicePlugIn {
    /**
     * Receives parse errors from plan rows; a row whose time fails to parse is logged and skipped
     * instead of stopping the operation.
     */
    private final Log LOG = LogFactory.getLog(this.getClass());
    /**
     * Used only after the project is saved, to move the enrollment deadline of the matching
     * announcement.
     */
    private IBidAnnocumentService annocumentService = new BidAnnocumentServiceImpl();
    /**
     * Supplies the project's invitation and changes its confirmation deadline by project id.
     */
    private ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();
    /**
     * Maps a localized plan label, as found in a plan row's temporalarrangement, to the project
     * field it updates. Several labels share one field: resources _45 and _10 both map to
     * bidopendeadline, and each planned label maps to the same field as its unplanned counterpart.
     * setDate looks up the target field here, so every label it handles needs an entry.
     */
    public Map<String, String> date = new TreeMap();

    /**
     * Maps a localized step name to a two-digit step code from "01" to "19". setBusiness and
     * newAdditional turn bracketed step names in team row content into comma-joined codes through
     * this map.
     */
    public Map<String, String> map = new HashMap();

    /**
     * Both maps are filled per instance. Their keys are the texts ResManager.loadKDString returns
     * at that moment, so later lookups only match record text produced in the same language.
     */
    public AdjustmentrecordOperationServicePlugin()
    {
        initBidStepMap();
    }
    /**
     * Putting an equal key again, as the answer question deadline label is put twice, overwrites
     * it with the same value. The TreeMap keeps keys sorted, but this class only reads it with
     * get.
     */
    @SdkDeprecated
    public void initBidStepMap(){
        date.put(ResManager.loadKDString("投标报名截止时间", "AdjustmentrecordOperationServicePlugin_0", "scm-bid-opplugin", new Object[0]), "enrolldeadline");
        date.put(ResManager.loadKDString("邀请函确认截止时间", "AdjustmentrecordOperationServicePlugin_2", "scm-bid-opplugin", new Object[0]), "invitationdeadline");
        date.put(ResManager.loadKDString("设计图纸完成日期", "AdjustmentrecordOperationServicePlugin_41", "scm-bid-opplugin", new Object[0]), "designdrawingenddate");
        date.put(ResManager.loadKDString("入围完成日期", "AdjustmentrecordOperationServicePlugin_1", "scm-bid-opplugin", new Object[0]), "supplierinvienddate");
        date.put(ResManager.loadKDString("技术标编制完成日期", "AdjustmentrecordOperationServicePlugin_3", "scm-bid-opplugin", new Object[0]), "technicaldocenddate");
        date.put(ResManager.loadKDString("商务标编制完成日期", "AdjustmentrecordOperationServicePlugin_4", "scm-bid-opplugin", new Object[0]), "commercialdocenddate");
        date.put(ResManager.loadKDString("发标日期", "AdjustmentrecordOperationServicePlugin_5", "scm-bid-opplugin", new Object[0]), "bidpublishdate");
        date.put(ResManager.loadKDString("答疑截止时间", "AdjustmentrecordOperationServicePlugin_6", "scm-bid-opplugin", new Object[0]), "answerquestiontime");
        date.put(ResManager.loadKDString("答疑完成日期", "AdjustmentrecordOperationServicePlugin_7", "scm-bid-opplugin", new Object[0]), "answercomplete");
        date.put(ResManager.loadKDString("招标交底完成日期", "AdjustmentrecordOperationServicePlugin_8", "scm-bid-opplugin", new Object[0]), "clarificaitondate");
        date.put(ResManager.loadKDString("标底编制完成日期", "AdjustmentrecordOperationServicePlugin_9", "scm-bid-opplugin", new Object[0]), "bidbottommakedate");
        date.put(ResManager.loadKDString("截标开标时间", "AdjustmentrecordOperationServicePlugin_45", "scm-bid-opplugin", new Object[0]), "bidopendeadline");
        date.put(ResManager.loadKDString("评标日期", "AdjustmentrecordOperationServicePlugin_11", "scm-bid-opplugin", new Object[0]), "bidevaluationdate");
        date.put(ResManager.loadKDString("商务谈判日期", "AdjustmentrecordOperationServicePlugin_12", "scm-bid-opplugin", new Object[0]), "bidbustalkdate");
        date.put(ResManager.loadKDString("定标日期", "AdjustmentrecordOperationServicePlugin_13", "scm-bid-opplugin", new Object[0]), "biddecisiondate");
        date.put(ResManager.loadKDString("进场日期", "AdjustmentrecordOperationServicePlugin_14", "scm-bid-opplugin", new Object[0]), "approachdate");
        date.put(ResManager.loadKDString("计划供方入围完成日期", "AdjustmentrecordOperationServicePlugin_46", "scm-bid-opplugin", new Object[0]), "supplierinvienddate");
        date.put(ResManager.loadKDString("计划技术标编制完成日期", "AdjustmentrecordOperationServicePlugin_47", "scm-bid-opplugin", new Object[0]), "technicaldocenddate");
        date.put(ResManager.loadKDString("计划商务标编制完成日期", "AdjustmentrecordOperationServicePlugin_48", "scm-bid-opplugin", new Object[0]), "commercialdocenddate");
        date.put(ResManager.loadKDString("计划发标完成日期", "AdjustmentrecordOperationServicePlugin_49", "scm-bid-opplugin", new Object[0]), "bidpublishdate");
        date.put(ResManager.loadKDString("答疑截止时间", "AdjustmentrecordOperationServicePlugin_6", "scm-bid-opplugin", new Object[0]), "answerquestiontime");
        date.put(ResManager.loadKDString("计划答疑完成日期", "AdjustmentrecordOperationServicePlugin_50", "scm-bid-opplugin", new Object[0]), "answercomplete");
        date.put(ResManager.loadKDString("计划招标交底完成日期", "AdjustmentrecordOperationServicePlugin_51", "scm-bid-opplugin", new Object[0]), "clarificaitondate");
        date.put(ResManager.loadKDString("计划标底编制完成日期", "AdjustmentrecordOperationServicePlugin_52", "scm-bid-opplugin", new Object[0]), "bidbottommakedate");
        date.put(ResManager.loadKDString("开标时间", "AdjustmentrecordOperationServicePlugin_42", "scm-bid-opplugin", new Object[0]), "bidopentime");
        date.put(ResManager.loadKDString("技术标开标时间", "AdjustmentrecordOperationServicePlugin_53", "scm-bid-opplugin", new Object[0]), "techopenbidtime");
        date.put(ResManager.loadKDString("商务标开标时间", "AdjustmentrecordOperationServicePlugin_54", "scm-bid-opplugin", new Object[0]), "busopenbidtime");
        date.put(ResManager.loadKDString("计划评标完成日期", "AdjustmentrecordOperationServicePlugin_55", "scm-bid-opplugin", new Object[0]), "bidevaluationdate");
        date.put(ResManager.loadKDString("计划商务谈判完成日期", "AdjustmentrecordOperationServicePlugin_56", "scm-bid-opplugin", new Object[0]), "bidbustalkdate");
        date.put(ResManager.loadKDString("计划定标完成日期", "AdjustmentrecordOperationServicePlugin_57", "scm-bid-opplugin", new Object[0]), "biddecisiondate");
        date.put(ResManager.loadKDString("计划进场完成日期", "AdjustmentrecordOperationServicePlugin_58", "scm-bid-opplugin", new Object[0]), "approachdate");
        date.put(ResManager.loadKDString("回标截止时间", "AdjustmentrecordOperationServicePlugin_10", "scm-bid-opplugin", new Object[0]), "bidopendeadline");
        date.put(ResManager.loadKDString("商务回标截止时间", "AdjustmentrecordOperationServicePlugin_43", "scm-bid-opplugin", new Object[0]), "busbackbidtime");
        date.put(ResManager.loadKDString("技术回标截止时间", "AdjustmentrecordOperationServicePlugin_44", "scm-bid-opplugin", new Object[0]), "techbackbidtime");

        // Codes keep their leading zero as strings; for example the names mapped to "05" and "06"
        // are stored together as "05,06" by setBusiness.
        map.put(ResManager.loadKDString("招标立项", "AdjustmentrecordOperationServicePlugin_15", "scm-bid-opplugin", new Object[0]), "01");
        map.put(ResManager.loadKDString("入围邀请", "AdjustmentrecordOperationServicePlugin_16", "scm-bid-opplugin", new Object[0]), "02");
        map.put(ResManager.loadKDString("技术标编制", "AdjustmentrecordOperationServicePlugin_17", "scm-bid-opplugin", new Object[0]), "03");
        map.put(ResManager.loadKDString("商务标编制", "AdjustmentrecordOperationServicePlugin_18", "scm-bid-opplugin", new Object[0]), "04");
        map.put(ResManager.loadKDString("发标", "AdjustmentrecordOperationServicePlugin_19", "scm-bid-opplugin", new Object[0]), "05");
        map.put(ResManager.loadKDString("开标", "AdjustmentrecordOperationServicePlugin_20", "scm-bid-opplugin", new Object[0]), "06");
        map.put(ResManager.loadKDString("评标", "AdjustmentrecordOperationServicePlugin_21", "scm-bid-opplugin", new Object[0]), "07");
        map.put(ResManager.loadKDString("定标", "AdjustmentrecordOperationServicePlugin_22", "scm-bid-opplugin", new Object[0]), "08");
        map.put(ResManager.loadKDString("标书编制", "AdjustmentrecordOperationServicePlugin_23", "scm-bid-opplugin", new Object[0]), "09");
        map.put(ResManager.loadKDString("答疑", "AdjustmentrecordOperationServicePlugin_24", "scm-bid-opplugin", new Object[0]), "10");
        map.put(ResManager.loadKDString("技术标开标", "AdjustmentrecordOperationServicePlugin_25", "scm-bid-opplugin", new Object[0]), "11");
        map.put(ResManager.loadKDString("商务标开标", "AdjustmentrecordOperationServicePlugin_26", "scm-bid-opplugin", new Object[0]), "12");
        map.put(ResManager.loadKDString("技术标评标", "AdjustmentrecordOperationServicePlugin_27", "scm-bid-opplugin", new Object[0]), "13");
        map.put(ResManager.loadKDString("商务标评标", "AdjustmentrecordOperationServicePlugin_28", "scm-bid-opplugin", new Object[0]), "14");
        map.put(ResManager.loadKDString("商务谈判", "AdjustmentrecordOperationServicePlugin_29", "scm-bid-opplugin", new Object[0]), "15");
        map.put(ResManager.loadKDString("缴费", "AdjustmentrecordOperationServicePlugin_30", "scm-bid-opplugin", new Object[0]), "16");
        map.put(ResManager.loadKDString("智能清标", "AdjustmentrecordOperationServicePlugin_31", "scm-bid-opplugin", new Object[0]), "17");
        map.put(ResManager.loadKDString("招标交底", "AdjustmentrecordOperationServicePlugin_32", "scm-bid-opplugin", new Object[0]), "18");
        map.put(ResManager.loadKDString("标底编制", "AdjustmentrecordOperationServicePlugin_33", "scm-bid-opplugin", new Object[0]), "19");

    }
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Only the submitaudit key is checked, so audit and other keys always pass. The app id is
        // the entity key's text before the first underscore; for example an entity key
        // rebm_adjustmentrecord gives form id rebm_adjustmentrecord. When ReWfUtil.hasEableProcess
        // reports true for that form, every data entity gets the error message, which stops the
        // operation for all of them.
        e.addValidator(new AbstractValidator() {
            public void validate() {
                String key = getOperateKey();
                if ("submitaudit".equals(key)) {
                    String appId = getEntityKey().split("_")[0];
                    String formId = appId + "_adjustmentrecord";
                    if (ReWfUtil.hasEableProcess(formId)) {
                        for (int i = 0; i < dataEntities.length; i++) {
                            addErrorMessage(dataEntities[i], ResManager.loadKDString("已启用工作流时不允许操作提交并审核按钮", "AdjustmentrecordOperationServicePlugin_59", "scm-bid-opplugin", new Object[0]));
                        }
                        return;
                    }
                }
            }
        });
    }

    /**
     * Does work only for audit and submitaudit. For each selected record it reloads the adjustment
     * record and its project by primary key, applies dates, team changes and supplier groups to
     * the project, and saves it. It then pushes the new deadlines to the documents that carry
     * their own copies. Because the project is reloaded per record, two records on the same
     * project are applied one after the other in array order.
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // The app id prefixes every form id built below, such as appId + "_project" and appId +
        // "_answerquestion".
        String appId = billEntityType.getAppId();
        if (key.equals("audit") || key.equals("submitaudit")) {
            for (DynamicObject dataEntity : dataEntities) {
                Object pkValue = dataEntity.getPkValue();
                DynamicObject adjustmentrecord = BusinessDataServiceHelper.loadSingle(pkValue, appId + "_adjustmentrecord");
                // The record must reference a project; its id is used both to load the project and
                // to filter every downstream document.
                DynamicObject projectRef = adjustmentrecord.getDynamicObject("projectid");
                DynamicObject project = BusinessDataServiceHelper.loadSingle(projectRef.getLong("id"), appId + "_project");
                DynamicObjectCollection memberentitycoll = project.getDynamicObjectCollection("memberentity");
                DynamicObjectCollection leaderentitycoll = project.getDynamicObjectCollection("memberleaderentity");
                DynamicObjectCollection biddingplancoll = adjustmentrecord.getDynamicObjectCollection("biddingplan");
                // setDate runs first. It sets dates on the in-memory project but saves the bid
                // publish and bid open documents at once, while the project itself is saved only
                // after the team and supplier group changes below.
                setDate(project, biddingplancoll);
                DynamicObjectCollection biddinggroupcoll = adjustmentrecord.getDynamicObjectCollection("biddinggroup");
                // The entity types are handed to newAdditional so that added rows are built with
                // the right row type for the member or leader entry.
                MainEntityType mainType = EntityMetadataCache.getDataEntityType(appId + "_project");
                EntityType memberentity = mainType.getAllEntities().get("memberentity");
                EntityType leaderentity = mainType.getAllEntities().get("memberleaderentity");
                // 改变招标小组成员、负责人、负责业务
                for (DynamicObject biddinggroup : biddinggroupcoll) {
                    // An isleader value of "1" routes the row to the leader entry, whose fields
                    // are userleader, iswrite and respbusinessleader. Any other value, including
                    // null, edits the ordinary member entry.
                    if ("1".equals(biddinggroup.getString("isleader"))) {
                        setProjectOfLeader(adjustmentrecord, project,leaderentitycoll,leaderentity,biddinggroup);
                    } else {
                        setProject(adjustmentrecord, project, memberentitycoll, memberentity, biddinggroup);
                    }
                }
                // Supplier groups are copied before the single save, so this one save persists the
                // dates, team changes and supplier groups together.
                updateBasicBidProject(appId, adjustmentrecord, project);
                SaveServiceHelper.save(new DynamicObject[]{project});

                // 原公告发标单计划时间处理
                long projectId = projectRef.getLong("id");

                // Looks for one announcement of annotype bidproject for this project with audited
                // billstatus and publishstatus L. When none is returned, the null check below
                // skips the enrollment deadline change.
                DynamicObject bidAnnouncement = BusinessDataServiceHelper.loadSingle("bid_announcement",
                        "publishstatus",
                        new QFilter[]{new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal()),
                                new QFilter("publishstatus", "=", "L"),
                                new QFilter("bidproject", "=", String.valueOf(projectId)),
                                new QFilter("annotype", "=", "bidproject")});

                // May be null when the project has no invitation; the invitation deadline is then
                // left alone.
                DynamicObject invitation = supplierInvitationService.getInvitationByProjectId(projectId);
                Date enrolldeadline = null;
                Date invitationdeadline = null;
                Date answerquestiontime = null;
                Date clarificaitondate = null;
                Date bidbottommakedate = null;
                // Deadline labels are parsed with date and time, while the clarification and
                // bottom make labels are date only. A value in the other shape throws
                // ParseException, which is logged and leaves that variable at its previous value.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                SimpleDateFormat sdfDate= new SimpleDateFormat("yyyy-MM-dd");
                // Re-reads the plan rows setDate already used, keeping only five labels. If a
                // label appears in several rows, the last row that parses wins, and an empty
                // aftertime resets the variable to null so no downstream update is sent.
                for (int i = 0; i < biddingplancoll.size(); i++) {
                    String temporalarrangement = biddingplancoll.get(i).getString("temporalarrangement");
                    String aftertime = biddingplancoll.get(i).getString("aftertime");
                    try {
                        if (temporalarrangement.equals(ResManager.loadKDString("投标报名截止时间", "AdjustmentrecordOperationServicePlugin_0", "scm-bid-opplugin", new Object[0]))) {
                            if (aftertime == null || aftertime.equals(""))
                                enrolldeadline = null;
                            else
                                enrolldeadline = sdf.parse(aftertime);
                        } else if (temporalarrangement.equals(ResManager.loadKDString("邀请函确认截止时间", "AdjustmentrecordOperationServicePlugin_2", "scm-bid-opplugin", new Object[0]))) {
                            if (aftertime == null || aftertime.equals(""))
                                invitationdeadline = null;
                            else
                                invitationdeadline = sdf.parse(aftertime);
                        }else if(temporalarrangement.equals(ResManager.loadKDString("答疑截止时间", "AdjustmentrecordOperationServicePlugin_6", "scm-bid-opplugin", new Object[0]))){
                            if(aftertime == null || aftertime.equals(""))
                                answerquestiontime = null;
                            else
                                answerquestiontime = sdf.parse(aftertime);
                        }else if(temporalarrangement.equals(ResManager.loadKDString("招标交底完成日期", "AdjustmentrecordOperationServicePlugin_8", "scm-bid-opplugin", new Object[0]))){
                            if(aftertime == null || aftertime.equals(""))
                                clarificaitondate = null;
                            else
                                clarificaitondate = sdfDate.parse(aftertime);
                        }else if(temporalarrangement.equals(ResManager.loadKDString("标底编制完成日期", "AdjustmentrecordOperationServicePlugin_9", "scm-bid-opplugin", new Object[0]))){
                            if(aftertime == null || aftertime.equals(""))
                                bidbottommakedate = null;
                            else
                                bidbottommakedate = sdfDate.parse(aftertime);
                        }

                    } catch (ParseException e1) {
                        LOG.error(e1.getMessage(), e1);
                    }
                }
                // 更换发标公告报名截止时间
                if (bidAnnouncement != null && enrolldeadline != null) {
                    annocumentService.newChangeAnnoComAndDate(bidAnnouncement.getLong("id"), enrolldeadline);
                }
                // 更换邀请函截止时间
                if (invitation != null && invitationdeadline != null) {
                    supplierInvitationService.changeInvitationDeadLine(projectId, invitationdeadline);
                }
                //更新答疑单
                if(answerquestiontime!= null){
                    QFilter qFilter = new QFilter("bidproject.id", "=", projectId);
                    // Only the deadline and billstatus fields are loaded, which are the only
                    // fields read or written here.
                    DynamicObject[] answerquestioncoll = BusinessDataServiceHelper.load(appId + "_answerquestion",
                            "answerquestiondeadline,billstatus", qFilter.toArray());
                    Date now = new Date();
                    for (int i = 0; i < answerquestioncoll.length; i++) {
                        answerquestioncoll[i].set("answerquestiondeadline", answerquestiontime);
                        String billstatus = answerquestioncoll[i].getString("billstatus");
                        if(billstatus.equals("E")&& answerquestiontime.compareTo(now)>0){
                            answerquestioncoll[i].set("billstatus", "Q");
                            project.set("currentstep",",BidAnswerQuestion,");
                            SaveServiceHelper.update(new DynamicObject[]{project});
                        }
                        SaveServiceHelper.save(new DynamicObject[]{answerquestioncoll[i]});
                    }
                }
                //招标交底
                if(clarificaitondate!=null){
                    DynamicObject[] bid_clarificaitonArray=BusinessDataServiceHelper.load(appId+"_clarificaiton",
                            "clarificaitontime",new QFilter[]{new QFilter("bidproject","=",projectId)});
                    if(bid_clarificaitonArray!= null&& bid_clarificaitonArray.length>0){
                        for(DynamicObject bid_clarificaiton: bid_clarificaitonArray){
                            bid_clarificaiton.set("clarificaitontime",clarificaitondate);
                        }
                        SaveServiceHelper.save(bid_clarificaitonArray);
                   }

                }
                //标底编制完成时间
                if(bidbottommakedate!=null){
                    DynamicObject[] bidbottommakeArray=BusinessDataServiceHelper.load(appId+"_bottom_make",
                            "bidbottommakedate",new QFilter[]{new QFilter("bidproject","=",projectId)});
                    if(bidbottommakeArray!=null && bidbottommakeArray.length>0){
                        for(DynamicObject bidbottommake:bidbottommakeArray){
                            bidbottommake.set("bidbottommakedate",bidbottommakedate);
                        }
                        SaveServiceHelper.save(bidbottommakeArray);
                    }
                }
            }
        }
    }

    /**
     * Applies one team change row to the ordinary member entry. A changetype of "0" appends a row
     * via newAdditional, "1" edits, and any other value deletes the rows whose user matches
     * relationid. For an edit, the first five characters of content (fifteen outside zh_CN and
     * zh_TW) are compared with the contact label. On a match the project's contact fields are
     * rewritten instead of a member row.
     */
    public void setProject(DynamicObject adjustmentrecord, DynamicObject project, DynamicObjectCollection memberentitycoll, EntityType memberentity, DynamicObject biddinggroup) {
        String changetype = biddinggroup.getString("changetype");
        String content = biddinggroup.getString("content");
        Object relationId = biddinggroup.get("relationid");
        if(changetype.equals("0")){//新增
            newAdditional(memberentitycoll, memberentity, content,relationId);
        }else if(changetype.equals("1")) {//修改
            // content must be at least as long as the prefix taken; a shorter string makes
            // substring throw StringIndexOutOfBoundsException, which aborts the operation.
            String contents = content.substring(0, 5);
            Lang lang = RequestContext.get().getLang();
            if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
                contents = content.substring(0, 15);
            }
            if(contents.equals(ResManager.loadKDString("招标联系人", "AdjustmentrecordOperationServicePlugin_34", "scm-bid-opplugin", new Object[0]))){//变更联系人信息
                // message is split on ASCII commas, and parts 1 to 4 feed contacttel, profax,
                // proaddress and proemail in that order. Each part starts with one separator
                // character that substring(1) drops, so a part of length 1 means an empty value;
                // for example a part "x123" stores "123". message needs at least five parts.
                String message= adjustmentrecord.getString("message");
                String [] messagecoll=message.split(",");
                // Only the id of the bos_user row found for contactpersonid is written to contact.
                // A record without contactpersonid keeps the current contact.
                Object contactpersonId = adjustmentrecord.get("contactpersonid");
                if(null != contactpersonId){
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user","id",new QFilter[]{new QFilter("id","=",contactpersonId)});
                    project.set("contact",user.getLong("id"));
                }
                if(messagecoll[1].length()==1){
                    project.set("contacttel","");
                }else {
                    project.set("contacttel",messagecoll[1].substring(1));
                }
                if(messagecoll[2].length()==1){
                    project.set("profax","");
                }else{
                    project.set("profax",messagecoll[2].substring(1));
                }
                if(messagecoll[3].length()==1){
                    project.set("proaddress","");
                }else{
                    project.set("proaddress",messagecoll[3].substring(1));
                }
                if(messagecoll[4].length()==1){
                    project.set("proemail","");
                }else{
                    project.set("proemail",messagecoll[4].substring(1));
                }
            }else{
                // Rows with id 0 are skipped. A row is acted on only when its user's primary key
                // equals relationid as text. Content with the business label (_35) changes
                // responsible steps; with both _37 and _38 it makes the user a director; with _60
                // it clears isdirector. Other content leaves the row untouched.
                for(DynamicObject memberentitys : memberentitycoll){
                    long ids = memberentitys.getLong("id");
                    if(ids == 0){
                        continue;
                    }
                    DynamicObject user = memberentitys.getDynamicObject("user");
                    if(user != null && relationId != null){
                        boolean isRelatedUser = user.getPkValue().toString().equals(relationId.toString());
                        if(isRelatedUser && content.indexOf(ResManager.loadKDString("经办业务", "AdjustmentrecordOperationServicePlugin_35", "scm-bid-opplugin", new Object[0])) >= 0){
                            String[] split = null;
                            // The full-width comma takes priority when present; otherwise ASCII
                            // commas split the text. Only the part before the first comma goes to
                            // setBusiness, and the second part decides isdirector by containing
                            // resource _36.
                            boolean chineseSplitFlag = content.contains("，");
                            if(chineseSplitFlag){
                                split = content.split("，");
                            }else{
                                split = content.split(",");
                            }
                            if(split != null && split.length > 1 ){
                                setBusiness(split[0], memberentitys);
                                if(split[1].indexOf(ResManager.loadKDString("且为", "AdjustmentrecordOperationServicePlugin_36", "scm-bid-opplugin", new Object[0])) >= 0){
                                    memberentitys.set("isdirector","true");
                                }else{
                                    memberentitys.set("isdirector","false");
                                }
                            }else{
                                // With no second part only the responsible steps change, and
                                // isdirector keeps its value.
                                setBusiness(content,memberentitys);
                            }
                        } else if(isRelatedUser && content.indexOf(ResManager.loadKDString("改为", "AdjustmentrecordOperationServicePlugin_37", "scm-bid-opplugin", new Object[0])) >= 0 && content.indexOf(ResManager.loadKDString("由非", "AdjustmentrecordOperationServicePlugin_38", "scm-bid-opplugin", new Object[0])) >= 0){
                            memberentitys.set("isdirector","true");
                        } else if (isRelatedUser && content.indexOf(ResManager.loadKDString("不再", "AdjustmentrecordOperationServicePlugin_60", "scm-bid-opplugin", new Object[0])) >= 0) {
                            memberentitys.set("isdirector", "false");
                        }else{
                            continue;
                        }
                    }
                }
            }
        }else{//删除
            // Removing at index i shifts the later rows down, so i-- makes the loop re-examine the
            // same index. For example, with matching rows at 0 and 1, both are removed. Rows whose
            // primary key is 0 are never removed.
            for(int i = 0;i<memberentitycoll.size();i++){
                DynamicObject memberentitys = memberentitycoll.get(i);
                if(memberentitys!=null) {
                    DynamicObject user = memberentitys.getDynamicObject("user");
                    if(user!=null&&null!=memberentitys&&Long.parseLong(memberentitys.getPkValue().toString())!=0&& null != relationId && user.getPkValue().toString().equals(relationId.toString())){
                        memberentitycoll.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Leader counterpart of setProject, with the same change types, contact handling and content
     * rules. It reads the user from userleader and writes iswrite where setProject writes
     * isdirector. The caller passes the leader collection and leader entity type into the
     * memberentitycoll and memberentity parameters.
     */
    public void setProjectOfLeader(DynamicObject adjustmentrecord, DynamicObject project, DynamicObjectCollection memberentitycoll, EntityType memberentity, DynamicObject biddinggroup) {
        String changetype = biddinggroup.getString("changetype");
        String content = biddinggroup.getString("content");
        Object relationId = biddinggroup.get("relationid");
        if(changetype.equals("0")){//新增
            newAdditional(memberentitycoll, memberentity, content,relationId);
        }else if(changetype.equals("1")) {//修改
            String contents = content.substring(0, 5);
            Lang lang = RequestContext.get().getLang();
            if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
                contents = content.substring(0, 15);
            }
            if(contents.equals(ResManager.loadKDString("招标联系人", "AdjustmentrecordOperationServicePlugin_34", "scm-bid-opplugin", new Object[0]))){//变更联系人信息
                String message= adjustmentrecord.getString("message");
                String [] messagecoll=message.split(",");
                Object contactpersonId = adjustmentrecord.get("contactpersonid");
                if(null != contactpersonId){
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user","id",new QFilter[]{new QFilter("id","=",contactpersonId)});
                    project.set("contact",user.getLong("id"));
                }
                if(messagecoll[1].length()==1){
                    project.set("contacttel","");
                }else {
                    project.set("contacttel",messagecoll[1].substring(1));
                }
                if(messagecoll[2].length()==1){
                    project.set("profax","");
                }else{
                    project.set("profax",messagecoll[2].substring(1));
                }
                if(messagecoll[3].length()==1){
                    project.set("proaddress","");
                }else{
                    project.set("proaddress",messagecoll[3].substring(1));
                }
                if(messagecoll[4].length()==1){
                    project.set("proemail","");
                }else{
                    project.set("proemail",messagecoll[4].substring(1));
                }
            }else{
                for(DynamicObject memberentitys : memberentitycoll){
                    long ids = memberentitys.getLong("id");
                    if(ids == 0){
                        continue;
                    }
                    DynamicObject user = memberentitys.getDynamicObject("userleader");
                    if(user != null && relationId != null){
                        boolean isRelatedUser = user.getPkValue().toString().equals(relationId.toString());
                        if(isRelatedUser && content.indexOf(ResManager.loadKDString("经办业务", "AdjustmentrecordOperationServicePlugin_35", "scm-bid-opplugin", new Object[0])) >= 0){
                            String[] split = null;
                            boolean chineseSplitFlag = content.contains("，");
                            if(chineseSplitFlag){
                                split = content.split("，");
                            }else{
                                split = content.split(",");
                            }
                            if(split != null && split.length > 1 ){
                                setBusiness(split[0], memberentitys);
                                if(split[1].indexOf(ResManager.loadKDString("且为", "AdjustmentrecordOperationServicePlugin_36", "scm-bid-opplugin", new Object[0])) >= 0){
                                    memberentitys.set("iswrite","true");
                                }else{
                                    memberentitys.set("iswrite","false");
                                }
                            }else{
                                setBusiness(content,memberentitys);
                            }
                        } else if(isRelatedUser && content.indexOf(ResManager.loadKDString("改为", "AdjustmentrecordOperationServicePlugin_37", "scm-bid-opplugin", new Object[0])) >= 0 && content.indexOf(ResManager.loadKDString("由非", "AdjustmentrecordOperationServicePlugin_38", "scm-bid-opplugin", new Object[0])) >= 0){
                            memberentitys.set("iswrite","true");
                        } else if (isRelatedUser && content.indexOf(ResManager.loadKDString("不再", "AdjustmentrecordOperationServicePlugin_60", "scm-bid-opplugin", new Object[0])) >= 0) {
                            memberentitys.set("iswrite", "false");
                        }else{
                            continue;
                        }
                    }
                }
            }
        }else{//删除
            for(int i = 0;i<memberentitycoll.size();i++){
                DynamicObject memberentitys = memberentitycoll.get(i);
                if(memberentitys!=null) {
                    DynamicObject user = memberentitys.getDynamicObject("userleader");
                    if(user!=null&&null!=memberentitys&&Long.parseLong(memberentitys.getPkValue().toString())!=0&& null != relationId && user.getPkValue().toString().equals(relationId.toString())){
                        memberentitycoll.remove(i);
                        i--;
                    }
                }
            }
        }
    }

    /**
     * Rewrites the responsible steps of one member or leader row from content. The target field
     * follows the row's entity name: respbusinessleader for memberleaderentity, respbusiness
     * otherwise. The text after the change label (_39) loses its full-width periods, is split on
     * "][" and each step name is mapped through map. For example "…变更为[发标][开标]。" gives parts "[发标"
     * and "开标]", trimmed to 发标 and 开标, stored as "05,06".
     */
    public void setBusiness(String content, DynamicObject memberentitys) {
        String name = memberentitys.getDataEntityType().getName();
        String userName = "";
        String isdirectorName = "";
        String respbusinessName = "";

        if("memberleaderentity".equals(name)){
            userName = "userleader";
            isdirectorName = "iswrite";
            respbusinessName = "respbusinessleader";
        }else {
            userName = "user";
            isdirectorName = "isdirector";
            respbusinessName = "respbusiness";
        }

        // Without the change label the split yields one part and the field is cleared to an empty
        // string. If the label occurs more than once, only the segment right after the first
        // occurrence is used.
        String []changeParts =  content.split(ResManager.loadKDString("变更为", "AdjustmentrecordOperationServicePlugin_39", "scm-bid-opplugin", new Object[0]));
        if(changeParts.length > 1){
            String respbusingPeriodNew = replacePeriodStr(changeParts[1]);
            String []respbusin =respbusingPeriodNew.split("\\]\\[");
            StringBuilder respbusingnew=new StringBuilder();

            if(respbusin.length > 1 ){
                for(int i=0;i<respbusin.length;i++ ){
                    if (i == 0){
                        // The first part loses its opening bracket and the last its closing one;
                        // middle parts are used as they are. An unknown name maps to null, which
                        // StringBuilder appends as the text "null", and replace then removes it,
                        // so "[X][开标]" stores ",06".
                        respbusingnew.append(map.get(respbusin[0].substring(1, respbusin[0].length()))).append(',');
                    }else if (i == respbusin.length - 1){
                        respbusingnew.append(map.get(respbusin[i].substring(0, respbusin[i].length() - 1)));
                    }else{
                        respbusingnew.append(map.get(respbusin[i])).append(',');
                    }
                }
                String value = respbusingnew.toString().replace("null","");
                memberentitys.set(respbusinessName, value);
            }else{
                // A single step such as "[发标]" has its brackets removed and maps straight to "05";
                // an unknown name stores null.
                memberentitys.set(respbusinessName, map.get(replacePeriodStr(changeParts[1]).replace("[", "").replace("]", "")));
            }
        }else{
            memberentitys.set(respbusinessName,"");
        }
    }

    /**
     * Builds a new row of the given entry type from an add row's content and relationid, then
     * appends it. Content is split on the full-width comma if present, else on the ASCII comma,
     * and the first part is never read. One part adds a row with only user and position. Two parts
     * add a director row when the second part holds the leader label (_40), otherwise a row with
     * steps. Three or more parts add a director row with steps taken from the second part.
     */
    public void newAdditional(DynamicObjectCollection memberentitycoll, EntityType memberentity, String content,Object relationId) {
        DynamicObject memberentitys = new DynamicObject(memberentity);
        String name = memberentity.getName();
        String userName = "";
        String isdirectorName = "";
        String respbusinessName = "";
        String positionName = "";

        if ("memberleaderentity".equals(name)) {
            userName = "userleader";
            isdirectorName = "iswrite";
            respbusinessName = "respbusinessleader";
            positionName = "positionleader";
        } else {
            userName = "user";
            isdirectorName = "isdirector";
            respbusinessName = "respbusiness";
            positionName = "position";
        }

        String [] contents = null;
        boolean chineseSplitFlag = content.contains("，");
        if(chineseSplitFlag){
            contents = content.split("，");
        }else{
            contents = content.split(",");
        }
        // split drops trailing empty strings, so content made only of commas gives zero parts and
        // no row is added. Empty content gives one empty part and a row with only the user data.
        if(contents == null || contents.length == 0){
            return;
        }
        int length = contents.length;
        // A null or zero relationid leaves user and position unset, but the row is still appended
        // below.
        if(null != relationId && Long.parseLong(relationId.toString()) != 0){
            DynamicObject user = BusinessDataServiceHelper.loadSingle(relationId, "bos_user");
            memberentitys.set(userName, user);
            if(null != user){
                // 取第一个非兼职岗位
                DynamicObjectCollection entryColl = user.getDynamicObjectCollection("entryentity");
                for (DynamicObject entry : entryColl){
                    boolean ispartjob = entry.getBoolean("ispartjob");
                    if (!ispartjob){
                        // The entry's primary key loads bos_userposition, and the loop stops at
                        // the first entry whose ispartjob is false. A user with only part-time
                        // entries gets no position.
                        DynamicObject userposition = BusinessDataServiceHelper.loadSingle(entry.getPkValue(), "bos_userposition");
                        memberentitys.set(positionName, userposition);
                        break;
                    }
                }
            }
        }
        if( length > 1 ){
            if(length == 2){
                if( contents[1].indexOf(ResManager.loadKDString("负责人", "AdjustmentrecordOperationServicePlugin_40", "scm-bid-opplugin", new Object[0]))>=0 ){
                    memberentitys.set(isdirectorName,"true");
                    memberentitycoll.add(memberentitys);
                }else{
                    // The first five characters of the second part are dropped as the label before
                    // the step list. Outside zh_CN and zh_TW the value is cut again at sixteen
                    // characters from the original part, replacing the trimmed value.
                    String respbusiness = contents[1].substring(5);
                    respbusiness = replacePeriodStr(respbusiness);
                    BizLog.log("respbusiness="+respbusiness);
                    Lang lang = RequestContext.get().getLang();
                    if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
                        respbusiness = contents[1].substring(16);
                        BizLog.log("respbusiness=contents[1].substring(16)="+respbusiness);
                    }
                    String []respbusin = respbusiness.split("\\]\\[");
                    StringBuilder respbusingnew=new StringBuilder();

                    // Step names are joined as in setBusiness, so "[发标][开标]" stores "05,06" and
                    // unknown names leave empty slots between commas.
                    if(respbusin.length > 1){//存在多个负责业务时需要拼接为字符串
                        for(int i = 0;i<respbusin.length;i++){
                            if (i == 0){
                                respbusingnew.append(map.get(respbusin[0].substring(1, respbusin[0].length()))).append(',');
                            }else if (i == respbusin.length - 1){
                                respbusingnew.append(map.get(respbusin[i].substring(0, respbusin[i].length() - 1)));
                            }else{
                                respbusingnew.append(map.get(respbusin[i])).append(',');
                            }
                        }
                        String value = respbusingnew.toString().replace("null","");
                        memberentitys.set(respbusinessName,value);
                        memberentitycoll.add(memberentitys);
                    }else{
                        memberentitys.set(respbusinessName,map.get(respbusiness.replace("[", "").replace("]", "")));
                        memberentitycoll.add(memberentitys);
                    }
                }
            }else {
                // With three or more parts the row is always marked director, and only the second
                // part is read for steps.
                String respbusiness = contents[1].substring(5);
                respbusiness = replacePeriodStr(respbusiness);
                BizLog.log("respbusiness="+respbusiness);
                Lang lang = RequestContext.get().getLang();
                if(!Lang.zh_CN.equals(lang) && !Lang.zh_TW.equals(lang)){
                    respbusiness = contents[1].substring(16);
                }
                String [] respbusin = respbusiness.split("\\]\\[");
                StringBuilder respbusingnew=new StringBuilder();
                if(respbusin.length > 1){//存在多个负责业务时需要拼接为字符串
                    for(int i=0;i<respbusin.length;i++){
                        if (i == 0){
                            respbusingnew.append(map.get(respbusin[0].substring(1, respbusin[0].length()))).append(',');
                        }else if (i == respbusin.length - 1){
                            respbusingnew.append(map.get(respbusin[i].substring(0, respbusin[i].length() - 1)));
                        }else{
                            respbusingnew.append(map.get(respbusin[i])).append(',');
                        }
                    }
                    String value = respbusingnew.toString().replace("null","");
                    memberentitys.set(respbusinessName,value);
                    memberentitys.set(isdirectorName,"true");
                    memberentitycoll.add(memberentitys);
                }else{
                    memberentitys.set(respbusinessName,map.get(respbusiness.replace("[", "").replace("]", "")));
                    memberentitys.set(isdirectorName,"true");
                    memberentitycoll.add(memberentitys);
                }
            }
        }else{
            // Reached for content without any comma; the row keeps only the user and position set
            // above.
            memberentitycoll.add(memberentitys);
        }
    }

    /**
     * Copies each plan row's new time onto the project and gathers deadlines for related
     * documents. The ten deadline and opening labels are parsed with date and time and kept in
     * publishTimeMap; the three opening labels also go into openTimeMap. Other labels are date
     * only and stored as DateUtils.endOfDay of that day. New bid publish documents and bid open
     * documents whose billstatus is not X or XX are then updated and saved here, while the caller
     * saves the project.
     */
    public void setDate(DynamicObject project, DynamicObjectCollection biddingplancoll) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sd=new SimpleDateFormat("yyyy-MM-dd");
        // 把开标时间放入集合
        Map<String,Date> openTimeMap = new HashMap<>(16);
        Map<String,Date> publishTimeMap = new HashMap<>(16);

        for(DynamicObject biddingplan : biddingplancoll){
            String temporalarrangement = biddingplan.getString("temporalarrangement");
            String aftertime = biddingplan.getString("aftertime");
            try {
                if(temporalarrangement.equals(ResManager.loadKDString("投标报名截止时间", "AdjustmentrecordOperationServicePlugin_0", "scm-bid-opplugin", new Object[0]))
                        || temporalarrangement.equals(ResManager.loadKDString("答疑截止时间", "AdjustmentrecordOperationServicePlugin_6", "scm-bid-opplugin", new Object[0]))
                        || temporalarrangement.equals(ResManager.loadKDString("截标开标时间", "AdjustmentrecordOperationServicePlugin_45", "scm-bid-opplugin", new Object[0]))
                        ||temporalarrangement.equals(ResManager.loadKDString("邀请函确认截止时间", "AdjustmentrecordOperationServicePlugin_2", "scm-bid-opplugin", new Object[0]))
                        ||temporalarrangement.equals(ResManager.loadKDString("回标截止时间", "AdjustmentrecordOperationServicePlugin_10", "scm-bid-opplugin", new Object[0]))
                        ||temporalarrangement.equals(ResManager.loadKDString("商务回标截止时间", "AdjustmentrecordOperationServicePlugin_43", "scm-bid-opplugin", new Object[0]))
                        ||temporalarrangement.equals(ResManager.loadKDString("技术回标截止时间", "AdjustmentrecordOperationServicePlugin_44", "scm-bid-opplugin", new Object[0]))
                        ||temporalarrangement.equals(ResManager.loadKDString("开标时间", "AdjustmentrecordOperationServicePlugin_42", "scm-bid-opplugin", new Object[0]))
                        ||temporalarrangement.equals(ResManager.loadKDString("技术标开标时间", "AdjustmentrecordOperationServicePlugin_53", "scm-bid-opplugin", new Object[0]))
                        ||temporalarrangement.equals(ResManager.loadKDString("商务标开标时间", "AdjustmentrecordOperationServicePlugin_54", "scm-bid-opplugin", new Object[0]))){
                    // An empty aftertime still puts the label into the maps with a null value. The
                    // later containsKey checks then clear the document field, whereas a label
                    // absent from the plan leaves the field untouched.
                    if(aftertime == null || aftertime.equals("")) {
                        publishTimeMap.put(temporalarrangement,null);
                        // 设置为空即可
                        project.set(date.get(temporalarrangement),"");
                        // 处理开标时间
                        if(temporalarrangement.equals(ResManager.loadKDString("开标时间", "AdjustmentrecordOperationServicePlugin_42", "scm-bid-opplugin", new Object[0]))
                                ||temporalarrangement.equals(ResManager.loadKDString("技术标开标时间", "AdjustmentrecordOperationServicePlugin_53", "scm-bid-opplugin", new Object[0]))
                                ||temporalarrangement.equals(ResManager.loadKDString("商务标开标时间", "AdjustmentrecordOperationServicePlugin_54", "scm-bid-opplugin", new Object[0]))) {
                            openTimeMap.put(temporalarrangement, null);
                        }
                     }else{
                        // The time is parsed again for each map. A ParseException on the first
                        // parse skips the whole row, so neither the project nor the maps change
                        // for it.
                        project.set(date.get(temporalarrangement),sdf.parse(aftertime));
                        // 保存到Map中
                        publishTimeMap.put(temporalarrangement,sdf.parse(aftertime));
                        if(temporalarrangement.equals(ResManager.loadKDString("开标时间", "AdjustmentrecordOperationServicePlugin_42", "scm-bid-opplugin", new Object[0]))
                                ||temporalarrangement.equals(ResManager.loadKDString("技术标开标时间", "AdjustmentrecordOperationServicePlugin_53", "scm-bid-opplugin", new Object[0]))
                                ||temporalarrangement.equals(ResManager.loadKDString("商务标开标时间", "AdjustmentrecordOperationServicePlugin_54", "scm-bid-opplugin", new Object[0]))){
                            openTimeMap.put(temporalarrangement,sdf.parse(aftertime));
                        }
                    }
                }else{
                    if(aftertime == null || aftertime.equals("")) {
                        project.set(date.get(temporalarrangement),"");
                    }else{
                        project.set(date.get(temporalarrangement),DateUtils.endOfDay(sd.parse(aftertime)));
                    }

                }
            } catch (ParseException e) {
                LOG.error(e.getMessage(), e);
            }
        }
        // 处理发标公告
        DynamicObject[] bid_publishes = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidpublish", getClass()),
                "plananswerquestiontime,planbidopendeadline,busbackbidtime ", new QFilter[]{new QFilter("bidproject", "=", project.getPkValue()),
                        // 为新单子
                        new QFilter("isnewbill","=",'1')});
        for(DynamicObject bid_publish : bid_publishes){
            if(publishTimeMap.containsKey(ResManager.loadKDString("回标截止时间", "AdjustmentrecordOperationServicePlugin_10", "scm-bid-opplugin", new Object[0]))){
                Date planbidopendeadline = publishTimeMap.get(ResManager.loadKDString("回标截止时间", "AdjustmentrecordOperationServicePlugin_10", "scm-bid-opplugin", new Object[0]));
                bid_publish.set("planbidopendeadline",planbidopendeadline);
            }
            if(publishTimeMap.containsKey(ResManager.loadKDString("答疑截止时间", "AdjustmentrecordOperationServicePlugin_6", "scm-bid-opplugin", new Object[0]))){
                Date answerquestiontime = publishTimeMap.get(ResManager.loadKDString("答疑截止时间", "AdjustmentrecordOperationServicePlugin_6", "scm-bid-opplugin", new Object[0]));
                bid_publish.set("plananswerquestiontime",answerquestiontime);
            }
            if(publishTimeMap.containsKey(ResManager.loadKDString("商务回标截止时间", "AdjustmentrecordOperationServicePlugin_66", "scm-bid-opplugin", new Object[0]))){
                Date busbackbidtime = publishTimeMap.get(ResManager.loadKDString("商务回标截止时间", "AdjustmentrecordOperationServicePlugin_66", "scm-bid-opplugin", new Object[0]));
                bid_publish.set("busbackbidtime",busbackbidtime);
            }
        }
        // 保存数据
        SaveServiceHelper.save(bid_publishes);

        // 处理开标记录单
        DynamicObject[] bidopens = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", getClass()),
                "bidopentime,techopenbidtime,busopenbidtime,lbidopentime,ltechopenbidtime,lbusopenbidtime,opentype", new QFilter[]{new QFilter("bidproject", "=", project.getPkValue()),
                        // 不等于作废
                        new QFilter("billstatus","not in",new String[]{"X","XX"})
        });
        // 不存在开标记录单直接下一步
        if (bidopens == null || bidopens.length == 0){
            return;
        }
        // 开始设置标记单的开标单开始日期
        for(DynamicObject bidopen : bidopens){
            // 取开标方式
            String opentype = bidopen.getString("opentype");
            // 开标时间
            Date openTime = openTimeMap.get(ResManager.loadKDString("开标时间", "AdjustmentrecordOperationServicePlugin_42", "scm-bid-opplugin", new Object[0]));
            Date techOpenTime = openTimeMap.get(ResManager.loadKDString("技术标开标时间", "AdjustmentrecordOperationServicePlugin_53", "scm-bid-opplugin", new Object[0]));
            Date busOpenTime = openTimeMap.get(ResManager.loadKDString("商务标开标时间", "AdjustmentrecordOperationServicePlugin_54", "scm-bid-opplugin", new Object[0]));
            // 如果为多轮开标
            if("MULTI".equals(opentype)){
                // 如果存在开标时间
                if(openTimeMap.containsKey(ResManager.loadKDString("开标时间", "AdjustmentrecordOperationServicePlugin_42", "scm-bid-opplugin", new Object[0]))){
                    // 设置开标时间
                    bidopen.set("bidopentime",openTime);
                    bidopen.set("techopenbidtime",openTime);
                    bidopen.set("busopenbidtime",openTime);
                    bidopen.set("lbidopentime",openTime);
                    bidopen.set("ltechopenbidtime",openTime);
                    bidopen.set("lbusopenbidtime",openTime);
                }
            }else if("TECHNICAL".equals(opentype)){
                if(openTimeMap.containsKey(ResManager.loadKDString("技术标开标时间", "AdjustmentrecordOperationServicePlugin_53", "scm-bid-opplugin", new Object[0]))){
                    bidopen.set("bidopentime",techOpenTime);
                    bidopen.set("techopenbidtime",techOpenTime);
                    bidopen.set("lbidopentime",techOpenTime);
                    bidopen.set("ltechopenbidtime",techOpenTime);
                }
            }else {
                if(openTimeMap.containsKey(ResManager.loadKDString("商务标开标时间", "AdjustmentrecordOperationServicePlugin_54", "scm-bid-opplugin", new Object[0]))){
                    bidopen.set("bidopentime",busOpenTime);
                    bidopen.set("busopenbidtime",busOpenTime);
                    bidopen.set("lbidopentime",busOpenTime);
                    bidopen.set("lbusopenbidtime",busOpenTime);
                }
            }
        }
        // 保存数据
        SaveServiceHelper.save(bidopens);
    }

    /**
     * rebm 应用下，将调整记录中的供应商分组信息覆盖至项目上
     */
    public void updateBasicBidProject(String appId, DynamicObject adjustmentrecord, DynamicObject bidProject) {
        // Only basictype "1" entries are read, and when several exist the last one's supplier
        // group collection wins. For an appId other than rebm, or without such an entry, the
        // project is unchanged. Otherwise the project's supplier groups are cleared first, and
        // each change row with a non-null fbasedataid becomes a new row. An empty change
        // collection therefore leaves the project with no supplier groups.
        DynamicObjectCollection basicEntryCol = adjustmentrecord.getDynamicObjectCollection("basicentry");
        Map<String, Object> basicMap = new HashMap<>();
        for (DynamicObject basicEntry : basicEntryCol) {
            String basicType = basicEntry.getString("basictype");
            if ("1".equals(basicType)) {
                DynamicObjectCollection supplierGroup = basicEntry.getDynamicObjectCollection("suppliergroup");
                basicMap.put("supplierGroupChange", supplierGroup);
            }
        }
        DynamicObjectCollection supplierGroupChange = (DynamicObjectCollection)basicMap.get("supplierGroupChange");
        if ("rebm".equals(appId) && basicMap.get("supplierGroupChange") != null) {
            DynamicObjectCollection bidProjectSupplierGroupCol = bidProject.getDynamicObjectCollection("suppliergroup");
            bidProjectSupplierGroupCol.clear();
            for (DynamicObject supplierGroup : supplierGroupChange) {
                DynamicObject baseData = supplierGroup.getDynamicObject("fbasedataid");
                if (baseData != null) {
                    DynamicObject bidProjectSupplierGroup = bidProjectSupplierGroupCol.addNew();
                    bidProjectSupplierGroup.set("fbasedataid", baseData);
                }
            }
        }
    }

    /**
     * Removes every full-width period and passes null through. Callers apply it before splitting
     * step lists, so a trailing period does not stick to the last step name and break its map
     * lookup.
     */
    public String replacePeriodStr(String str){
        if(null == str){
            return null;
        }
        return str.replace("。","");
    }

}
