/*
 * Checks how the answer-question record bill behaves across save, submit, audit, unaudit and
 * delete. It also covers the checks that refuse some of those operations: a duplicate theme, an
 * empty supplier list, unaudit after completion and delete of online rows. Each test first stores
 * a project and its answer bill, then builds record bills through reco. It runs the operations on
 * reloaded copies and reads the stored state back to check the result.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class AnswerQuestionRecoOperationServicePluginTest extends OpTestSupport {

    /**
     * Entity key of the record bill, used both to build each bill and as the operation target.
     */
    private static final String RECO = "bid_answerquestion_reco";

    /**
     * Builds an unsaved record bill in status A for the given project and theme, with one supplier
     * row whose isfromten flag is false.
     */
    private DynamicObject reco(DynamicObject project, String theme) {
        DynamicObject reco = bill(RECO, "bidproject", project, "bidanswerquestiontheme", new OrmLocaleValue(theme), "billstatus", "A");
        // This single row keeps submit from failing on an empty supplier list, and the false flag
        // is the case in which delete succeeds.
        row(reco, "bid_answerquestions_list", "isfromten", false);
        return reco;
    }

    @Test
    void recordsCountOnceOnTheAnswerBill_auditStampsTheTime_deleteUncounts() {
        DynamicObject project = saved("bid_project", "name", "P1");
        DynamicObject answer = saved("bid_answerquestion", "bidproject", project, "billstatus", "Q", "answercount", 0);
        DynamicObject reco = reco(project, "T1");
        assertTrue(run("save", RECO, reco).isSuccess());
        // Each step after save runs on the copy reloaded by stored, so every operation sees what
        // the step before it persisted.
        OperationResult result = run("submit", RECO, stored(RECO, reco));
        assertTrue(result.isSuccess(), errors(result));
        // Submit raises the answer bill's counter from 0 to 1, and delete at the end takes it back
        // to 0.
        assertEquals(1, stored("bid_answerquestion", answer).getInt("answercount"), "a stored record counts once");
        assertTrue(run("audit", RECO, stored(RECO, reco)).isSuccess());
        // Audit fills answerquestiontime and unaudit clears it again.
        assertNotNull(stored(RECO, reco).getDate("answerquestiontime"));
        assertTrue(run("unaudit", RECO, stored(RECO, reco)).isSuccess());
        assertNull(stored(RECO, reco).getDate("answerquestiontime"));
        assertTrue(run("delete", RECO, stored(RECO, reco)).isSuccess());
        assertEquals(0, stored("bid_answerquestion", answer).getInt("answercount"));
    }

    @Test
    void themeMustBeUniqueInTheProject_submitNeedsSuppliers() {
        DynamicObject project = saved("bid_project", "name", "P1");
        saved("bid_answerquestion", "bidproject", project, "billstatus", "Q");
        assertTrue(run("save", RECO, reco(project, "T1")).isSuccess());
        // A second bill with the same theme T1 in the same project fails to save, and the message
        // quotes the theme.
        assertTrue(errors(run("save", RECO, reco(project, "T1"))).contains("“T1”重复"));
        // No row call here, so the supplier list is empty and submit is refused for that reason
        // alone.
        DynamicObject empty = bill(RECO, "bidproject", project, "bidanswerquestiontheme", new OrmLocaleValue("T2"));
        assertTrue(errors(run("submit", RECO, empty)).contains("供应商提疑列表不允许为空"));
    }

    @Test
    void unauditAfterCompletionAndDeleteOfOnlineAnswersAreRefused() {
        DynamicObject project = saved("bid_project", "name", "P1");
        // An answer bill in status F together with a record bill in status C is the setup under
        // which unaudit is refused.
        saved("bid_answerquestion", "bidproject", project, "billstatus", "F");
        DynamicObject reco = reco(project, "T1");
        reco.set("billstatus", "C");
        store(reco);
        assertTrue(errors(run("unaudit", RECO, reco)).contains("已确认答疑完成"));
        DynamicObject fromTen = reco(project, "T2");
        // A second row with isfromten true is added beside the false one; that one online row is
        // enough to refuse delete.
        row(fromTen, "bid_answerquestions_list", "isfromten", true);
        store(fromTen);
        OperationResult result = run("delete", RECO, fromTen);
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains("存在供应商在线答疑信息"));
    }

    @Test
    void unauditAfterCompletionRefusesEveryRecordOfTheBatch() {
        DynamicObject project = saved("bid_project", "name", "P1");
        saved("bid_answerquestion", "bidproject", project, "billstatus", "F");
        DynamicObject first = reco(project, "T1");
        DynamicObject second = reco(project, "T2");
        first.set("billstatus", "C");
        second.set("billstatus", "C");
        store(first);
        store(second);
        // Both bills of the batch are refused, so the expected text holds the same message twice,
        // one per line.
        OperationResult result = run("unaudit", RECO, first, second);
        assertEquals("已确认答疑完成，不允许反审核。\n已确认答疑完成，不允许反审核。", errors(result));
        // The second bill still reads C, so no bill of the batch was unaudited.
        assertEquals("C", stored(RECO, second).getString("billstatus"));
    }
}
