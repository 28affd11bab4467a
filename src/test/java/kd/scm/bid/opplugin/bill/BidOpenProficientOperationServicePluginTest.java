/*
 * Tests the savebidopen operation of the opening-experts form, which edits the expert rows of an
 * opening that is already confirmed. setUpProject makes a project of doc type MULTI with
 * evaluation on, an opening in status O with one old expert, and a link between that expert and
 * the project. experts builds the form with one expert row, pointing at that opening. One test
 * checks that saving replaces the experts and renews the evaluation; the other goes through the
 * refusal messages.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidOpenProficientOperationServicePluginTest extends OpTestSupport {

    private static final String FORM = "bid_bidopenproficient";

    private DynamicObject project;
    private DynamicObject bidOpen;
    private DynamicObject oldExpert;
    private DynamicObject newExpert;

    @BeforeEach
    void setUpProject() {
        project = saved("bid_project", "name", "P1", "bidevaluation", true, "doctype", "MULTI");
        oldExpert = saved("bid_proficient", "name", "Old");
        newExpert = saved("bid_proficient", "name", "New");
        bidOpen = bill("bid_bidopen", "bidproject", project, "billstatus", "O");
        row(bidOpen, "bidopen_proficient", "proficient", oldExpert, "proficient_technical", true);
        store(bidOpen);
        // inProject checks this link, and a successful save must remove it for the old expert.
        saved("bid_proficientpro", "proficient", oldExpert.getPkValue(), "bidproject", project.getPkValue());
    }

    private DynamicObject experts(Object... rowValues) {
        // The form refers to the opening by the string form of its primary key, not by the object.
        DynamicObject form = bill(FORM, "bidopen", String.valueOf(bidOpen.getPkValue()));
        row(form, "bidopen_proficient", rowValues);
        return form;
    }

    private boolean inProject(DynamicObject expert) {
        return QueryServiceHelper.exists("bid_proficientpro", new QFilter[] { new QFilter("proficient", "=", expert.getPkValue()),
                new QFilter("bidproject", "=", project.getPkValue()) });
    }

    @Test
    void savingTheExpertsOfAnOpenedBillReplacesThemAndRenewsTheEvaluation() {
        // An existing evaluation in status D, which the save must delete and replace with a new
        // one for the project.
        DynamicObject oldEvaluation = saved("bid_bidevaluation", "bidproject", project, "billstatus", "D");
        OperationResult result = run("savebidopen", FORM,
                experts("proficient", newExpert, "proficient_technical", true, "proficient_commercial", true, "seq", 1));
        assertTrue(result.isSuccess(), () -> errors(result));
        DynamicObject row = stored("bid_bidopen", bidOpen).getDynamicObjectCollection("bidopen_proficient").get(0);
        assertEquals(newExpert.getPkValue(), row.getDynamicObject("proficient").getPkValue());
        assertFalse(inProject(oldExpert));
        assertTrue(inProject(newExpert));
        assertFalse(QueryServiceHelper.exists("bid_bidevaluation", new QFilter("id", "=", oldEvaluation.getPkValue()).toArray()));
        assertTrue(QueryServiceHelper.exists("bid_bidevaluation", new QFilter("bidproject", "=", project.getPkValue()).toArray()));
    }

    @Test
    void checks() {
        // A form with no expert rows is refused, and so is a row with neither evaluation content
        // set.
        assertTrue(errors(run("savebidopen", FORM, bill(FORM, "bidopen", String.valueOf(bidOpen.getPkValue()))))
                .contains("“评标专家”不允许为空。"));
        assertTrue(errors(run("savebidopen", FORM, experts("proficient", newExpert)))
                .contains("存在未设置“评标内容”的专家分录，不允许提交。"));
        // Under doc type MULTI, a single row covering one side is refused: technical alone lacks
        // commercial experts, and commercial alone lacks technical ones.
        assertTrue(errors(run("savebidopen", FORM, experts("proficient", newExpert, "proficient_technical", true)))
                .contains("商务标评标专家不能为空"));
        assertTrue(errors(run("savebidopen", FORM, experts("proficient", newExpert, "proficient_commercial", true)))
                .contains("技术标评标专家不能为空"));
        // After the doc type is switched to BUSSINESS, the same commercial-only row is accepted.
        project.set("doctype", "BUSSINESS");
        store(project);
        assertTrue(run("savebidopen", FORM, experts("proficient", newExpert, "proficient_commercial", true)).isSuccess());
    }
}
