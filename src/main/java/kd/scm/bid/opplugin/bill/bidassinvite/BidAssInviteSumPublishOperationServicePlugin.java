/*
 * Runs the save, submit, publish and cancel-publish operations of an expert invitation summary
 * bill, keeping it in step with the linked expert extraction bill and the individual invitation
 * bills. Before save or publish it checks the confirmation deadline, and on save it checks that no
 * invited expert is already claimed by another summary. After save or submit it claims the
 * extraction rows by writing this summary's key into their bidassinvite reference, which the other
 * steps read. Publish requires a saved bill and creates one invitation per invite entry. Cancel
 * publish undoes publish unless an expert has answered or bid opening has started.
 */
package kd.scm.bid.opplugin.bill.bidassinvite;

import java.util.Date;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.bidassinvite.BidAssInviteStatusEnum;
import kd.scm.bid.common.enums.bidassinvite.BidAssInviteSumPublishEnum;
import kd.scm.bid.common.enums.bidassinvite.BidAssInviteSureStatusEnum;

import org.apache.commons.lang.StringUtils;

/*发布页面操作的操作插件*/
public class BidAssInviteSumPublishOperationServicePlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("name");
        e.getFieldKeys().add("invitecontent_entry");
        e.getFieldKeys().add("inviteexpert");
        e.getFieldKeys().add("linkexpertextract");
        e.getFieldKeys().add("surefinishtime");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] bidAssInviteSumInfos = e.getDataEntities();
        // Runs for both publish and save. A missing deadline passes. A deadline earlier than the
        // current time, such as one an hour ago, throws and stops the whole batch.
        if(StringUtils.equals("publish",key)|| StringUtils.equals("save",key)) {
            for(DynamicObject bidAssInviteSumInfo:bidAssInviteSumInfos) {
                Date sureFinisTime=bidAssInviteSumInfo.getDate("surefinishtime");
                Date nowDate=new Date();
                if(sureFinisTime!=null && sureFinisTime.before(nowDate)){
                    throw new KDBizException(ResManager.loadKDString("'邀请函截止确认时间'不能早于当前系统时间！", "BidAssInviteSumPublishOperationServicePlugin_5", "scm-bid-opplugin", new Object[0]));
                }
            }
        }
        // Save-only conflict check. Each invited expert is matched by id to the extraction rows. A
        // matched row whose bidassinvite points to a different summary throws. A row that points
        // to nothing, or to this same summary, passes, so saving the same summary again still
        // succeeds.
        if(StringUtils.equals("save",key)){
            String extractKey = FormTypeConstants.getFormConstant("proficient_extract", this.getClass());
            for(DynamicObject bidAssInviteSumInfo:bidAssInviteSumInfos){
                DynamicObject expertExtract=bidAssInviteSumInfo.getDynamicObject("linkexpertextract");
                DynamicObjectCollection expertDOC = bidAssInviteSumInfo.getDynamicObjectCollection("invitecontent_entry");
                if(expertExtract!=null){
                    // Reloads the extraction bill by primary key so its extractionresults entry is
                    // fully available.
                    expertExtract=BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(),extractKey);
                    DynamicObjectCollection extracResults_DOC = expertExtract.getDynamicObjectCollection("extractionresults");
                    for(DynamicObject expertDO:expertDOC){
                        DynamicObject invitedExpert = expertDO.getDynamicObject("inviteexpert");
                        for(DynamicObject extracResults_DO:extracResults_DOC){
                            DynamicObject extractedExpert = extracResults_DO.getDynamicObject("proficient");
                            // Ids are compared through their string form, so expert 1001 on both
                            // sides counts as a match.
                            if (StringUtils.equals(String.valueOf(extractedExpert.getLong("id")), String.valueOf(invitedExpert.getLong("id")))) {
                                DynamicObject bidassinvite = extracResults_DO.getDynamicObject("bidassinvite");
                                // The id compared is that of the summary being saved, so the row's
                                // reference is read as a summary key, not an invitation key.
                                if(bidassinvite!=null &&
                                       !StringUtils.equals(String.valueOf(bidAssInviteSumInfo.getLong("id")),String.valueOf(bidassinvite.getLong("id")))){
                                    throw new KDBizException(ResManager.loadKDString("相关评标专家已被其他单据保存！" , "BidAssInviteSumPublishOperationServicePlugin_4",
                                            "scm-bid-opplugin", new Object[0]));
                                }
                            }
                        }
                    }
                }
            }

        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] bidAssInviteSumInfos = e.getDataEntities();
        String bidAssInviteKey=FormTypeConstants.getFormConstant("bidassinvite", this.getClass());
        String bidAssInviteSumKey=FormTypeConstants.getFormConstant("bidassinvitesum", this.getClass());
        String extractKey = FormTypeConstants.getFormConstant("proficient_extract", this.getClass());
        String bidopenKey=FormTypeConstants.getFormConstant("bidopen", this.getClass());
        if(StringUtils.equals("publish",key)){
            ORM orm = ORM.create();
            for (int i = 0; i < bidAssInviteSumInfos.length; i++) {
                DynamicObject bidAssInviteSumInfo = bidAssInviteSumInfos[i];
                String billKey = bidAssInviteSumInfo.getDataEntityType().getName();
                Long id=(Long)bidAssInviteSumInfo.getPkValue();
                // An unsaved bill has no key, or a key of 0, and is rejected, so a bill must be
                // saved before it can be published.
                if(id==null || id==0){
                    throw new KDBizException(ResManager.loadKDString("请先保存数据！", "BidAssInviteSumPublishOperationServicePlugin_3", "scm-bid-opplugin", new Object[0]));
                }
                // Reloads the whole bill through its own entity type name, so org, name and the
                // entry contents are present whichever fields were prepared.
                bidAssInviteSumInfo = BusinessDataServiceHelper.loadSingle(bidAssInviteSumInfo.getLong("id"), billKey);
                Date sureFinishTime=bidAssInviteSumInfo.getDate("surefinishtime");
                DynamicObject expertExtract = bidAssInviteSumInfo.getDynamicObject("linkexpertextract");
                // Follows the summary to the extraction bill and then to the bid open bill. A
                // missing link leaves null at that step, and the fields taken from it are simply
                // left unset.
                expertExtract=expertExtract!=null? BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(),extractKey):null;
                DynamicObject bidOpenName=expertExtract!=null?expertExtract.getDynamicObject("bidopenname"):null;
                // Only the date, place and project fields are loaded from the bid open bill.
                bidOpenName=bidOpenName!=null? BusinessDataServiceHelper.loadSingle(bidOpenName.getPkValue(),bidopenKey,"bidopenevaluateddate,bidopenevaluatedplace,bidproject"):null;
                DynamicObjectCollection inviteEntry = bidAssInviteSumInfo.getDynamicObjectCollection("invitecontent_entry");
                // Creates one invitation bill per entry. For example, three entries give three
                // invitations, each with a fresh id from ID.genLongId, all pointing back to this
                // summary.
                for(DynamicObject inviteEntryInfo:inviteEntry) {
                    DynamicObject bidAssInvite = new DynamicObject(EntityMetadataCache.getDataEntityType(bidAssInviteKey));
                    long genLongId = ID.genLongId();
                    bidAssInvite.set("id", genLongId);
                    bidAssInvite.set("titlename",bidAssInviteSumInfo.get("name"));
                    // A new invitation starts in status C with its confirmation status set to
                    // awaiting confirmation.
                    bidAssInvite.set("billstatus",BidAssInviteStatusEnum.C.getValue());
                    bidAssInvite.set("publishtime",new Date());
                    bidAssInvite.set("surefinishtime",sureFinishTime);
                    bidAssInvite.set("bidassinvitesum",bidAssInviteSumInfo);
                    bidAssInvite.set("templatecontent",inviteEntryInfo.get("invitecontent"));
                    bidAssInvite.set("templatecontent_tag",inviteEntryInfo.get("invitecontent_tag"));
                    bidAssInvite.set("expertid",inviteEntryInfo.get("inviteexpert"));
                    bidAssInvite.set("org",bidAssInviteSumInfo.get("org"));
                    //待确认
                    bidAssInvite.set("surestatus", BidAssInviteSureStatusEnum.StaySure.getValue());
                    bidAssInvite.set("entitytypeid",bidAssInviteKey);
                    if(bidOpenName!=null){
                        bidAssInvite.set("startbidtime",bidOpenName.get("bidopenevaluateddate"));
                        bidAssInvite.set("startbidplace",bidOpenName.get("bidopenevaluatedplace"));
                    }
                    if(expertExtract!=null){
                        // The invitation's name holds the bid project object from the extraction
                        // bill, and billno is copied from that project when one is set.
                        DynamicObject bidProject =(DynamicObject)expertExtract.get("bidprojectname");
                        bidAssInvite.set("name",bidProject);
                        if(bidProject!=null){
                            bidAssInvite.set("billno",bidProject.get("billno"));
                        }
                    }
                    OperateOption option = OperateOption.create();
                    // Passes the flag isCreate with the value "true" in the operation option, so
                    // that plugins of the invitation's save operation can read it.
                    option.setVariableValue("isCreate", String.valueOf(true));
                    // Saves through the invitation's own save operation, not by a direct write, so
                    // that operation's validation and plugins take part.
                    OperationResult result = OperationServiceHelper.executeOperate("save", bidAssInviteKey, new DynamicObject[]{bidAssInvite}, option);
                    if (!result.isSuccess()) {
                        // Error precedence: the first validation error is used, then the first
                        // general error, and finally the result's overall message.
                        if (result.getValidateResult().getValidateErrors().size() > 0) {
                            throw new KDBizException(((OperateErrorInfo) result.getValidateResult()
                                    .getValidateErrors().get(0).getAllErrorInfo().get(0)).getMessage());
                        }
                        if (result.getAllErrorInfo().size() > 0) {
                            throw new KDBizException(result.getAllErrorInfo().get(0).getMessage());
                        }
                        throw new KDBizException(result.getMessage());
                    }
                }

                // Reached only when every invitation for this summary saved successfully. The
                // summary is then stamped published and saved directly.
                bidAssInviteSumInfo.set("issuetime", new Date());
                bidAssInviteSumInfo.set("publishstatus", BidAssInviteSumPublishEnum.publish.getValue());
                SaveServiceHelper.save(new DynamicObject[]{bidAssInviteSumInfo});
                // Only extraction rows whose bidassinvite equals this summary's id are moved to
                // awaiting confirmation. Rows claimed by other summaries stay as they are.
                if(expertExtract!=null) {
                    DynamicObjectCollection extResults_DOC = expertExtract.getDynamicObjectCollection("extractionresults");
                    for(DynamicObject extResults_DO:extResults_DOC) {
                        DynamicObject bidAssInvite = extResults_DO.getDynamicObject("bidassinvite");
                        if (bidAssInvite != null && StringUtils.equals(bidAssInviteSumInfo.get("id").toString(), bidAssInvite.get("id").toString())) {
                            extResults_DO.set("bidevaluationinvite",BidAssInviteSureStatusEnum.StaySure.getValue());
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[]{expertExtract});
                }

            }
        }

        // Cancel publish: the checks come first and the deletion comes after, so a blocked cancel
        // leaves the invitations and the summary unchanged.
        if(StringUtils.equals("cancelpublish",key)) {
            for (int i = 0; i < bidAssInviteSumInfos.length; i++) {
                DynamicObject bidAssInviteSumInfo = bidAssInviteSumInfos[i];
                bidAssInviteSumInfo = BusinessDataServiceHelper.loadSingle(bidAssInviteSumInfo.getPkValue(), bidAssInviteSumKey);
                // This filter is reused below to delete the invitations.
                QFilter qFilter=new QFilter("bidassinvitesum","=",bidAssInviteSumInfo.getPkValue());
                QFilter sureStatusFilter=new QFilter("surestatus","=",BidAssInviteSureStatusEnum.Sure.getValue());
                // The two status conditions are joined by OR, and the filter array combines them
                // with the summary filter by AND. A single confirmed or avoided invitation is
                // enough to block cancellation.
                sureStatusFilter.or("surestatus","=",BidAssInviteSureStatusEnum.SureAvoid.getValue());
                DynamicObjectCollection bidAssInvite_DOC = QueryServiceHelper.query(bidAssInviteKey, "*", new QFilter[]{qFilter, sureStatusFilter});
                if(bidAssInvite_DOC.size()>0){
                    throw new KDBizException(ResManager.loadKDString("已有专家确认参加或者确认回避，不可撤销发布！", "BidAssInviteSumPublishOperationServicePlugin_0", "scm-bid-opplugin", new Object[0]));
                }

                DynamicObject expertExtract = bidAssInviteSumInfo.getDynamicObject("linkexpertextract");
                if(expertExtract!=null){
                    // Loads only bidopenname, which is enough to reach the bid open bill.
                    expertExtract=BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(),extractKey,"bidopenname");
                    DynamicObject bidOpen=expertExtract.getDynamicObject("bidopenname");
                    if(bidOpen!=null){
                        String bidOpenKey = bidOpen.getDataEntityType().getName();
                        // The bid open bill is reloaded through its own entity type with only
                        // billstatus. Status O or P, which the message calls opened or being
                        // opened, blocks cancellation.
                        bidOpen=BusinessDataServiceHelper.loadSingle(bidOpen.getPkValue(), bidOpenKey,"billstatus");
                        String status = bidOpen.getString("billstatus");
                        if(StringUtils.equals(status,"O")||StringUtils.equals(status,"P")){
                            throw new KDBizException(ResManager.loadKDString("开标单是已开标或开标中状态不可撤销发布！", "BidAssInviteSumPublishOperationServicePlugin_1", "scm-bid-opplugin", new Object[0]));
                        }
                    }
                }
                // Resets the publish state, and issuetime is cleared with an empty string.
                bidAssInviteSumInfo.set("publishstatus", BidAssInviteSumPublishEnum.noPublish.getValue());
                bidAssInviteSumInfo.set("issuetime", "");
                SaveServiceHelper.save(new DynamicObject[]{bidAssInviteSumInfo});
                // 根据字段qFilter 获取相关的数据，删除对应的邀请函
                DeleteServiceHelper.delete(bidAssInviteKey,qFilter.toArray());
                DynamicObject expertExtract1 = bidAssInviteSumInfo.getDynamicObject("linkexpertextract");
                if(expertExtract1!=null) {
                    // Loaded again in full, because the earlier load carried only bidopenname and
                    // the extractionresults rows are needed here.
                    expertExtract1=BusinessDataServiceHelper.loadSingle(expertExtract1.getPkValue(),extractKey);
                    DynamicObjectCollection extResults_DOC = expertExtract1.getDynamicObjectCollection("extractionresults");
                    for(DynamicObject extResults_DO:extResults_DOC) {
                        DynamicObject bidAssInvite = extResults_DO.getDynamicObject("bidassinvite");
                        if(bidAssInvite!=null) {
                            if (StringUtils.equals(bidAssInviteSumInfo.get("id").toString(),bidAssInvite.get("id").toString())) {
                                // Rows of this summary get the value "0", reversing the
                                // awaiting-confirmation mark that publish set.
                                extResults_DO.set("bidevaluationinvite", "0");
                            }
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[]{expertExtract1});
                }
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        String extractKey = FormTypeConstants.getFormConstant("proficient_extract", this.getClass());
        if (StringUtils.equals(operationKey, "save") || StringUtils.equals(operationKey, "submit")) {
            for (DynamicObject bidInviteSum : dataEntities) {
                // 选择的评标专家
                DynamicObject expertExtract = bidInviteSum.getDynamicObject("linkexpertextract");
                if (expertExtract != null) {
                    expertExtract = BusinessDataServiceHelper.loadSingle(expertExtract.getPkValue(), extractKey);
                    // 获取分录
                    DynamicObjectCollection expertExtract_DOC = expertExtract.getDynamicObjectCollection("extractionresults");
                    for (DynamicObject expertExtract_DO : expertExtract_DOC) {
                        // Every unlinked row is claimed by this summary, not only rows of the
                        // experts it invites. A later save of another summary that invites one of
                        // those experts then fails the conflict check.
                        if(expertExtract_DO.getDynamicObject("bidassinvite")==null){
                            expertExtract_DO.set("bidassinvite", bidInviteSum.getPkValue());
                        }
                    }
                    SaveServiceHelper.save(new DynamicObject[]{expertExtract});
                }
            }
        }
    }
}
