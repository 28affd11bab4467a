/*
 * Tests completing an answer bill, which should close the answer step, stamp the real answer time
 * and move the project to the next step. With bid opening on, the test expects a new opening bill
 * at status "D", or a return to an opening that already exists. With bid opening off, it expects
 * one new evaluation bill.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class AnswerQuestionOperationServicePluginTest extends OpTestSupport {

    private static final String ANSWER = "bid_answerquestion";

    /**
     * The bidopen flag goes on both the bid mode and the project, and every project starts at step
     * ",BidAnswerQuestion,".
     */
    private DynamicObject project(boolean bidOpen) {
        DynamicObject mode = saved("bid_bidmode", "bidopen", bidOpen);
        return saved("bid_project", "name", "P1", "bidmode", mode, "bidanswerquestion", true, "bidopen", bidOpen,
                "bidevaluation", true, "currentstep", ",BidAnswerQuestion,");
    }

    @Test
    void completeClosesTheAnswerStepAndOpensTheNextOne() {
        DynamicObject project = project(true);
        DynamicObject answer = saved(ANSWER, "bidproject", project, "billstatus", "Q");
        OperationResult result = run("complete", ANSWER, answer);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject now = stored(ANSWER, answer);
        assertEquals("F", now.getString("billstatus"));
        assertNotNull(now.getDate("realanswertime"));
        // The opening is looked up by project, so this check relies on one having been created.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "billstatus",
                new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        assertEquals("D", bidOpen.getString("billstatus"));
        assertEquals(",BidOpen,", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void completeWithAnOpeningAlreadyThereGoesBackToTheOpening_withoutOpeningGoesOn() {
        DynamicObject project = project(true);
        // An opening already stored at status "A" makes the expected step "BidOpen", without the
        // surrounding commas.
        saved("bid_bidopen", "bidproject", project, "billstatus", "A");
        assertTrue(run("complete", ANSWER, saved(ANSWER, "bidproject", project, "billstatus", "Q")).isSuccess());
        assertEquals("BidOpen", stored("bid_project", project).getString("currentstep"));

        DynamicObject other = project(false);
        assertTrue(run("complete", ANSWER, saved(ANSWER, "bidproject", other, "billstatus", "Q")).isSuccess());
        // Exactly one evaluation bill for this project must exist after completing.
        assertTrue(BusinessDataServiceHelper.load("bid_bidevaluation", "id",
                new QFilter[] {new QFilter("bidproject", "=", other.getPkValue())}).length == 1);
        assertEquals(",BidEvaluation,", stored("bid_project", other).getString("currentstep"));
    }
}
