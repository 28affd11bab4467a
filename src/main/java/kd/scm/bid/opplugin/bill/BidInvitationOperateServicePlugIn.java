/*
 * Runs the server side of the invitation bill's operations. A validator gates save, submit,
 * submitaudit, send and unsend; beginOperationTransaction then sets release fields by operation
 * key. Send and unsend also push invitation state to the linked supplier invitation and bid
 * project. Each path first derives an app prefix from the bid project's entitytypeid and uses it
 * to build the form ids to load. On send, partners are copied from the supplier invitation,
 * matching supplier rows on both linked bills are marked UNCONFIRM, the invitation is saved and a
 * message goes out from one of two paths; unsend moves those rows back to UNSEND.
 */
package kd.scm.bid.opplugin.bill;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.ReWfUtil;
import kd.scm.bid.common.util.SupplierHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.SendMessageUtil;

/**
 * 邀请函操作服务端插件类
 */
public class BidInvitationOperateServicePlugIn extends AbstractOperationServicePlugIn {


    /**
     * 招标项目service
     */
    protected IBidProjectService projectService = new BidProjectServiceImpl();
    /**
     * 直接邀标service
     */
    protected ISupplierInvitationService supplierInvitationService = new SupplierInvitationServiceImpl();
    /**
     * Passed as the operation key to updateSupplierInvitation and updateBidProject, which hand it
     * on to SendMessageUtil.
     */
    private static final String SEND = "send";
    private static final String UN_SEND = "unsend";
    private static final String SUBMIT_AUDIT = "submitaudit";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 把需要用到的数据先加载进来，否则onAddValidators方法里面取不到值
        e.getFieldKeys().add("supplierentry");// 供应商分录
        e.getFieldKeys().add("supplierentry.supplier");// 供应商分录-邀请供应商
        e.getFieldKeys().add("supplierentry.invitationstatus");// 供应商分录-邀请状态
        e.getFieldKeys().add("supplierentry.projectpartner");// 供应商分录-项目伙伴
        e.getFieldKeys().add("bidproject");// 招标项目
        e.getFieldKeys().add("supplierinvitation");// 直接邀标
        // deadlinedate is read by the validator's deadline check, while releaseuser, releasestatus
        // and publishdate are written by send and unSend.
        e.getFieldKeys().add("deadlinedate");
        e.getFieldKeys().add("releaseuser");
        e.getFieldKeys().add("releasestatus");
        e.getFieldKeys().add("publishdate");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // All field changes for the operation are made on each entity before
        // super.beginOperationTransaction is called; send and unsend also load and write the
        // supplier invitation and project from here.
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject data : dataEntities) {
            // 是否启用
            if ("save".equals(key)) {
                // Every save sets enable to 1, whatever its value was.
                data.set("enable", 1L);
            } else if ("unaudit".equals(key)) {
                // Unaudit sets status back to "A" and clears releasestatus, so an unaudited bill
                // has no release state at all.
                data.set("status", "A");
                data.set("releasestatus", null);
            } else if ("audit".equals(key)) {
                // Audit and submitaudit both set releasestatus to "U", the same value unSend uses
                // for unpublished, so auditing alone never publishes the bill.
                data.set("releasestatus", "U");
            } else if ("submitaudit".equals(key)) {
                data.set("releasestatus", "U");
            } else if ("send".equals(key)) {
                // Send changes this entity and also updates and saves the supplier invitation and
                // bid project.
                send(data);
            } else if ("unsend".equals(key)) {
                // Unsend reverses send on this entity and on the linked supplier invitation and
                // project.
                unSend(data);
            }
        }

        super.beginOperationTransaction(e);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Logs the key, number and supplier row count of each bill after the transaction; for
        // example, a send on a bill with 3 supplier rows logs send, its number and 3.
        for (DynamicObject object : dataEntities) {
            BizLog.log(String.format(ResManager.loadKDString("邀请函调试@%1$s@%2$s@%3$s。", "BidInvitationOperateServicePlugIn_20", "scm-bid-opplugin", new Object[0]),
                    key, object.getString("number"), object.getDynamicObjectCollection("supplierentry").size()));
        }

    }

    /**
     *  发布
     * @param invitationData 邀请函表头
     */
    public void send(DynamicObject invitationData) {

        // The release status, user and time are set before the linked bills are touched, so they
        // are part of the invitation saved at the end of this method.
        invitationData.set("releasestatus", "P");// 发布状态，已发布
        // 发布人
        invitationData.set("releaseuser", RequestContext.get().getUserId());

        // 发布时间
        invitationData.set("publishdate", new Date());

        // 供应商分录
        DynamicObjectCollection supplierEntryCol = invitationData.getDynamicObjectCollection("supplierentry");
        // Every row on the invitation is reset to UNCONFIRM, including rows whose receipt was
        // already recorded.
        for (DynamicObject supplierEntry : supplierEntryCol) {
            supplierEntry.set("invitationstatus", "UNCONFIRM");// 邀请函回执
        }

        // 直接邀标
        DynamicObject invitationSupplierInvitation = invitationData.getDynamicObject("supplierInvitation");

        // Stays null when the invitation has no direct supplier invitation; the supplier
        // invitation is then found through the bid project instead.
        Object supplierInvitationId = null;

        if (invitationSupplierInvitation != null) {
            supplierInvitationId = invitationSupplierInvitation.getPkValue();
        }
        // 招标项目
        Object bidProjectId = invitationData.getDynamicObject("bidproject").getPkValue();
        DynamicObject bidProject=BusinessDataServiceHelper.loadSingle(bidProjectId,"bid_project","entitytypeid");
        // The text before the first underscore is the app prefix; an entitytypeid of rebm_project
        // gives rebm, so the loads below use rebm_supplierinvitation and rebm_project.
        String appId = bidProject.getString("entitytypeid").split("_")[0];
        // Decides who sends the message: true lets updateSupplierInvitation send it, subject to
        // the enable parameter, false lets updateBidProject send it by project.
        boolean isFromSupInv = true; // 是否选择了直接委托的数据
        DynamicObject supplierInvitation;
        if (null == supplierInvitationId) {
            // Looked up by the bid project filter; if nothing matches, the result is null and the
            // partner copy and supplier invitation update below are skipped.
            supplierInvitation = BusinessDataServiceHelper.loadSingle(appId + "_supplierinvitation",
                    "id,bidsection,supplierentry,supplierentry.supplier,supplierentry.invitationstatus,supplierentry.invitation," +
                            "supplierentry.isrecommend,supplierentry.projectpartner",
                    new QFilter[]{new QFilter("bidproject", "=", bidProjectId)});
            isFromSupInv = false;
        } else {
            // Loaded by the linked id with the same field list as the lookup by project, which
            // includes the partner field updatePartUser reads.
            supplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitationId, appId +"_supplierinvitation",
                    "id,bidsection,supplierentry,supplierentry.supplier,supplierentry.invitationstatus,supplierentry.invitation," +
                            "supplierentry.isrecommend,supplierentry.projectpartner");
        }
        // Partners must be copied before the invitation is saved so the saved rows carry the
        // partner taken from the supplier invitation. A project without a supplier invitation
        // leaves both steps out.
        if (supplierInvitation != null) {
            this.updatePartUser(supplierInvitation,invitationData);
            //更新供应商邀标表
            this.updateSupplierInvitation(appId, SEND, supplierInvitation, invitationData,isFromSupInv);
        }

        //更新招标项目表以及发送消息
        this.updateBidProject(appId, SEND, invitationData, bidProjectId,isFromSupInv);
      // The invitation is saved in the operation's transaction, so it rolls back with the
      // supplier invitation and project when the operation fails; markRollback before rethrowing
      // keeps a failed save from committing.
      try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{invitationData});
            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            }
        }

    }
    
    /**
     * Copies project partners from the supplier invitation's section rows onto the invitation's
     * supplier rows, keyed by the supplier's primary key.
     */
    public void updatePartUser(DynamicObject supplierInvitation,DynamicObject invitationData) {
        // Maps supplier primary key text to that supplier's partner.
        Map<String, DynamicObject> partUser = new HashMap<String, DynamicObject>();
        DynamicObjectCollection bidrollsection = supplierInvitation.getDynamicObjectCollection("bidsection");
        Iterator<DynamicObject> bidItertor = bidrollsection.iterator();
        while (bidItertor.hasNext()) {
            DynamicObject section = bidItertor.next();
            DynamicObjectCollection supplierentry = section.getDynamicObjectCollection("supplierentry");
            Iterator<DynamicObject> supplierIter = supplierentry.iterator();
            while (supplierIter.hasNext()) {
                DynamicObject row = supplierIter.next();
                DynamicObject parter = row.getDynamicObject("projectpartner");
                DynamicObject supplier = row.getDynamicObject("supplier");
                // Rows missing a supplier or a partner add nothing to the map.
                if (supplier == null || parter == null) {
                    continue;
                }
                // A supplier listed in several sections keeps the partner of the last row read;
                // supplier 101 with partner X in one section and Y in a later one ends with Y.
                partUser.put(supplier.getPkValue().toString(), parter);
            }
        }
        // With no partners found, the invitation rows keep whatever partners they already had.
        if (partUser.size() <= 0) {
            return;
        }
        DynamicObjectCollection supplierentry = invitationData.getDynamicObjectCollection("supplierentry");
        Iterator<DynamicObject> supplierItertor = supplierentry.iterator();
        while (supplierItertor.hasNext()) {
            DynamicObject row = supplierItertor.next();
            // Once the map is not empty, every row is overwritten, so a supplier with no entry in
            // the map gets a null partner even if it had one before.
            String supplerPk = row.getDynamicObject("supplier").getPkValue().toString();
            DynamicObject partner = partUser.get(supplerPk);
            row.set("projectpartner", partner);
        }
    }

    /**
     * 撤销发布
     */
    public void unSend(DynamicObject invitationData) {

        // Clears the release fields that send set: the status goes back to "U", the user to 0 and
        // the time to null.
        invitationData.set("releasestatus", "U");// 发布状态，未发布
        // 发布人
        invitationData.set("releaseuser", 0);
        // 发布时间
        invitationData.set("publishdate", null);
        // Holds the id text of every supplier on the invitation; only rows on the linked bills
        // whose supplier is in this list are reverted.
        List<String> unSendSupplierIdList = new ArrayList<String>();
        DynamicObjectCollection supplierEntryCol = invitationData.getDynamicObjectCollection("supplierentry");
        for (DynamicObject supplierEntry : supplierEntryCol) {
            unSendSupplierIdList.add(supplierEntry.getDynamicObject("supplier").getString("id"));
        }
        // 直接邀标
        DynamicObject invitationSupplierInvitation = invitationData.getDynamicObject("supplierInvitation");

        Object supplierInvitationId = null;
        if (invitationSupplierInvitation != null) {
            supplierInvitationId = invitationSupplierInvitation.getPkValue();
        }
        // 招标项目
        Object bidProjectId = invitationData.getDynamicObject("bidproject").getPkValue();
        DynamicObject tempBidProject=BusinessDataServiceHelper.loadSingle(bidProjectId,"bid_project","entitytypeid");
        String appId = tempBidProject.getString("entitytypeid").split("_")[0];
        DynamicObject supplierInvitation;
        // 若直标没有关联入围则根据招标项目找
        if (null == supplierInvitationId) {
            supplierInvitation = BusinessDataServiceHelper.loadSingle(appId + "_supplierinvitation",
                    "id,bidsection,bidsection.supplierentry,supplierentry.supplier,supplierentry.invitationstatus,supplierentry.invitation," +
                            "supplierentry.isrecommend",
                    new QFilter[]{new QFilter("bidproject", "=", bidProjectId)});
        } else {
            // Loaded by id with no field list, so every field of the supplier invitation is
            // available.
            supplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitationId, appId +"_supplierinvitation");
        }
        // 更新邀标中数据
        DynamicObjectCollection bidSectionCollection = supplierInvitation.getDynamicObjectCollection("bidsection");
        // Reverses updateSupplierInvitation for matching rows: status UNSEND, invitation link set
        // to 0 and isrecommend set back to true.
        for (DynamicObject bidSection : bidSectionCollection) {
            DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                String supplierId = supplierEntry.getDynamicObject("supplier").getString("id");
                if (unSendSupplierIdList.contains(supplierId)) {
                    supplierEntry.set("invitationstatus", "UNSEND");// 未发送
                    supplierEntry.set("invitation", 0);// 邀请函
                    supplierEntry.set("isrecommend", Boolean.TRUE);// 是否入围，设置默认为推荐
                }
            }
        }
        // Revoking writes the supplier invitation, project and invitation with plain updates in
        // the operation's transaction.
        SaveServiceHelper.update(supplierInvitation);

        // 更新招标项目中数据
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, appId +"_project");
        // Only invitationstatus is reverted on the project rows; rows with no supplier are
        // skipped.
        DynamicObjectCollection bidSectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
        for (DynamicObject sectionEntry : bidSectionEntryColl) {
            DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier == null) {
                    continue;
                }
                if (unSendSupplierIdList.contains(supplier.getString("id"))) {
                    supplierEntry.set("invitationstatus", "UNSEND");// 未发送
                }
            }
        }
        SaveServiceHelper.update(bidProject);

        // 更新邀请函
        SaveServiceHelper.update(invitationData);
    }

    /**
     * 校验器
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // The validator runs before beginOperationTransaction, so a bill that gets an error here
        // never reaches send or unSend.
        args.addValidator(new Validator4BidInvitation());
    }

    /**
     * 操作校验器类
     */
    private static class Validator4BidInvitation extends AbstractValidator {
        @Override
        public void validate() {
            // Operation keys not handled here, such as audit and unaudit, pass with no checks.
            String key = getOperateKey();
            if ("submitaudit".equals(key)) {
                // The partner check runs first; its errors and those below add up, and the
                // operation is blocked if any are raised.
                this.varifyPartner();

                ExtendedDataEntity[] dataEntities = this.dataEntities;

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // An empty or "0" id marks a bill that has never been saved.
                    String id = dataEntity.getBillPkId().toString();
                    // An id of empty or "0" means the bill was never saved.
                    if (StringUtils.isEmpty(id) || ("0".equals(id))) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("请先保存后再进行提交并审核操作", "BidInvitationOperateServicePlugIn_11", "scm-bid-opplugin", new Object[0]));
                    }
                }
                //校验
                this.varify("submitaudit", ResManager.loadKDString("提交并审核", "BidInvitationOperateServicePlugIn_12", "scm-bid-opplugin", new Object[0]));
                // The workflow check uses only the first bill's project, and its error is attached
                // to the first bill alone.
                DynamicObject bidProject = dataEntities[0].getDataEntity().getDynamicObject("bidproject");
                DynamicObject  tempBidProject =BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project","entitytypeid");
                String formId =tempBidProject.getString("entitytypeid").split("_")[0] +"_invitation";
                // When a workflow process is enabled for the prefixed invitation form, submitaudit
                // is refused.
                if (ReWfUtil.hasEableProcess(formId)) {
                    this.addErrorMessage(dataEntities[0], ResManager.loadKDString("已启用工作流时不允许操作提交并审核按钮", "BidInvitationOperateServicePlugIn_13", "scm-bid-opplugin", new Object[0]));
                }
            }else if (StringUtils.equals("save", key)) {
                // Save and submit check partners before deadlines, send does the reverse; all
                // errors are collected either way.
                this.varifyPartner();
                this.varify(key, ResManager.loadKDString("保存", "BidInvitationOperateServicePlugIn_1", "scm-bid-opplugin", new Object[0]));
            } else if (StringUtils.equals("send", key)) {
                this.varify(key, ResManager.loadKDString("发布", "BidInvitationOperateServicePlugIn_14", "scm-bid-opplugin", new Object[0]));
                this.varifyPartner();
            } else if (StringUtils.equals("submit", key)) {
                this.varifyPartner();
                this.varify(key, ResManager.loadKDString("提交", "BidInvitationOperateServicePlugIn_15", "scm-bid-opplugin", new Object[0]));
            } else if ("unsend".equals(key)) {

                // Reused across bills and cleared at the start of each one, so each bill is
                // checked only against its own suppliers.
                List<String> unSendSupplierIdList = new ArrayList<String>();// 用于存放需要被撤销发布的供应商。
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    unSendSupplierIdList.clear();
                    DynamicObject data = dataEntity.getDataEntity();
                    DynamicObjectCollection invSupplierEntryCol = data.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierEntry : invSupplierEntryCol) {
                        unSendSupplierIdList.add(supplierEntry.getDynamicObject("supplier").getString("id"));
                    }

                    DynamicObject supplierInvitationData = data.getDynamicObject("supplierInvitation");
                    // 招标项目
                    DynamicObject bidProject = data.getDynamicObject("bidproject");
                    // Falls back to 0 when the bill has no project, and that id is still used for
                    // the entitytypeid load.
                    Object bidProjectId = 0L;
                    if (bidProject != null) {
                        bidProjectId = bidProject.getPkValue();
                    }
                    DynamicObject tempBidProject=BusinessDataServiceHelper.loadSingle(bidProjectId, "bid_project","entitytypeid");
                    String appId = tempBidProject.getString("entitytypeid").split("_")[0];
                    // 直接邀标
                    DynamicObject supplierInvitation;
                    if (supplierInvitationData == null) {
                        // The lookup by project leaves out supplier invitations whose billstatus
                        // is XX or X.
                        supplierInvitation = BusinessDataServiceHelper.loadSingle(appId + "_supplierinvitation",
                                "billstatus,bidsection,bidsection.supplierentry,supplierentry.supplier,supplierentry.invitationstatus," +
                                  "supplierentry.invitation",
                                new QFilter[]{new QFilter("bidproject", "=", bidProjectId),
                                              new QFilter("billstatus", "not in", new String[]{"XX", "X"})});
                    } else {
                        supplierInvitation = BusinessDataServiceHelper.loadSingle(supplierInvitationData.getPkValue(),appId +"_supplierinvitation");
                    }
                    // A found supplier invitation is checked for receipts first and then for its
                    // own status; only one error is raised per bill.
                    if (supplierInvitation != null) {
                        String billStatus = supplierInvitation.getString("billstatus");
                        DynamicObjectCollection bidSectionCol = supplierInvitation.getDynamicObjectCollection("bidsection");
                        boolean undoSendFlag = false;
                        for (DynamicObject bidSection : bidSectionCol) {
                            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                            for (DynamicObject supplierEntry : supplierEntryCol) {
                                String invitationStatus = supplierEntry.getString("invitationstatus");
                                String supplierId = supplierEntry.getDynamicObject("supplier").getString("id");
                                if (unSendSupplierIdList.contains(supplierId)) {
                                    // A supplier on this invitation that has already accepted or
                                    // rejected blocks the revoke.
                                    if ("ACCEPTED".equals(invitationStatus) || "REJECTED".equals(invitationStatus)) {
                                        undoSendFlag = true;
                                        // The break ends only the inner loop; the outer loop keeps
                                        // going, but the flag cannot go back to false.
                                        break;
                                    }
                                }
                            }
                        }
                        if (undoSendFlag) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("已有供应商接受或拒绝邀请函，不允许撤销",
                                    "BidInvitationOperateServicePlugIn_16", "scm-bid-opplugin", new Object[0]));
                            // Skips the status check, so a bill blocked by receipts gets only this
                            // error.
                            continue;
                        }

                        // Revoking is allowed only while the supplier invitation is in the SAVE or
                        // DISBEGIN state.
                        if (!BillStatusEnum.SAVE.getVal().equals(billStatus) && !BillStatusEnum.DISBEGIN.getVal().equals(billStatus)) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("入围单据为未开始或暂存状态，才允许撤销发布邀请函",
                                    "BidInvitationOperateServicePlugIn_21", "scm-bid-opplugin", new Object[0]));
                            continue;
                        }

                    } else {
                        // With no supplier invitation found either by link or by project, the
                        // revoke is refused.
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("关联的入围单不存在，不允许撤销", "BidInvitationOperateServicePlugIn_22", "scm-bid-opplugin", new Object[0]));
                    }

                }
            }
        }

        /**
         * Each supplier row without a partner must have a partner admin user, or the bill gets one
         * error per such supplier.
         */
        protected void varifyPartner() {
            DynamicObject bidProject = this.dataEntities[0].getDataEntity().getDynamicObject("bidproject");
            DynamicObject  tempBidProject =BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project","entitytypeid");
            // The app prefix comes from the first bill's project and is used for every bill in the
            // batch.
            String appId = tempBidProject.getString("entitytypeid").split("_")[0];
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                DynamicObjectCollection invSupplierEntryCol = data.getDynamicObjectCollection("supplierentry");
                for (DynamicObject invSupplier : invSupplierEntryCol) {
                    DynamicObject projectpartner = invSupplier.getDynamicObject("projectpartner");
                    // A row that already has a partner needs no lookup.
                    if (projectpartner != null) {
                        continue;
                    }
                    DynamicObject supplier = invSupplier.getDynamicObject("supplier");
                    Long supplierId = supplier.getLong("id");
                    Long adminUserId = null;
                    // 获取供应商bos账号
                    if ("rebm".equals(appId)) {
                        // Under rebm the supplier is first mapped to its system supplier, and that
                        // supplier's id is used to find the admin user.
                        long id=(Long)SupplierHelper.getSysSupByRESMSup(supplierId).getPkValue();
                        adminUserId = SupplierHelper.listAdminUserIdBySupplier(id);
                    } else {
                        adminUserId = SupplierHelper.listAdminUserIdBySupplier(supplierId);
                    }
                    // Both null and 0 count as having no partner user.
                    if (adminUserId == null || adminUserId == 0L) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("%s供应商没有商务伙伴用户，不允许发送邀请函。。", "BidInvitationOperateServicePlugIn_23", "scm-bid-opplugin", new Object[0]),
                                        invSupplier.getDynamicObject("supplier").getString("name")));
                    }
                }
            }

        }

        /**
         * Checks the deadline and, for bills linked to a supplier invitation, that it is still in
         * the SAVE state; operation is the localized name used in the messages.
         */
        protected void varify(String key, String operation) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject data = dataEntity.getDataEntity();
                Date deadlinedate = data.getDate("deadlinedate");
                // 邀请函确认截止时间
                if (deadlinedate == null) {
                    this.addErrorMessage(dataEntity, String.format(
                            ResManager.loadKDString("%s:“邀请函确认截止时间”不能为空。", "BidInvitationOperateServicePlugIn_17", "scm-bid-opplugin", new Object[0]), operation));
                }
                // Every caller in this class passes one of these four keys, so the past-deadline
                // check applies on every call.
                boolean checkDeadLineDateFlag = "save".equals(key) || "send".equals(key) || "submit".equals(key) || "submitaudit".equals(key);
                if (checkDeadLineDateFlag) {
                    if (deadlinedate != null && deadlinedate.compareTo(new Date()) < 0) {
                        this.addErrorMessage(dataEntity,
                                String.format(ResManager.loadKDString("“邀请函确认截止时间”早于当前时间，不能%s邀请函。",
                                        "BidInvitationOperateServicePlugIn_18", "scm-bid-opplugin", new Object[0]), operation));
                        // A bill whose deadline has passed skips the supplier invitation status
                        // check, so it gets the deadline error alone.
                        continue;
                    }
                }

                // 直接邀标
                DynamicObject supplierInvitationData = data.getDynamicObject("supplierInvitation");

                // Only bills with a direct supplier invitation link are checked; bills found
                // through the project are not.
                if (null != supplierInvitationData) {
                    // The form id comes from FormTypeConstants for this validator class, not from
                    // the project's app prefix.
                    String formId=FormTypeConstants.getFormConstant("supplierinvitation",this.getClass());
                    DynamicObject supplierInvitation = QueryServiceHelper.queryOne(formId, "id,billstatus",
                            new QFilter[]{new QFilter("id", "=", supplierInvitationData.getPkValue())});
                    String billStatus = supplierInvitation.getString("billstatus");
                    // Any status other than SAVE is refused; the message says void for INVALID and
                    // "not in SAVE state" for any other value.
                    if (!BillStatusEnum.SAVE.getVal().equals(billStatus)) {
                        String status = ResManager.loadKDString("不是暂存状态", "BidInvitationOperateServicePlugIn_5", "scm-bid-opplugin", new Object[0]);
                        if (BillStatusEnum.INVALID.getVal().equals(billStatus)) {
                            status = ResManager.loadKDString("已作废", "BidInvitationOperateServicePlugIn_6", "scm-bid-opplugin", new Object[0]);
                        }
                        this.addErrorMessage(dataEntity, String.format(
                                ResManager.loadKDString("入围单据%1$s，不能%2$s邀请函。", "BidInvitationOperateServicePlugIn_19", "scm-bid-opplugin", new Object[0]), status, operation));
                    }
                }

            }

        }

    }
    
    /**
     * 更新供应商邀标
     */
    protected void updateSupplierInvitation(String appId, String operateKey, DynamicObject supplierInvitation, 
            DynamicObject invitationData,boolean isFromSupInv) {
        
        // Holds the id text of every supplier on the invitation, used to pick the section rows to
        // update.
        List<String> invitationSupplierIdList = new ArrayList<String>();
        DynamicObjectCollection supplierEntryCol = invitationData.getDynamicObjectCollection("supplierentry");
        for (DynamicObject supplierEntry : supplierEntryCol) {
            invitationSupplierIdList.add(supplierEntry.getDynamicObject("supplier").getString("id"));
        }
        
        // 更新邀标中数据
        DynamicObjectCollection bidSectionCol = supplierInvitation.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidSection : bidSectionCol) {
            DynamicObjectCollection supplierEntryColl = bidSection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                String supplierId = supplierEntry.getDynamicObject("supplier").getString("id");
                // Only matching rows change; suppliers on the supplier invitation that are not on
                // this invitation keep their state.
                if (invitationSupplierIdList.contains(supplierId)) {
                    supplierEntry.set("invitationstatus", "UNCONFIRM");// 邀请函回执
                    supplierEntry.set("invitation", invitationData.getPkValue());// 邀请函
                    // Links the row to this invitation and sets isrecommend to false, the opposite
                    // of what unSend writes back.
                    supplierEntry.set("isrecommend", false);// 是否推荐
                }
            }
        }
        
        // Written with a plain update before any message is sent.
        SaveServiceHelper.update(supplierInvitation);
        // Messages go from here only when the invitation was directly linked to the supplier
        // invitation; the project path covers the other case.
        if (isFromSupInv) {
            // 是否启用商务伙伴消息通知，若不启用则不发送
            boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID,"enable");
            if (!enable) {
                return;
            }
            // 发送消息
            SendMessageUtil sendMessageUtil = new SendMessageUtil();
            // Sends the invited message for this invitation, passing the updated supplier
            // invitation.
            sendMessageUtil.sentInvitedMsg(appId, operateKey, invitationData.getPkValue(), supplierInvitation);
        }
    }
    
    /**
     * 更新招标项目状态
     */
    protected void updateBidProject(String appId, String operateKey, DynamicObject invitationData,
            Object bidProjectId,boolean isFromSupInv) {
        
        // 更新招标项目中数据
        List<String> invitationSupplierIdList = new ArrayList<String>();
        // Holds the id text of every supplier on the invitation, matched against the project's
        // section rows.
        DynamicObjectCollection supplierEntryCol = invitationData.getDynamicObjectCollection("supplierentry");
        for (DynamicObject supplierEntry : supplierEntryCol) {
            invitationSupplierIdList.add(supplierEntry.getDynamicObject("supplier").getString("id"));
        }
        
        // The full project is loaded from the prefixed project form, for example rebm_project.
        DynamicObject bidProject = BusinessDataServiceHelper.loadSingle(bidProjectId, appId +"_project");
        DynamicObjectCollection bidSectionEntryColl = bidProject.getDynamicObjectCollection("bidrollsection");
        for (DynamicObject sectionEntry : bidSectionEntryColl) {
            DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryColl) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier == null) {
                    continue;
                }
                // Matching project rows become UNCONFIRM, the same state send gives the
                // invitation's own rows.
                if (invitationSupplierIdList.contains(supplier.getString("id"))) {
                    supplierEntry.set("invitationstatus", "UNCONFIRM");// 邀请函回执
                }
            }
        }
        
        // The project save also runs in the operation's transaction; a failure marks it for
        // rollback and is rethrown to the caller.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(new DynamicObject[]{bidProject});
            } catch (Throwable ex) {
                h.markRollback();
                throw ex;
            }
        }
        // Message sending happens after the project is saved.
        if (!isFromSupInv) {
            // 发送消息
            SendMessageUtil sendMessageUtil = new SendMessageUtil();
            // This path sends by bid project and does not read the enable parameter that
            // updateSupplierInvitation checks.
            sendMessageUtil.sendInvitationByBidProject(appId, operateKey, bidProjectId, invitationData.getPkValue());
        }  
    }
}
