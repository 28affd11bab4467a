/*
 * Runs save, submit, unsubmit, audit, unaudit and delete on the online evaluation bill that each
 * expert fills in. It checks their effect on the project's summary evaluation and the refusals
 * each operation gives. setUpProject saves one project, one summary evaluation, one bid opening
 * and one supplier. onlineEval then adds a bill for a new expert, linked to that opening, with one
 * supplier score row. summaryScore reads back the score that audits write into the summary
 * evaluation's entry.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class OnlineBidEvalOperationServicePlugInTest extends OpTestSupport {

    private static final String ONLINE = "bid_onlinebideval";

    private DynamicObject project;
    private DynamicObject evaluation;
    private DynamicObject bidOpen;
    private DynamicObject supplier;

    @BeforeEach
    void setUpProject() {
        project = saved("bid_project", "name", "P1", "bidopentype", "UNIONOPEN", "doctype", "MULTI");
        evaluation = saved("bid_bidevaluation", "bidproject", project, "evaltype", "MULTI", "billstatus", "D");
        bidOpen = saved("bid_bidopen", "bidproject", project, "opentype", "MULTI", "billstatus", "O");
        supplier = saved("bd_supplier", "name", "Sup1");
    }

    /**
     * Saves a bill in "A" for a newly saved expert, plus a separate supplier detail row that
     * points at it by id; the score string becomes that row's BigDecimal score.
     */
    private DynamicObject onlineEval(String expertName, String score) {
        DynamicObject eval = saved(ONLINE, "bidproject", project, "bidopenid", bidOpen.getPkValue(), "evaltype", "MULTI",
                "supplierinvitationid", "0", "bidevaluator", saved("bid_proficient", "name", expertName), "billstatus", "A");
        saved("bid_onlinesupplierdetail", "onlinebideval", eval.getPkValue(), "supplier", supplier, "score", new BigDecimal(score));
        return eval;
    }

    /**
     * Returns null when the evaluation has no entry row, which is what the tests expect before any
     * audit and after the last unaudit.
     */
    private BigDecimal summaryScore() {
        DynamicObject entry = QueryServiceHelper.queryOne("bid_bidevaluationentry", "score",
                new QFilter("bidevaluation", "=", evaluation.getPkValue()).toArray());
        return entry == null ? null : entry.getBigDecimal("score");
    }

    @Test
    void theExpertsScoresReachTheEvaluationOnAuditAndLeaveItOnUnaudit() {
        DynamicObject first = onlineEval("E1", "80");
        DynamicObject second = onlineEval("E2", "91");
        assertTrue(run("save", ONLINE, stored(ONLINE, first)).isSuccess());
        assertTrue(run("submit", ONLINE, stored(ONLINE, first)).isSuccess());
        // Submit stamps bidevaluationdate; unsubmit then brings the bill back to "A" so the loop
        // below can submit it again.
        assertNotNull(stored(ONLINE, first).getDate("bidevaluationdate"));
        assertTrue(run("unsubmit", ONLINE, stored(ONLINE, first)).isSuccess());
        assertEquals("A", stored(ONLINE, first).getString("billstatus"));
        for (DynamicObject eval : new DynamicObject[] { first, second }) {
            assertTrue(run("submit", ONLINE, stored(ONLINE, eval)).isSuccess());
            OperationResult audit = run("audit", ONLINE, stored(ONLINE, eval));
            assertTrue(audit.isSuccess(), () -> errors(audit));
        }
        // The two audited scores, 80 and 91, average to 85.5; assertEquals on BigDecimal also
        // compares scale, so the value must come back as 85.50.
        assertEquals(new BigDecimal("85.50"), summaryScore());

        assertTrue(run("unaudit", ONLINE, stored(ONLINE, second)).isSuccess());
        // Unauditing the second bill leaves only the first score, 80.00; unauditing the first as
        // well removes the entry and gives null.
        assertEquals(new BigDecimal("80.00"), summaryScore());
        assertTrue(run("unaudit", ONLINE, stored(ONLINE, first)).isSuccess());
        assertEquals(null, summaryScore());
    }

    @Test
    void deleteDropsTheDetailsAndGivesTheExpertAFreshBill() {
        DynamicObject eval = onlineEval("E1", "70");
        // A score detail row sits beside the supplier detail, so delete must drop both child
        // tables.
        saved("bid_onlinescoredetail", "onlinebideval", eval.getPkValue(), "score", BigDecimal.TEN);
        assertTrue(run("delete", ONLINE, stored(ONLINE, eval)).isSuccess());
        assertFalse(QueryServiceHelper.exists("bid_onlinesupplierdetail", new QFilter("onlinebideval", "=", eval.getPkValue()).toArray()));
        assertFalse(QueryServiceHelper.exists("bid_onlinescoredetail", new QFilter("onlinebideval", "=", eval.getPkValue()).toArray()));
        // The deleted bill is gone, so the one bill the project still has is the new one made for
        // the same expert in "D"; the query returns the evaluator as its id, hence the comparison
        // with getPkValue.
        DynamicObject fresh = QueryServiceHelper.queryOne(ONLINE, "id,bidevaluator,billstatus",
                new QFilter("bidproject", "=", project.getPkValue()).toArray());
        assertEquals(eval.getDynamicObject("bidevaluator").getPkValue(), fresh.get("bidevaluator"));
        assertEquals("D", fresh.getString("billstatus"));
    }

    @Test
    void statusAndLaterStepChecks() {
        DynamicObject eval = onlineEval("E1", "70");
        // A bill in "A" can be neither audited nor unsubmitted, and the refused audit must change
        // neither the bill nor the summary.
        assertTrue(errors(run("audit", ONLINE, stored(ONLINE, eval))).contains("单据状态必须为已提交才能审核。"));
        assertEquals("A", stored(ONLINE, eval).getString("billstatus"));
        assertEquals(null, summaryScore());
        assertTrue(errors(run("unsubmit", ONLINE, stored(ONLINE, eval))).contains("单据状态必须是已提交才能撤销。"));

        DynamicObject audited = stored(ONLINE, eval);
        // Forced into "C", with the summary evaluation moved to "B", so unaudit meets the
        // later-business refusal.
        audited.set("billstatus", "C");
        store(audited);
        evaluation.set("billstatus", "B");
        store(evaluation);
        assertTrue(errors(run("unaudit", ONLINE, stored(ONLINE, eval))).contains("当前记录已发生后续业务，不允许反审批。"));

        DynamicObject draft = stored(ONLINE, eval);
        // evaluatedmethod "2" together with an open supplier elimination on the same opening
        // blocks save.
        draft.set("evaluatedmethod", "2");
        saved("bid_supplierinvalid", "bidopenid", bidOpen.getPkValue(), "billstatus", "A");
        assertTrue(errors(run("save", ONLINE, draft)).contains("存在进行中的供应商淘汰业务，请完成后再进行此操作。"));
        // With publish bills in "J" and "A" present and evaluatedmethod cleared, save is refused
        // with the revising-publish-bill message.
        saved("bid_bidpublish", "bidproject", project, "billstatus", "J");
        saved("bid_bidpublish", "bidproject", project, "billstatus", "A");
        draft.set("evaluatedmethod", "");
        assertTrue(errors(run("save", ONLINE, draft)).contains("存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。"));
    }

    /** Every bill of a batch is checked, not only those up to the first refused one. */
    @Test
    void everyBillOfABatchIsChecked() {
        // Both bills fail the same checks; an empty success list shows the second bill was refused
        // too, not skipped after the first.
        DynamicObject[] evals = { onlineEval("E1", "70"), onlineEval("E2", "80") };
        for (DynamicObject eval : evals) {
            eval.set("billstatus", "C");
            eval.set("evaluatedmethod", "2");
            store(eval);
        }
        // An open MULTI rebackbid on the project is what blocks the unaudit below.
        saved("bid_rebackbid", "bidproject", project, "type", "MULTI", "billstatus", "A");
        assertTrue(run("unaudit", ONLINE, stored(ONLINE, evals[0]), stored(ONLINE, evals[1])).getSuccessPkIds().isEmpty());

        DynamicObject invalid = saved("bid_supplierinvalid", "bidopenid", bidOpen.getPkValue(), "billstatus", "A");
        assertTrue(run("save", ONLINE, stored(ONLINE, evals[0]), stored(ONLINE, evals[1])).getSuccessPkIds().isEmpty());
        // Closing the elimination leaves the open publish bill as the remaining reason for
        // refusing save.
        invalid.set("billstatus", "C");
        store(invalid);
        saved("bid_bidpublish", "bidproject", project, "billstatus", "A");
        assertTrue(run("save", ONLINE, stored(ONLINE, evals[0]), stored(ONLINE, evals[1])).getSuccessPkIds().isEmpty());
    }
}
