/*
 * Runs the server-side steps of bid evaluation operations, covering save, submit, unsubmit, audit,
 * unaudit and delete. onPreparePropertys loads the extra fields that the validator and the
 * transaction hooks read later. The validator blocks each bill while related bid-publish,
 * supplier-invalid, re-return or bid-open records are in a conflicting state.
 * beginOperationTransaction sets the saved status or clears evaluation rows on delete.
 * endOperationTransaction moves the bid project's steps forward or back, and writes evaluation
 * failures into the bid-open record together with a supplier-invalid bill; unaudit undoes that
 * work. afterExecuteOperationTransaction sends next-step messages for audited bills, and three
 * static service instances are shared by every hook and the validator.
 */
package kd.scm.bid.opplugin.bill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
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
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IBidProjectService;
import kd.scm.bid.business.bill.IQuestionClarifyService;
import kd.scm.bid.business.bill.serviceImpl.BidEvaluationServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.BidProjectServiceImpl;
import kd.scm.bid.business.bill.serviceImpl.QuestionClarifyServiceImpl;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidEvalMethodEnum;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;
import kd.scm.bid.formplugin.bill.util.SupplierInvitationUtil;
import kd.scm.bid.formplugin.util.ReBackBidUtil;
import kd.scm.bid.opplugin.bill.util.NextStepSendMessage;
import kd.sdk.annotation.SdkDeprecated;

/**
 * 标书评审服务端插件
 */
public class BidEvaluationOperationServicePlugIn extends AbstractOperationServicePlugIn {

    /**
     * Static, so one instance is shared by all plugin instances and can be reached from the static
     * nested validator class.
     */
    private static IBidEvaluationService bidEvaluationService = new BidEvaluationServiceImpl();


    private static IQuestionClarifyService questionClarifyService = new QuestionClarifyServiceImpl();

    private static IBidProjectService bidProjectService = new BidProjectServiceImpl();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("bidproject");
        e.getFieldKeys().add("techweight");
        e.getFieldKeys().add("commweight");
        e.getFieldKeys().add("bidproject.bidopentype");
        // The entity type id of the bid project, for example "bid_project", is cut at its first
        // underscore in endOperationTransaction to get the app prefix used for entity names.
        e.getFieldKeys().add("bidproject.entitytypeid");
        e.getFieldKeys().add("evaltype");
        e.getFieldKeys().add("supplierinvitationid");
        e.getFieldKeys().add("evaluatedmethod");
        e.getFieldKeys().add("bidopenid");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {

        super.onAddValidators(e);

        // A single validator covers every operation key; its validate method branches on the key
        // itself.
        e.addValidator(new Validator4BidEvaluation());
    }

    /**
     * Rejects audit, submit, unaudit or unsubmit while a linked supplier-invitation or bid-publish
     * bill is still being revised. On top of that it adds per-operation checks. Errors are
     * attached per entity.
     */
    private static class Validator4BidEvaluation extends AbstractValidator {

        /**
         * Runs three independent passes: the revision check for four keys, then one key-specific
         * block, then the re-return check for save and submit. A bill can collect messages from
         * more than one pass, because each continue or break only leaves the loop of the current
         * pass.
         */
        @Override
        public void validate() {
            String key = getOperateKey();
            // Save and delete are absent from this list, so those keys skip the revision check.
            List<String> operations = Arrays.asList("audit", "submit", "unaudit", "unsubmit");
            if (operations.contains(key)) {
                // 校验增补入围单和发标单是否处于修订中
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    // Takes the third dot-separated segment of the package name. For
                    // kd.scm.bid.opplugin.bill that segment is "bid", so the entity loaded below
                    // is "bid_bidpublish".
                    String appId = this.getClass().getPackage().getName().split("\\.")[2];
                    DynamicObject bidProject = (DynamicObject) dataEntity.getValue("bidproject");
                    // This filter is built for the bid-publish lookup; it matches every bill of
                    // the same bid project.
                    QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getLong("id"));

                    // 添加修订中增补邀请函校验
                    String supplierInvitationId = dataEntity.getDataEntity().getString("supplierinvitationid");
                    // Both "0" and a blank value mean the bill has no linked supplier invitation,
                    // so only a real id is looked up.
                    if (!"0".equals(supplierInvitationId) && StringUtils.isNotBlank(supplierInvitationId)) {
                        boolean existAgain = SupplierInvitationUtil.existAgainSupplierInvitation(supplierInvitationId);
                        if (existAgain) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("存在修订中状态的增补入围单，请先处理完成后，再进行后续业务操作。",
                                    "BidEvaluationOperationServicePlugIn_9", "scm-bid-opplugin", new Object[0]));
                            // Skips the bid-publish check for this bill, so at most one revision
                            // message is added here per bill.
                            continue;
                        }
                    }

                    // Loads only billstatus, which is the one field the loop reads.
                    DynamicObject[] bidpublish = BusinessDataServiceHelper.load(appId + "_" + "bidpublish",
                            "billstatus", qFilter.toArray());

                    for (int i = 0; i < bidpublish.length; i++) {

                        String billstatus = bidpublish[i].getString("billstatus");
                        // Any bid-publish bill whose status is not one of C, X, P or J counts as
                        // under revision. One such bill fails the whole entity.
                        if (!(billstatus.equals("C") || billstatus.equals("X") || billstatus.equals("P")
                                || billstatus.equals("J"))) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。",
                                    "BidEvaluationOperationServicePlugIn_10", "scm-bid-opplugin", new Object[0]));
                            // Stops at the first bill under revision, so several such bills still
                            // give one message.
                            break;
                        }

                    }
                }
            }

            // This chain runs after the revision pass, so an audit or unaudit bill may already
            // carry a revision message before these checks add more.
            if (StringUtils.equals("unaudit", key)) {
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject bidProject = dataEntity.getDataEntity().getDynamicObject("bidproject");
                    String bidOpenType = bidProject.getString("bidopentype");
                    Object bidProjectId = bidProject.getPkValue();
                    // Splits the class name rather than the package name; for this class the third
                    // segment is still "bid".
                    String appId = this.getClass().getName().split("\\.")[2];
                    // The evaluation type is passed to hasUnfinishedBackBid, which limits the
                    // re-return lookup to this type, unlike the project-only check at the end of
                    // validate.
                    String type = dataEntity.getDataEntity().getString("evaltype");
                    // 判断是否存在未完成的重新回标单
                    ReBackBidUtil reBackBidUtil = new ReBackBidUtil(appId);
                    // A true result from hasUnfinishedBackBid is treated as "an unfinished
                    // re-return bid exists", which blocks the action.
                    boolean unfinishedBackBidExists = reBackBidUtil.hasUnfinishedBackBid(bidProjectId, type);
                    if (unfinishedBackBidExists) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未完成的重新回标单，不允许反审批。",
                                "BidEvaluationOperationServicePlugIn_32", "scm-bid-opplugin", new Object[0]));
                        // Skips the step checks for a bill that is already blocked.
                        continue;
                    }
                    // 联合开标：校验后续步骤是否已开始
                    if (BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(bidOpenType)) {
                        boolean nextStepUnStarted = bidEvaluationService.checkNextStepUnStarted(bidProject, BidStepEnum.BidEvaluation);
                        if (!nextStepUnStarted) {
                            this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录已发生后续业务，不允许反审批。",
                                    "BidEvaluationOperationServicePlugIn_11", "scm-bid-opplugin", new Object[0]));
                        }
                    } else {
                        // In a split opening the decision depends on how many bid-open records of
                        // the project are opened and how many are not started or only saved.
                        QFilter qFilter = new QFilter("bidproject.id", "=", bidProjectId);

                        DynamicObject[] bidOpenArr = BusinessDataServiceHelper.load("bid_bidopen", "billstatus,opentype",
                                new QFilter[] {qFilter});
                        // A bid open whose status is none of OPEN, DISBEGIN or SAVE is counted in
                        // neither total.
                        int openCount = 0;// 已开标数量
                        int disBeginCount = 0;// 未开始或暂存的开标数量
                        if (bidOpenArr != null) {
                            for (DynamicObject bidOpen : bidOpenArr) {
                                if (BillStatusEnum.OPEN.getVal().equals(bidOpen.getString("billstatus"))) {
                                    openCount++;
                                } else if (BillStatusEnum.DISBEGIN.getVal().equals(bidOpen.getString("billstatus"))
                                        || BillStatusEnum.SAVE.getVal().equals(bidOpen.getString("billstatus"))) {
                                    disBeginCount++;
                                }
                            }
                            // Two opened records means both phases have been opened. Example:
                            // bidopentype TECHBUSINESS, evaltype TECHNICAL, both opens OPEN and
                            // the next step not started gives message 12, because the business
                            // phase already ran after the technical evaluation.
                            if (openCount == 2) {// 存在两个已开标
                                boolean nextStepUnStarted =
                                        bidEvaluationService.checkNextStepUnStarted(bidProject, BidStepEnum.BidEvaluation);
                                if (!nextStepUnStarted) {
                                    this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录已发生后续业务，不允许反审批。",
                                            "BidEvaluationOperationServicePlugIn_11", "scm-bid-opplugin", new Object[0]));
                                } else if (StringUtils.equals(bidOpenType, "TECHBUSINESS")) {// 技术标开后
                                    if (StringUtils.equals(type, "TECHNICAL")) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("商务标开标已发生业务，不允许反审核。",
                                                "BidEvaluationOperationServicePlugIn_12", "scm-bid-opplugin", new Object[0]));
                                    }
                                } else {
                                    if (StringUtils.equals(bidOpenType, "BUSSINESSTECH")) {// 商务标开后
                                        if (StringUtils.equals(type, "BUSSINESS")) {
                                            this.addErrorMessage(dataEntity, ResManager.loadKDString("技术标开标已发生业务，不允许反审批。",
                                                    "BidEvaluationOperationServicePlugIn_13", "scm-bid-opplugin", new Object[0]));
                                        }

                                    }
                                }

                            } else if (disBeginCount == 0) {
                                // Reached when fewer than two records are opened and none is
                                // pending or saved. Example: one OPEN and one in another status
                                // gives openCount 1 and disBeginCount 0. With no bid-open records
                                // at all, both counts are 0 and this branch also applies. The
                                // first-phase evaluation is then blocked without the next-step
                                // check.
                                if (StringUtils.equals(bidOpenType, "TECHBUSINESS")) {// 技术标开后
                                    if (StringUtils.equals(type, "TECHNICAL")) {
                                        this.addErrorMessage(dataEntity, ResManager.loadKDString("商务标开标已发生业务，不允许反审核。",
                                                "BidEvaluationOperationServicePlugIn_12", "scm-bid-opplugin", new Object[0]));
                                    }
                                } else {
                                    if (StringUtils.equals(bidOpenType, "BUSSINESSTECH")) {// 商务标开后
                                        if (StringUtils.equals(type, "BUSSINESS")) {
                                            this.addErrorMessage(dataEntity, ResManager.loadKDString("技术标开标已发生业务，不允许反审批。",
                                                    "BidEvaluationOperationServicePlugIn_13", "scm-bid-opplugin", new Object[0]));
                                        }

                                    }
                                }

                            }
                        }

                    }
                }
            } else if (StringUtils.equals("submit", key)) {
                // The label lets the invalid-supplier loop skip all remaining checks for the
                // current bill, not just the inner loop.
                bills:
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    // Both weights are read as BigDecimal and compared through doubleValue.
                    BigDecimal techWeight = data.getBigDecimal("techweight");
                    BigDecimal commWeight = data.getBigDecimal("commweight");
                    // Weights are fractions in the closed range 0 to 1, while the message states
                    // the limit as a percentage. Example: 0.6 passes, -0.1 gives message 14 and
                    // 1.2 gives message 15.
                    if (techWeight.doubleValue() < 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录“技术标权重”<0，不允许提交。",
                                "BidEvaluationOperationServicePlugIn_14", "scm-bid-opplugin", new Object[0]));
                    } else if (techWeight.doubleValue() > 1) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录“技术标权重”>100，不允许提交。",
                                "BidEvaluationOperationServicePlugIn_15", "scm-bid-opplugin", new Object[0]));
                    }
                    // The weight checks add messages but never continue, so a bill can report bad
                    // weights and later errors together.
                    if (commWeight.doubleValue() < 0) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录“商务标权重”<0，不允许提交。",
                                "BidEvaluationOperationServicePlugIn_16", "scm-bid-opplugin", new Object[0]));
                    } else if (commWeight.doubleValue() > 1) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录“商务标权重”>100，不允许提交。",
                                "BidEvaluationOperationServicePlugIn_17", "scm-bid-opplugin", new Object[0]));
                    }

                    DynamicObject bidProject = dataEntity.getDataEntity().getDynamicObject("bidproject");
                    // The same online-evaluation check is repeated for save, with a different
                    // message.
                    boolean hasUnauditedOnlineEval = bidEvaluationService.checkIsExistUnAuidtedOnlineBidEval(bidProject);
                    if (hasUnauditedOnlineEval) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录存在未审核的在线评标结果，请审核完后再提交。",
                                "BidEvaluationOperationServicePlugIn_18", "scm-bid-opplugin", new Object[0]));
                    }

                    Long bidevaluationId = data.getLong("id");
                    // The bill is reloaded through the service, and the reloaded bid project is
                    // the one passed to isInvalid.
                    DynamicObject bidevaluation = bidEvaluationService.getBidEvaluation(bidevaluationId);
                    DynamicObject bidproject = bidevaluation.getDynamicObject("bidproject");

                    // 校验是否存在无效供应商
                    DynamicObjectCollection clarifysupplierColl =
                            bidEvaluationService.listBidEvaluationEntrys(bidevaluationId, "id");
                    // Stops at the first evaluation row whose supplier was eliminated during
                    // opening preparation.
                    for (DynamicObject clarifysupplier : clarifysupplierColl) {
                        // Each row's id is compared in isInvalid with the supplier ids of the
                        // newest bid open.
                        if (clarifysupplier != null) {
                            boolean supplierInvalid = isInvalid(bidproject, clarifysupplier);
                            if (supplierInvalid) {
                                String supplierName = clarifysupplier.getString("name");
                                this.addErrorMessage(dataEntity,
                                        String.format(
                                                ResManager.loadKDString("%s已在开标准备时被淘汰，请撤销流程。",
                                                        "BidEvaluationOperationServicePlugIn_33", "scm-bid-opplugin",
                                                        new Object[0]),
                                                supplierName));
                                // After the first eliminated supplier, the clarification and
                                // elimination checks for this bill are skipped, so only one
                                // supplier name is reported.
                                continue bills;
                            }
                        }
                    }

                    // 添加澄清校验
                    String tipMessage = questionClarifyService.checkQueryIsProcess(data);
                    // A non-blank result from checkQueryIsProcess is itself the error text, added
                    // as it is.
                    if (StringUtils.isNotBlank(tipMessage)) {
                        this.addErrorMessage(dataEntity, tipMessage);
                        continue;
                    }

                    // 添加资格不合格提供商校验
                    String evaluatedMethod = data.getString("evaluatedmethod");
                    // Only the DL_DX and DX methods take part in supplier elimination; the same
                    // two methods gate the supplier-invalid bill written on audit and removed on
                    // unaudit.
                    if (BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)
                            || BidEvalMethodEnum.DX.getCode().equals(evaluatedMethod)) {
                        long bidOpenId = data.getLong("bidopenid");
                        // Any supplier-invalid bill on this bid open whose status is not C counts
                        // as in progress. Bills created on audit are saved with status C, so they
                        // never block here.
                        boolean existFlag =
                                QueryServiceHelper.exists("bid_supplierinvalid", new QFilter[] {
                                        new QFilter("bidopenid", "=", bidOpenId), new QFilter("billstatus", "!=", "C")});
                        if (existFlag) {
                            this.addErrorMessage(dataEntity,
                                    ResManager.loadKDString("存在进行中的供应商淘汰业务，请完成后再进行此操作。",
                                            "BidEvaluationOperationServicePlugIn_20",
                                            "scm-bid-opplugin", new Object[0]));
                            continue;
                        }
                    }
                }
            } else if (StringUtils.equals("save", key)) {
                // Save only runs the online-evaluation check in this chain; the re-return check
                // below also covers it.
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject bidProject = dataEntity.getDataEntity().getDynamicObject("bidproject");
                    boolean hasUnauditedOnlineEval = bidEvaluationService.checkIsExistUnAuidtedOnlineBidEval(bidProject);
                    if (hasUnauditedOnlineEval) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("当前记录存在未审核的在线评标结果，请审核完后再保存。",
                                "BidEvaluationOperationServicePlugIn_21", "scm-bid-opplugin", new Object[0]));
                    }
                }
            } else if ("audit".equals(key)) {
                // Audit repeats the invalid-supplier check of submit but takes the bid project
                // from the bill itself, with no further audit checks after it.
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    Long bidEvaluationId = data.getLong("id");

                    // 校验是否存在无效供应商
                    DynamicObject bidProject = data.getDynamicObject("bidproject");
                    DynamicObjectCollection clarifySupplierColl = bidEvaluationService.listBidEvaluationEntrys(bidEvaluationId, "id");
                    for (DynamicObject clarifySupplier : clarifySupplierColl) {
                        if (clarifySupplier != null) {
                            boolean supplierInvalid = isInvalid(bidProject, clarifySupplier);
                            if (supplierInvalid) {
                                String supplierName = clarifySupplier.getString("name");
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s已在开标准备时被淘汰，请撤销流程。",
                                        "BidEvaluationOperationServicePlugIn_33", "scm-bid-opplugin", new Object[0]), supplierName));
                                // The break leaves only the supplier loop, giving at most one
                                // elimination message per bill.
                                break;

                            }
                        }
                    }
                }
            }

            // Runs for save and submit after the chain above, so a submit bill can get this
            // message on top of earlier ones.
            if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
                // 存在未完成的重新回标单，不允许保存
                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObject data = dataEntity.getDataEntity();
                    DynamicObject bidProject = data.getDynamicObject("bidproject");
                    // The app id comes from the third segment of the class name, which is "bid"
                    // for this class.
                    ReBackBidUtil reBackBidUtil = new ReBackBidUtil(this.getClass().getName().split("\\.")[2]);
                    // This overload takes only the project id, so unfinished re-return bills of
                    // any evaluation type block save and submit.
                    boolean unfinishedBackBidExists = reBackBidUtil.hasUnfinishedBackBid(bidProject.getPkValue());
                    if (unfinishedBackBidExists) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("存在未完成的重新回标单，不允许操作。",
                                "BidEvaluationOperationServicePlugIn_34", "scm-bid-opplugin", new Object[0]));
                        continue;
                    }
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        // Every saved bill is forced to the SAVE status inside the transaction, whatever its
        // earlier status was.
        if ("save".equals(key)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntitie = dataEntities[i];
                dataEntitie.set("billstatus", BillStatusEnum.SAVE.getVal());
            }
        } else if ("delete".equals(key)) {
            // For each deleted bill, its candidate rows and score details are removed and the
            // previous step is then rebuilt for its bid project.
            DynamicObject[] dataEntities = e.getDataEntities();
            for (int i = 0; i < dataEntities.length; i++) {
                DynamicObject dataEntity = dataEntities[i];
                // 删除在线评标候选供应商
                Long bidevaluationId = dataEntity.getLong("id");
                // The entry rows and score details are deleted before the bill is reloaded; the
                // reload is only used to reach the bid project.
                bidEvaluationService.deleteBidEvaluationEntry(bidevaluationId);
                bidEvaluationService.deleteBidEvalScoreDetail(bidevaluationId);
                DynamicObject bidevaluation = bidEvaluationService.getBidEvaluation(bidevaluationId);
                DynamicObject bidproject = bidevaluation.getDynamicObject("bidproject");
                // Rebuilds from the step before BidEvaluation, so the project goes back to the
                // state it had before this evaluation existed.
                bidEvaluationService.createByLastStep(bidproject, BidStepEnum.BidEvaluation);
            }
        }
    }

    /**
     * 校验供应商是否无效
     *
     * @param bidProject 招标项目
     * @param clarifySupplier 在线评标候选供应商行
     * @return 是否无效true/false
     */
    protected static boolean isInvalid(DynamicObject bidProject, DynamicObject clarifySupplier) {
        // 在线评标供应商
        Object supplierID = clarifySupplier.get("id");

        // Loads the bid opens of the project except those in status A or X, newest first, and only
        // index 0 is inspected. Example: of two eligible bid opens, only the one with the later
        // createtime decides the result.
        DynamicObject[] bidOpenArray = BusinessDataServiceHelper.load("bid_bidopen",
                "id,bidsection,supplierentry,supplierentry.supplier,supplierentry.supplier_isinvalid",
                new QFilter[] {new QFilter("bidproject", "=", bidProject.getPkValue()),
                        new QFilter("billstatus", "not in", new String[] {"A", "X"})},
                "createtime desc");

        // No eligible bid open means no supplier can be flagged, so the method falls through to
        // false.
        if(bidOpenArray != null && bidOpenArray.length > 0){


            // 开标记录
            DynamicObject currentBidOpen = bidOpenArray[0];

            // 遍历分标段
            for (DynamicObject bidSection : currentBidOpen.getDynamicObjectCollection("bidsection")) {

                // 遍历分标段供应商
                for (DynamicObject supplierEntry : bidSection.getDynamicObjectCollection("supplierentry")) {

                    // 开标记录候选供应商
                    DynamicObject entrySupplier = supplierEntry.getDynamicObject("supplier");

                    // 供应商相同，返回供应商是否无效字段
                    if (entrySupplier != null && supplierID.equals(entrySupplier.get("id"))) {
                        // Returns at the first section holding the supplier, so if the supplier
                        // appears in several sections the earliest section in collection order
                        // decides.
                        return supplierEntry.getBoolean("supplier_isinvalid");
                    }
                }
            }
        }

        // Also reached when the supplier is in no section of the newest bid open.
        return false;
    }

    /**
     * Runs after audit completes; for each audited bill it sends the next-step message for the
     * BidEvaluation step.
     */
    @SdkDeprecated
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] datas = e.getDataEntities();

        if ("audit".equals(key)) {
            // A new sender object is created for every bill, so no state carries over from one
            // project to the next.
            NextStepSendMessage nextStepSendMessage = null;
            for (DynamicObject proObj : datas) {
                DynamicObject bidProject = proObj.getDynamicObject("bidproject");
                // The bid project is reloaded in full because the prepared entity only holds the
                // fields added in onPreparePropertys.
                bidProject = BusinessDataServiceHelper.loadSingle(bidProject.getPkValue(), "bid_project");
                nextStepSendMessage = new NextStepSendMessage();
                nextStepSendMessage.nextStepSendMessage(bidProject, BidStepEnum.BidEvaluation);
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Audit moves the project forward and unaudit reverses the same writes; delete
        // recalculates score data after the bills are removed.
        super.endOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        // This default is replaced by the prefix taken from each bill's bid-project entity type.
        String appId = "bid";
        if ("audit".equals(key)) {
            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
                String typeId = bidProject.getString("entitytypeid");
                // The prefix is the text before the first underscore; for example "bid_project"
                // gives "bid", which is then used to build "bid_supplierinvalid" and
                // "bid_bidopen".
                appId = typeId.substring(0, typeId.indexOf('_'));
                // 无效供应商审核之后将供应商无效状态更新至开标记录
                this.auditUpdateBidOpenSupplierInvalidStatus(dataEntity, appId);

                // Runs after the invalid-supplier write-back, so the next step is created once the
                // bid open already carries the evaluation failures.
                bidEvaluationService.createNextStep(bidProject, BidStepEnum.BidEvaluation);
                // 澄清自动回写招标决策
                questionClarifyService.clarifyWriteBackBidDesicion(appId, bidProject);

                String bidOpenSelectType = bidProject.getString("bidopentype");
                String evalType = dataEntity.getString("evaltype");// 评标类型
                // In a split opening, auditing the first-phase evaluation may notify members about
                // the second opening. Example: TECHBUSINESS with evalType TECHNICAL loads the
                // business bid open and sends only when its status is not "O".
                if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenSelectType)) {// 技术标开后
                    if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), evalType)) {
                        // Loads one bid open of the opposite type, reading only its id and
                        // billstatus.
                        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(
                                FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                                "id,billstatus", new QFilter[] {new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                                        new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()),});
                        if (!"O".equals(bidOpen.getString("billstatus"))) {
                            this.sendMessage(bidProject, evalType);
                        }
                    }
                } else {// 商务标开后
                    // This is the mirror case: BUSSINESSTECH with a BUSSINESS evaluation looks at
                    // the technical bid open.
                    if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenSelectType)) {
                        if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), evalType)) {

                            DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(
                                    FormTypeConstants.getFormConstant("bidopen", this.getClass()),
                                    "id,billstatus", new QFilter[] {new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                                            new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue()),});
                            if (!"O".equals(bidOpen.getString("billstatus"))) {
                                this.sendMessage(bidProject, evalType);
                            }
                        }
                    }
                }
            }
        } else if ("unaudit".equals(key)) {
            // 反审核时删除未开始的后续步骤并回写当前步骤
            for (DynamicObject dataEntity : dataEntities) {
                // Unaudit first deletes any next steps that have not started, then restores
                // BidEvaluation as the current step for first-phase evaluations only.
                DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
                bidEvaluationService.deleteNextStepUnStarted(bidProject, BidStepEnum.BidEvaluation);

                String bidOpenSelectType = bidProject.getString("bidopentype");
                String evalType = dataEntity.getString("evaltype");// 评标类型
                if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenSelectType)) {// 技术标开后
                    if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), evalType)) {
                        // Restoring the current step only for the first-phase evaluation mirrors
                        // the audit branch, which sends second-opening messages only in that case.
                        bidProjectService.saveCurrentBidStep(bidProject.getPkValue(), new BidStepEnum[] {BidStepEnum.BidEvaluation});
                    }
                } else {// 商务标开后
                    if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenSelectType)) {
                        if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), evalType)) {
                            bidProjectService.saveCurrentBidStep(bidProject.getPkValue(),
                                    new BidStepEnum[] {BidStepEnum.BidEvaluation});
                        }
                    }
                }

                // The app prefix is taken again here because the unaudit branch never set it; the
                // value left from an earlier bill could belong to a different app.
                String typeId = bidProject.getString("entitytypeid");
                appId = typeId.substring(0, typeId.indexOf('_'));
                // 无效供应商反审核之后将供应商无效状态更新至开标记录
                this.unAuditUpdateBidOpenSupplierInvalidStatus(dataEntity, appId);
            }
        } else if ("delete".equals(key)) {
            // Each deleted bill has its score data recalculated from the online bid evaluation.
            for (DynamicObject dataEntity : dataEntities) {
                // This runs after the bills are deleted, unlike the entry cleanup done in
                // beginOperationTransaction.
                bidEvaluationService.updateEvalScoreDataByOnlineBidEvel(dataEntity);
            }
        }
    }

    /**
     * Notifies the members responsible for the opposite opening. It reloads the project for its
     * name and member list, finds the matching bid open, fills the message parameters and sends
     * through the message center. When no matching bid open exists, it returns without sending
     * anything.
     */
    private void sendMessage(DynamicObject bidproject, String openType) {
        // The reload reads the full project, including memberentity, which the prepared entity
        // does not hold.
        DynamicObject bidProject =
                BusinessDataServiceHelper.loadSingle(bidproject.getPkValue(),
                        FormTypeConstants.getFormConstant("project", this.getClass()));
        DynamicObject bidOpen = new DynamicObject();
        // 16 is only the initial capacity of the parameter map.
        HashMap<String, Object> msgParam = new HashMap<String, Object>(16);
        String name = bidProject.getString("name");
        // A TECHNICAL evaluation targets the business bid open, skipping status XX, and uses the
        // createbidbuopen template scene.
        if (openType.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {
            bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id",
                    new QFilter[] {new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                            new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS.getValue()),
                            new QFilter("billstatus", "!=", "XX")});
            msgParam.put("tplScene", "createbidbuopen");
        }
        // A BUSSINESS evaluation targets the technical bid open with no status filter and uses the
        // createbidteopen scene.
        if (openType.equals(BidOpenTypeEnum.BUSSINESS.getValue())) {
            bidOpen = BusinessDataServiceHelper.loadSingle(FormTypeConstants.getFormConstant("bidopen", this.getClass()), "id",
                    new QFilter[] {new QFilter("bidproject.id", "=", bidProject.getPkValue()),
                            new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL.getValue())});
            msgParam.put("tplScene", "createbidteopen");
        }
        // loadSingle gives null when no matching bid open exists; the method then stops without
        // sending.
        if (bidOpen == null) {
            return;
        }
        String.format(
                ResManager.loadKDString("您好，您有一条<%s>业务待办消息，请及时处理。",
                        "BidEvaluationOperationServicePlugIn_26", "scm-bid-opplugin", new Object[0]),
                name);

        // The message entity is always bid_bidopen, while formId below changes with the app.
        msgParam.put("msgentity", "bid_bidopen");
        // Bills of the "bid" app open the bid_bidopen form; bills of any other app open
        // rebm_bidopen.
        if ("bid".equals(this.billEntityType.getAppId())) {
            msgParam.put("formId", "bid_bidopen");
        } else {
            msgParam.put("formId", "rebm_bidopen");
        }
        // The app id comes from the entity type this plugin runs on, not from the bid project.
        msgParam.put("appId", this.billEntityType.getAppId());
        msgParam.put("id", bidOpen.getPkValue());
        msgParam.put("pkId", bidOpen.getPkValue());
        msgParam.put("title", null);
        msgParam.put("operation", "save");
        // Lists the parameter keys, formId and pkId, whose values are passed as URL parameters of
        // the message link.
        msgParam.put("urlParams", Arrays.asList("formId", "pkId"));

        // Recipients are chosen from the project's member rows through their respbusiness codes
        // and director flag.
        DynamicObjectCollection memberColl = bidProject.getDynamicObjectCollection("memberentity");
        HashSet<DynamicObject> memberSet = new HashSet<DynamicObject>(16);
        List<Long> receiveUserIds = new ArrayList<Long>();
        for (DynamicObject member : memberColl) {
            // respbusiness is a comma-separated list of codes, and each code is compared as a
            // whole string. Example: "11,12" contains both codes, so that member qualifies for
            // either evaluation type.
            String[] values = member.getString("respbusiness").split(",");
            if (values != null && values.length > 0) {
                for (int m = 0; m < values.length; m++) {
                    // Code "12" selects the member for a TECHNICAL evaluation, and code "11" for a
                    // BUSSINESS one.
                    if ("12".equals(values[m])) {
                        if (openType.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {
                            memberSet.add(member.getDynamicObject("user"));
                        }
                    }
                    if ("11".equals(values[m])) {
                        if (openType.equals(BidOpenTypeEnum.BUSSINESS.getValue())) {
                            memberSet.add(member.getDynamicObject("user"));
                        }
                    }
                }
            }
            // 评审委员会主任
            if (member.getBoolean("isdirector")) {
                // Directors are added whatever their respbusiness codes; the set keeps a member
                // matched by both rules from being added twice.
                memberSet.add(member.getDynamicObject("user"));
            }
        }
        // An empty set leaves receiveUserIds empty, and the message call below still runs.
        if (!memberSet.isEmpty()) {
            for (DynamicObject user : memberSet) {
                receiveUserIds.add(user.getLong("id"));
            }
        }
        // Content and title are left null; the send step is given the template scene, entity and
        // form parameters instead.
        msgParam.put("content", null);
        // The notify type is looked up with the same scene key that was stored in tplScene, so the
        // channel matches the template.
        if (openType.equals(BidOpenTypeEnum.TECHNICAL.getValue())) {
            String notifyType = MessageChannelUtil.getNotifyType("createbidbuopen", "bid_bidopen");
            MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
        }
        if (openType.equals(BidOpenTypeEnum.BUSSINESS.getValue())) {
            String notifyType = MessageChannelUtil.getNotifyType("createbidteopen", "bid_bidopen");
            MessageCenterHelper.sendMessagesToOpetator(msgParam, true, receiveUserIds, notifyType);
        }
    }

    /**
     * For the DL_DX and DX methods, writes evaluation failures into the bid open and records them
     * in a new supplier-invalid bill with status C. The grading details of this evaluation are
     * matched with bid-open supplier rows through a sectionname_supplierid key. The bill is saved
     * only when at least one supplier failed, but the bid open is always saved.
     */
    public void auditUpdateBidOpenSupplierInvalidStatus(DynamicObject dataEntity, String appId) {
        String evaluatedMethod = dataEntity.getString("evaluatedmethod");
        String evalType = dataEntity.getString("evaltype");
        // 资格性评标、符合性评标处理
        if (BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)
                || BidEvalMethodEnum.DX.getCode().equals(evaluatedMethod)) {
            // The bid open id is stored on the new supplier-invalid bill, the same field that the
            // submit check filters on.
            long bidOpenId = dataEntity.getLong("bidopenid");
            // 构造 标段_供应商 -> 评标明细 映射
            Map<String, DynamicObject> tenderGradingDetailMap = new HashMap<>(50);
            DynamicObject[] tenderGradingDetailLoadArray = BusinessDataServiceHelper.load("bid_tendergradingdetail",
                    "evaluationid,opensectionid,sectionname,supplierid,techevalresult,busevalresult",
                    new QFilter[] {new QFilter("evaluationid", "=", dataEntity.getPkValue())});
            // If two details share a key, the later one overwrites the earlier one in the map.
            for (DynamicObject tenderGradingDetailLoad : tenderGradingDetailLoadArray) {
                // The key joins section name and supplier id, for example "Section A_1001"; it
                // must match the key built from the bid-open row below.
                String key = tenderGradingDetailLoad.getString("sectionname") + "_"
                        + tenderGradingDetailLoad.get("supplierid");
                tenderGradingDetailMap.put(key, tenderGradingDetailLoad);
            }

            // This bid project is the one loaded with the fields from onPreparePropertys,
            // including bidopentype, which getBidOpen reads.
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");

            // 构造供应商无效单基础信息
            MainEntityType mainType = EntityMetadataCache.getDataEntityType(appId + "_supplierinvalid");
            DynamicObject supplierInvalid = new DynamicObject(mainType);
            // Created directly in status C with creator, modifier and auditor all set to the
            // current user, so the submit check does not treat it as in progress.
            supplierInvalid.set("billstatus", "C");
            supplierInvalid.set("bidproject", bidProject.getPkValue());
            supplierInvalid.set("bidopenid", bidOpenId);
            supplierInvalid.set("evaluationid", dataEntity.getPkValue());
            long currentUserId = RequestContext.get().getCurrUserId();
            supplierInvalid.set("creator", currentUserId);
            supplierInvalid.set("createtime", new Date());
            supplierInvalid.set("modifier", currentUserId);
            supplierInvalid.set("modifytime", new Date());
            supplierInvalid.set("auditor", currentUserId);
            supplierInvalid.set("auditdate", new Date());

            DynamicObjectCollection supplierInvalidSectionCol = supplierInvalid.getDynamicObjectCollection("bidsection");
            // Depending on the opening type, this is the joint bid open or the second-phase bid
            // open; its supplier rows are the ones marked invalid.
            DynamicObject bidOpen = getBidOpen(bidProject, appId);
            DynamicObjectCollection bidSectionCol = bidOpen.getDynamicObjectCollection("bidsection");
            // Turns true when any supplier in any section fails; it decides whether the new bill
            // is saved.
            boolean existInvalid = false;// 存在无效供应商

            // 遍历标段，更新标段内供应商无效状态
            for (DynamicObject bidSection : bidSectionCol) {
                String sectionName = bidSection.getString("sectionname");

                // 构造供应商无效单标段信息
                DynamicObject supplierInvalidSection = supplierInvalidSectionCol.addNew();
                supplierInvalidSection.set("sectionname", bidSection.getString("sectionname"));
                DynamicObjectCollection supplierInvalidEntryCol =
                        supplierInvalidSection.getDynamicObjectCollection("supplierentry");

                DynamicObjectCollection supplierEntryCol = bidSection.getDynamicObjectCollection("supplierentry");
                for (DynamicObject supplierEntry : supplierEntryCol) {
                    // The supplier id is read as a string, and the detail's supplierid is
                    // concatenated as text, so a key matches only when both ids print the same.
                    String supplierId = supplierEntry.getDynamicObject("supplier").getString("id");
                    String key = sectionName + "_" + supplierId;
                    DynamicObject tenderGradingDetail = tenderGradingDetailMap.get(key);
                    // Suppliers without a grading detail for this evaluation keep their current
                    // invalid status.
                    if (tenderGradingDetail != null) {
                        boolean existSupplierInvalid = false;// 存在无效供应商
                        // Three evaluation types are handled: TECHNICAL checks techevalresult,
                        // BUSSINESS checks busevalresult, and MULTI checks both.
                        if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), evalType)) {
                            // 技术标
                            Boolean techResult = tenderGradingDetail.getBoolean("techevalresult");
                            // Only a false result marks the supplier; a true result leaves the row
                            // unchanged.
                            if (!techResult) {
                                existSupplierInvalid = true;
                                supplierEntry.set("supplier_isinvalid", Boolean.TRUE);
                                supplierEntry.set("supplier_invalidreason", ResManager.loadKDString("技术标评标不合格",
                                        "BidEvaluationOperationServicePlugIn_27", "scm-bid-opplugin", new Object[0]));
                                supplierEntry.set("evalsupplierinvalid", Boolean.TRUE);
                            }
                        } else if (StringUtils.equals(BidOpenTypeEnum.BUSSINESS.getValue(), evalType)) {
                            // 商务标
                            Boolean busEvalResult = tenderGradingDetail.getBoolean("busevalresult");
                            if (!busEvalResult) {
                                existSupplierInvalid = true;
                                supplierEntry.set("supplier_isinvalid", Boolean.TRUE);
                                supplierEntry.set("supplier_invalidreason", ResManager.loadKDString("商务标评标不合格",
                                        "BidEvaluationOperationServicePlugIn_28", "scm-bid-opplugin", new Object[0]));
                                supplierEntry.set("evalsupplierinvalid", Boolean.TRUE);
                            }
                        } else if (StringUtils.equals(BidOpenTypeEnum.MULTI.getValue(), evalType)) {
                            // 综合
                            Boolean techResult = tenderGradingDetail.getBoolean("techevalresult");
                            Boolean busEvalResult = tenderGradingDetail.getBoolean("busevalresult");
                            // A MULTI evaluation fails if either result is false, and the reason
                            // names the failed part. Example: techResult true and busEvalResult
                            // false gives the business reason; both false gives the combined
                            // reason.
                            if (!techResult || !busEvalResult) {
                                existSupplierInvalid = true;
                                supplierEntry.set("supplier_isinvalid", Boolean.TRUE);
                                String supplierInvalidreason;
                                // The tech-only and business-only cases are tested first, so the
                                // final else can only be the case where both results failed.
                                if (techResult && !busEvalResult) {
                                    supplierInvalidreason = ResManager.loadKDString("商务标评标不合格",
                                            "BidEvaluationOperationServicePlugIn_28", "scm-bid-opplugin", new Object[0]);
                                } else if (!techResult && busEvalResult) {
                                    supplierInvalidreason = ResManager.loadKDString("技术标评标不合格",
                                            "BidEvaluationOperationServicePlugIn_27", "scm-bid-opplugin", new Object[0]);
                                } else {
                                    supplierInvalidreason = ResManager.loadKDString("技术标和商务标评标不合格",
                                            "BidEvaluationOperationServicePlugIn_29", "scm-bid-opplugin", new Object[0]);
                                }
                                supplierEntry.set("supplier_invalidreason", supplierInvalidreason);
                                supplierEntry.set("evalsupplierinvalid", Boolean.TRUE);
                            }
                        }

                        // 构造供应商无效单明细信息
                        if (existSupplierInvalid) {
                            // Only failed suppliers get a row in the new bill; their contact,
                            // deposit, tender, file and price fields are copied from the bid-open
                            // row.
                            existInvalid = true;
                            DynamicObject supplierInvalidEntry = supplierInvalidEntryCol.addNew();
                            supplierInvalidEntry.set("supplier", supplierEntry.get("supplier"));
                            supplierInvalidEntry.set("suppliercontact", supplierEntry.get("contactphone"));
                            supplierInvalidEntry.set("supplier_deposittype", supplierEntry.get("supplier_deposittype"));
                            supplierInvalidEntry.set("supplier_deposit", supplierEntry.get("supplier_deposit"));
                            supplierInvalidEntry.set("supplier_istender", supplierEntry.get("supplier_istender"));
                            supplierInvalidEntry.set("supplier_tenderdate", supplierEntry.get("supplier_tenderdate"));
                            supplierInvalidEntry.set("supplier_manager", supplierEntry.get("supplier_manager"));
                            supplierInvalidEntry.set("supplier_workday", supplierEntry.get("supplier_workday"));
                            supplierInvalidEntry.set("supplier_isinvalid", Boolean.TRUE);
                            // The file fields are copied as int values and the price fields as
                            // BigDecimal.
                            supplierInvalidEntry.set("supplier_techfile", supplierEntry.getInt("supplier_techfile"));
                            supplierInvalidEntry.set("supplier_comfile", supplierEntry.getInt("supplier_comfile"));
                            supplierInvalidEntry.set("supplier_tenfile", supplierEntry.getInt("supplier_tenfile"));
                            supplierInvalidEntry.set("supplier_otherfile", supplierEntry.getInt("supplier_otherfile"));
                            supplierInvalidEntry.set("supplier_tenderprice",
                                    supplierEntry.getBigDecimal("supplier_tenderprice"));
                            supplierInvalidEntry.set("supplier_taxrate", supplierEntry.getBigDecimal("supplier_taxrate"));
                            supplierInvalidEntry.set("supplier_pricevat", supplierEntry.getBigDecimal("supplier_pricevat"));
                            supplierInvalidEntry.set("supplier_exceptvat",
                                    supplierEntry.getBigDecimal("supplier_exceptvat"));
                            supplierInvalidEntry.set("supplier_illustration",
                                    supplierEntry.getString("supplier_illustration"));
                            // purdetail holds a fixed localized link label rather than data from
                            // the bid open.
                            supplierInvalidEntry.set("purdetail",
                                    ResManager.loadKDString("查看", "BidEvaluationOperationServicePlugIn_30",
                                            "scm-bid-opplugin", new Object[0]));
                        }
                    }
                }
            }

            // With no failures, the bill built above is discarded and nothing is written to
            // supplierinvalid.
            if (existInvalid) {
                SaveServiceHelper.save(new DynamicObject[] {supplierInvalid});
            }

            // The weights are copied only for TECHNICAL evaluations; the bill field commweight is
            // written to the bid-open field comweight.
            if (StringUtils.equals(BidOpenTypeEnum.TECHNICAL.getValue(), evalType)) {
                // 保存技术标权重和商务标权重
                bidOpen.set("techweight", dataEntity.get("techweight"));
                bidOpen.set("comweight", dataEntity.get("commweight"));
            }
            // The bid open is saved in every DL_DX or DX case, carrying any new invalid flags and
            // weights.
            SaveServiceHelper.save(new DynamicObject[] {bidOpen});
        }
    }

    /**
     * Finds the bid open that evaluation results are written to. A joint opening uses the
     * project's bid open whose status is not XX. TECHBUSINESS uses the business opening and
     * BUSSINESSTECH the technical one, the second phase in each order. For any other opening type,
     * only the project filter applies.
     */
    public DynamicObject getBidOpen(DynamicObject bidProject, String appId) {
        DynamicObject bidOpen = null;
        QFilter qFilter = new QFilter("bidproject.id", "=", bidProject.getPkValue());
        String bidOpenSelectType = bidProject.getString("bidopentype");
        // qFilter.and is applied to the same filter object, so each branch narrows the filter
        // built from the project id.
        if (StringUtils.equals(BidOpenSelectTypeEnum.UNIONOPEN.getValue(), bidOpenSelectType)) {// 联合开标
            qFilter.and(new QFilter("billstatus", "!=", "XX"));
        } else if (StringUtils.equals(BidOpenSelectTypeEnum.TECHBUSINESS.getValue(), bidOpenSelectType)) {// 先技术标后商务标
            qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.BUSSINESS))
                    .and(new QFilter("billstatus", "!=", "XX"));
        } else if (StringUtils.equals(BidOpenSelectTypeEnum.BUSSINESSTECH.getValue(), bidOpenSelectType)) {// 先商务标后技术标
            qFilter.and(new QFilter("opentype", "=", BidOpenTypeEnum.TECHNICAL))
                    .and(new QFilter("billstatus", "!=", "XX"));
        }

        // Every field that auditUpdate or unAudit reads or sets on the bid open or its supplier
        // rows must be in this list.
        bidOpen = BusinessDataServiceHelper.loadSingle(appId + "_bidopen",
                "id,billstatus,opentype,bidproject,ismaterialpur,isratebidding,techweight,comweight,bidsection, "
                        + "bidsection.sectionname, bidsection.supplierentry, "
                        + "supplier, name, supplier_isinvalid, evalsupplierinvalid, "
                        + "contactphone, supplier_deposittype, supplier_deposit,"
                        + "supplier_istender, supplier_tenderdate, supplier_manager, "
                        + "supplier_workday, supplier_techfile,supplier_comfile,supplier_tenfile, "
                        + "supplier_otherfile,supplier_tenderprice,supplier_taxrate,"
                        + "supplier_pricevat, supplier_exceptvat,supplier_rate,purdetail,"
                        + "supplier_illustration, supplier_invalidreason,supplier_comment,"
                        + "supplier_isfrombackbid,bidsection.supplierdetail," + "pursupplier,purentrycontent,purentryproject,"
                        + "materialid,qty,inclutaxprice,inclutaxamount,taxrate,"
                        + "taxamount,excepttaxamount,costrate",
                new QFilter[] {qFilter});
        return bidOpen;
    }

    /**
     * Undoes the audit write-back for the DL_DX and DX methods. It finds the supplier-invalid bill
     * created for this evaluation and collects its sectionname_supplierid keys. It then clears the
     * invalid flags and reason on matching bid-open rows, saves the bid open and deletes the bill.
     */
    public void unAuditUpdateBidOpenSupplierInvalidStatus(DynamicObject dataEntity, String appId) {
        String evaluatedMethod = dataEntity.getString("evaluatedmethod");
        // 资格性评标、符合性评标处理
        if (BidEvalMethodEnum.DL_DX.getCode().equals(evaluatedMethod)
                || BidEvalMethodEnum.DX.getCode().equals(evaluatedMethod)) {
            DynamicObject bidProject = dataEntity.getDynamicObject("bidproject");
            // 构造供应商无效单标段供应商key集合
            List<String> supplierInvalidKeyList = new ArrayList<>();
            // The bill is found by evaluationid, the same link that the audit write-back set.
            DynamicObject supplierInvalid = BusinessDataServiceHelper.loadSingle(appId + "_supplierinvalid",
                    "bidsection,bidsection.sectionname,supplierentry,supplierentry.supplier",
                    new QFilter[] {new QFilter("evaluationid", "=", dataEntity.getPkValue())});
            // No bill means audit found no failures, so the key list stays empty and nothing is
            // changed.
            if (supplierInvalid != null) {
                DynamicObjectCollection supplierInvalidSectionCol =
                        supplierInvalid.getDynamicObjectCollection("bidsection");
                for (DynamicObject supplierInvalidSection : supplierInvalidSectionCol) {
                    String sectionName = supplierInvalidSection.getString("sectionname");
                    DynamicObjectCollection supplierEntryCol =
                            supplierInvalidSection.getDynamicObjectCollection("supplierentry");
                    for (DynamicObject supplierEntry : supplierEntryCol) {
                        String supplierId = supplierEntry.getDynamicObject("supplier").getString("id");
                        // Keys use the same sectionname_supplierid form as on audit. Example:
                        // "Section A_1001" resets only that supplier in that section.
                        supplierInvalidKeyList.add(sectionName + "_" + supplierId);
                    }
                }
            }

            // The audit step saves a bill only when it has at least one failed row, so a bill
            // found here normally gives a non-empty list.
            if (!CollectionUtils.isEmpty(supplierInvalidKeyList)) {
                // The same lookup as on audit, so the rows reset are those that the audit
                // write-back marked.
                DynamicObject bidOpen = getBidOpen(bidProject, appId);
                if (bidOpen != null) {
                    DynamicObjectCollection bidSectionCol = bidOpen.getDynamicObjectCollection("bidsection");

                    // 遍历标段，更新标段内供应商无效状态
                    for (DynamicObject bidSection : bidSectionCol) {
                        String bidSectionName = bidSection.getString("sectionname");
                        DynamicObjectCollection supplierEntryCol =
                                bidSection.getDynamicObjectCollection("supplierentry");
                        for (DynamicObject supplierEntry : supplierEntryCol) {
                            String supplierId = supplierEntry.getDynamicObject("supplier").getString("id");
                            String key = bidSectionName + "_" + supplierId;
                            // Matching is by section name and supplier id, so only the rows listed
                            // in this bill are reset; flags set by other bills stay.
                            if (supplierInvalidKeyList.contains(key)) {
                                supplierEntry.set("supplier_isinvalid", Boolean.FALSE);
                                supplierEntry.set("supplier_invalidreason", null);
                                supplierEntry.set("evalsupplierinvalid", Boolean.FALSE);
                            }
                        }
                    }
                    // The bid open is saved before the bill is deleted.
                    SaveServiceHelper.save(new DynamicObject[] {bidOpen});
                }
                // Deleting the bill by id lets a later audit create a fresh one for the same
                // evaluation.
                DeleteServiceHelper.delete(appId + "_supplierinvalid",
                        new QFilter[] {new QFilter("id", "=", supplierInvalid.getPkValue())});
            }

        }
    }
}
