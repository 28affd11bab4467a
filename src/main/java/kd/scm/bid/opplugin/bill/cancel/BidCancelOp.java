/*
 * Voids a bid project and everything attached to it when a project-cancellation bill is audited,
 * either by "audit" or by "submitandauti". endOperationTransaction handles each bill in turn. It
 * stamps the cancel bill's audit fields and builds an abort-repair record through syncDataToAbort.
 * It notifies suppliers through sendMessage and project members through sendMessageToMember, then
 * marks the project and its per-project documents void. After the loop it uses the collected
 * project IDs to void tender records, announcements, invitations, clarifications, query letters
 * and expert-extraction documents in batches. The service fields are created once per plug-in
 * instance and are shared by every bill in the same operation.
 */
package kd.scm.bid.opplugin.bill.cancel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionRecoService;
import kd.scm.bid.business.bill.IBidBottomMakeService;
import kd.scm.bid.business.bill.IBidDecisionService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionRecoServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidBottomMakeServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidDecisionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.OnlineBidEvalServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SupplierHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.common.util.bidabordrepair.BidAbortiveUtil;

public class BidCancelOp extends AbstractOperationServicePlugIn
{
    /**
     * Each of these service objects voids one kind of dependent document for a project;
     * endOperationTransaction calls them once per cancelled project.
     */
    private ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();
    
    private IBidBottomMakeService bidBottomMakeService = new BidBottomMakeServiceImpl();
    
    private IBidOpenService bidOpenService = new BidOpenServiceImpl();
    
    private IBidDecisionService bidDecisionService = new BidDecisionServiceImpl();
    
    private IBidProjectService projectService = new BidProjectServiceImpl();
    
    private IBidAnswerQuestionRecoService recoService = new BidAnswerQuestionRecoServiceImpl();
    
    private IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();

    private IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();
    
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e)
    {
        // Loads the bidproject reference with each bill, so that
        // dataEntity.getDynamicObject("bidproject") in endOperationTransaction has a value to read
        // the project key from.
        e.getFieldKeys().add("bidproject");
    }
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e)
    {
        // The project validator receives the app ID of the bill's entity type, so the same
        // validator can serve each app that uses this plug-in.
        final String appId = this.billEntityType.getAppId();
        ValidatorBidProject validatorBidProject = new ValidatorBidProject();
        validatorBidProject.setAppID(appId);
        e.addValidator(validatorBidProject);
    }
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e)
    {
        final String key = e.getOperationKey();
        final DynamicObject[] datas = e.getDataEntities();
        String appId;
        // Only the two audit operation keys go on; any other operation returns before anything is
        // loaded or saved.
        if (!"audit".equals(key) && !"submitandauti".equals(key)) {
            return;
        }
        appId = this.billEntityType.getAppId();
        // The Long set feeds the "in" filters after the loop, and duplicate projects collapse in
        // it; the String list is used only by the announcement filter and keeps duplicates.
        HashSet<Long> bidProjectIDSet = new HashSet<Long>();
        List<String> bidProjectIdStrList = new ArrayList<String>(50);
        // Abort-repair records are gathered here and saved once, after every bill has been
        // processed.
        List<DynamicObject> abortList = new ArrayList<DynamicObject>(50);
        for (final DynamicObject dataEntity : datas) {
            // The cancel bill is reloaded by its primary key from the app's projectcancel entity,
            // so the audit date and the current user as auditor are written to a full object
            // before it is updated.
            final DynamicObject cancel = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
                    this.billEntityType.getAppId() + "_projectcancel");
            cancel.set("auditdate", new Date());
            final DynamicObject user = BusinessDataServiceHelper
                    .loadSingle(RequestContext.get().getCurrUserId(), "bos_user");
            cancel.set("auditor", user);
            SaveServiceHelper.update(new DynamicObject[] { cancel });
            
            // The project key is taken through its string form, so a key of 123 becomes 123L
            // whatever numeric type the reference holds.
            final Long projectId = Long.parseLong(dataEntity.getDynamicObject("bidproject").getPkValue().toString());
            final DynamicObject bidProject = BusinessDataServiceHelper
                    .loadSingle(projectId, appId + "_project");
            // This app ID comes from the project's own entity type, taking the text before the
            // first underscore, so "bid_project" gives "bid". It names the per-project entities
            // below, while appId from the bill's type names the rest.
            String appid = bidProject.getString("entitytypeid").split("_")[0];
            // The abort record is only built here; it stays unsaved until the batch save after the
            // loop.
            abortList.add(this.syncDataToAbort(projectId, appid)); 
            // Both notifications are sent before the project's status changes; the member message
            // reads memberentity from the same loaded project object.
            sendMessage(key, projectId, appid);
            sendMessageToMember(key,projectId,appid,bidProject);
            bidProject.set("billstatus", "X");
            SaveServiceHelper.save(new DynamicObject[] { bidProject });
            Boolean isInvitation = bidProject.getBoolean("supplierinvitation");
            if (isInvitation) {
                this.supplierInvitationService.invalidInvitation(projectId,
                        appId + "_supplierstatistic");
            }
            // 供应商邀请表
            final DynamicObject[] invitationDataArray = BusinessDataServiceHelper.load(appid + "_invitation",
                    "id, status, releasestatus", new QFilter[] { new QFilter("bidproject", "=", projectId),
                            new QFilter("status", "!=", "X") });
            // The filter already leaves out invitations whose status is X, so only live
            // invitations are voided here and have their release status cleared.
            for (final DynamicObject invitationData : invitationDataArray) {
                invitationData.set("status", "X");
                // 发布状态置空
                invitationData.set("releasestatus", null);
            }
            // Runs even when nothing matched, saving an empty array.
            SaveServiceHelper.save(invitationDataArray);
            
            // 标底单据作废
            this.bidBottomMakeService.saveBidBottomMakeInvalidStatus(projectId,
                    appId);
            // Bid-opening expert records are voided only for projects that have the bidopen flag
            // set.
            Boolean isBidOpen = bidProject.getBoolean("bidopen");
            if (isBidOpen) {
                // 投标开标作废
                this.bidOpenService.invalidProficients(projectId);
            }
            // 定标管理表
            this.bidDecisionService.invalidBidDecision(projectId,
                    appId + "_supplierstatistic");
            // 招投标项目信息表
            this.projectService.saveProjectInvalidStatus(projectId.toString());
            
            // 回复提问单
            this.recoService.saveRecoInvalidStatus(projectId);
            // 在线评标表
            this.onlineBidEvalService.saveOnlineBidEvalInvalidStatus(projectId);
            // Collects the IDs here so the batch steps after the loop can cover every cancelled
            // project in one query per entity.
            bidProjectIDSet.add(projectId);
            bidProjectIdStrList.add(projectId.toString());
            
            questionClarifyService.setProjectClarifyDataInvalid(projectId);
            //退标信息表数据同步变更
            final DynamicObject[] rebackbid = BusinessDataServiceHelper.load(appid + "_rebackbid",
                    "billstatus", new QFilter[] { new QFilter("bidproject", "=", projectId)});
            // Guards against a null or empty result before the withdrawal records are marked X and
            // saved.
            if(rebackbid !=null && rebackbid .length > 0){
                for (final DynamicObject reback : rebackbid) {
                    reback.set("billstatus", "X");
                }
                SaveServiceHelper.save(rebackbid);
            }
            
            //议价邀请单作废
            final DynamicObject[] negotiates = BusinessDataServiceHelper.load(appid +"_negotiate_invite", "status", new QFilter[] {new QFilter("bidproject","=",projectId)});
            // Negotiation invitations of the project are voided with the same null-and-empty guard
            // as the withdrawal records.
            if(negotiates != null && negotiates.length>0){
                for(DynamicObject negotiate:negotiates) {
                    negotiate.set("status", "X");
                }
                SaveServiceHelper.save(negotiates);
            }
        }
        // One batch save covers every abort-repair record built in the loop, and it is skipped
        // when there are none.
        if (abortList.size() > 0) {
            SaveServiceHelper.save(abortList.toArray(new DynamicObject[0]));
        }
        
        final DynamicObject[] myTenderArr = BusinessDataServiceHelper.load("ten_mytender",
                "tenderstatus,statusbeforefailure",
                new QFilter[] { new QFilter("bidproject", "in", bidProjectIDSet) });
        // The current tender status is copied into statusbeforefailure before it is overwritten
        // with FAILURE, so the earlier value stays on record.
        for (final DynamicObject myTender : myTenderArr) {
            myTender.set("statusbeforefailure", myTender.get("tenderstatus"));
            myTender.set("tenderstatus", MyTenderStatus.FAILURE);
        }
        SaveServiceHelper.update(myTenderArr);
        //公告
        final DynamicObject[] announcementColl = BusinessDataServiceHelper.load("bid_project_announcement", "status,billstatus", 
                new QFilter[]{new QFilter("bidproject", "in", bidProjectIdStrList)});
        // Announcements are matched by string project IDs; each one is set to status C and bill
        // status X.
        for (final DynamicObject announcement : announcementColl)
        {
            announcement.set("status", "C");
            announcement.set("billstatus", "X");
        }
        SaveServiceHelper.save(announcementColl);
       //邀请单 
        final DynamicObject[] invitationColl = BusinessDataServiceHelper.load("bid_invitation", 
                "enable,supplierentry,supplierentry.invitationstatus", new QFilter[]{new QFilter("bidproject", "in", bidProjectIDSet)});
        // Each invitation is disabled by setting enable to "2", and every supplier row under it is
        // marked NULLIFY.
        for (final DynamicObject invitation : invitationColl)
        {
            invitation.set("enable", "2");
            final DynamicObjectCollection supplierentry = invitation.getDynamicObjectCollection("supplierentry");
            for (final DynamicObject supplierRow : supplierentry)
            {
                supplierRow.set("invitationstatus", "NULLIFY");
            }
        }
        SaveServiceHelper.save(invitationColl);
        //多轮次问题澄清单
        final DynamicObject[] multiquestclarifys = BusinessDataServiceHelper
                .load(appId + "_multiquestclarify", "id,billstatus,publicstatis",
                        new QFilter[] { new QFilter("bidproject", "in", bidProjectIDSet) });
        // Multi-round clarification bills use the code INVALID for their void state rather than X.
        for (final DynamicObject multiquestclarify : multiquestclarifys) {
            multiquestclarify.set("billstatus", "INVALID");
        }
        SaveServiceHelper.update(multiquestclarifys);

        String table = "";
        // The query-letter entity depends on the bill's app: "rebm" uses rebm_query_letters_inh,
        // and any other app uses bid_query_letters.
        if (appId.equals("rebm")) {
            table = "rebm_query_letters_inh";
        } else {
            table = "bid_query_letters";
        }

        //答疑函作废
        final DynamicObject[] letters = BusinessDataServiceHelper
                .load(table, "id,status", new QFilter[] { new QFilter("bidproject", "in", bidProjectIDSet) });
        if (letters != null && letters.length > 0) {
            for (DynamicObject letter : letters) {
                letter.set("status", "X");
            }
            SaveServiceHelper.update(letters);
        }

        //专家抽取单
        final DynamicObject[] extracts = BusinessDataServiceHelper.load(appId + "_proficient_extract", "id",
                new QFilter[] { new QFilter("bidprojectname", "in", bidProjectIDSet) });
        if (extracts != null && extracts.length > 0) {
            //专家抽取单ID
            Set<Long> extractIds = Arrays.stream(extracts).map(d -> {
                return Long.parseLong(d.getPkValue().toString());
            }).collect(Collectors.toSet());
            //专家邀请汇总表
            final DynamicObject[] bidassinvitesums = BusinessDataServiceHelper.load(appId + "_bidassinvitesum",
                    "id,billstatus", new QFilter[] { new QFilter("linkexpertextract", "in", extractIds),
                            new QFilter("billstatus", "!=", "XX") });
            if (bidassinvitesums != null && bidassinvitesums.length > 0) {
                for (DynamicObject bidassinvitesumData : bidassinvitesums) {
                    bidassinvitesumData.set("billstatus", "X");
                }
                SaveServiceHelper.update(bidassinvitesums);
            }
        }
        //专家抽取邀请函
        final DynamicObject[] bidassinvites = BusinessDataServiceHelper.load(appId + "_bidassinvite", "id,billstatus",
                new QFilter[] { new QFilter("name", "in", bidProjectIDSet),
                        new QFilter("billstatus", "!=", "XX") });
        if (bidassinvites != null && bidassinvites.length > 0) {
            for (DynamicObject bidassinviteData : bidassinvites) {
                bidassinviteData.set("billstatus", "X");
            }
            SaveServiceHelper.update(bidassinvites);
        }

    }
    
    /**
     * Builds a new, unsaved record of the app's abored_repair entity for the project. All three
     * local flags start as false, the creator is the current user, the bill status is B and
     * isfromcancle is true. BidAbortiveUtil then fills in the downstream-bill entries, and the
     * caller is responsible for saving the record.
     */
    protected DynamicObject syncDataToAbort(Long projectId, String appid) {
        final DynamicObject abort = new DynamicObject(MetadataServiceHelper.getDataEntityType(appid + "_" + "abored_repair"));
        abort.set("bidproject", projectId);
        //先设置本地默认标识。
        abort.set("displayflag", Boolean.FALSE); //交互标识
        abort.set("deletedataflag", Boolean.FALSE); // 删除标识
        abort.set("recoverflag", Boolean.FALSE); //联动删除显示标识
        abort.set("creator", RequestContext.get().getCurrUserId()); //创建人
        abort.set("billstatus", "B"); //单据状态
        abort.set("isfromcancle", Boolean.TRUE); //是否由作废产生
        // 填充下游单据分录数据
        BidAbortiveUtil.fillEntryDownLoadBillsData(projectId, appid, abort);
        return abort;
    }
    
    /**
     * Does nothing unless the app's "enable" system parameter is set at the root org. Recipients
     * come from the project's published bid bill, the one with bill status P, if it exists.
     * Otherwise they come from the first supplier-invitation record. The admin users of every
     * supplier found are then added to the recipients.
     */
    private void sendMessage(String key, Long projectId,String appId) {
        
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
        if(!enable){
            return;
        }
        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(appId + "_bidpublish",
                "bidsection,sectionname,supplier,projectpartner",
                new QFilter[] { new QFilter("bidproject.id", "=", projectId), new QFilter("billstatus", "=", "P") });
        Set<Long> receiveUserIds = new HashSet<Long>();
        Set<Long> supplierIds = new HashSet<>();
        // For the published bill, each supplier row in each section adds its supplier, and its
        // project partner as a recipient when one is set.
        if (bidPublish != null) {
            DynamicObjectCollection bidSection = bidPublish.getDynamicObjectCollection("bidsection");
            for (DynamicObject sectionEntry : bidSection) {
                DynamicObjectCollection supplierentry = sectionEntry.getDynamicObjectCollection("supplierentry");
                for (DynamicObject entry : supplierentry) {
                    long supplierId = (Long) entry.getDynamicObject("supplier").getPkValue();
                    supplierIds.add(supplierId);
                    DynamicObject projectPartner = entry.getDynamicObject("projectpartner");
                    if (projectPartner != null) {
                        receiveUserIds.add((Long) projectPartner.getPkValue());
                    }
                }
            }
        }else {
            final DynamicObject[] supplierInvation = BusinessDataServiceHelper.load(appId + "_supplierinvitation",
                    "id,bidproject,bidproject.bidmode,bidsection,bidsection.supplierentry,bidenrollsection,supplierentry.supplier,supplierentry.isrecommend,supplierentry.projectpartner,"
                            + ",bidenrollsection.supplierenrollentry,supplierenrollentry.enrollsupplier,supplierenrollentry.baoprojectpartner", new QFilter[] { new QFilter("bidproject.id", "=", projectId)});
            if (supplierInvation != null && supplierInvation.length > 0) {
                // Only the first matching supplier-invitation record is read, even when the filter
                // returns several.
                DynamicObject supplierInvate = supplierInvation[0];
                DynamicObjectCollection bidSectionColl = supplierInvate.getDynamicObjectCollection("bidsection");
                DynamicObjectCollection bidEnrollSectionColl = supplierInvate.getDynamicObjectCollection("bidenrollsection");
                // Enrollment sections are read first; rows without an enrolled supplier are
                // skipped, and baoprojectpartner supplies the partner recipient.
                if (!bidEnrollSectionColl.isEmpty()) {
                    for(int i=0; i<bidEnrollSectionColl.size() ; i++ ) {
                        DynamicObject bidSection = bidEnrollSectionColl.get(i);
                        for(DynamicObject item:bidSection.getDynamicObjectCollection("supplierenrollentry")) {
                            DynamicObject supplier = item.getDynamicObject("enrollsupplier");
                            if(supplier == null) {
                                continue;
                            }
                            supplierIds.add(supplier.getLong("id"));
                            DynamicObject projectPartner = item.getDynamicObject("baoprojectpartner");
                            if (projectPartner != null) {
                                receiveUserIds.add((Long) projectPartner.getPkValue());
                            }
                        }
                    }
                 }
                // Invitation sections are read next in the same way; rows with no supplier are
                // skipped, and projectpartner supplies the partner recipient.
                if (!bidSectionColl.isEmpty()) {
                    for(int i=0; i<bidSectionColl.size() ; i++ ) {
                        for(DynamicObject item:bidSectionColl.get(i).getDynamicObjectCollection("supplierentry")) {
                            DynamicObject supplier = item.getDynamicObject("supplier");
                            if(item.getDynamicObject("supplier") == null) {
                                continue;
                            }
                            supplierIds.add(supplier.getLong("id"));
                            DynamicObject projectPartner = item.getDynamicObject("projectpartner");
                            if (projectPartner != null) {
                                receiveUserIds.add((Long) projectPartner.getPkValue());
                            }
                        }
                    }
                 }
                
            }
        }
        
        // The sets merge supplier admins with partners, so a user who is both receives only one
        // message.
        Set<Long> supplierAdminIds = getReceiveUserIds(supplierIds, appId);
        receiveUserIds.addAll(supplierAdminIds);
        // Title and content are left null. The template scene bid_invalid is also used to look up
        // the notify channels, and the message is sent only when at least one recipient exists.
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
        String notifyTypes = MessageChannelUtil.getNotifyType("bid_invalid", "bid_project");
        if (!receiveUserIds.isEmpty()) {
            MessageCenterHelper.sendMessagesToOpetator(msgParam, false, new ArrayList(receiveUserIds),notifyTypes);
        }
    }
    /**
     * Notifies the project's team members. The user of each row in memberentity is collected,
     * whether or not the row is marked as director, and a message is sent with the bid_invalid_mem
     * template scene. Unlike sendMessage, the send call is made even when the recipient list is
     * empty.
     */
    private void sendMessageToMember(String key, Long projectId,String appId,DynamicObject proObj) {
        final HashSet<DynamicObject> memberSet = new HashSet<DynamicObject>();
        final List<Long> receiveUserIds = new ArrayList<Long>();
        final HashMap<String, Object> msgParam = new HashMap<String, Object>();
        msgParam.put("appId", appId);
        msgParam.put("operation", key);
        msgParam.put("title", null);
        msgParam.put("pkId", projectId);
        msgParam.put("formId", FormTypeConstants.getFormConstant("project", this.getClass()));
        msgParam.put("msgentity", "bid_project");
        msgParam.put("id", projectId);
        msgParam.put("content", null);
        msgParam.put("tplScene", "bid_invalid_mem");
        final DynamicObjectCollection memberColl = proObj.getDynamicObjectCollection("memberentity");
        for (final DynamicObject member : memberColl) {
            memberSet.add(member.getDynamicObject("user"));
            if (member.getBoolean("isdirector")) {
                memberSet.add(member.getDynamicObject("user"));
            }
        }
        if (!memberSet.isEmpty()) {
            // Each collected user contributes its id to the recipient list passed to the message
            // center.
            for (final DynamicObject user : memberSet) {
                receiveUserIds.add(user.getLong("id"));
            }
        }
        String notifyTypes = MessageChannelUtil.getNotifyType("bid_invalid_mem", "bid_project");
        MessageCenterHelper.sendMessagesToOpetator(msgParam, false, receiveUserIds,notifyTypes);
    }
    /**
     * Resolves each supplier to its admin user. The "rebm" app uses listAdminUserIdByResmSupplier
     * and every other app uses listAdminUserIdBySupplier. The results go into a set, so suppliers
     * that share an admin give one ID.
     */
    protected Set<Long> getReceiveUserIds(Set<Long> supplierIds, String appId) {
        Set<Long> receiveUserIds = new HashSet<Long>(20);
        for (Long supplierId : supplierIds) {
            Long adminUserId = null;
            if ("rebm".equals(appId)) {
                adminUserId = SupplierHelper.listAdminUserIdByResmSupplier(supplierId);
                receiveUserIds.add(adminUserId);
            } else {
                adminUserId = SupplierHelper.listAdminUserIdBySupplier(supplierId);
                receiveUserIds.add(adminUserId);
            }
        }
        return receiveUserIds;
    }
    
}
