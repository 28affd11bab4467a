/*
 * Tests the win-notice bill's submitandaudit and unaudit operations, each run on a notice read
 * back with stored. Each test builds notices with notice, runs an operation, then checks its
 * success flag, the exact error text gathered by errors, and the status left in storage. Refusals
 * here come from a wrong status, a second notice with the same number under the same project, or
 * an enabled workflow for the notice entity.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class BidNoticeAndLetterOpTest extends OpTestSupport {

    private static final String NOTICE = "bid_winnotice";

    /**
     * Each notice gets its own saved project and issue status UNISSUE, so numbers only clash when
     * a test saves another record under that project.
     */
    private static DynamicObject notice(String status, String number) {
        return saved(NOTICE, "status", status, "issuestatus", "UNISSUE", "number", number,
                "bidproject", saved("bid_project", "billno", "P1"));
    }

    @Test
    void submitAndAuditThenUnaudit() {
        DynamicObject notice = notice("A", "N1");

        // One submitandaudit call takes status A straight to C, and unaudit returns it to A.
        OperationResult audit = run("submitandaudit", NOTICE, stored(NOTICE, notice));
        assertTrue(audit.isSuccess(), errors(audit));
        assertEquals("C", stored(NOTICE, notice).getString("status"));

        OperationResult unaudit = run("unaudit", NOTICE, stored(NOTICE, notice));
        assertTrue(unaudit.isSuccess(), errors(unaudit));
        assertEquals("A", stored(NOTICE, notice).getString("status"));
    }

    @Test
    void unauditNeedsAuditedUnissuedNotice() {
        DynamicObject notice = notice("B", "N1");

        assertEquals("仅支持对已审核且未发布的数据进行反审核。", errors(run("unaudit", NOTICE, stored(NOTICE, notice))));
        assertEquals("B", stored(NOTICE, notice).getString("status"));
    }

    @Test
    void submitAndAuditRefusedInWorkflowOrWhenSubmitFails() {
        DynamicObject notice = notice("A", "N1");
        // A second notice numbered N1 under the same project makes the submit half fail, so the
        // audit never runs and status A stays.
        saved(NOTICE, "number", "N1", "bidproject", notice.getDynamicObject("bidproject"));

        OperationResult failedSubmit = run("submitandaudit", NOTICE, stored(NOTICE, notice));
        assertFalse(failedSubmit.isSuccess());
        assertEquals("当前招标立项已存在编号为N1的中标通知书。", errors(failedSubmit));
        assertEquals("A", stored(NOTICE, notice).getString("status"));

        // A published, undiscarded workflow model and an enabled process definition, both keyed
        // wf1 and bound to the notice entity, make the next attempt refused.
        saved("wf_model", "key", "wf1", "entrabill", NOTICE, "publish", true, "discard", false);
        saved("wf_processdefinition", "key", "wf1", "entrabill", NOTICE, "enable", "enable");
        assertEquals("当前单据在工作流中，不允许提交并审核。", errors(run("submitandaudit", NOTICE, stored(NOTICE, notice))));
    }

    @Test
    void batchesCheckAndSubmitEveryNotice() {
        DynamicObject audited = notice("C", "N1");
        DynamicObject submitted = notice("B", "N2");
        // A batch of an audited and a submitted notice fails, and the submitted one keeps status
        // B.
        assertFalse(run("unaudit", NOTICE, stored(NOTICE, audited), stored(NOTICE, submitted)).isSuccess());
        assertEquals("B", stored(NOTICE, submitted).getString("status"));

        DynamicObject first = notice("A", "N3");
        DynamicObject duplicate = notice("A", "N4");
        // Only N4 has a clashing record, so the error names N4 alone and that notice stays at A.
        saved(NOTICE, "number", "N4", "bidproject", duplicate.getDynamicObject("bidproject"));
        OperationResult audit = run("submitandaudit", NOTICE, stored(NOTICE, first), stored(NOTICE, duplicate));
        assertEquals("当前招标立项已存在编号为N4的中标通知书。", errors(audit));
        assertEquals("A", stored(NOTICE, duplicate).getString("status"));
    }
}
