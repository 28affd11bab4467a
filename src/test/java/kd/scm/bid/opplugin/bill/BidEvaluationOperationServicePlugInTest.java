/*
 * Tests the evaluation bill on a joint-opening project whose evaluation is followed by a decision
 * step. `setUpProject` stores the project, two suppliers and an opening whose section S1 lists
 * both suppliers as tenderers. On audit, suppliers that failed grading are marked invalid on the
 * opening, a supplier-invalid bill is created in status "C", and a decision is built that carries
 * clarified prices; unaudit undoes all three. Delete leaves a new evaluation filled from audited
 * online scores, and the remaining tests cover the refusal checks, including that every bill in a
 * batch is checked.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidEvaluationOperationServicePlugInTest extends OpTestSupport {

    private static final String EVAL = "bid_bidevaluation";

    /**
     * Rebuilt before each test and shared by the helpers and tests below.
     */
    private DynamicObject project;
    private DynamicObject bidOpen;
    private DynamicObject good;
    private DynamicObject bad;

    /** A union-opening project with the decision after the evaluation; its opening lists two suppliers. */
    @BeforeEach
    void setUpProject() {
        project = saved("bid_project", "name", "P1", "entitytypeid", "bid_project", "bidopentype", "UNIONOPEN",
                "bidevaluation", true, "biddecision", true);
        good = saved("bd_supplier", "name", "Good");
        bad = saved("bd_supplier", "name", "Bad");
        // Opening of type MULTI in status "O", with one section S1 holding both suppliers as
        // tenderers.
        bidOpen = bill("bid_bidopen", "bidproject", project, "opentype", "MULTI", "billstatus", "O");
        DynamicObject section = row(bidOpen, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", good, "supplier_istender", true);
        row(section, "supplierentry", "supplier", bad, "supplier_istender", true);
        store(bidOpen);
    }

    /**
     * Unsaved evaluation linked to the opening, with weights 0.6 and 0.4 that add up to 1, and
     * invitation id "0".
     */
    private DynamicObject evaluation() {
        return bill(EVAL, "bidproject", project, "evaltype", "MULTI", "evaluatedmethod", "2", "bidopenid", bidOpen.getPkValue(),
                "supplierinvitationid", "0", "techweight", new BigDecimal("0.6"), "commweight", new BigDecimal("0.4"));
    }

    /**
     * Reloads the stored opening, looks through the first section's supplier rows for the given
     * supplier and returns its invalid flag; if the supplier is not found it fails the test.
     */
    private boolean invalidOnOpen(DynamicObject supplier) {
        for (DynamicObject row : stored("bid_bidopen", bidOpen).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry")) {
            if (supplier.getPkValue().equals(row.getDynamicObject("supplier").getPkValue())) {
                return row.getBoolean("supplier_isinvalid");
            }
        }
        throw new AssertionError("no row");
    }

    @Test
    void auditMarksTheFailedSuppliersAndMakesTheDecisionUnauditUndoesIt() {
        DynamicObject eval = evaluation();
        assertTrue(run("save", EVAL, eval).isSuccess());
        assertEquals("A", stored(EVAL, eval).getString("billstatus"));
        assertTrue(run("submit", EVAL, stored(EVAL, eval)).isSuccess());
        // Grading results: Good passes both parts, while Bad fails the commercial part, which is
        // what marks Bad invalid on audit.
        saved("bid_tendergradingdetail", "evaluationid", eval.getPkValue(), "sectionname", "S1", "supplierid", good.getPkValue(),
                "techevalresult", true, "busevalresult", true);
        saved("bid_tendergradingdetail", "evaluationid", eval.getPkValue(), "sectionname", "S1", "supplierid", bad.getPkValue(),
                "techevalresult", true, "busevalresult", false);
        // Clarification sent to Good with a deadline one day ahead (86400000 ms); the supplier is
        // named as its pk followed by "&&Good".
        DynamicObject clarify = bill("bid_questionclarify", "bidproject", project, "bidevaluationid", eval.getPkValue(), "opentype", "MULTI",
                "clarifytheme", new OrmLocaleValue("price"), "clarifysupplier", good.getPkValue() + "&&Good", "billstatus", "UNSENT",
                "multiquestclarifyid", 0L, "clarifydeadline", new Date(System.currentTimeMillis() + 86400000L), "resubmisstenders", false);
        OperationResult sent = run("send", "bid_questionclarify", clarify);
        assertTrue(sent.isSuccess(), errors(sent));
        DynamicObject reply = stored("bid_questionclarify", clarify); // the supplier's reply, which its submit clarifies and stores divided by 100
        reply.set("pricevat", new BigDecimal("9900"));
        reply.set("rate", new BigDecimal("5"));
        reply.set("billstatus", "SUBMITTED");
        OperationResult replied = run("submit", "bid_questionclarify", reply);
        assertTrue(replied.isSuccess(), errors(replied));
        OperationResult audit = run("audit", EVAL, stored(EVAL, eval));
        assertTrue(audit.isSuccess(), () -> errors(audit));
        assertTrue(invalidOnOpen(bad));
        assertFalse(invalidOnOpen(good));
        // The supplier-invalid bill created by the audit is already in status "C" and has the
        // test's current user as its creator.
        DynamicObject invalid = QueryServiceHelper.queryOne("bid_supplierinvalid", "billstatus,creator",
                new QFilter("evaluationid", "=", eval.getPkValue()).toArray());
        assertEquals("C", invalid.getString("billstatus"));
        assertEquals(user.getPkValue(), invalid.get("creator"));
        QFilter[] decisionOfProject = new QFilter("bidproject", "=", project.getPkValue()).toArray();
        // The decision has one section S1, and its first supplier row is Good carrying the
        // clarified figures 9900 → 99 and 5 → 0.05.
        DynamicObject decided = BusinessDataServiceHelper.loadSingle("bid_decision", "bidsection", decisionOfProject)
                .getDynamicObjectCollection("bidsection").get(0);
        assertEquals("S1", decided.getString("sectionname"));
        DynamicObject clarified = decided.getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(good.getPkValue(), clarified.getDynamicObject("supplier").getPkValue());
        // Uses `compareTo` so that the comparison ignores how many decimal places the stored
        // values have.
        assertEquals(0, new BigDecimal("99").compareTo(clarified.getBigDecimal("supplier_pricevat")));
        assertEquals(0, new BigDecimal("0.05").compareTo(clarified.getBigDecimal("supplier_rate")));

        // Unaudit clears Bad's invalid flag and deletes both the supplier-invalid bill and the
        // decision.
        OperationResult unaudit = run("unaudit", EVAL, stored(EVAL, eval));
        assertTrue(unaudit.isSuccess(), () -> errors(unaudit));
        assertFalse(invalidOnOpen(bad));
        assertFalse(QueryServiceHelper.exists("bid_supplierinvalid", new QFilter("evaluationid", "=", eval.getPkValue()).toArray()));
        assertFalse(QueryServiceHelper.exists("bid_decision", decisionOfProject));
    }

    @Test
    void deleteLeavesAFreshEvaluationCarryingTheAuditedOnlineScores() {
        DynamicObject eval = store(evaluation());
        // An online evaluation in status "C" (audited) that gives Good a score of 77.
        DynamicObject online = saved("bid_onlinebideval", "bidproject", project, "bidopenid", bidOpen.getPkValue(), "billstatus", "C");
        saved("bid_onlinesupplierdetail", "onlinebideval", online.getPkValue(), "supplier", good, "score", new BigDecimal("77"));
        saved("bid_bidevaluationentry", "bidevaluation", eval.getPkValue(), "supplier", good);
        // Delete removes the deleted evaluation's entries and leaves a new evaluation in status
        // "D" with the same evaluation type.
        assertTrue(run("delete", EVAL, stored(EVAL, eval)).isSuccess());
        assertFalse(QueryServiceHelper.exists("bid_bidevaluationentry", new QFilter("bidevaluation", "=", eval.getPkValue()).toArray()));
        DynamicObject fresh = QueryServiceHelper.queryOne(EVAL, "id,evaltype,billstatus", new QFilter("bidproject", "=", project.getPkValue()).toArray());
        assertEquals("D", fresh.getString("billstatus"));
        assertEquals("MULTI", fresh.getString("evaltype"));
        // `assertEquals` on `BigDecimal` also compares scale, so the copied score has to be
        // exactly 77.00.
        assertEquals(new BigDecimal("77.00"), QueryServiceHelper.queryOne("bid_bidevaluationentry", "score",
                new QFilter("bidevaluation", "=", fresh.get("id")).toArray()).getBigDecimal("score"));
        assertTrue(run("submit", EVAL, BusinessDataServiceHelper.loadSingle(fresh.get("id"), EVAL)).isSuccess());
    }

    @Test
    void checks() {
        DynamicObject eval = evaluation();
        // 1.2 is reported as above 100 and -0.1 as below 0, so the weights are stored as fractions
        // of 1.
        eval.set("techweight", new BigDecimal("1.2"));
        eval.set("commweight", new BigDecimal("-0.1"));
        // An unaudited online evaluation (status "B") and an unclarified question are both open.
        saved("bid_onlinebideval", "bidproject", project, "billstatus", "B");
        saved("bid_questionclarify", "bidproject", project, "billstatus", "UNCLARIFIED");
        // All four problems are reported by a single submit, so the checks do not stop at the
        // first failure.
        String messages = errors(run("submit", EVAL, store(eval)));
        assertTrue(messages.contains("当前记录“技术标权重”>100，不允许提交。"), messages);
        assertTrue(messages.contains("当前记录“商务标权重”<0，不允许提交。"), messages);
        assertTrue(messages.contains("当前记录存在未审核的在线评标结果，请审核完后再提交。"), messages);
        assertTrue(messages.contains("存在未处理完的质疑/澄清，请先处理。"), messages);
        assertTrue(errors(run("save", EVAL, stored(EVAL, eval))).contains("当前记录存在未审核的在线评标结果，请审核完后再保存。"));

        // Marks the second opening row (Bad) invalid; an evaluation entry for Bad then makes audit
        // fail, with the message saying Bad was already eliminated during opening preparation.
        DynamicObject openRow = stored("bid_bidopen", bidOpen);
        openRow.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(1)
                .set("supplier_isinvalid", true);
        store(openRow);
        saved("bid_bidevaluationentry", "bidevaluation", eval.getPkValue(), "supplier", bad);
        assertTrue(errors(run("audit", EVAL, stored(EVAL, eval))).contains("Bad已在开标准备时被淘汰，请撤销流程。"));

        // An unfinished re-return bill (status "A") of type MULTI blocks unaudit.
        saved("bid_rebackbid", "bidproject", project, "type", "MULTI", "billstatus", "A");
        assertTrue(errors(run("unaudit", EVAL, stored(EVAL, eval))).contains("存在未完成的重新回标单，不允许反审批。"));
    }

    /** Every bill of a batch is checked, not only those up to the first refused one. */
    @Test
    void everyBillOfABatchIsChecked() {
        DynamicObject first = evaluation();
        DynamicObject second = evaluation();
        // Both bills point to invitation "7", so an invitation whose source bill is "7" and that
        // is still in status "A" blocks both.
        first.set("supplierinvitationid", "7");
        second.set("supplierinvitationid", "7");
        store(first);
        store(second);
        DynamicObject revision = saved("bid_supplierinvitation", "sourcebillid", "7", "billstatus", "A");
        // An empty list of successful pks shows that both bills were refused, not only the first.
        assertTrue(run("submit", EVAL, stored(EVAL, first), stored(EVAL, second)).getSuccessPkIds().isEmpty());
        revision.set("billstatus", "C");
        store(revision);
        // After the invitation is closed, an unfinished publish bill for the project blocks
        // submit; after that, an unfinished supplier-invalid bill on the opening blocks it too.
        DynamicObject publish = saved("bid_bidpublish", "bidproject", project, "billstatus", "A");
        assertTrue(run("submit", EVAL, stored(EVAL, first), stored(EVAL, second)).getSuccessPkIds().isEmpty());
        publish.set("billstatus", "C");
        store(publish);
        DynamicObject invalid = saved("bid_supplierinvalid", "bidopenid", bidOpen.getPkValue(), "billstatus", "A");
        assertTrue(run("submit", EVAL, stored(EVAL, first), stored(EVAL, second)).getSuccessPkIds().isEmpty());
        invalid.set("billstatus", "C");
        store(invalid);

        DynamicObject openRow = stored("bid_bidopen", bidOpen);
        openRow.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(1)
                .set("supplier_isinvalid", true);
        store(openRow);
        saved("bid_bidevaluationentry", "bidevaluation", first.getPkValue(), "supplier", bad);
        saved("bid_bidevaluationentry", "bidevaluation", second.getPkValue(), "supplier", bad);
        // With Bad invalid on the opening and listed on both evaluations, neither submit nor audit
        // succeeds for either bill.
        assertTrue(run("submit", EVAL, stored(EVAL, first), stored(EVAL, second)).getSuccessPkIds().isEmpty());
        assertTrue(run("audit", EVAL, stored(EVAL, first), stored(EVAL, second)).getSuccessPkIds().isEmpty());

        // With an open re-return bill in place, unaudit and save also leave no bill successful.
        saved("bid_rebackbid", "bidproject", project, "type", "MULTI", "billstatus", "A");
        assertTrue(run("unaudit", EVAL, stored(EVAL, first), stored(EVAL, second)).getSuccessPkIds().isEmpty());
        assertTrue(run("save", EVAL, stored(EVAL, first), stored(EVAL, second)).getSuccessPkIds().isEmpty());
    }
}
