/*
 * Runs the server-side logic of the supplier invitation bill's operations and keeps the bid
 * project's step flow and suppliers' tender records in line with it. onPreparePropertys names the
 * fields loaded into the operation's bills. The validator dispatches on the operate key, and
 * checks submit, unaudit, undoinvitation and newdelete. The transaction hooks then do the writes:
 * beginOperationTransaction handles save, newdelete, auditing and undoinvitation;
 * endOperationTransaction sends audit and unaudit to handleBeforeAuditOrUnAudit;
 * afterExecuteOperationTransaction sends messages after audit. The service fields and the
 * inherited billEntityType are shared by all hooks, and the app id taken from billEntityType
 * chooses between "bid"-prefixed entity names and the other app's names.
 */
package kd.scm.bid.opplugin.bill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.orm.util.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidAnswerQuestionRecoService;
import kd.scm.bid.business.bill.IBidAnswerQuestionService;
import kd.scm.bid.business.bill.IBidOpenService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.ISupplierInvitationService;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionRecoServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidAnswerQuestionServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidOpenServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.SupplierInvitationServiceImpl;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.MyTenderStatus;
import kd.scm.bid.common.util.OrgUnitHelper;
import kd.scm.bid.common.util.SupplierServiceOrgUtil;
import kd.scm.bid.common.util.SystemParamHelper;
import kd.scm.bid.formplugin.bill.helper.BidModeHelper;
import kd.scm.bid.formplugin.bill.util.InvalidBillUtil;
import kd.scm.bid.formplugin.bill.util.SendMessageUtil;
import kd.scm.bid.formplugin.bill.util.SupplierInvitationUtil;
import kd.scm.bid.opplugin.bill.util.BidProjectQueryUtil;
import kd.scm.bid.opplugin.bill.util.NextStepSendMessage;

public class SupplierInvitationOperateServicePlugIn extends AbstractOperationServicePlugIn {

    /**
     * Services are created once for each plug-in instance and shared by the validator and the
     * transaction hooks; the validator reaches them through the enclosing instance.
     */
    protected ISupplierInvitationService service = new SupplierInvitationServiceImpl();

    /**
     * openService is used only by unaudit, to delete bid-open records that have not started. The
     * answer-question, record and clarify services are used only by the unaudit and submit
     * validations.
     */
    protected IBidOpenService openService = new BidOpenServiceImpl();
    protected IBidAnswerQuestionService bidAnswerQuestionService = new BidAnswerQuestionServiceImpl();
    protected IBidAnswerQuestionRecoService recoService = new BidAnswerQuestionRecoServiceImpl();
    protected IQuestionClarifyService clarifyService = new QuestionClarifyServiceImpl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> keys = e.getFieldKeys();
        keys.add("bidproject");
        keys.add("bidsection");
        keys.add("bidsection.supplierentry");
        keys.add("bidsection.sectionname");
        keys.add("bidenrollsection.supplierenrollentry");
        keys.add("bidproject.id");
        keys.add("entitytypeid");
        // 供应商邀请函供应商信息标识
        keys.add("supplierentry.supplier");
        keys.add("supplierentry.invitationstatus");
        keys.add("supplierentry.isrecommend");
        keys.add("bidenrollsection.enrollsupplier");
        keys.add("bidenrollsection");
        keys.add("bidenrollsection.entrysectionname");
        keys.add("bidenrollsection.supplierenrollentry");
        keys.add("enrollsupplier");
        keys.add("applyuser");
        keys.add("sectionname");
        keys.add("invitationstatus");
        keys.add("isrecommend");
        keys.add("invitationuser");
        keys.add("projectpartner");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Read once, before the validator is built, and captured by it; only the submit branch's
        // clarification check uses it, while the undo and newdelete checks derive their own prefix
        // from each bill's entitytypeid.
        String appId = billEntityType.getAppId();
        // 提交,审核校验
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String key = getOperateKey();
                ExtendedDataEntity[] dataEntities = getDataEntities();
                if ("submit".equals(key)) {// 提交校验
                    checkSupplierEmptyValidator(dataEntities);
                    checkInvitationStatus(dataEntities);
                    checkQueryStepIsProcess(dataEntities, appId);// 校验是否处理了澄清
                } else if ("unaudit".equals(key)) {// 反审批校验
                    checkNextStepUnStart(dataEntities);
                } else if ("undoinvitation".equals(key)) {
                    checkUndoInvitation(dataEntities);
                } else if ("newdelete".equals(key)) {
                    // The prefix before the first underscore of entitytypeid picks the invitation
                    // entity, e.g. "bid_supplierinvitation" gives "bid" and so "bid_invitation".
                    // Any invitation that points back to this bill and whose status is neither
                    // "XX" nor "X" blocks the operation with one error for the bill.
                    for (ExtendedDataEntity dataEntity : dataEntities) {
                        DynamicObject dataSupplierEntity = dataEntity.getDataEntity();
                        String appId = dataSupplierEntity.getString("entitytypeid").split("_")[0];
                        DynamicObject[] invitationDataArray = BusinessDataServiceHelper.load(appId + "_invitation", "status", new QFilter[] {
                            new QFilter("supplierinvitation", "=", dataSupplierEntity.getPkValue()), new QFilter("status", "not in", new String[] {
                                "XX", "X"
                            })
                        });
                        if (invitationDataArray != null && invitationDataArray.length > 0) {
                            addErrorMessage(dataEntity, ResManager
                                .loadKDString("存在未处理的邀请函，请处理完成后再进行此操作。", "SupplierInvitationOperateServicePlugIn_6", "scm-bid-opplugin", new Object[0]));
                        }
                    }
                }
            }

            // Reloads each bill by its pk, so the statuses come from the saved rows and not from
            // the operation's copy. At most one error is added per bill, and the not-sent error
            // takes precedence over the accepted/rejected error.
            public void checkUndoInvitation(ExtendedDataEntity[] dataEntities) {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    String appId = dataEntity.getDataEntity().getString("entitytypeid").split("_")[0];
                    DynamicObject bidSupplierInvitation =
                        BusinessDataServiceHelper.loadSingle(dataEntity.getBillPkId(), appId + "_supplierinvitation");
                    // undoSendFlag becomes true once any row in any section is ACCEPTED or
                    // REJECTED, and is never reset afterwards.
                    boolean undoSendFlag = false;
                    boolean unSendFlag = true;
                    DynamicObjectCollection sectionEntryColl = bidSupplierInvitation.getDynamicObjectCollection("bidsection");
                    // The break only leaves the current section's rows. Later sections are still
                    // scanned, which cannot change the outcome because the flag only ever becomes
                    // true.
                    for (DynamicObject sectionEntry : sectionEntryColl) {
                        DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryColl) {
                            String invitationStatus = supplierEntry.getString("invitationstatus");
                            if ("ACCEPTED".equals(invitationStatus) || "REJECTED".equals(invitationStatus)) {
                                undoSendFlag = true;
                                break;
                            } else {
                                continue;
                            }
                        }
                    }
                    // unSendFlag starts true, so a bill with no supplier rows at all counts as not
                    // sent. The first row that is not UNSEND ends both loops, so the flag stays
                    // false. For example, with sections [SENT] then [UNSEND], the flag ends up false.
                    for (DynamicObject sectionEntry : sectionEntryColl) {
                        DynamicObjectCollection supplierEntryColl = sectionEntry.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryColl) {
                            String invitationStatus = supplierEntry.getString("invitationstatus");
                            if ("UNSEND".equals(invitationStatus)) {
                                unSendFlag = true;
                            } else {
                                unSendFlag = false;
                                break;
                            }
                        }
                        if (!unSendFlag) {
                            break;
                        }
                    }
                    // Example: rows [UNSEND, UNSEND] give the not-sent error; rows [SENT,
                    // ACCEPTED] pass the first test and then fail on undoSendFlag; rows [SENT]
                    // pass both tests.
                    if (unSendFlag) {
                        addErrorMessage(dataEntity, ResManager
                            .loadKDString("未发布邀请函，无需撤销", "SupplierInvitationOperateServicePlugIn_7", "scm-bid-opplugin", new Object[0]));
                        continue;
                    }
                    if (undoSendFlag) {
                        addErrorMessage(dataEntity, ResManager
                            .loadKDString("已有供应商接受或拒绝邀请函，不允许撤销", "SupplierInvitationOperateServicePlugIn_8", "scm-bid-opplugin", new Object[0]));
                        continue;
                    }
                }
            }

            // 校验招标进程是否已发布
            protected void checkInvitationStatus(ExtendedDataEntity[] dataEntities) {
                // Bills with no project skip this check. For every invitation of the project whose
                // status is not "XX" or "X", an error is added unless it has releasestatus "P" and
                // status "C". A bill can therefore get the same message several times, e.g. twice
                // when two invitations are still open.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 招标项目
                    DynamicObject bidProject = (DynamicObject) dataEntity.getValue("bidProject");
                    if (bidProject != null) {
                        QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));
                        QFilter statusFilter = new QFilter("status", "not in", new String[] {
                            "XX", "X"
                        });
                        DynamicObjectCollection invitationColl =
                            QueryServiceHelper.query("bid_invitation", "id,status,releasestatus", new QFilter[] {
                                qFilter, statusFilter
                            });
                        for (DynamicObject invitation : invitationColl) {
                            boolean releasedAndAudited = "P".equals(invitation.getString("releasestatus"))
                                && "C".equals(invitation.getString("status"));
                            if (!releasedAndAudited) {
                                addErrorMessage(dataEntity, ResManager
                                    .loadKDString("存在未处理的邀请函，请处理完成后再进行操作", "SupplierInvitationOperateServicePlugIn_9", "scm-bid-opplugin", new Object[0]));
                            }
                        }
                    }
                }
            }

            // 表头、子表存在有一条：供应商信息为空的行，点击提交时，系统提示:【请至少输入一条供应商信息。】。
            protected void checkSupplierEmptyValidator(ExtendedDataEntity[] dataEntities) {
                // enableObj is fixed to TRUE, so enable is always true and only the bid mode and
                // the deadline decide the enrolment check below.
                Object enableObj = Boolean.TRUE;
                boolean enable = enableObj != null ? (Boolean) enableObj : false;
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // A missing or empty section list skips the enrolment check through continue.
                    // A section without supplier rows adds one error and stops the section scan,
                    // but still lets the deadline check run.
                    DynamicObjectCollection sections = (DynamicObjectCollection) dataEntity.getValue("bidsection");
                    if (sections == null || sections.size() == 0) {
                        addErrorMessage(dataEntity, ResManager
                            .loadKDString("请至少输入一条供应商信息。", "SupplierInvitationOperateServicePlugIn_10", "scm-bid-opplugin", new Object[0]));
                        continue;
                    } else {
                        for (DynamicObject section : sections) {
                            DynamicObjectCollection suppliers = section.getDynamicObjectCollection("supplierentry");
                            if (suppliers == null || suppliers.size() == 0) {
                                addErrorMessage(dataEntity, ResManager
                                    .loadKDString("请至少输入一条供应商信息。", "SupplierInvitationOperateServicePlugIn_10", "scm-bid-opplugin", new Object[0]));
                                break;
                            }
                        }
                    }
                    // 公开招标时，投标报名截止时间未过则不允许提交
                    DynamicObject bidProject = (DynamicObject) dataEntity.getValue("bidProject");
                    if (bidProject != null) {
                        DynamicObject bidMode = (DynamicObject) bidProject.get("bidmode");
                        // Applies only when isOpenBid reports public bidding. A null deadline
                        // passes, and a deadline later than now fails; e.g. a deadline of tomorrow
                        // gives compareTo > 0 and blocks the submit.
                        if (isOpenBid(bidMode)) {
                            Date enrollDeadLine = bidProject.getDate("enrolldeadline");
                            if (enable && enrollDeadLine != null && enrollDeadLine.compareTo(new Date()) > 0) {
                                addErrorMessage(dataEntity, ResManager
                                    .loadKDString("供应商“投标报名时间”尚未截止,不允许提交。", "SupplierInvitationOperateServicePlugIn_11", "scm-bid-opplugin", new Object[0]));
                                continue;
                            }
                        }
                    }
                }
            }

            // 校验是否处理了提问
            private void checkQueryStepIsProcess(ExtendedDataEntity[] dataEntities, String appId) {
                // Reassigned for every bill, so each bill is judged only by the message returned
                // for its own project.
                String errorMessage = "";
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    // 获取单据id
                    Long id = (Long) dataEntity.getValue("id");
                    // Reloads the bill and reads its project pk. clarifyService returns text that
                    // is empty when the project's questions are handled, and any other text is
                    // shown as the error itself.
                    DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(id, "bid_supplierinvitation");
                    String bidproject = supplierInvitation.getDynamicObject("bidproject").getPkValue().toString();
                    errorMessage = clarifyService.checkQueryIsProcess(Long.parseLong(bidproject), appId);
                    if (!StringUtils.isEmpty(errorMessage)) {
                        addErrorMessage(dataEntity, ResManager.loadKDString(errorMessage, "SupplierInvitationOperateServicePlugIn_4", "scm-bid-opplugin",
                            new Object[0]));
                    }
                }
            }

            // 验证后续阶段是否已存在业务单据
            protected void checkNextStepUnStart(ExtendedDataEntity[] dataEntities) {
                // At most one error is added per bill, and the checks run in order: steps after
                // SupplierInvitation already started, then answer-question records on the project,
                // then, only when the first next step is BidAnswerQuestion, whether that step's
                // own successors started.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    Long id = (Long) dataEntity.getValue("id");
                    DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(id, "bid_supplierinvitation");
                    // Bills produced by re-invitation skip all unaudit checks.
                    if (SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation)) {
                        continue;
                    }
                    DynamicObject bidProject = dataEntity.getDataEntity().getDynamicObject("bidproject");
                    if (!service.checkNextStepUnStarted(bidProject, BidStepEnum.SupplierInvitation)) {
                        addErrorMessage(dataEntity, ResManager
                            .loadKDString("当前记录已发生后续业务，不允许反审批。", "SupplierInvitationOperateServicePlugIn_13", "scm-bid-opplugin", new Object[0]));
                    } else {
                        // 如果存在答疑记录，那么不能反审核
                        DynamicObjectCollection recos = recoService.getRecordByProjectId(bidProject.getLong("id"));
                        if (recos.size() > 0) {
                            addErrorMessage(dataEntity, ResManager
                                .loadKDString("当前记录存在答疑记录，不允许反审核。", "SupplierInvitationOperateServicePlugIn_14", "scm-bid-opplugin", new Object[0]));
                        } else {
                            BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.SupplierInvitation);
                            // Only the first entry of the next-step array is examined. A null
                            // array means no follow-up check.
                            if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0]
                                && !bidAnswerQuestionService.checkNextStepUnStarted(bidProject, BidStepEnum.BidAnswerQuestion)) {
                                addErrorMessage(dataEntity, ResManager
                                    .loadKDString("当前记录已发生后续业务，不允许反审批。", "SupplierInvitationOperateServicePlugIn_13", "scm-bid-opplugin", new Object[0]));
                            }
                        }
                    }
                }

            }
        });
    }

    /**
     * Shared by the submit deadline check and by unaudit's choice of restored tender status, so an
     * override in a subclass changes both.
     */
    protected boolean isOpenBid(DynamicObject bidMode) {
        return BidModeHelper.isPublicBiddingByModel(bidMode);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {// 事务内执行
        // Only audit and unaudit do work here. Both go through handleBeforeAuditOrUnAudit, which
        // decides between the two branches by the key.
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("audit".equals(key) || "unaudit".equals(key)) {
            handleBeforeAuditOrUnAudit(key, dataEntities);
        }
    }

    /**
     * 事务后，对已完成的数据库操作进行操作 数据表更新成功后续操作
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {// 事务后执行
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // Messages are sent only for audit. A new NextStepSendMessage is made for each bill, and
        // the project is reloaded in full from bid_project so the helper sees every project field
        // and not only the loaded reference.
        if ("audit".equals(key)) {
            NextStepSendMessage nextStepSendMessage = null;
            for (DynamicObject proObj : dataEntities) {
                DynamicObject bidProject = proObj.getDynamicObject("bidproject");
                bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
                nextStepSendMessage = new NextStepSendMessage();
                nextStepSendMessage.nextStepSendMessage(bidProject, BidStepEnum.SupplierInvitation);
            }

            // 供应商消息提示
            String appId = billEntityType.getAppId();
            // The "enable" parameter is read at the root organisation for this app. When it is
            // false, the method returns before the supplier-selected message, after the next-step
            // messages have already gone out.
            boolean enable = SystemParamHelper.getSystemParameter(appId, OrgUnitHelper.ROOT_ORG_ID, "enable");
            if (!enable) {
                return;
            }
            new SendMessageUtil().sendSupplierInvitationSeletedMsg(dataEntities, appId);

        }
    }

    /**
     * Reloads the operation's bills in full by pk through billEntityType, and then handles each
     * bill on its own. Audit registers service orgs, creates or invalidates downstream bills, sets
     * the project's current steps and reclassifies the suppliers' tender records. Unaudit removes
     * or revalidates downstream bills, restores the tender records and recomputes the current
     * steps when the project has a clarification step.
     */
    public void handleBeforeAuditOrUnAudit(String key, DynamicObject[] dataEntities) {
        // Null or empty input returns before any query is run.
        if (dataEntities == null || dataEntities.length <= 0) {
            return;
        }
        // 查询供应商的数据进行统计
        Object[] pks = new Object[dataEntities.length];
        Long[] suppInviIds = new Long[dataEntities.length];
        int i = 0;
        for (DynamicObject supplierInvitationObj : dataEntities) {
            suppInviIds[i] = (Long)supplierInvitationObj.get("id");
            // pks keeps the bills' order and is used just below to reload every field of the
            // entity, not only the prepared ones.
            pks[i] = supplierInvitationObj.getPkValue();
            i++;
        }

        String appId = billEntityType.getAppId();
        // The "bid" app maps to "ten" and any other app maps to "resp", which gives "ten_mytender"
        // or "resp_mytender" for the tender query below.
        String tender = "bid".equals(appId) ? "ten" : "resp";
        dataEntities = BusinessDataServiceHelper.load(pks, billEntityType);

        IBidProjectService bidProService = new BidProjectServiceImpl();

        // Set only in unaudit when the project has a clarification step, and rebuilt for each bill
        // that needs it.
        List<BidStepEnum> stepEnumList = null;
        for (DynamicObject supplierInvitationObj : dataEntities) {
            DynamicObject bidProject = supplierInvitationObj.getDynamicObject("bidproject");
            // The step map is keyed by step enum name, and below only the presence of the
            // "Clarificaiton" key is tested.
            HashMap stepMap = BidProjectQueryUtil.queryStep(bidProject.getPkValue());
            if ("audit".equals(key)) {
                // 获取表头供应商
                updateSuppllier(supplierInvitationObj);
                // 如果是重新邀请，那么向下游传递时，也传递人的标识
                if (SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitationObj)) {
                    // On a re-invitation whose bid document step is complete, the current bid
                    // publish (isnewbill true) takes this bill's bidstep, and all of its
                    // non-invalid bid opens are invalidated. Later bills of this step are then
                    // invalidated and the next step is created. params carrying isAgain "1" is
                    // passed only when the first next step is BidPublish.
                    if (BidStepInteractiveHelper.checkStepComplete((Long)bidProject.getPkValue(), BidStepEnum.BidDocument)) {// 招标文件
                        // 如果下一步骤为投标文件
                        Map<String, Object> params = new HashMap<String, Object>();
                        params.put("isAgain", "1");
                        String sourceBillId = supplierInvitationObj.getString("sourcebillid");
                        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle("bid_bidpublish",
                            "id,billstatus,rounds,bidstep,isnewbill", new QFilter[] {
                                new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("isnewbill", "=", true)
                            });
                        if (bidPublish != null) {
                            bidPublish.set("bidstep", supplierInvitationObj.getString("bidstep"));
                            SaveServiceHelper.save(new DynamicObject[] {
                                bidPublish
                            });
                            // INVALIDXX and INVALID opens are excluded, so only live opens are
                            // invalidated.
                            DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(appId + "_bidopen", "id",
                                new QFilter[] {
                                    new QFilter("bidpublishid", "=", bidPublish.getPkValue()), new QFilter("billstatus", "not in",
                                        new String[] {
                                            BillStatusEnum.INVALIDXX.getVal(), BillStatusEnum.INVALID.getVal()
                                        })
                                });
                            if (bidOpenArray != null && bidOpenArray.length > 0) {
                                for (DynamicObject bidOpen : bidOpenArray) {
                                    InvalidBillUtil.invalidBidAssinviteBill(appId, bidOpen.getLong("id"));
                                }

                            }
                        }
                        // 投标邀请函作废
                        InvalidBillUtil.invalidLaterBillByCurrentStep(bidProject, sourceBillId, supplierInvitationObj.getPkValue(), null,
                            BidStepEnum.SupplierInvitation);
                        // The next steps are read after the invalidation. A null array, or a first
                        // step other than BidPublish, creates the next step without the isAgain
                        // parameter.
                        BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.SupplierInvitation);
                        if (steps != null && BidStepEnum.BidPublish == steps[0]) {
                            service.createNextStep(bidProject, params, BidStepEnum.SupplierInvitation);

                        } else {
                            service.createNextStep(bidProject, BidStepEnum.SupplierInvitation);
                        }

                        // With a clarification step, the current steps are computed by the bid
                        // publish plug-in relative to BidPublish and saved on the project.
                        if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
                            // 将下步骤 通过 当前步骤 查询另一步骤
                            // 查询当前步骤，更新下一步骤
                            BidStepEnum[] stepEnumArr = BidPublishOperationServicePlugin.getCurrentSteps(bidProject, BidStepEnum.BidPublish);
                            bidProService.saveCurrentBidStep(bidProject.getPkValue(), stepEnumArr);
                        }
                    } else {
                        // When the bid document step is not complete, later bills are still
                        // invalidated, but no next step is created and the project is moved back
                        // to the document step.
                        String sourceBillId = supplierInvitationObj.getString("sourcebillid");
                        InvalidBillUtil.invalidLaterBillByCurrentStep(bidProject, sourceBillId, supplierInvitationObj.getPkValue(), null,
                            BidStepEnum.SupplierInvitation);
                        // Example: with a "Clarificaiton" key in the step map, the current steps
                        // become [BidDocument, Clarificaiton]; without it they become
                        // [BidDocument].
                        if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
                            bidProService.saveCurrentBidStep(bidProject.getPkValue(), new BidStepEnum[] {
                                BidStepEnum.BidDocument, BidStepEnum.Clarificaiton
                            });
                        } else {
                            bidProService.saveCurrentBidStep(bidProject.getPkValue(), new BidStepEnum[] {
                                BidStepEnum.BidDocument
                            });
                        }
                    }
                } else {
                    // The invited quantity for this bill is handled in the
                    // "<appId>_supplierstatistic" entity, e.g. "bid_supplierstatistic", with the
                    // audit flag true because the key is audit here.
                    service.handleInvitedQty(new Long[] {(Long)supplierInvitationObj.getPkValue()}, "audit".equals(key), appId + "_supplierstatistic");
                    // 创建下一步骤 投标邀请函
                    BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.SupplierInvitation);
                    if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0]) {
                        // This local named service is the answer-question service and shadows the
                        // field only inside this block; it creates the answer-question step's
                        // successor when BidAnswerQuestion comes first.
                        IBidAnswerQuestionService service = new BidAnswerQuestionServiceImpl();
                        service.createNextStep(bidProject, BidStepEnum.BidAnswerQuestion);
                    }
                    // Creating the next step needs the bid document step to be complete. Otherwise
                    // only the project's current steps are reset.
                    if (BidStepInteractiveHelper.checkStepComplete((Long)bidProject.getPkValue(), BidStepEnum.BidDocument)) {// 招标文件
                        BidStepEnum[] steps = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.SupplierInvitation);
                        // 如果下一步骤为投标文件
                        if (steps != null && BidStepEnum.BidPublish == steps[0]) {
                            Map<String, Object> params = new HashMap<String, Object>();
                            params.put("isAgain", "1");
                            service.createNextStep(bidProject, params, BidStepEnum.SupplierInvitation);
                        } else {
                            // When BidPublish does not come first, the next step is created with
                            // no parameters.
                            service.createNextStep(bidProject, BidStepEnum.SupplierInvitation);
                        }
                        // 更新 邀请函阶段
                        if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
                            // 查询当前步骤，更新下一步骤
                            bidProService.saveCurrentBidStep(bidProject.getPkValue(), new BidStepEnum[] {
                                BidStepEnum.Clarificaiton, BidStepEnum.BidPublish
                            });
                        }
                    } else {
                        // 更新 邀请函阶段
                        if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
                            // Example: if the document step is not complete and there is no
                            // clarification step, the current steps are reset to [BidDocument]
                            // alone.
                            bidProService.saveCurrentBidStep(bidProject.getPkValue(), new BidStepEnum[] {
                                BidStepEnum.BidDocument, BidStepEnum.Clarificaiton
                            });
                        } else {
                            bidProService.saveCurrentBidStep(bidProject.getPkValue(), new BidStepEnum[] {
                                BidStepEnum.BidDocument
                            });
                        }
                    }

                    // 更新投标人账户,如果该项目已经发布了 我的投标对应多条记录，改变状态为推荐再出现投标人账户
                    String selectFields =
                        "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus";
                    // Only tender records that have accepted the invitation or applied are
                    // reclassified into invited or uninvited. Records that already have another
                    // status are left unchanged.
                    List<String> tenderStatusList = Arrays.asList(MyTenderStatus.ACCEPT_INVITED.getValue(), MyTenderStatus.APPLIED.getValue());
                    DynamicObject[] myTenderArr = BusinessDataServiceHelper.load(tender + "_mytender", selectFields, new QFilter[] {
                        new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("tenderstatus", "in", tenderStatusList)
                    });
                    // 所有被推荐的供应商
                    List<Map<Object, String>> supplierIdMapList = queryRecommendSupplierId(supplierInvitationObj);
                    // A flat list of the recommended supplier pks, with duplicates kept; it is
                    // used only for membership tests.
                    List<Object> recommendSupplierIds = new ArrayList<Object>(16);
                    if (!CollectionUtils.isEmpty(supplierIdMapList)) {
                        for (Map<Object, String> map : supplierIdMapList) {
                            Set<Object> supplierIdList = map.keySet();
                            recommendSupplierIds.addAll(supplierIdList);
                        }
                    }
                    // The record's header becomes INVITED if its supplier was recommended in any
                    // section, and UNINVITED otherwise.
                    for (DynamicObject myTender : myTenderArr) {
                        // 判断供应商已被推荐
                        DynamicObject supplier = myTender.getDynamicObject("supplier");
                        // Records with no supplier keep their status, though they are still passed
                        // to the update below.
                        if (supplier != null) {
                            if (!recommendSupplierIds.isEmpty() && recommendSupplierIds.contains(supplier.getPkValue())) {
                                myTender.set("tenderstatus", MyTenderStatus.INVITED.getValue());
                            } else {
                                myTender.set("tenderstatus", MyTenderStatus.UNINVITED.getValue());
                            }
                            /* 设置分录被推荐 start */
                            // 分录
                            DynamicObjectCollection entryRows = myTender.getDynamicObjectCollection("entry");
                            for (DynamicObject myTenderEntry : entryRows) {
                                // Entries already UNINVITED stay as they are. Any other entry
                                // becomes INVITED only if a map pairs this supplier with the
                                // entry's section name. Example: supplier S is recommended for
                                // section "A" only, so its entries for "A" and "B" become INVITED
                                // and UNINVITED. Maps of other suppliers return null for S and
                                // never match.
                                if (!MyTenderStatus.UNINVITED.getValue().equals(myTenderEntry.getString("sectionstatus"))) {
                                    String sectionName = myTenderEntry.getString("sectionname");
                                    boolean isInvited = false;// 标识已被推荐
                                    for (Map<Object, String> map : supplierIdMapList) {
                                        String recommendedSectionName = map.get(supplier.getPkValue());
                                        if (sectionName.equals(recommendedSectionName)) {
                                            isInvited = true;
                                            break;
                                        }
                                    }
                                    if (isInvited && !recommendSupplierIds.isEmpty() && recommendSupplierIds.contains(supplier.getPkValue())) {
                                        myTenderEntry.set("sectionstatus", MyTenderStatus.INVITED.getValue());
                                    } else {
                                        myTenderEntry.set("sectionstatus", MyTenderStatus.UNINVITED.getValue());
                                    }
                                }
                            }
                            /* 设置分录被推荐 end */
                        }
                    }
                    // Writes back every loaded tender record of the project for this bill, once
                    // per bill.
                    SaveServiceHelper.update(myTenderArr);
                }
            } else {
                // 反审核时，如果是重启业务生成的供应商邀请函，不需要删除后续单据
                if (SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitationObj)) {
                    // sourcebillid must hold a numeric id, because it is parsed with Long.valueOf
                    // for the filter below.
                    String sourceBillId = supplierInvitationObj.getString("sourcebillid");
                    DeleteServiceHelper.delete("bid_bidpublish", new QFilter[] {
                        new QFilter("bidproject", "=", bidProject.getPkValue()),
                        new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal())
                    });
                    // 查询源单对应的已作废的招标发布
                    QFilter[] qFilters = new QFilter[] {
                        new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                        new QFilter("supplierinvitationid", "=", Long.valueOf(sourceBillId)),
                        new QFilter("billstatus", "=", BillStatusEnum.INVALID.getVal())
                    };
                    // Ordered by rounds descending, so index 0 is the highest round. Only that
                    // publish is marked as new again.
                    DynamicObject[] bidPublishColl = BusinessDataServiceHelper.load("bid_bidpublish",
                        "id,billstatus,rounds,bidstep,isnewbill", qFilters, "rounds desc");
                    DynamicObject bidPublish = null;
                    if (bidPublishColl != null && bidPublishColl.length > 0) {
                        bidPublish = bidPublishColl[0];
                        bidPublish.set("isnewbill", true);
                        SaveServiceHelper.save(new DynamicObject[] {
                            bidPublish
                        });
                    }
                    // 将 投标邀请函、开标、评标、定标作废、供应商邀请函的下一步生效
                    bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), appId + "_project");

                    // The project was reloaded from "<appId>_project" just above, so bidopentype
                    // and the later step calls see its full data.
                    if (bidPublish != null) {
                        // 招标项目公开方式
                        String bidOpenType = bidProject.getString("bidopentype");
                        // For TECHBUSINESS projects, the newest TECHNICAL open and the newest
                        // BUSSINESS open by createtime are each revalidated, with no status
                        // filter. For other types, only the newest open in INVALIDXX status is
                        // revalidated.
                        if ("TECHBUSINESS".equals(bidOpenType)) {// 分阶段开标
                            DynamicObject[] openBillTechArrays =
                                BusinessDataServiceHelper.load(appId + "_bidopen", "id", new QFilter[] {
                                    new QFilter("bidpublishid", "=", bidPublish.getPkValue()), new QFilter("opentype", "=", "TECHNICAL")
                                }, "createtime desc");
                            if (openBillTechArrays != null && openBillTechArrays.length > 0) {// 技术开标
                                InvalidBillUtil.validBidAssinviteBill(appId, openBillTechArrays[0].getLong("id"));
                            }
                            DynamicObject[] openBillBussArrays =
                                BusinessDataServiceHelper.load(appId + "_bidopen", "id", new QFilter[] {
                                    new QFilter("bidpublishid", "=", bidPublish.getPkValue()), new QFilter("opentype", "=", "BUSSINESS")
                                }, "createtime desc");
                            if (openBillBussArrays != null && openBillBussArrays.length > 0) {// 商务报价开标
                                InvalidBillUtil.validBidAssinviteBill(appId, openBillBussArrays[0].getLong("id"));
                            }
                        } else {
                            // 招标开标
                            DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load(appId + "_bidopen", "id", new QFilter[] {
                                new QFilter("bidpublishid", "=", bidPublish.getPkValue()),
                                new QFilter("billstatus", "=", BillStatusEnum.INVALIDXX.getVal())
                            }, "createtime desc");
                            if (bidOpenArray != null && bidOpenArray.length > 0) {
                                InvalidBillUtil.validBidAssinviteBill(appId, bidOpenArray[0].getLong("id"));
                            }

                        }
                        // 将 投标邀请函、开标、评标、定标、供应商邀请函、投标的下一步骤生效
                        InvalidBillUtil.validLaterBillByCurrentStep(bidProject, sourceBillId, supplierInvitationObj.getPkValue(),
                            BidStepEnum.SupplierInvitation, bidPublish.getPkValue());
                    } else {

                        // 将 投标邀请函、开标、评标、定标、供应商邀请函、投标的下一步骤生效
                        InvalidBillUtil.validLaterBillByCurrentStep(bidProject, sourceBillId, supplierInvitationObj.getPkValue(),
                            BidStepEnum.SupplierInvitation, null);
                    }
                } else {
                    // Normal unaudit calls the invited-quantity handling with the audit flag false
                    // and deletes the unstarted next steps before the follow-up checks below.
                    service.handleInvitedQty(new Long[] {(Long)supplierInvitationObj.getPkValue()}, "audit".equals(key), appId + "_supplierstatistic");
                    // 删除下一步骤
                    service.deleteNextStepUnStarted(bidProject, BidStepEnum.SupplierInvitation);
                    // 如果存在下一步阶段，则删除对应的业务流程配置表和中间表
                    BidStepEnum[] nextStep = BidStepInteractiveHelper.getNextStep(bidProject, BidStepEnum.SupplierInvitation);
                    // Bid-open records are deleted only when the first next step is
                    // BidAnswerQuestion and the project's "bidopen" flag is true.
                    if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0] && bidProject.getBoolean("bidopen")) {
                        openService.deleteUnStarted(bidProject.getPkValue());
                    }
                    // When the answer-question step follows, its unstarted successors are deleted
                    // too, and the current steps go back to SupplierInvitation, plus Clarificaiton
                    // when the step map has that key.
                    if (nextStep != null && BidStepEnum.BidAnswerQuestion == nextStep[0]) {
                        IBidAnswerQuestionService answerQuestionService = new BidAnswerQuestionServiceImpl();
                        answerQuestionService.deleteNextStepUnStarted(bidProject, BidStepEnum.BidAnswerQuestion);
                        // 先查询是否有澄清环节
                        if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
                            // 查询当前步骤，更新为供应商邀请函和澄清步骤
                            bidProService.saveCurrentBidStep(bidProject.getPkValue(), new BidStepEnum[] {
                                    BidStepEnum.SupplierInvitation, BidStepEnum.Clarificaiton
                            });
                        }else{
                            bidProService.saveCurrentBidStep(bidProject.getPkValue(), new BidStepEnum[] {
                                BidStepEnum.SupplierInvitation
                            });
                        }
                    }

                    // 更新投标人账户,如果该项目已经发布了 我的投标对应多条记录，改变状态为推荐再出现投标人账户
                    String selectFields =
                        "bidproject,supplier,entry,entry.sectionname,entry.projectsection,entry.sectionstatus,ispublicbid,tenderstatus";
                    // Records the audit had classified as INVITED or UNINVITED are restored from
                    // the bid mode, not from their earlier value. Under public bidding the header
                    // and every entry become APPLIED; otherwise they become ACCEPT_INVITED.
                    List<String> tenderStatusList =
                        Arrays.asList(MyTenderStatus.INVITED.getValue(), MyTenderStatus.UNINVITED.getValue());
                    DynamicObject[] myTenderArr = BusinessDataServiceHelper.load(tender + "_mytender", selectFields, new QFilter[] {
                        new QFilter("bidproject", "=", bidProject.getPkValue()), new QFilter("tenderstatus", "in", tenderStatusList)
                    });
                    // Read from the project reference on the reloaded bill. The same isOpenBid
                    // decision as the submit check applies.
                    DynamicObject bidMode = (DynamicObject)bidProject.get("bidmode");
                    boolean openBid = isOpenBid(bidMode);
                    for (DynamicObject myTender : myTenderArr) {
                        String tenderStatus =
                            openBid ? MyTenderStatus.APPLIED.getValue() : MyTenderStatus.ACCEPT_INVITED.getValue();
                        myTender.set("tenderstatus", tenderStatus);
                        // 分录
                        DynamicObjectCollection entryRows = myTender.getDynamicObjectCollection("entry");
                        for (DynamicObject myTenderEntry : entryRows) {
                            myTenderEntry.set("sectionstatus", tenderStatus);
                        }
                    }
                    // Saved per bill, whether or not any record was loaded.
                    SaveServiceHelper.update(myTenderArr);

                }
                // 更新 当前步骤
                if (stepMap.get(BidStepEnum.Clarificaiton.name()) != null) {
                    // 将下步骤 通过 当前步骤 查询另一步骤
                    HashMap<String, BidStepEnum> bidStepEnumHashMap = BidProjectQueryUtil.queryStepEnum(bidProject.getPkValue());
                    // A null step-enum map is replaced by an empty one, so the put below always
                    // has a map to write into.
                    if (bidStepEnumHashMap == null) {
                        bidStepEnumHashMap = new HashMap<String, BidStepEnum>(16);
                    }
                    // Putting under the "Clarificaiton" key replaces any entry already stored
                    // under it, so the step is saved once. The saved order follows the HashMap's
                    // iteration, not the step sequence.
                    bidStepEnumHashMap.put("Clarificaiton", BidStepEnum.Clarificaiton);
                    stepEnumList = new LinkedList<BidStepEnum>();
                    // After the put the map holds at least one entry, so the list always gets the
                    // step values and then becomes the project's current steps.
                    if (bidStepEnumHashMap != null && !bidStepEnumHashMap.isEmpty()) {
                        stepEnumList.addAll(bidStepEnumHashMap.values());
                    }
                    // 查询当前步骤，更新下一步骤
                    bidProService.saveCurrentBidStep(bidProject.getPkValue(),
                        stepEnumList.toArray(new BidStepEnum[stepEnumList.size()]));
                }
            }
        }
    }

    /**
     * 获取所有被推荐的供应商
     * 
     * @param supplierInvitationObj
     * @return List<Map<Object, String>>
     */
    protected List<Map<Object, String>> queryRecommendSupplierId(final DynamicObject supplierInvitationObj) {
        // Walks sections, then their supplier rows, in order, and adds one single-entry map of
        // supplier pk to section name for each row that has a supplier and isrecommend true.
        // Returns an empty list when no row qualifies.
        List<Map<Object, String>> bidSupplierIdList = new ArrayList<Map<Object, String>>();
        DynamicObjectCollection bidSectionCol = supplierInvitationObj.getDynamicObjectCollection("bidsection");
        for (DynamicObject bidSection : bidSectionCol) {
            String sectionname = bidSection.getString("sectionname");
            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryCol) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                boolean isRecommend = supplierEntry.getBoolean("isrecommend");
                if (supplier != null && isRecommend) {
                    Map<Object, String> supplierIdSectionMap = new HashMap<Object, String>();
                    supplierIdSectionMap.put(supplier.getPkValue(), sectionname);
                    bidSupplierIdList.add(supplierIdSectionMap);
                }
            }
        }
        return bidSupplierIdList;
    }

    protected void updateSuppllier(final DynamicObject supplierInvitationObj) {

        // Gathers supplier pks from the invitation rows and from the enrolment rows
        // (enrollsupplier). Rows without a supplier are skipped, and duplicates are kept.
        DynamicObjectCollection bidSectionCol = supplierInvitationObj.getDynamicObjectCollection("bidsection");
        DynamicObjectCollection bidEnrollSectionCol = supplierInvitationObj.getDynamicObjectCollection("bidenrollsection");
        List<Object> bidSupplierIdList = new ArrayList<Object>();
        for (DynamicObject bidSection : bidSectionCol) {
            DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
            for (DynamicObject supplierEntry : supplierEntryCol) {
                DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                if (supplier != null) {
                    bidSupplierIdList.add(supplier.getPkValue());
                }
            }
        }
        for (DynamicObject bidEnrollSection : bidEnrollSectionCol) {
            DynamicObjectCollection supplierEntryCol = bidEnrollSection.getDynamicObjectCollection("supplierenrollentry");
            for (DynamicObject supplierEntry : supplierEntryCol) {
                DynamicObject supplier = supplierEntry.getDynamicObject("enrollsupplier");
                if (supplier != null) {
                    bidSupplierIdList.add(supplier.getPkValue());
                }
            }
        }
        
        String appId = this.billEntityType.getAppId();
        // Only apps other than "bid" register service orgs. Each collected pk, duplicates
        // included, is sent to updateServiceOrg with the bill's org and "resm_official_supplier",
        // so the bill's org must be set whenever the list is not empty.
        if (!"bid".equals(appId) && !bidSupplierIdList.isEmpty()) {
            for (Object supplierId : bidSupplierIdList) {
                SupplierServiceOrgUtil.updateServiceOrg(supplierInvitationObj.getDynamicObject("org").getPkValue(), supplierId,
                    "resm_official_supplier");
            }
        }
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs beforeoperationargs) {
        // Adds nothing to the base behaviour.
        super.beforeExecuteOperationTransaction(beforeoperationargs);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs beginoperationtransactionargs) {// 事务开始时执行
        super.beginOperationTransaction(beginoperationtransactionargs);
        // Dispatches on the operation key; keys other than save, newdelete, auditing and
        // undoinvitation do nothing here.
        String key = beginoperationtransactionargs.getOperationKey();
        DynamicObject[] dataEntities = beginoperationtransactionargs.getDataEntities();
        if ("save".equals(key)) {
            for (DynamicObject supplierInvitationObj : dataEntities) {
                String billstatus = supplierInvitationObj.getString("billstatus");
                // Bills with billstatus "D" or "A" are moved to the SAVE value, and any other
                // status is kept.
                if ("D".equals(billstatus) || "A".equals(billstatus)) {
                    supplierInvitationObj.set("billstatus", BillStatusEnum.SAVE.getVal());
                }
            }
        } else if ("newdelete".equals(key)) {
            // 选择回填项目信息
            for (DynamicObject supplierInvitationObj : dataEntities) {
                // The bill is reloaded through the service, and the re-invitation test runs on the
                // reloaded copy, not on the operation's copy.
                DynamicObject supplierInvitation = service.getSupplierInvitationById(supplierInvitationObj.getLong("id"));
                DynamicObject bidProject = supplierInvitationObj.getDynamicObject("bidproject");
                if (bidProject != null) {
                    // 判断如果不是重新邀请，那么才需要作出处理
                    if (!SupplierInvitationUtil.isAgainSupplierInvitation(supplierInvitation)) {
                        // Rebuilds the bill from its project instead of deleting it. The project's
                        // entitytypeid prefix chooses the "bid" or "rebm" project and entry types.
                        // Any other prefix leaves project null, so the bill is saved with no
                        // sections and supplierqty 0.
                        DynamicObject bidProjects =
                            BusinessDataServiceHelper.loadSingle(supplierInvitationObj.get("bidproject.id"), "bid_project");
                        String entityTypePre = bidProjects.getString("entitytypeid").split("_")[0];
                        DynamicObject project = null;
                        EntityType supplierDetailType = null;
                        EntityType sectionEntryType = null;
                        if ("bid".equals(entityTypePre)) {
                            project = BusinessDataServiceHelper.loadSingle(bidProjects.get("id"), EntityMetadataCache.getDataEntityType("bid_project"));
                            MainEntityType mainType = EntityMetadataCache.getDataEntityType("bid_supplierinvitation");
                            supplierDetailType = mainType.getAllEntities().get("supplierentry");
                            sectionEntryType = mainType.getAllEntities().get("bidsection");
                        } else if ("rebm".equals(entityTypePre)) {
                            project = BusinessDataServiceHelper.loadSingle(bidProjects.get("id"), EntityMetadataCache.getDataEntityType("rebm_project"));
                            MainEntityType mainType = EntityMetadataCache.getDataEntityType("rebm_supplierinvitation");
                            supplierDetailType = mainType.getAllEntities().get("supplierentry");
                            sectionEntryType = mainType.getAllEntities().get("bidsection");
                        }
                        // Status goes to "D" and the quantity is zeroed first. The quantity is set
                        // again after the rebuild.
                        supplierInvitation.set("billstatus", "D");
                        supplierInvitation.set("supplierqty", 0);// 供应商数量
                        // 清空原有标段分录
                        DynamicObjectCollection bidsection = supplierInvitation.getDynamicObjectCollection("bidsection");// 供应商立项信息
                        bidsection.clear();

                        // 用来处理邀请函明细
                        DynamicObjectCollection suppInviSections = new DynamicObjectCollection(sectionEntryType, supplierInvitation);
                        Set<Object> supplierPks = new HashSet<Object>();

                        if (project != null) {
                            DynamicObjectCollection bidRollSections = project.getDynamicObjectCollection("bidrollsection");
                            // Each project roll section becomes one section, with seq and
                            // rollsectionname copied. Each of its supplier rows is copied with its
                            // contact fields, set to UNSEND and marked isfromproject "true".
                            for (DynamicObject section : bidRollSections) {
                                DynamicObject supplierSection = new DynamicObject(sectionEntryType);
                                // 一层分录的数据库字段赋值
                                supplierSection.set("seq", section.get("seq"));
                                supplierSection.set("sectionname", section.get("rollsectionname"));
                                // 获取项目到二层分录的数据库
                                DynamicObjectCollection projSuppliers = section.getDynamicObjectCollection("supplierentry");
                                // 用来处理邀请二层分录
                                DynamicObjectCollection suppInviSuppliers = new DynamicObjectCollection(supplierDetailType, supplierSection);
                                supplierSection.set("supplierentry", suppInviSuppliers);

                                for (DynamicObject supplier : projSuppliers) {
                                    DynamicObject supplierEntry = new DynamicObject(supplierDetailType);
                                    DynamicObject bdSupplier = supplier.getDynamicObject("supplier");
                                    if (bdSupplier != null) {
                                        // A set, so each supplier is counted once across sections.
                                        // Example: S in sections A and B plus T in A gives
                                        // supplierqty 2. Rows without a supplier are still copied
                                        // but not counted.
                                        supplierPks.add(bdSupplier.getPkValue());
                                    }
                                    // 二层分录的数据库字段赋值
                                    supplierEntry.set("seq", supplier.get("seq"));
                                    supplierEntry.set("supplier", bdSupplier);
                                    supplierEntry.set("suppliercontact", supplier.get("suppliercontact"));
                                    supplierEntry.set("contactphone", supplier.get("contactphone"));
                                    supplierEntry.set("suppliercomment", supplier.get("suppliercomment"));
                                    supplierEntry.set("supplierstatistic", supplier.get("supplierstatistic"));
                                    supplierEntry.set("email", supplier.get("email"));
                                    supplierEntry.set("address", supplier.get("address"));
                                    supplierEntry.set("fax", supplier.get("fax"));
                                    supplierEntry.set("invitationstatus", "UNSEND");
                                    supplierEntry.set("isfromproject", "true");
                                    suppInviSuppliers.add(supplierEntry);
                                }
                                suppInviSections.add(supplierSection);
                            }
                        }
                        // 清除报名供应商的邀请标识
                        DynamicObjectCollection bidenrollsection = supplierInvitation.getDynamicObjectCollection("bidenrollsection");
                        // The isinvitation mark on every enrolled supplier row is cleared, so
                        // enrolments no longer count as invited.
                        for (int i = 0; i < bidenrollsection.size(); i++) {
                            DynamicObjectCollection supplierenrollentryColl =
                                bidenrollsection.get(i).getDynamicObjectCollection("supplierenrollentry");
                            if (!supplierenrollentryColl.isEmpty()) {
                                for (int j = 0; j < supplierenrollentryColl.size(); j++) {
                                    DynamicObject entry = supplierenrollentryColl.get(j);
                                    entry.set("isinvitation", false);
                                }
                            }
                        }
                        // 设置好值的分录赋值到对应的表体
                        supplierInvitation.set("bidsection", suppInviSections);
                        supplierInvitation.set("supplierqty", supplierPks.size());
                        // The reset bill is stamped with the current time and the current user,
                        // and then saved in place.
                        supplierInvitation.set("createtime", new Date());
                        supplierInvitation.set("creator", RequestContext.get().getUserId());
                        SaveServiceHelper.save(new DynamicObject[] {
                            supplierInvitation
                        });
                    } else {// 重新邀请的邀请函：回写源单后删除本单
                        // A re-invitation bill is removed instead of reset. First the source bill
                        // named by sourcebillid takes the project's name as listprojectname and is
                        // updated; then this bill is deleted by id.
                        String sourceBillId = supplierInvitation.getString("sourcebillid");
                        DynamicObject sourceSupplierInvitation = BusinessDataServiceHelper.loadSingle(sourceBillId, "bid_supplierinvitation");
                        sourceSupplierInvitation.set("listprojectname", bidProject.getString("name"));
                        SaveServiceHelper.update(sourceSupplierInvitation);
                        DeleteServiceHelper.delete("bid_supplierinvitation",
                            new QFilter[] {
                                new QFilter("id", "=", supplierInvitationObj.getLong("id"))
                            });
                    }
                }
            }
        } else if ("auditing".equals(key)) {
            // Each bill is reloaded from bid_supplierinvitation, set to the AUDITING status and
            // saved on its own.
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                Object id = dataEntity.getPkValue();
                DynamicObject supplierInvitation = BusinessDataServiceHelper.loadSingle(id, "bid_supplierinvitation");
                supplierInvitation.set("billstatus", BillStatusEnum.AUDITING.getVal());
                SaveServiceHelper.save(new DynamicObject[] {
                    supplierInvitation
                });
            }
        } else if ("undoinvitation".equals(key)) {
            // Every supplier row of the bill goes back to UNSEND with isrecommend true. The ids of
            // rows that have a supplier are collected, parsed from the supplier's "id" string.
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObjectCollection bidSectionCol = dataEntity.getDynamicObjectCollection("bidsection");
                List<Long> bidSupplierIdList = new ArrayList<Long>();
                for (DynamicObject bidSection : bidSectionCol) {
                    DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierEntry : supplierEntryCol) {
                        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                        if (supplier != null) {
                            bidSupplierIdList.add(Long.parseLong(supplier.getString("id")));
                        }
                        supplierEntry.set("invitationstatus", "UNSEND");
                        supplierEntry.set("isrecommend", true);
                    }
                }
                // 需要将项目登记为未邀请
                DynamicObject bidProject = dataEntity.getDynamicObject("bidProject");
                DynamicObject realBidProject = null;
                if (bidProject != null) {
                    // The project is reloaded from bid_project, and its entitytypeid prefix picks
                    // the invitation entity to delete from. Project roll-section rows whose
                    // supplier is in the collected list are reset to UNSEND.
                    realBidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
                    String appId = realBidProject.getString("entitytypeid").split("_")[0];
                    DynamicObjectCollection bidRollSectionCol = realBidProject.getDynamicObjectCollection("bidrollsection");
                    for (DynamicObject bidSection : bidRollSectionCol) {
                        DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
                            // If no supplier ids were collected, the project rows stay as they
                            // are.
                            if (supplier != null && !CollectionUtils.isEmpty(bidSupplierIdList)) {
                                if (bidSupplierIdList.contains(supplier.getLong("id"))) {
                                    supplierEntry.set("invitationstatus", "UNSEND");
                                }
                            }
                        }
                    }
                    // Deletes the project's invitations whose supplier rows include any of the
                    // collected suppliers.
                    DeleteServiceHelper.delete(appId + "_invitation",
                        new QFilter[] {
                            new QFilter("bidproject", "in", bidProject.getPkValue())
                                .and(new QFilter("supplierentry.supplier.id", "in", bidSupplierIdList))
                        });

                    // 需要将项目登记为未邀请
                    SaveServiceHelper.update(dataEntity);
                    // The bill and the project are written only when the bill has a project;
                    // otherwise the row changes above are not saved by this method.
                    SaveServiceHelper.update(realBidProject);
                }

            }
        }
    }
}
