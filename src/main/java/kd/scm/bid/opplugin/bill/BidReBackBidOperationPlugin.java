/*
 * Drives a re-bid bill through save or submit, audit, unaudit and delete, keeping its source open
 * bill, a pushed open bill, the evaluation and online evaluation feedback bills, supplier tenders,
 * online bids, clarifications, decisions and the bid project in step. Save and submit first flag
 * the chosen suppliers on the source open bill inside the transaction. They then delete any open
 * bill this bill pushed before, push a fresh one and record its id in createopenid. Audit rewrites
 * project times, sets the earlier downstream bills to status XX, resets the chosen suppliers'
 * tenders and prepares the pushed open bill. After the transaction, audit messages each flagged
 * supplier. Unaudit and delete undo much of this, and nearly every step matches suppliers by a
 * "section name@@@supplier id" key.
 */
package kd.scm.bid.opplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidDarkService;
import kd.scm.bid.business.bill.IMyTenderService;
import kd.scm.bid.business.bill.serviceImpl.BidDarkServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.MyTenderServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.util.BidOpenUtil;
import kd.scm.bid.common.util.CommonUtil;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;

/**
 * The sourceid field holds the source open bill and createopenid the open bill pushed on save;
 * every transaction handler below returns early when sourceid is 0.
 */
public class BidReBackBidOperationPlugin extends AbstractOperationServicePlugIn {

    /**
     * Form keys are looked up through FormTypeConstants with this class, once per plugin instance,
     * and are used for every load, query and delete on these bill types.
     */
    private final String BIDOPEN = FormTypeConstants.getFormConstant("bidopen", this.getClass());
    private final String BIDEVALUATION = FormTypeConstants.getFormConstant("bidevaluation", this.getClass());
    private final String ONLINEBIDEVAL = FormTypeConstants.getFormConstant("onlinebideval", this.getClass());
    private final String BIDPROJECT = FormTypeConstants.getFormConstant("project", this.getClass());
    private static final String SPLIT = "@@@";
    /**
     * Status written on audit to the source open bill and its evaluation bills; unAuditUpdateOpen
     * turns an open bill in this status back to "O".
     */
    private static final String INVALIDSTATUS = "XX";

    /**
     * Both services are built once per plugin instance; updateTenderAndOnlineTen,
     * sendRebackbidMessage and auditEndOperationTrans use them.
     */
    private IMyTenderService myTenderService = new MyTenderServiceImpl();
    private IBidDarkService bidDarkService = new BidDarkServiceImpl();

    /**
     * Declares the fields the handlers below read from the operation's data entities, including
     * the nested bidsection and supplierentry rows and the stored ids and info strings used to
     * undo an audit.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("endtime");
        fieldKeys.add("bidsection");
        fieldKeys.add("supplierentry");
        fieldKeys.add("bidproject");
        fieldKeys.add("billno");
        fieldKeys.add("sourceid");
        fieldKeys.add("type");
        fieldKeys.add("sectionname");
        fieldKeys.add("supplier");
        fieldKeys.add("createopenid");
        fieldKeys.add("source");
        fieldKeys.add("openendtime");
        fieldKeys.add("evaltioninfo");
        fieldKeys.add("onlineevalinfo");
        fieldKeys.add("answerquestionflag");
        fieldKeys.add("answerquestiontime");
        fieldKeys.add("reason");
        fieldKeys.add("mulqusclarifyids");
        fieldKeys.add("qusclarifyids");
        fieldKeys.add("decisionid");
        fieldKeys.add("laststep");
        fieldKeys.add("bidopendeadline");
        fieldKeys.add("techbackbidtime");
        fieldKeys.add("busbackbidtime");
        fieldKeys.add("round");
        fieldKeys.add("rebackbidflag");
        //供应商附件
        fieldKeys.add("supplier_techattach");
        fieldKeys.add("supplier_comattach");
        fieldKeys.add("supplier_tenattach");
        fieldKeys.add("supplier_otherattach");
        // isdark and shuffleorderflag are copied onto the pushed open bill at save, as its isdark
        // and rebackorderflag.
        fieldKeys.add("isdark");
        fieldKeys.add("shuffleorderflag");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator gets the app id taken from this class's package name, the same value
        // getAppId gives everywhere else.
        e.addValidator(new BidReBackBidValidator(this.getAppId()));
    }

    /**
     * Runs inside the save or submit transaction, before endOperationTransaction pushes the new
     * open bill. Each supplier entry on the source open bill gets isrebackbid true when its key is
     * flagged on this bill, and false otherwise.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();
        if ("save".equals(operationKey) || "submit".equals(operationKey)) {
            // Only the first data entity is handled, so in a batch only element 0 changes the
            // source open bill.
            DynamicObject dataEntity = dataEntities[0];
            long sourceId = dataEntity.getLong("sourceid");
            if (sourceId == 0) {
                BizLog.log("There is no openid in rebackbid bill");
                return;
            }
            DynamicObject open = BusinessDataServiceHelper.loadSingle(sourceId, this.BIDOPEN);
            Set<String> curNeedReBackSupplierSet = getCurNeedReBackSupplierSet(dataEntity);
            updateNeedReBackSupplierEntry(open, curNeedReBackSupplierSet, true);
            SaveServiceHelper.save(new DynamicObject[]{open});
        }
    }

    /**
     * Sends each operation key to its handler. Keys other than save, submit, audit, delete and
     * unaudit do nothing here, and, as in beginOperationTransaction, only the first data entity is
     * used.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject dataEntity = e.getDataEntities()[0];
        if ("save".equals(operationKey)
                || "submit".equals(operationKey)) {
            saveEndOperationTrans(dataEntity);
        } else if ("audit".equals(operationKey)) {
            auditEndOperationTrans(dataEntity);
        } else if ("delete".equals(operationKey)) {
            deleteEndOperationTrans(dataEntity);
        } else if ("unaudit".equals(operationKey)) {
            unAuditEndOperationTrans(dataEntity);
        }
    }


    /**
     * Runs once the audit transaction has finished. It collects the ids of suppliers whose entries
     * carry rebackbidflag in any section. The HashSet keeps a supplier flagged in two sections to
     * one message.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("audit".equals(operationKey)) {
            DynamicObject dataEntity = dataEntities[0];
            Set<Long> supplierIds = new HashSet<>();
            DynamicObjectCollection bidSectionCol = dataEntity.getDynamicObjectCollection("bidsection");
            for (DynamicObject bidSection : bidSectionCol) {
                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntry : supplierEntryCol) {
                    DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                    Long supplierId = supplier == null ? null : (Long) supplier.getPkValue();
                    boolean reBackBidFlag = supplierEntry.getBoolean("rebackbidflag");
                    if (supplierId != null && reBackBidFlag) {
                        supplierIds.add(supplierId);
                    }
                }
            }
            sendMessage(dataEntity, supplierIds);
        }
    }

    /**
     * Builds one message parameter map per supplier. For the "bid" app it targets the ten_mytender
     * form; for any other app it targets resp_mytender under app id "rebm". The template scene and
     * notify type come from the bill type. For a type other than TECHNICAL, BUSSINESS or MULTI,
     * notifyType stays null, and sendRebackbidMessage then returns without sending.
     */
    public void sendMessage(DynamicObject data, Set<Long> supplierIds) {
        DynamicObject bidProject = data.getDynamicObject("bidproject");
        for (Long supplierId : supplierIds) {
            HashMap<String, Object> msgParam = new HashMap<>();
            String appId = getAppId();
            String type = data.getString("type");
            String notifyType = null;
            if ("bid".equals(appId)) {
                msgParam.put("formId", "ten_mytender");
                msgParam.put("msgentity", "bid_rebackbid");
                msgParam.put("operation", "audit");
                msgParam.put("appId", "bid");
            } else {
                msgParam.put("formId", "resp_mytender");
                msgParam.put("appId", "rebm");
                msgParam.put("operation", "audit");
                msgParam.put("msgentity", "bid_rebackbid");
            }
            msgParam.put("content", null);
            msgParam.put("title", null);
            if ("TECHNICAL".equals(type)) {
                msgParam.put("tplScene", "rebackbid_tec");
                notifyType = MessageChannelUtil.getNotifyType("rebackbid_tec", "bid_rebackbid");
            } else if ("BUSSINESS".equals(type)) {
                msgParam.put("tplScene", "rebackbid_bus");
                notifyType = MessageChannelUtil.getNotifyType("rebackbid_bus", "bid_rebackbid");
            } else if ("MULTI".equals(type)) {
                msgParam.put("tplScene", "rebackbid_mul");
                notifyType = MessageChannelUtil.getNotifyType("rebackbid_mul", "bid_rebackbid");
            }
            msgParam.put("notifyType", notifyType);
            // The pkId set here is replaced in sendRebackbidMessage with the supplier's tender id,
            // once a bid publish bill is found.
            msgParam.put("id", data.getPkValue());
            msgParam.put("pkId", data.getPkValue());
            sendRebackbidMessage(msgParam, bidProject.getPkValue(), supplierId, notifyType);
        }
    }

    /**
     * Sends nothing when the "msg" system parameter of the app is off at the root org, or when no
     * notify type was resolved. It reads the newest bid publish bill of the project not in status
     * X and looks up the project partner of the current supplier there. It then points the message
     * at that supplier's tender and sends it through MessageCenterHelper.
     */
    public void sendRebackbidMessage(HashMap<String, Object> msgParam, Object bidProjectPk, Long currentSupplierId,
                                     String notifyTypes) {
        String appId = (String) msgParam.get("appId");
        boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "msg");
        if (!enable) {
            return;
        }
        if (StringUtils.isEmpty(notifyTypes)) {
            return;
        }
        DynamicObject[] bidPublishArray = BusinessDataServiceHelper.load(
                FormTypeConstants.getFormConstant("bidpublish", this.getClass()),
                "bidsection"
                        + ",bidsection.supplierentry"
                        + ",supplierentry"
                        + ",supplierentry.supplier"
                        + ",supplierentry.projectpartner",
                new QFilter[]{new QFilter("bidproject.id", "=", bidProjectPk), new QFilter("billstatus", "!=", "X")},
                "createtime desc");
        // When the project has no such publish bill, the supplier gets no message.
        if (bidPublishArray != null && bidPublishArray.length > 0) {
            DynamicObject bidPublish = bidPublishArray[0];
            DynamicObjectCollection bidSectionCol = bidPublish.getDynamicObjectCollection("bidsection");
            Map<Long, Long> supplierPartnerMap = new HashMap<>();
            for (DynamicObject bidSection : bidSectionCol) {
                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntry : supplierEntryCol) {
                    // A supplier listed in several sections keeps the partner of the last matching
                    // entry, because each match overwrites the map value.
                    Long supplierId = supplierEntry.getLong("supplier.id");
                    if (currentSupplierId.equals(supplierId)) {
                        DynamicObject projectPartner = supplierEntry.getDynamicObject("projectpartner");
                        if (projectPartner != null) {
                            supplierPartnerMap.put(supplierId, projectPartner.getLong("id"));
                        }
                    }
                }
            }
            DynamicObject myTender = myTenderService.getMyTenderByBidProjectAndSupplier((Long) bidProjectPk,
                    currentSupplierId);
            // With no tender found the message still goes out, with pkId 0.
            Long tenderPk = 0L;
            if (myTender != null) {
                tenderPk = myTender.getLong("id");
            }
            msgParam.put("pkId", tenderPk);
            msgParam.put("targetButtonId", "btn_tender");
            // The four keys named here are all present in msgParam by the time it is sent.
            msgParam.put("urlParams", Arrays.asList("formId", "pkId", "supplierId", "targetButtonId"));
            Long supplierUserId = supplierPartnerMap.get(currentSupplierId);
            msgParam.put("supplierId", currentSupplierId);
            // supplierBizUser is only added when the supplier's entry on the publish bill has a
            // project partner.
            if (supplierUserId != null) {
                msgParam.put("supplierBizUser", supplierUserId);
            }
            MessageCenterHelper.sendMessages(msgParam, true, appId, notifyTypes);
        }
    }

    /**
     * Undoes an audit in this order: reopen the source open bill, restore the evaluation bill
     * statuses recorded on this bill, restore tender section statuses and online bids, restore
     * clarifications and the decision, and finally write back the project step and times.
     */
    protected void unAuditEndOperationTrans(DynamicObject dataEntity) {
        long sourceId = dataEntity.getLong("sourceid");
        if (sourceId == 0) {
            BizLog.log("There is no openid in rebackbid bill");
            return;
        }
        // 撤销开标
        unAuditUpdateOpen(sourceId);
        // 撤销反馈单和在线评标反馈单
        unAuditUpdateEvalAndOnlineEval(dataEntity);
        // 更新我的响应
        Object bidprojectId = dataEntity.getDynamicObject("bidproject").getPkValue();
        // false selects the restore path: sections go back to the status read from the source open
        // bill, and rounds drop by one.
        updateTenderAndOnlineTen(dataEntity, bidprojectId, false);
        // 撤销答疑和决策
        updateClaifyAndDecicion(dataEntity, false);
        // 更新招标项目的相关字段
        updateBidProjectData(bidprojectId, dataEntity);
    }

    /**
     * Only an open bill in status XX returns to "O"; any other status is saved as it stands. The
     * evaluation invitation letter of that open bill is restored afterwards.
     */
    private void unAuditUpdateOpen(long sourceId) {
        DynamicObject bidOpen = getBidOpen(sourceId);
        String billstatus = bidOpen.getString("billstatus");
        if (INVALIDSTATUS.equals(billstatus)) {
            bidOpen.set("billstatus", "O");
        }
        SaveServiceHelper.update(bidOpen);
        // 恢复评标通知函
        InvalidBillUtil.validBidAssinviteBill(getAppId(), bidOpen.getLong("id"));
    }

    /**
     * Puts the project back to the state held before the re-bid. currentstep comes from this
     * bill's laststep and the open times from the source open bill's lbidopentime,
     * ltechopenbidtime and lbusopenbidtime. The deadlines come from the values stored on this
     * bill. Unaudit and delete both call it last.
     */
    protected void updateBidProjectData(Object bidprojectId, DynamicObject dataEntity) {
        DynamicObject bidProject = getBidProject(bidprojectId);
        bidProject.set("currentstep", dataEntity.get("laststep"));
        long sourceId = dataEntity.getLong("sourceid");
        DynamicObject bidOpen = getBidOpen(sourceId);
        bidProject.set("bidopentime", bidOpen.get("lbidopentime"));
        bidProject.set("techopenbidtime", bidOpen.get("ltechopenbidtime"));
        bidProject.set("busopenbidtime", bidOpen.get("lbusopenbidtime"));
        bidProject.set("bidopendeadline", dataEntity.get("bidopendeadline"));
        bidProject.set("techbackbidtime", dataEntity.get("techbackbidtime"));
        bidProject.set("busbackbidtime", dataEntity.get("busbackbidtime"));
        SaveServiceHelper.save(new DynamicObject[]{bidProject});
    }

    protected void unAuditUpdateEvalAndOnlineEval(DynamicObject dataEntity) {
        //更新评标反馈单
        DynamicObject[] evaluation = getEvaluation(dataEntity);
        // The "evaltioninfo" and "onlineevalinfo" fields each hold the statuses the bills had when
        // this bill was filled, so the two bill types are restored separately.
        rollBackBillstatus(dataEntity, evaluation, "evaltioninfo");
        //更新在线评标反馈单
        DynamicObject[] onlineEvaluation = getOnlineEval(dataEntity);
        rollBackBillstatus(dataEntity, onlineEvaluation, "onlineevalinfo");
    }

    /**
     * 撤销评标、在线评标反馈单为rebackbid单据执行撤回的状态
     */
    protected void rollBackBillstatus(DynamicObject dataEntity, DynamicObject[] datas, String field) {
        if (datas == null || datas.length == 0) {
            BizLog.log("No evaltion or onlineeval datas");
            return;
        }
        Map<Long, String> idAndBillstatusMap = getIdAndBillstatusMap(dataEntity, field);
        Arrays.stream(datas).forEach(eval -> {
            long evaltionId = (long) eval.getPkValue();
            String billstatus = idAndBillstatusMap.get(evaltionId);
            if (billstatus != null) {
                eval.set("billstatus", billstatus);
            }
        });
        SaveServiceHelper.save(datas);
    }

    /**
     * 重新回标单删除
     */
    protected void deleteEndOperationTrans(DynamicObject dataEntity) {
        long sourceId = dataEntity.getLong("sourceid");
        if (sourceId == 0) {
            BizLog.log("There is no openid in rebackbid bill");
            return;
        }
        //更新开标
        deleteUpdateOpen(dataEntity, sourceId);
        //更新评标反馈单和在线评标反馈单
        deleteUpdateEvalAndOnlineEval(dataEntity);
        Object bidprojectId = dataEntity.getDynamicObject("bidproject").getPkValue();
        updateBidProjectData(bidprojectId, dataEntity);
    }

    /**
     * Writes the plain project name back over the name with the re-bid suffix that
     * reWriteBidprojectName stored. Evaluation bills are written with save, online evaluation
     * bills with update.
     */
    protected void deleteUpdateEvalAndOnlineEval(DynamicObject dataEntity) {
        //更新评标反馈单
        DynamicObject[] evaluations = getEvaluation(dataEntity);
        if (evaluations != null && evaluations.length > 0) {
            for (DynamicObject evaluation : evaluations) {
                String name = evaluation.getString("bidproject.name");
                evaluation.set("bidprojectname", name);
            }
            SaveServiceHelper.save(evaluations);
        }
        //更新在线评标反馈单
        DynamicObject[] onlineEvals = getOnlineEval(dataEntity);
        if (onlineEvals != null && onlineEvals.length > 0) {
            for (DynamicObject onlineEval : onlineEvals) {
                String name = onlineEval.getString("bidproject.name");
                onlineEval.set("bidprojectname", name);
            }
            SaveServiceHelper.update(onlineEvals);
        }
    }

    /**
     * Clears the source open bill's suffix, its isrebackbid flags and its rebackid, then restores
     * its evaluation invitation letter. After that it removes the open bill this bill pushed, with
     * the bid_biddark rows that point at it, and restores the letter for that id too.
     */
    protected void deleteUpdateOpen(DynamicObject dataEntity, long sourceId) {
        DynamicObject bidOpen = getBidOpen(sourceId);
        String name = bidOpen.getString("bidproject.name");
        bidOpen.set("bidprojectname", name);
        Set<String> curNeedReBackSupplierSet = getCurNeedReBackSupplierSet(dataEntity);
        // With flag false both branches write false, so every supplier entry that has a supplier
        // ends with isrebackbid false.
        updateNeedReBackSupplierEntry(bidOpen, curNeedReBackSupplierSet, false);
        bidOpen.set("rebackid", null);
        // 更新源开标单重招标标识
        SaveServiceHelper.update(bidOpen);
        //恢复源开标单的评标通知函
        InvalidBillUtil.validBidAssinviteBill(getAppId(), bidOpen.getLong("id"));
        long createOpenId = dataEntity.getLong("createopenid");
        // 删除重新回标生成的开标单
        boolean existsOpen = QueryServiceHelper.exists(BIDOPEN,
                new QFilter[]{new QFilter("isfromreback", "=", true), new QFilter("id", "=", createOpenId)});
        // bid_biddark rows are removed only when the pushed open bill still exists with
        // isfromreback set. The delete below repeats that filter, so an open bill not made by a
        // re-bid is never removed.
        if (existsOpen) {
            DeleteServiceHelper.delete("bid_biddark", new QFilter[]{new QFilter("bidopen", "=", createOpenId)});
        }
        DeleteServiceHelper.delete(BIDOPEN, new QFilter[]{new QFilter("isfromreback", "=", true), new QFilter("id", "=", createOpenId)});
        InvalidBillUtil.validBidAssinviteBill(getAppId(), createOpenId);
    }

    /**
     * On each save or submit the open bill pushed by an earlier save is removed and a fresh one is
     * pushed from the source open bill. The new bill is then found by project, isfromreback and
     * status A. Its id is written back into this bill's createopenid, which audit and delete read
     * later.
     */
    protected void saveEndOperationTrans(DynamicObject dataEntity) {
        long sourceId = dataEntity.getLong("sourceid");
        if (sourceId == 0) {
            return;
        }
        /**
         * 重新下推生成开标单前，先删除之前已由本单生成的开标单
         */
        long createOpenId = getCreateOpenId(dataEntity);
        DynamicObject exsitNewBidOpen = QueryServiceHelper.queryOne(this.BIDOPEN, "id",
                new QFilter[]{new QFilter("isfromreback", "=", true), new QFilter("id", "=", createOpenId)});
        if (exsitNewBidOpen != null) {
            DeleteServiceHelper.delete("bid_biddark", new QFilter[]{new QFilter("bidopen", "=", createOpenId)});
            DeleteServiceHelper.delete(this.BIDOPEN, new QFilter[]{new QFilter("id", "=", createOpenId)});
        }
        //生成单据
        DynamicObject open = BusinessDataServiceHelper.loadSingle(sourceId, this.BIDOPEN);
        // The push runs the "pushandsave" operation of the open bill form on the source bill
        // loaded just above.
        OperationResult result = OperationServiceHelper.executeOperate("pushandsave", this.BIDOPEN,
                new DynamicObject[]{open}, OperateOption.create());
        // The error text is taken from the validate result first, then from the first error or
        // validate info. An exception is thrown only when some text was found, which rolls back
        // the transaction; a failed push with no text at all goes on to the steps below.
        if (!result.isSuccess()) {
            String message = result.getValidateResult().getMessage();
            if (message == null || message.isEmpty()) {
                List<IOperateInfo> allErrorOrValidateInfo = result.getAllErrorOrValidateInfo();
                if (allErrorOrValidateInfo != null && allErrorOrValidateInfo.size() > 0) {
                    message = allErrorOrValidateInfo.get(0).getMessage();
                }
            }
            if (message != null && !message.isEmpty()) {
                throw new KDBizException(String.format(ResManager.loadKDString("生成开标单失败：%s。",
                        "BidReBackBidOperationPlugin_1", "scm-bid-opplugin", new Object[]{}), new Object[]{message}));
            }
        }
        Object bidprojectId = dataEntity.getDynamicObject("bidproject").getPkValue();
        //重写招标名称
        reWriteBidprojectName(bidprojectId, dataEntity, open);
        // Only a few fields are read here to find the bill; it is then reloaded in full by primary
        // key before it is changed.
        DynamicObject newOpenBill = BusinessDataServiceHelper.loadSingle(this.BIDOPEN,
                String.join(",", "billstatus,rounds,listrounds,opentype,bidprojectname,bidsection,sectionname,supplierentry,supplier,supplier_isinvalid,supplier_ip,tender,supplier_tenderdate,supplier_invalidreason,supplier_comment,isdark,rebackorderflag"),
                new QFilter[]{new QFilter("bidproject", "=", bidprojectId), new QFilter("isfromreback", "=", true), new QFilter("billstatus", "=", "A")});
        if (newOpenBill != null) {
            newOpenBill = BusinessDataServiceHelper.loadSingle(newOpenBill.getPkValue(), this.BIDOPEN);
            // createopenid is written through a separate load of the stored bill, holding only
            // that field.
            DynamicObject rebackbid = BusinessDataServiceHelper.loadSingle(dataEntity.getLong("id"), FormTypeConstants.getFormConstant("rebackbid", this.getClass()), "createopenid");
            if (rebackbid != null) {
                rebackbid.set("createopenid", newOpenBill.getPkValue());
                SaveServiceHelper.update(rebackbid);
            }
            newOpenBill.set("billstatus", "D");
            newOpenBill.set("bidprojectname", open.getString("bidproject.name"));
            // The round label uses one less than the open round count, but never less than 1. For
            // example, 3 rounds give toChinese("2"), while 1 or 2 rounds both give toChinese("1").
            int rounds = BidOpenUtil.getOpenRounds(bidprojectId, this.getAppId(), newOpenBill.getString("opentype"));
            newOpenBill.set("listrounds", String.format(ResManager.loadKDString("第%s轮开标", "BidReBackBidOperationPlugin_0", "scm-bid-opplugin", new Object[0]),
                    rounds > 1 ? BidOpenServiceImpl.toChinese(String.valueOf(rounds - 1)) : BidOpenServiceImpl.toChinese(String.valueOf(1))));
            setSupplierEntryInvalidStatus(dataEntity, newOpenBill);
            newOpenBill.set("isdark", dataEntity.get("isdark"));
            newOpenBill.set("rebackorderflag", dataEntity.get("shuffleorderflag"));
            SaveServiceHelper.update(newOpenBill);
        }
    }

    /**
     * For each flagged section and supplier on the pushed open bill, clears the invalid and
     * tendered flags, reason, comment, IP, tender link and tender date, so the supplier starts the
     * new round untendered. Entries that are not flagged keep their copied values.
     */
    private void setSupplierEntryInvalidStatus(DynamicObject dataEntity, DynamicObject newOpenBill) {
        Set<String> curNeedReBackSupplierSet = getCurNeedReBackSupplierSet(dataEntity);
        DynamicObjectCollection bidSection = newOpenBill.getDynamicObjectCollection("bidsection");
        bidSection.forEach(section -> {
            String sectionname = section.getString("sectionname");
            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(entry -> {
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier != null && curNeedReBackSupplierSet.contains(sectionname + SPLIT + supplier.getPkValue())) {
                    entry.set("supplier_isinvalid", false);
                    entry.set("supplier_istender", false);
                    entry.set("supplier_invalidreason", null);
                    entry.set("supplier_comment", null);
                    entry.set("supplier_ip", null);
                    entry.set("tender", null);
                    entry.set("supplier_tenderdate", null);
                }
            });
        });
    }

    /**
     * Returns 0 when the stored bill is not found, so the caller's filters then look for an open
     * bill with id 0.
     */
    protected long getCreateOpenId(DynamicObject dataEntity) {
        long createOpenId = 0L;
        DynamicObject reBackBid = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("rebackbid", this.getClass()), "createopenid", new QFilter[]{new QFilter("id", "=", dataEntity.getLong("id"))});
        if (reBackBid != null) {
            createOpenId = reBackBid.getLong("createopenid");
        }
        return createOpenId;
    }

    /**
     * 获取当前需要重招标的供应商，标段名称@@@供应商的ID
     */
    protected Set<String> getCurNeedReBackSupplierSet(DynamicObject dataEntity) {
        Set<String> needReBackSupplierSet = new HashSet<>(16);
        DynamicObjectCollection bidSection = dataEntity.getDynamicObjectCollection("bidsection");
        bidSection.forEach(section -> {
            String sectionname = section.getString("sectionname");
            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(entry -> {
                boolean reBackBidFlag = entry.getBoolean("rebackbidflag");
                if (!reBackBidFlag) {
                    return;
                }
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier != null) {
                    needReBackSupplierSet.add(sectionname + SPLIT + supplier.getPkValue());
                    BizLog.log("BID rebackBid audit NEEDREBACKSUPPLIER KEY ==" + sectionname + SPLIT + supplier.getPkValue() + "!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            });
        });
        return needReBackSupplierSet;
    }

    /**
     * 更新需要重招标的相关供应商分段状态
     */
    protected void updateNeedReBackSupplierEntry(DynamicObject open, Set<String> curNeedReBackSupplierSet, boolean flag) {
        DynamicObjectCollection bidSection = open.getDynamicObjectCollection("bidsection");
        bidSection.forEach(section -> {
            String sectionname = section.getString("sectionname");
            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(entry -> {
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier != null) {
                    if (curNeedReBackSupplierSet.contains(sectionname + SPLIT + supplier.getPkValue())) {
                        entry.set("isrebackbid", flag);
                    } else {
                        entry.set("isrebackbid", false);
                    }
                }
            });
        });
    }

    /**
     * 更新新开标单的相关字段：清空新开标单中的重新招标供应商中不符合条件的数据
     */
    protected void updateNewOpenBillAttr(DynamicObject newOpenBill, Set<String> curNeedReBackSupplierSet, DynamicObject dataEntity) {
        //重新回标单中供应商分录的数据
        Map<String, DynamicObject> supplieEntryMap = getSupplieEntryMap(dataEntity);
        //重新回标的类型：三标、技术、商务
        String type = dataEntity.getString("type");
        //遍历新开标单中的供应商
        DynamicObjectCollection bidSection = newOpenBill.getDynamicObjectCollection("bidsection");
        bidSection.forEach(section -> {
            String sectionName = section.getString("sectionname");
            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(entry -> {
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier == null) {
                    return;
                }
                String key = sectionName + SPLIT + supplier.getPkValue();
                // oldEntry is null when the supplier is not on this bill under that section;
                // copyOldFileToNew then copies nothing.
                DynamicObject oldEntry = supplieEntryMap.get(key);
                if (!curNeedReBackSupplierSet.contains(key)) {
                    copyOldFileToNew(entry, oldEntry, BidOpenTypeEnum.MULTI.getValue());
                } else {
                    // A BUSSINESS reback clears the commercial files and prices but keeps
                    // technical, tender and other attachments. TECHNICAL clears only the technical
                    // attachments. Any other type clears both groups and the prices.
                    if (BidOpenTypeEnum.BUSSINESS.getValue().equals(type)) {
                        entry.getDynamicObjectCollection("supplier_comattach").clear();
                        clearSupplierEntryPrice(entry);
                        copyOldFileToNew(entry, oldEntry, BidOpenTypeEnum.BUSSINESS.getValue());
                    } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(type)) {
                        entry.getDynamicObjectCollection("supplier_techattach").clear();
                        copyOldFileToNew(entry, oldEntry, BidOpenTypeEnum.TECHNICAL.getValue());
                    } else {
                        entry.getDynamicObjectCollection("supplier_comattach").clear();
                        entry.getDynamicObjectCollection("supplier_tenattach").clear();
                        clearSupplierEntryPrice(entry);
                    }
                }
            });
            //重新回标供应商商务、三标重新回标清空价格明细界面的值
            clearSupplierDetailPriceFieldsData(curNeedReBackSupplierSet, type, section, sectionName);
        });
        SaveServiceHelper.save(new DynamicObject[]{newOpenBill});
    }

    /**
     * Keys every supplier entry of this bill, flagged or not; when the same key appears twice, the
     * later entry replaces the earlier.
     */
    protected Map<String, DynamicObject> getSupplieEntryMap(DynamicObject dataEntity) {
        Map<String, DynamicObject> supplieEntryMap = new HashMap<>(16);
        DynamicObjectCollection bidSection = dataEntity.getDynamicObjectCollection("bidsection");
        bidSection.forEach(section -> {
            String sectionname = section.getString("sectionname");
            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(entry -> {
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier != null) {
                    supplieEntryMap.put(sectionname + SPLIT + supplier.getPkValue(), entry);
                    BizLog.log("BID rebackBid audit getSupplieEntryMap KEY ==" + sectionname + SPLIT + supplier.getPkValue() + "!!!!!!!!!!!!!!!!!!!!!!!!!");
                }
            });
        });
        return supplieEntryMap;
    }

    /**
     * A TECHNICAL re-bid leaves detail prices alone. Any other type nulls the six tax and price
     * fields of each supplierdetail row whose purchase supplier is flagged in this section.
     */
    protected void clearSupplierDetailPriceFieldsData(Set<String> curNeedReBackSupplierSet, String type, DynamicObject section, String sectionName) {
        if (BidOpenTypeEnum.TECHNICAL.getValue().equals(type)) {
            return;
        }
        DynamicObjectCollection supplierdetail = section.getDynamicObjectCollection("supplierdetail");
        supplierdetail.forEach(detail -> {
            DynamicObject pursupplier = detail.getDynamicObject("pursupplier");
            if (pursupplier == null) {
                return;
            }
            if (curNeedReBackSupplierSet.contains(sectionName + SPLIT + pursupplier.getPkValue())) {
                detail.set("inclutaxprice", null);
                detail.set("inclutaxamount", null);
                detail.set("bd_taxrate", null);
                detail.set("taxrate", null);
                detail.set("taxamount", null);
                detail.set("excepttaxamount", null);
            }
        });
    }

    /**
     * Nulls the five price fields of one supplier entry; updateNewOpenBillAttr calls it for
     * flagged suppliers on BUSSINESS and other non-TECHNICAL re-bids.
     */
    public void clearSupplierEntryPrice(DynamicObject entry) {
        entry.set("supplier_tenderprice", null);
        entry.set("supplier_taxrate", null);
        entry.set("supplier_pricevat", null);
        entry.set("supplier_exceptvat", null);
        entry.set("supplier_illustration", null);
    }

    /**
     * 复制老开标供应商分录附件数据到新的开标供应商分录
     */
    protected void copyOldFileToNew(DynamicObject entry, DynamicObject oldEntry, String type) {
        if (oldEntry == null) {
            return;
        }
        if (!BidOpenTypeEnum.TECHNICAL.getValue().equals(type)) {
            copyFile(entry.getDynamicObjectCollection("supplier_techattach"),
                    oldEntry.getDynamicObjectCollection("supplier_techattach"));
        }
        copyFile(entry.getDynamicObjectCollection("supplier_tenattach"),
                oldEntry.getDynamicObjectCollection("supplier_tenattach"));
        if (!BidOpenTypeEnum.BUSSINESS.getValue().equals(type)) {
            copyFile(entry.getDynamicObjectCollection("supplier_comattach"),
                    oldEntry.getDynamicObjectCollection("supplier_comattach"));
        }
        copyFile(entry.getDynamicObjectCollection("supplier_otherattach"),
                oldEntry.getDynamicObjectCollection("supplier_otherattach"));
    }

    /**
     * Adds one new row per old row that points at the same fbasedataid. Rows already in the new
     * collection stay, so calling this twice on the same pair adds each file twice.
     */
    protected void copyFile(DynamicObjectCollection newAttachFiles, DynamicObjectCollection oldAttachFiles) {
        oldAttachFiles.stream().forEach(item -> {
            DynamicObject inviteAttach = newAttachFiles.addNew();
            inviteAttach.set("fbasedataid", item.getDynamicObject("fbasedataid"));
        });
    }

    /**
     * Loads the full open bill by id; audit uses it to fetch the bill pushed at save time.
     */
    protected DynamicObject getOpenBillForBotp(Object openId) {
        return BusinessDataServiceHelper.loadSingle(openId, this.BIDOPEN);
    }

    /**
     * Audit order: rewrite project times and step, reopen the answer question bill, set the source
     * open bill and evaluation bills to XX, invalidate clarifications and the decision, and reset
     * tenders and online bids. It then invalidates the evaluation invitation letters and prepares
     * the pushed open bill. Dark bid data for that bill is saved only when the project has
     * encryption enabled.
     */
    protected void auditEndOperationTrans(DynamicObject dataEntity) {
        long sourceId = dataEntity.getLong("sourceid");
        if (sourceId == 0) {
            return;
        }
        Object bidprojectId = dataEntity.getDynamicObject("bidproject").getPkValue();
        //重写时间
        reWriteOpenAndDeadlineDate(bidprojectId, dataEntity);
        //重写答疑
        reWriteAnswerQuestion(bidprojectId, dataEntity);
        // 失效之前生成的单据
        invalidDownProcessBills(dataEntity, sourceId, bidprojectId);
        // 失效答疑、决策
        updateClaifyAndDecicion(dataEntity, true);
        // 更新我的响应，在线竞标,修改供应商状态
        updateTenderAndOnlineTen(dataEntity, bidprojectId, true);
        // 失效评标通知书
        InvalidBillUtil.invalidBidAssinviteBill(getAppId(), sourceId);
        //取保存时生成的新开标单
        DynamicObject reBackBid = QueryServiceHelper.queryOne(FormTypeConstants.getFormConstant("rebackbid", this.getClass()), "createopenid", new QFilter[]{new QFilter("id", "=", dataEntity.getLong("id"))});
        // The id comes from createopenid, written by saveEndOperationTrans when the pushed open
        // bill was found.
        DynamicObject newOpenBill = getOpenBillForBotp(reBackBid.getLong("createopenid"));
        Set<String> curNeedReBackSupplierSet = getCurNeedReBackSupplierSet(dataEntity);
        if (newOpenBill != null) {
            //设置开标时间
            Date date = dataEntity.getDate("openendtime");
            newOpenBill.set("bidopentime", date);
            newOpenBill.set("techopenbidtime", date);
            newOpenBill.set("busopenbidtime", date);
            newOpenBill.set("member", null);
            updateNewOpenBillAttr(newOpenBill, curNeedReBackSupplierSet, dataEntity);
            // The encryption flag is read from the "bid_project" form by project id.
            DynamicObject query = QueryServiceHelper.queryOne("bid_project", "is_enc_enable",
                    new QFilter[]{new QFilter("id", "=", bidprojectId)});
            if (query.getBoolean("is_enc_enable")) {
                bidDarkService.saveBidDark(newOpenBill, getAppId());
            }
        }
    }

    /**
     * 审核时失效答疑和决策，反审核时恢复
     */
    public void updateClaifyAndDecicion(DynamicObject dataEntity, boolean isAudit) {
        //多轮答疑
        String mulqusclarifyids = dataEntity.getString("mulqusclarifyids");
        if (mulqusclarifyids != null) {
            // Ids are joined by SPLIT, for example "11@@@12" gives [11, 12]; empty segments are
            // dropped, and a non-numeric segment makes Long.valueOf throw.
            List<Long> newIds = Arrays.stream(mulqusclarifyids.split(SPLIT)).filter(id -> id != null && !id.isEmpty()).map(Long::valueOf).collect(Collectors.toList());
            DynamicObject[] multiquestclarifies = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("multiquestclarify", this.getClass()),
                    "billstatus", new QFilter[]{new QFilter("id", "in", newIds)});
            for (DynamicObject multiquestclarify : multiquestclarifies) {
                multiquestclarify.set("billstatus", isAudit ? "INVALIDXX" : "A");
            }
            SaveServiceHelper.save(multiquestclarifies);
        }
        //答疑
        String qusclarifyids = dataEntity.getString("qusclarifyids");
        if (qusclarifyids != null) {
            List<Long> newIds = Arrays.stream(qusclarifyids.split(SPLIT)).filter(id -> id != null && !id.isEmpty()).map(Long::valueOf).collect(Collectors.toList());
            DynamicObject[] questionclarifies = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("questionclarify", this.getClass()),
                    "billstatus", new QFilter[]{new QFilter("id", "in", newIds)});
            for (DynamicObject questionclarify : questionclarifies) {
                questionclarify.set("billstatus", isAudit ? "INVALIDXX" : "CLARIFIED");
            }
            SaveServiceHelper.save(questionclarifies);
        }
        //决策
        long decisionid = dataEntity.getLong("decisionid");
        // A decisionid of 0 means no decision was recorded, so none is loaded.
        if (decisionid != 0) {
            DynamicObject decision = BusinessDataServiceHelper.loadSingle(decisionid, FormTypeConstants.getFormConstant("decision", this.getClass()), "billstatus");
            if (decision != null) {
                decision.set("billstatus", isAudit ? "XX" : "D");
                SaveServiceHelper.update(decision);
            }
        }
        // 将招标项目下状态为C的商务谈判单的是否重新投标标志置为是
        Object bidprojectId = dataEntity.getDynamicObject("bidproject").getPkValue();
        QFilter qFilter = new QFilter("bidproject", "=", bidprojectId);
        QFilter qFilterstu = new QFilter("billstatus", "=", "C");
        DynamicObject[] bustalks = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bustalk", this.getClass()),
                "is_again_ten", new QFilter[]{qFilter, qFilterstu});
        for (DynamicObject bustalk : bustalks) {
            bustalk.set("is_again_ten", "1");
        }
        SaveServiceHelper.save(bustalks);
    }

    /**
     * 更新我的响应、在线竞标
     */
    protected void updateTenderAndOnlineTen(DynamicObject dataEntity, Object bidprojectId, boolean isAudit) {
        String tenAppId = getTenAppId();
        Set<String> curNeedReBackSupplierSet = getCurNeedReBackSupplierSet(dataEntity);
        Set<Long> supplierIdSet = curNeedReBackSupplierSet.stream().map(item -> Long.valueOf(item.split(BidReBackBidOperationPlugin.SPLIT)[1])).collect(Collectors.toSet());
        DynamicObject[] tenders = getTender(tenAppId, bidprojectId, supplierIdSet);
        if (tenders == null || tenders.length == 0) {
            return;
        }
        Map<String, String> oldSupplierTenStatusMap = new HashMap<>(16);
        if (!isAudit) {
            long bidOpenId = dataEntity.getLong("sourceid");
            DynamicObject bidOpen = getBidOpen(bidOpenId);
            // The status to restore for each flagged key is read from the source open bill's
            // supplier entries: TENDERED where supplier_istender is set, otherwise PRETENDERED.
            oldSupplierTenStatusMap = getOldSupplierTenStatusMap(bidOpen, curNeedReBackSupplierSet);
        }
        Set<Object> tenderIds = new HashSet<>(16);
        Map<String, String> finalOldSupplierTenStatusMap = oldSupplierTenStatusMap;
        Arrays.stream(tenders).forEach(tender -> {
            DynamicObject supplier = tender.getDynamicObject("supplier");
            if (supplier == null) {
                return;
            }
            // Tenders without a supplier are skipped and left out of tenderIds, so unaudit does
            // not restore their online bids.
            tenderIds.add(tender.getPkValue());
            BizLog.log("BID:rebackbid audit tenderIds == " + tender.getPkValue() + "!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!");
            Object supplierId = supplier.getPkValue();
            DynamicObjectCollection sectionEntry = tender.getDynamicObjectCollection("entry");
            Set<String> restoredStatuses = new HashSet<>(16);
            sectionEntry.forEach(entry -> {
                String sectionName = entry.getString("sectionname");
                String key = sectionName + SPLIT + supplierId;
                if (isAudit) {
                    // Sections of the same tender that are not flagged keep their status but lose
                    // fromrebackflag.
                    if (curNeedReBackSupplierSet.contains(key)) {
                        entry.set("sectionstatus", "PRETENDERED");
                        entry.set("fromrebackflag", true);
                    } else {
                        entry.set("fromrebackflag", false);
                    }
                } else {
                    String status = finalOldSupplierTenStatusMap.get(key);
                    if (status != null) {
                        entry.set("sectionstatus", status);
                        entry.set("fromrebackflag", false);
                        restoredStatuses.add(status);
                    }
                }
            });
            if (isAudit) {
                //轮次加一
                int currentRounds = tender.getInt("rounds") + 1;
                tender.set("rounds", currentRounds);
                tender.set("listrounds", String.format(
                        ResManager.loadKDString("第%s次", "BidReBackBidOperationPlugin_2", "scm-bid-opplugin", new Object[0]),
                        CommonUtil.toChinese(currentRounds + "")));
                tender.set("node", dataEntity.get("reason"));
                // A MULTI re-bid is stored on the tender as backbidtype TECHANDBUSS; other types
                // are stored as they stand.
                tender.set("backbidtype", "MULTI".equals(dataEntity.getString("type")) ? "TECHANDBUSS" : dataEntity.getString("type"));
                tender.set("biddingdate", null);
                tender.set("tenderstatus", "PRETENDERED");
            } else {
                //轮次减一
                int currentRounds = tender.getInt("rounds") - 1;
                if (currentRounds <= 0) {
                    currentRounds = 1;
                }
                tender.set("rounds", currentRounds);
                tender.set("listrounds", String.format(
                        ResManager.loadKDString("第%s次", "BidReBackBidOperationPlugin_2", "scm-bid-opplugin", new Object[0]),
                        CommonUtil.toChinese(currentRounds + "")));
                // The tender is TENDERED if any restored section was TENDERED, and PRETENDERED
                // otherwise, including when no section was restored.
                tender.set("tenderstatus", restoredStatuses.contains("TENDERED") ? "TENDERED" : "PRETENDERED");
            }
        });
        // On audit the tenders are saved here. On unaudit the save happens inside
        // unAuditUpdateOnlineBidStatus.
        if (isAudit) {
            //更新在线竞标
            updateOnlineBidStatus(tenAppId, bidprojectId, supplierIdSet);
            SaveServiceHelper.save(tenders);
        } else {
            unAuditUpdateOnlineBidStatus(tenderIds, tenAppId, supplierIdSet, tenders);
        }
    }

    /**
     * Looks for online bids of these tenders and suppliers in status XX, which audit produced.
     * When there are some, it deletes their non-XX online bids, which were made during the re-bid
     * round. Then, for each tender, the XX bid with the highest round is set to B, and its bid
     * date, note and back bid type are copied onto the tender.
     */
    public void unAuditUpdateOnlineBidStatus(Set<Object> tenderIds, String tenAppId, Set<Long> supplierIdSet, DynamicObject[] tenders) {
        DynamicObject[] onlineBids = BusinessDataServiceHelper.load(tenAppId + "_online_bid"
                , "rounds,billstatus,biddate,mytender,\n" +
                        "node,backbidtype"
                , new QFilter[]{
                        new QFilter("mytender", "in", tenderIds)
                        , new QFilter("billstatus", "=", "XX")
                        , new QFilter("supplier", "in", supplierIdSet)
                }, "rounds");
        // If no invalidated bids exist, the tenders changed by the caller are saved and the
        // method returns before anything is deleted.
        if (onlineBids == null || onlineBids.length == 0) {
            SaveServiceHelper.save(tenders);
            return;
        }
        // The delete runs before the restore below. Online bids made in the re-bid round are
        // removed, leaving only the invalidated bids to choose from.
        DeleteServiceHelper.delete(tenAppId + "_online_bid", new QFilter[]{
                new QFilter("mytender", "in", tenderIds)
                , new QFilter("billstatus", "!=", "XX")
                , new QFilter("supplier", "in", supplierIdSet)
        });
        Map<Object, DynamicObject> onlineBidMapByTenderId = getOnlineBidMapByTenderId(onlineBids);
        if (onlineBidMapByTenderId == null || onlineBidMapByTenderId.size() == 0) {
            return;
        }
        Set<Object> tenderIdSet = onlineBidMapByTenderId.keySet();
        List<DynamicObject> onlineBidValue = new ArrayList<>(16);
        for (Map.Entry<Object, DynamicObject> item : onlineBidMapByTenderId.entrySet()) {
            DynamicObject value = item.getValue();
            if (value == null) {
                continue;
            }
            value.set("billstatus", "B");
            onlineBidValue.add(value);
        }
        for (DynamicObject tender : tenders) {
            Object tenderId = tender.getPkValue();
            // Tenders without a restored online bid keep biddingdate, node and backbidtype as
            // updateTenderAndOnlineTen left them.
            if (tenderIdSet.contains(tenderId)) {
                DynamicObject onlineTen = onlineBidMapByTenderId.get(tenderId);
                tender.set("biddingdate", onlineTen == null ? null : onlineTen.get("biddate"));
                tender.set("node", onlineTen == null ? null : onlineTen.get("node"));
                tender.set("backbidtype", onlineTen == null ? null : onlineTen.get("backbidtype"));
            }
        }
        SaveServiceHelper.save(tenders);
        SaveServiceHelper.save(onlineBidValue.toArray(new DynamicObject[0]));
    }

    //同一我的响应 id 下轮次最大的在线竞标信息。
    public Map<Object, DynamicObject> getOnlineBidMapByTenderId(DynamicObject[] onlineBids) {
        Map<Object, DynamicObject> onlineBidMap = new HashMap<>(16);
        for (DynamicObject onlineBid : onlineBids) {
            DynamicObject mytender = onlineBid.getDynamicObject("mytender");
            if (mytender != null) {
                Object mytenderId = mytender.getPkValue();
                DynamicObject oldOnlineBid = onlineBidMap.get(mytenderId);
                //初次入队列。
                if (oldOnlineBid == null) {
                    onlineBidMap.put(mytenderId, onlineBid);
                } else {
                    int rounds = onlineBid.getInt("rounds");
                    int oldRounds = oldOnlineBid.getInt("rounds");
                    if (rounds > oldRounds) {
                        onlineBidMap.put(mytenderId, onlineBid);
                    }
                }
            }
        }
        return onlineBidMap;
    }

    /**
     * Keys only the flagged supplier entries of the source open bill, which still hold the tender
     * state from before the re-bid.
     */
    protected Map<String, String> getOldSupplierTenStatusMap(DynamicObject bidOpen, Set<String> curNeedReBackSupplierSet) {
        Map<String, String> oldSupplierTenStatusMap = new HashMap<>(16);
        DynamicObjectCollection bidSection = bidOpen.getDynamicObjectCollection("bidsection");
        bidSection.forEach(section -> {
            String sectionName = section.getString("sectionname");
            DynamicObjectCollection supplierEntry = section.getDynamicObjectCollection("supplierentry");
            supplierEntry.forEach(entry -> {
                DynamicObject supplier = entry.getDynamicObject("supplier");
                if (supplier == null) {
                    return;
                }
                Object supplierId = supplier.getPkValue();
                if (curNeedReBackSupplierSet.contains(sectionName + SPLIT + supplierId)) {
                    boolean supIdTender = entry.getBoolean("supplier_istender");
                    oldSupplierTenStatusMap.put(sectionName + SPLIT + supplierId, supIdTender ? "TENDERED" : "PRETENDERED");
                }
            });
        });
        return oldSupplierTenStatusMap;
    }

    /**
     * Sets every online bid of the project for these suppliers to XX; unaudit later finds the
     * bills in this status and restores the latest round of each.
     */
    protected void updateOnlineBidStatus(String tenAppId, Object bidprojectId, Set<Long> supplierIdSet) {
        DynamicObject[] onlineBid = BusinessDataServiceHelper.load(tenAppId + "_online_bid",
                "billstatus",
                new QFilter[]{new QFilter("bidproject", "=", bidprojectId), new QFilter("billstatus", "!=", "XX"), new QFilter("supplier", "in", supplierIdSet)});
        if (onlineBid == null || onlineBid.length == 0) {
            return;
        }
        Arrays.stream(onlineBid).forEach(item -> {
            item.set("billstatus", "XX");
        });
        SaveServiceHelper.save(onlineBid);

    }

    /**
     * "bid" maps to "ten" and any other app to "resp"; the result prefixes the _mytender and
     * _online_bid form keys.
     */
    protected String getTenAppId() {
        String appId = this.getAppId();
        if ("bid".equals(appId)) {
            return "ten";
        }
        return "resp";
    }

    /**
     * Writes the new times through updateProjectTimeField, then moves the project step. With
     * answer questions on and a bid mode that allows them, the step becomes ",BidAnswerQuestion,".
     * With answer questions on but not allowed, the step is left as it was. Otherwise it becomes
     * ",BidOpen,".
     */
    protected void reWriteOpenAndDeadlineDate(Object bidprojectId, DynamicObject dataEntity) {
        DynamicObject bidProject = getBidProject(bidprojectId);
        updateProjectTimeField(dataEntity, bidProject);
        boolean answerQuestionFlag = dataEntity.getBoolean("answerquestionflag");
        if (answerQuestionFlag) {
            boolean bidAnswerQuestion = bidProject.getBoolean("bidmode.bidanswerquestion");
            if (bidAnswerQuestion) {
                bidProject.set("currentstep", ",BidAnswerQuestion,");
            }
        } else {
            bidProject.set("currentstep", ",BidOpen,");
        }
        SaveServiceHelper.update(bidProject);
    }

    /**
     * Only when this bill turns answer questions on does it reopen the project's answer question
     * bill: status Q, new deadline, cleared answer time. The form key is the app id plus
     * "_answerquestion".
     */
    protected void reWriteAnswerQuestion(Object bidprojectId, DynamicObject dataEntity) {
        boolean answerQuestionFlag = dataEntity.getBoolean("answerquestionflag");
        if (answerQuestionFlag) {
            Date answerQuestionTime = dataEntity.getDate("answerquestiontime");
            DynamicObject answerQuestion = BusinessDataServiceHelper.loadSingle(this.getAppId() + "_" + "answerquestion",
                    "billstatus,answerquestiondeadline,realanswertime",
                    new QFilter[]{new QFilter("bidproject", "=", bidprojectId)});
            if (answerQuestion != null) {
                answerQuestion.set("billstatus", "Q");
                answerQuestion.set("answerquestiondeadline", answerQuestionTime);
                answerQuestion.set("realanswertime", null);
                SaveServiceHelper.update(answerQuestion);
            }
        }
    }

    /**
     * Copies openendtime and endtime into the project time fields that fit its doc type and back
     * bid way. A BUSSINESS doc type sets only the business times and returns. Under
     * "totaltechnical", UNIONOPEN sets all six fields, while TECHBUSINESS sets the combined open
     * time and deadline plus the one side named by the type. Under "firsttechnical" only that
     * side's two fields change. Any other setting, or a MULTI type outside UNIONOPEN, changes no
     * times.
     */
    protected void updateProjectTimeField(DynamicObject dataEntity, DynamicObject bidProject) {
        boolean answerQuestionFlag = dataEntity.getBoolean("answerquestionflag");
        if (answerQuestionFlag) {
            Date answerQuestionTime = dataEntity.getDate("answerquestiontime");
            bidProject.set("answerquestiontime", answerQuestionTime);
        }
        Object endtime = dataEntity.get("endtime");
        Object opentime = dataEntity.get("openendtime");
        String doctype = bidProject.getString("doctype");
        if ("BUSSINESS".equals(doctype)) {
            bidProject.set("busopenbidtime", opentime);
            bidProject.set("busbackbidtime", endtime);
            return;
        }
        String bidopentype = bidProject.getString("bidopentype");
        String backbidway = bidProject.getString("backbidway");
        String type = dataEntity.getString("type");
        if ("totaltechnical".equals(backbidway)) {
            if ("UNIONOPEN".equals(bidopentype)) {
                bidProject.set("bidopentime", opentime);
                bidProject.set("techopenbidtime", opentime);
                bidProject.set("busopenbidtime", opentime);
                bidProject.set("bidopendeadline", endtime);
                bidProject.set("techbackbidtime", endtime);
                bidProject.set("busbackbidtime", endtime);
            } else if ("TECHBUSINESS".equals(bidopentype)) {
                if ("TECHNICAL".equals(type)) {
                    bidProject.set("techopenbidtime", opentime);
                    bidProject.set("bidopentime", opentime);
                    bidProject.set("bidopendeadline", endtime);
                    bidProject.set("techbackbidtime", endtime);
                } else if ("BUSSINESS".equals(type)) {
                    bidProject.set("bidopentime", opentime);
                    bidProject.set("busopenbidtime", opentime);
                    bidProject.set("bidopendeadline", endtime);
                    bidProject.set("busbackbidtime", endtime);
                }
            }
        } else if ("firsttechnical".equals(backbidway)) {
            if ("TECHNICAL".equals(type)) {
                bidProject.set("techopenbidtime", opentime);
                bidProject.set("techbackbidtime", endtime);
            } else if ("BUSSINESS".equals(type)) {
                bidProject.set("busopenbidtime", opentime);
                bidProject.set("busbackbidtime", endtime);
            }
        }
    }

    /**
     * 失效之前生成的单据
     */
    protected void invalidDownProcessBills(DynamicObject dataEntity, long sourceId, Object bidprojectId) {
        //开标
        DynamicObject bidOpen = getBidOpen(sourceId);
        bidOpen.set("billstatus", BidReBackBidOperationPlugin.INVALIDSTATUS);
        bidOpen.set("sourcebillstatus", "O");
        SaveServiceHelper.update(bidOpen);
        //评标反馈单
        DynamicObject[] evaluations = getEvaluation(dataEntity);
        if (evaluations != null && evaluations.length > 0) {
            for (DynamicObject evaluation : evaluations) {
                evaluation.set("billstatus", BidReBackBidOperationPlugin.INVALIDSTATUS);
            }
            SaveServiceHelper.save(evaluations);
        }
        //在线评标反馈单
        DynamicObject[] onlineEvals = getOnlineEval(dataEntity);
        if (onlineEvals != null && onlineEvals.length > 0) {
            for (DynamicObject onlineEval : onlineEvals) {
                onlineEval.set("billstatus", BidReBackBidOperationPlugin.INVALIDSTATUS);
            }
            SaveServiceHelper.save(onlineEvals);
        }
    }

    /**
     * 重写开标单、评标反馈单、在线评标反馈单的招标名称
     */
    protected void reWriteBidprojectName(Object bidprojectId, DynamicObject dataEntity, DynamicObject bidopen) {
        //开标单
        String bidProjectName = bidopen.getString("bidproject.name");
        if (bidProjectName != null && !bidProjectName.isEmpty()) {
            bidopen.set("bidprojectname", String.format(ResManager.loadKDString("%s（重新回标中）",
                    "BidReBackBidOperationPlugin_3", "scm-bid-opplugin", new Object[]{}), bidProjectName));
        } else {
            String name = bidopen.getDynamicObject("bidproject").getString("name");
            bidopen.set("bidprojectname", String.format(ResManager.loadKDString("%s（重新回标中）",
                    "BidReBackBidOperationPlugin_3", "scm-bid-opplugin", new Object[]{}), name));
        }
        bidopen.set("rebacktype", dataEntity.get("type"));
        bidopen.set("rebackid", dataEntity.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[]{bidopen});
        //评标反馈单
        DynamicObject[] bidevaluations = getEvaluation(dataEntity);
        if (bidevaluations != null && bidevaluations.length > 0) {
            for (DynamicObject bidevaluation : bidevaluations) {
                String evalProjectName = bidevaluation.getString("bidproject.name");
                if (evalProjectName != null && !evalProjectName.isEmpty()) {
                    bidevaluation.set("bidprojectname", String.format(ResManager.loadKDString("%s（重新回标中）",
                            "BidReBackBidOperationPlugin_3", "scm-bid-opplugin",
                            new Object[]{}), evalProjectName));
                } else {
                    String name = bidevaluation.getDynamicObject("bidproject").getString("name");
                    bidevaluation.set("bidprojectname", String.format(ResManager.loadKDString("%s（重新回标中）",
                            "BidReBackBidOperationPlugin_3", "scm-bid-opplugin",
                            new Object[]{}), name));
                }
            }
            SaveServiceHelper.save(bidevaluations);
        }
        //在线评标反馈单
        boolean isonlineeval = bidopen.getBoolean("isonlineeval");
        if (isonlineeval) {
            DynamicObject[] onlinebidevals = getOnlineEval(dataEntity);
            if (onlinebidevals != null && onlinebidevals.length > 0) {
                for (DynamicObject onlinebideval : onlinebidevals) {
                    String evalProjectName = onlinebideval.getString("bidproject.name");
                    if (evalProjectName != null && !evalProjectName.isEmpty()) {
                        onlinebideval.set("bidprojectname", String.format(ResManager.loadKDString("%s（重新回标中）",
                                "BidReBackBidOperationPlugin_3", "scm-bid-opplugin",
                                new Object[]{}), evalProjectName));
                    } else {
                        String name = onlinebideval.getDynamicObject("bidproject").getString("name");
                        onlinebideval.set("bidprojectname", String.format(ResManager.loadKDString("%s（重新回标中）",
                                "BidReBackBidOperationPlugin_3", "scm-bid-opplugin",
                                new Object[]{}), name));
                    }
                }
                SaveServiceHelper.save(onlinebidevals);
            }
        }
    }

    /**
     * Takes the third dot-separated segment of the runtime class name, which is "bid" for this
     * package; a subclass in another package gets that package's third segment instead.
     */
    protected String getAppId() {
        return this.getClass().getName().split("\\.")[2];
    }

    protected Map<Long, String> getIdAndBillstatusMap(DynamicObject dataEntity, String field) {
        Map<Long, String> idAndBillStatusMap = new HashMap<>(16);
        String value = dataEntity.getString(field);
        if (value == null || value.isEmpty()) {
            return idAndBillStatusMap;
        }
        String[] infos = value.split("###");
        for (String info : infos) {
            String[] val = info.split(SPLIT);
            if (val.length > 1) {
                idAndBillStatusMap.put(Long.valueOf(val[0]), val[1]);
            }
        }
        return idAndBillStatusMap;
    }

    protected DynamicObject getBidOpen(Object sourceId) {
        return BusinessDataServiceHelper.loadSingle(sourceId, this.BIDOPEN);
    }

    /**
     * Uses the ids recorded in evaltioninfo while any of them still exists. Otherwise it falls
     * back to bills of the project whose evaltype equals the source open bill's opentype and whose
     * status is neither X nor XX. Only the name, project and status fields are loaded, which are
     * all the callers change.
     */
    protected DynamicObject[] getEvaluation(DynamicObject dataEntity) {
        Set<Long> evaluationIds = getEvaluationIds(dataEntity, "evaltioninfo");
        boolean exists = QueryServiceHelper.exists(this.BIDEVALUATION, new QFilter[]{new QFilter("id", "in", evaluationIds)});
        // 记录的id查不到单据时，按招标项目和开标类型查询有效的评标反馈单
        if (!exists) {
            DynamicObject open = BusinessDataServiceHelper.loadSingle(dataEntity.getLong("sourceid"), this.BIDOPEN, "opentype");
            DynamicObjectCollection evaluations = QueryServiceHelper.query(this.BIDEVALUATION, "id", new QFilter[]{new QFilter("bidproject", "in", dataEntity.getDynamicObject("bidproject").getPkValue()), new QFilter("evaltype", "=", open.getString("opentype"))
                    , new QFilter("billstatus", "not in", new String[]{"X", "XX"})
            });
            evaluationIds = evaluations.stream().map(e -> {
                return e.getLong("id");
            }).collect(Collectors.toSet());
        }
        return BusinessDataServiceHelper.load(this.BIDEVALUATION, String.join(",", "bidprojectname", "bidproject", "billstatus"), new QFilter[]{new QFilter("id", "in", evaluationIds)});
    }

    protected Set<Long> getEvaluationIds(DynamicObject dataEntity, String field) {
        Set<Long> evaltionIds = new HashSet<>(16);
        String evalInfo = dataEntity.getString(field);
        if (evalInfo == null || evalInfo.isEmpty()) {
            return evaltionIds;
        }
        String[] idAndStatus = evalInfo.split("###");
        if (idAndStatus.length == 0) {
            return evaltionIds;
        }
        for (String item : idAndStatus) {
            String[] ids = item.split(SPLIT);
            if (ids.length != 0) {
                evaltionIds.add(Long.parseLong(ids[0]));
            }
        }
        return evaltionIds;
    }

    /**
     * Same lookup and fallback as getEvaluation, using onlineevalinfo and the online evaluation
     * form.
     */
    protected DynamicObject[] getOnlineEval(DynamicObject dataEntity) {
        Set<Long> evaluationIds = getEvaluationIds(dataEntity, "onlineevalinfo");
        boolean exists = QueryServiceHelper.exists(this.ONLINEBIDEVAL, new QFilter[]{new QFilter("id", "in", evaluationIds)});
        if (!exists) {
            DynamicObject open = BusinessDataServiceHelper.loadSingle(dataEntity.getLong("sourceid"), this.BIDOPEN, "opentype");
            DynamicObjectCollection evaluations = QueryServiceHelper.query(this.ONLINEBIDEVAL, "id", new QFilter[]{new QFilter("bidproject", "in", dataEntity.getDynamicObject("bidproject").getPkValue()), new QFilter("evaltype", "=", open.getString("opentype"))
                    , new QFilter("billstatus", "not in", new String[]{"X", "XX"})
            });
            evaluationIds = evaluations.stream().map(e -> {
                return e.getLong("id");
            }).collect(Collectors.toSet());
        }
        return BusinessDataServiceHelper.load(this.ONLINEBIDEVAL, String.join(",", "bidprojectname", "bidproject", "billstatus"), new QFilter[]{new QFilter("id", "in", evaluationIds)});
    }

    /**
     * Loads only the listed fields of the project; the updaters here change only these fields
     * before saving.
     */
    protected DynamicObject getBidProject(Object bidProjectId) {
        return BusinessDataServiceHelper.loadSingle(this.BIDPROJECT, "backbidway,bidopentype,bidopentime,techopenbidtime,busopenbidtime,bidopendeadline,techbackbidtime,busbackbidtime,currentstep,bidmode,doctype,answerquestiontime,currentstep", new QFilter[]{new QFilter("id", "=", bidProjectId)});
    }

    /**
     * Tenders of the project for the given suppliers, excluding FAILURE; the fields listed cover
     * what updateTenderAndOnlineTen reads and writes.
     */
    protected DynamicObject[] getTender(String tenAppId, Object bidProjectId, Set<Long> supplierIdsSet) {
        return BusinessDataServiceHelper.load(tenAppId + "_mytender", "node,rounds,listrounds,backbidtype,biddingdate,tenderstatus,supplier,entry,sectionname,sectionstatus,fromrebackflag", new QFilter[]{new QFilter("bidproject", "=", bidProjectId), new QFilter("supplier", "in", supplierIdsSet), new QFilter("tenderstatus", "not in", new String[]{"FAILURE"})});
    }

    /**
     * Loads the online bids of the given tenders that are not yet in status XX, with their status
     * field only.
     */
    protected DynamicObject[] getOnlineBid(Set<Object> tenderIds, String tenAppId) {
        return BusinessDataServiceHelper.load(tenAppId + "_online_bid", "billstatus", new QFilter[]{new QFilter("mytender", "in", tenderIds), new QFilter("billstatus", "!=", "XX")});
    }

}
