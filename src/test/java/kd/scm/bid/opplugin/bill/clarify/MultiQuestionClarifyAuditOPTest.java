/*
 * Checks that auditing a multi-question clarification bill in status B succeeds, records the
 * current user as auditor and fills in an audit date.
 */
package kd.scm.bid.opplugin.bill.clarify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class MultiQuestionClarifyAuditOPTest extends OpTestSupport {

    private static final String CLARIFY = "bid_multiquestclarify";

    @Test
    void auditStampsCurrentUserAsAuditor() {
        // Status B is the state that submit leaves in MultiQuestionClarifyOPTest, so this audit
        // starts from a submitted bill.
        DynamicObject clarify = saved(CLARIFY, "billstatus", "B", "bidproject", saved("bid_project"),
                "clarifytheme", new OrmLocaleValue("Price"));

        OperationResult result = run("audit", CLARIFY, stored(CLARIFY, clarify));

        assertTrue(result.isSuccess(), errors(result));
        DynamicObject back = stored(CLARIFY, clarify);
        // The expected name assumes that the current user set up by OpTestSupport is called
        // "tester".
        assertEquals("tester", back.getDynamicObject("auditor").getString("name"));
        assertNotNull(back.getDate("auditdate"));
    }
}
