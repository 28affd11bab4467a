/*
 * Reads and maintains a project's bid evaluation bills and the supplier entry rows and score
 * details tied to them. Step changes are handed to BidStepInteractiveHelper. Lookups by project
 * skip the two invalid statuses in INVALID, so a voided evaluation is never treated as the
 * project's current one. Entry rows and score details point to their evaluation through the field
 * bidevaluation, and they are deleted by that key. When an evaluation is deleted,
 * updateEvalScoreDataByOnlineBidEvel moves its type, opening and method to the project's
 * not-started evaluation. It then replays every audited online evaluation of that opening into
 * that evaluation through OnlineBidEvalServiceImpl.
 */
package kd.scm.bid.business.bill.serviceImpl;


import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IBidEvaluationService;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.business.helper.BidStepInteractiveHelper;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenSelectTypeEnum;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BidStepEnum;
import kd.scm.bid.common.enums.BillStatusEnum;
import kd.scm.bid.common.enums.RespBusiness;

public class BidEvaluationServiceImpl implements IBidEvaluationService {

    /**
     * 通知立项的评标经办人：联合开标（或未分开开标）为评标经办人，分开开标按开标类型为技术标或商务标评标经办人
     */
    public void sendMessage(DynamicObject project, String openType) {
        // openType only matters when the project splits its opening. For example, a split project
        // with a technical openType notifies the TechnicalEval handlers, and a split project with
        // any other openType keeps BusinessEval. A blank or union selection always gives
        // BidEvaluation.
        String selectType = project.getString("bidopentype");
        RespBusiness respBusiness = RespBusiness.BusinessEval;
        if (StringUtils.isBlank(selectType) || BidOpenSelectTypeEnum.UNIONOPEN.getValue().equals(selectType)) {
            respBusiness = RespBusiness.BidEvaluation;
        } else if (BidOpenTypeEnum.TECHNICAL.getValue().equals(openType)) {
            respBusiness = RespBusiness.TechnicalEval;
        }
        BidStepInteractiveHelper.sendMessageToStepMembers(project, BidStepEnum.BidEvaluation, respBusiness.getVal());
    }

    /**
     * Both form keys are resolved once, when the instance is built, from the runtime class.
     */
    private final String evaluationKey = FormTypeConstants.getFormConstant("bidevaluation", getClass());

    private final String onlineBidEvalKey = FormTypeConstants.getFormConstant("onlinebideval", getClass());

    /**
     * Holds both invalid statuses, so a single "not in" filter leaves out every voided bill.
     */
    private static final String[] INVALID = { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() };

    @Override
    public DynamicObject getBidEvaluation(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, evaluationKey);
    }

    @Override
    public DynamicObject getEvaluationByProjectId(Long projectId, String fields) {
        // Only the columns named in fields are loaded, and a voided evaluation of the project
        // never comes back.
        return BusinessDataServiceHelper.loadSingle(evaluationKey, fields, new QFilter[] { new QFilter("bidproject", "=", projectId),
                new QFilter("billstatus", "not in", INVALID) });
    }

    @Override
    public DynamicObjectCollection listBidEvaluationEntrys(Long bidEvaluationId, String fields) {
        DynamicObjectCollection suppliers = new DynamicObjectCollection();
        // Only the supplier column of each entry row is loaded. One supplier reference is
        // collected per row, in load order, so the same supplier can appear more than once. If the
        // evaluation has no rows, the result is an empty collection.
        for (DynamicObject entry : BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidevaluationentry", getClass()),
                "supplier", new QFilter("bidevaluation", "=", bidEvaluationId).toArray())) {
            suppliers.add(entry.getDynamicObject("supplier"));
        }
        return suppliers;
    }

    @Override
    public boolean checkIsExistUnAuidtedOnlineBidEval(DynamicObject project) {
        // True while the project has an online evaluation that is neither audited nor voided, that
        // is, one still in progress.
        return QueryServiceHelper.exists(onlineBidEvalKey, new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()),
                new QFilter("billstatus", "!=", BillStatusEnum.AUDITED.getVal()), new QFilter("billstatus", "not in", INVALID) });
    }

    @Override
    public void createNextStep(DynamicObject project, BidStepEnum step) {
        BidStepInteractiveHelper.createNextStep(project, step);
    }

    @Override
    public void deleteNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        BidStepInteractiveHelper.deleteNextStepUnStarted(project, step);
    }

    @Override
    public boolean checkNextStepUnStarted(DynamicObject project, BidStepEnum step) {
        return BidStepInteractiveHelper.checkNextStepUnStarted(project, step);
    }

    @Override
    public void createByLastStep(DynamicObject project, BidStepEnum step) {
        // The step argument is not read. The bill is always built by the BidEvaluation step
        // service.
        BidStepInteractiveHelper.getBidStepService(BidStepEnum.BidEvaluation).createBill(project);
    }

    @Override
    public void deleteBidEvaluationEntry(Long bidEvaluationId) {
        // Removes every supplier entry row of the evaluation, whatever its content.
        DeleteServiceHelper.delete(FormTypeConstants.getFormConstant("bidevaluationentry", getClass()),
                new QFilter("bidevaluation", "=", bidEvaluationId).toArray());
    }

    @Override
    public void deleteBidEvalScoreDetail(Long bidEvaluationId) {
        // Removes every score detail of the evaluation, including those copied from online
        // evaluations.
        DeleteServiceHelper.delete(FormTypeConstants.getFormConstant("bidevalscoredetail", getClass()),
                new QFilter("bidevaluation", "=", bidEvaluationId).toArray());
    }

    @Override
    public void updateEvalScoreDataByOnlineBidEvel(DynamicObject deletedEvaluation) {
        DynamicObject project = deletedEvaluation.getDynamicObject("bidproject");
        // The target is the project's evaluation that is still in DISBEGIN. Only the three fields
        // copied below are loaded.
        DynamicObject evaluation = BusinessDataServiceHelper.loadSingle(evaluationKey, "evaltype,bidopenid,evaluatedmethod",
                new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("billstatus", "=", BillStatusEnum.DISBEGIN.getVal()) });
        // If no evaluation is waiting to start, nothing is copied and no scores are replayed.
        if (evaluation == null) {
            return;
        }
        String evalType = deletedEvaluation.getString("evaltype");
        evaluation.set("evaltype", evalType);
        evaluation.set("bidopenid", deletedEvaluation.get("bidopenid"));
        evaluation.set("evaluatedmethod", deletedEvaluation.get("evaluatedmethod"));
        // The evaluation is saved before rescoring. updateBidEvaluationSupplierScore finds its
        // evaluation by evaltype, so the copied type must already be stored for this bill to
        // match.
        SaveServiceHelper.save(new DynamicObject[] { evaluation });
        IOnlineBidEvalService onlineBidEvalService = new OnlineBidEvalServiceImpl();
        // Only audited online evaluations of the deleted evaluation's opening are replayed. Each
        // one appends its supplier scores to an evaluation matched by evalType and recomputes the
        // averages.
        for (DynamicObject onlineBidEval : QueryServiceHelper.query(onlineBidEvalKey, "id", new QFilter[] {
                new QFilter("bidproject", "=", project.getPkValue()), new QFilter("bidopenid", "=", deletedEvaluation.get("bidopenid")),
                new QFilter("billstatus", "=", BillStatusEnum.AUDITED.getVal()) })) {
            onlineBidEvalService.updateBidEvaluationSupplierScore(project, onlineBidEval.getLong("id"), evalType);
        }
    }
}
