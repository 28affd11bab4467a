/*
 * Creates, voids and deletes online evaluation bills, one per expert per bid opening, and feeds
 * their supplier scores into the project's bid evaluation bill. createByLastStep takes the
 * project's openings that are opened and allow online evaluation. It adds a bill for each expert
 * whose row covers the opening's type and who has no non-void bill for that opening yet.
 * updateBidEvaluationSupplierScore copies one online evaluation's supplier scores into score
 * details of the matching evaluation bill. deleteBidEvaluationSupplierScore removes those details
 * again. Both then call refreshSupplierScore, which rebuilds the entry rows as per-supplier
 * averages.
 */
package kd.scm.bid.business.bill.serviceImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.bill.IOnlineBidEvalService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.BidOpenTypeEnum;
import kd.scm.bid.common.enums.BillStatusEnum;

public class OnlineBidEvalServiceImpl implements IOnlineBidEvalService {

    private final String onlineBidEvalKey = FormTypeConstants.getFormConstant("onlinebideval", getClass());

    @Override
    public void saveOnlineBidEvalInvalidStatus(Long projectId) {
        // Every online evaluation of the project is set to INVALID, whatever status it had before.
        DynamicObject[] evals = BusinessDataServiceHelper.load(onlineBidEvalKey, "billstatus",
                new QFilter[] { new QFilter("bidproject", "=", projectId) });
        for (DynamicObject eval : evals) {
            eval.set("billstatus", BillStatusEnum.INVALID.getVal());
        }
        SaveServiceHelper.save(evals);
    }

    private final String onlineSupplierDetailKey = FormTypeConstants.getFormConstant("onlinesupplierdetail", getClass());

    private final String onlineScoreDetailKey = FormTypeConstants.getFormConstant("onlinescoredetail", getClass());

    private final String evaluationKey = FormTypeConstants.getFormConstant("bidevaluation", getClass());

    private final String evalScoreDetailKey = FormTypeConstants.getFormConstant("bidevalscoredetail", getClass());

    private final String evaluationEntryKey = FormTypeConstants.getFormConstant("bidevaluationentry", getClass());

    /**
     * DISBEGIN and SAVE count as not started. Both the deletion and the "evaluation not started"
     * check rely on this set.
     */
    private static final String[] UNSTARTED = { BillStatusEnum.DISBEGIN.getVal(), BillStatusEnum.SAVE.getVal() };

    private static final String[] INVALID = { BillStatusEnum.INVALID.getVal(), BillStatusEnum.INVALIDXX.getVal() };

    @Override
    public DynamicObject getOnlineBidEval(Long id) {
        return BusinessDataServiceHelper.loadSingle(id, onlineBidEvalKey);
    }

    @Override
    public void createByLastStep(DynamicObject project) {
        // Only openings in OPEN status with online evaluation switched on are used.
        DynamicObject[] bidOpens = BusinessDataServiceHelper.load(FormTypeConstants.getFormConstant("bidopen", getClass()),
                "opentype,isonlineeval,bidopen_proficient", new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()),
                        new QFilter("billstatus", "=", BillStatusEnum.OPEN.getVal()), new QFilter("isonlineeval", "=", true) });
        List<DynamicObject> evals = new ArrayList<>();
        for (DynamicObject bidOpen : bidOpens) {
            String openType = bidOpen.getString("opentype");
            for (DynamicObject row : bidOpen.getDynamicObjectCollection("bidopen_proficient")) {
                DynamicObject proficient = row.getDynamicObject("proficient");
                // For a technical opening, only experts flagged technical take part. For a
                // business opening, only those flagged commercial take part. For any other type,
                // such as a combined opening, every expert takes part.
                boolean covers = BidOpenTypeEnum.TECHNICAL.getValue().equals(openType) ? row.getBoolean("proficient_technical")
                        : !BidOpenTypeEnum.BUSSINESS.getValue().equals(openType) || row.getBoolean("proficient_commercial");
                // The existence check stops a second bill for the same expert and opening. Calling
                // this again after experts are added creates bills only for the new ones.
                if (proficient != null && covers && !QueryServiceHelper.exists(onlineBidEvalKey, new QFilter[] {
                        new QFilter("bidopenid", "=", bidOpen.getPkValue()), new QFilter("bidevaluator", "=", proficient.getPkValue()),
                        new QFilter("billstatus", "not in", INVALID) })) {
                    evals.add(newOnlineBidEval(project, bidOpen, proficient.getPkValue()));
                }
            }
        }
        // All new bills from every opening are written in one save call.
        SaveServiceHelper.save(evals.toArray(new DynamicObject[0]));
    }

    @Override
    public void createByLastStepWhenDelete(DynamicObject project, long bidEvaluatorId, long bidOpenId, String operationKey) {
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle(bidOpenId, FormTypeConstants.getFormConstant("bidopen", getClass()));
        // The full opening is loaded, and a bill is created for the given expert without the
        // coverage or duplicate checks.
        SaveServiceHelper.save(new DynamicObject[] { newOnlineBidEval(project, bidOpen, bidEvaluatorId) });
    }

    private DynamicObject newOnlineBidEval(DynamicObject project, DynamicObject bidOpen, Object bidEvaluatorId) {
        DynamicObject eval = BusinessDataServiceHelper.newDynamicObject(onlineBidEvalKey);
        eval.set("bidproject", project);
        eval.set("org", project.get("org"));
        eval.set("bidopenid", bidOpen.getPkValue());
        eval.set("bidevaluator", bidEvaluatorId);
        // The bill's evaltype is the opening's opentype, which is how evaluation bills of the same
        // type are matched later.
        eval.set("evaltype", bidOpen.getString("opentype"));
        eval.set("evaluatedmethod", bidOpen.get("evaluatedmethod"));
        eval.set("supplierinvitationid", bidOpen.get("supplierinvitationid"));
        eval.set("createtime", new Date());
        eval.set("billstatus", BillStatusEnum.DISBEGIN.getVal());
        return eval;
    }

    @Override
    public void deleteNextStepUnStarted(DynamicObject project) {
        List<Object> evalIds = new ArrayList<>();
        // Collects the ids of the project's online evaluations that have not started.
        for (DynamicObject eval : QueryServiceHelper.query(onlineBidEvalKey, "id", new QFilter[] {
                new QFilter("bidproject", "=", project.getPkValue()), new QFilter("billstatus", "in", UNSTARTED) })) {
            evalIds.add(eval.get("id"));
        }
        if (evalIds.isEmpty()) {
            // If none have started, nothing is deleted.
            return;
        }
        // Score details and supplier details are deleted before the bills, so no detail row is
        // left pointing at a removed bill.
        DeleteServiceHelper.delete(onlineScoreDetailKey, new QFilter("onlinebideval", "in", evalIds).toArray());
        DeleteServiceHelper.delete(onlineSupplierDetailKey, new QFilter("onlinebideval", "in", evalIds).toArray());
        DeleteServiceHelper.delete(onlineBidEvalKey, new QFilter("id", "in", evalIds).toArray());
    }

    @Override
    public boolean checkBidEvaluationUnStarted(DynamicObject project, String evalType) {
        // True when no evaluation bill of this type, or with no type, has moved past not-started
        // and stayed non-void. The two "not in" filters apply together.
        return !QueryServiceHelper.exists(evaluationKey, new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()),
                evalTypeFilter(evalType), new QFilter("billstatus", "not in", UNSTARTED), new QFilter("billstatus", "not in", INVALID) });
    }

    @Override
    public void updateBidEvaluationSupplierScore(DynamicObject project, long onlineBidEvalId, String evalType) {
        // Only the id of one non-void matching evaluation is read. If there is none, no scores are
        // copied.
        DynamicObject evaluation = QueryServiceHelper.queryOne(evaluationKey, "id", new QFilter[] {
                new QFilter("bidproject", "=", project.getPkValue()), evalTypeFilter(evalType), new QFilter("billstatus", "not in", INVALID) });
        if (evaluation == null) {
            return;
        }
        DynamicObject onlineBidEval = getOnlineBidEval(onlineBidEvalId);
        List<DynamicObject> scoreDetails = new ArrayList<>();
        for (DynamicObject supplierDetail : BusinessDataServiceHelper.load(onlineSupplierDetailKey, "supplier,score",
                new QFilter("onlinebideval", "=", onlineBidEvalId).toArray())) {
            // One score detail is made per supplier row. Each detail is tagged with the online
            // evaluation id, so deleteBidEvaluationSupplierScore can remove exactly these rows
            // later.
            DynamicObject scoreDetail = BusinessDataServiceHelper.newDynamicObject(evalScoreDetailKey);
            scoreDetail.set("bidevaluation", evaluation.get("id"));
            scoreDetail.set("onlinebideval", onlineBidEvalId);
            scoreDetail.set("bidevaluator", onlineBidEval.get("bidevaluator"));
            scoreDetail.set("supplier", supplierDetail.get("supplier"));
            scoreDetail.set("score", supplierDetail.getBigDecimal("score"));
            scoreDetails.add(scoreDetail);
        }
        SaveServiceHelper.save(scoreDetails.toArray(new DynamicObject[0]));
        // The averages are recomputed after the new details are saved, so they include them.
        refreshSupplierScore(evaluation.get("id"));
    }

    @Override
    public void deleteBidEvaluationSupplierScore(DynamicObject project, Long onlineBidEvalId, String evalType) {
        for (DynamicObject evaluation : QueryServiceHelper.query(evaluationKey, "id", new QFilter[] {
                new QFilter("bidproject", "=", project.getPkValue()), evalTypeFilter(evalType), new QFilter("billstatus", "not in", INVALID) })) {
            // Only the details that came from this online evaluation are removed. Scores from
            // other evaluators stay.
            DeleteServiceHelper.delete(evalScoreDetailKey, new QFilter[] { new QFilter("bidevaluation", "=", evaluation.get("id")),
                    new QFilter("onlinebideval", "=", onlineBidEvalId) });
            refreshSupplierScore(evaluation.get("id"));
        }
    }

    /**
     * An evaluation bill of the type, or one whose type is not set yet.
     */
    private QFilter evalTypeFilter(String evalType) {
        return new QFilter("evaltype", "=", evalType).or(new QFilter("evaltype", "is null", null)).or(new QFilter("evaltype", "=", ""));
    }

    /**
     * Rewrites the supplier summary of the evaluation bill: one row per supplier holding the average of its
     * recorded scores; a supplier with no score left loses its row.
     */
    private void refreshSupplierScore(Object evaluationId) {
        // Scores are read before the entry rows are deleted. The averages come from score details
        // only, never from the old entries.
        QFilter[] ofEvaluation = new QFilter("bidevaluation", "=", evaluationId).toArray();
        Map<Object, List<BigDecimal>> scores = new LinkedHashMap<>();
        for (DynamicObject scoreDetail : QueryServiceHelper.query(evalScoreDetailKey, "supplier,score", ofEvaluation)) {
            // Grouping by supplier in a LinkedHashMap keeps first-seen supplier order. Every list
            // gets at least one score, so the divisor below is never zero.
            scores.computeIfAbsent(scoreDetail.get("supplier"), k -> new ArrayList<>()).add(scoreDetail.getBigDecimal("score"));
        }
        DeleteServiceHelper.delete(evaluationEntryKey, ofEvaluation);
        List<DynamicObject> entries = new ArrayList<>();
        for (Map.Entry<Object, List<BigDecimal>> supplierScores : scores.entrySet()) {
            DynamicObject entry = BusinessDataServiceHelper.newDynamicObject(evaluationEntryKey);
            entry.set("bidevaluation", evaluationId);
            entry.set("supplier", supplierScores.getKey());
            BigDecimal sum = supplierScores.getValue().stream().reduce(BigDecimal.ZERO, BigDecimal::add);
            // The average is rounded HALF_UP to two decimals. For example, 80, 81 and 81 sum to
            // 242, and 242 divided by 3 gives 80.67.
            entry.set("score", sum.divide(BigDecimal.valueOf(supplierScores.getValue().size()), 2, RoundingMode.HALF_UP));
            entries.add(entry);
        }
        SaveServiceHelper.save(entries.toArray(new DynamicObject[0]));
    }
}
