/*
 * Tests the life cycle of project announcements: submit, then audit, then release. Each step must
 * stamp the current user and a time on its own pair of fields. Submit also needs a bid deadline
 * ("signendtime") that is later than now. The `step` helper runs one operation, fails the test if
 * it does not succeed, and returns the stored bill so the next step can start from it.
 */
package kd.scm.bid.opplugin.bill.annonce;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class ProjectAnnonceOpTest extends OpTestSupport {

    private static final String ANNO = "bid_project_announcement";

    /**
     * Runs the operation, asserts success with the operation key and errors in the failure text,
     * and returns the stored copy of the announcement.
     */
    private static DynamicObject step(String opKey, DynamicObject anno) {
        OperationResult result = run(opKey, ANNO, anno);
        assertTrue(result.isSuccess(), opKey + ": " + errors(result));
        return stored(ANNO, anno);
    }

    @Test
    void submitAuditReleaseStampUserAndTime() {
        DynamicObject anno = saved(ANNO, "billstatus", "A", "billno", "A1",
                "signendtime", new Date(System.currentTimeMillis() + 86_400_000L));
        long userId = user.getLong("id");

        DynamicObject back = step("submit", stored(ANNO, anno));
        assertEquals(userId, back.getLong("submittor"));
        assertNotNull(back.getDate("submittime"));

        // Audit takes the bill from status "A" to "C" and records the same user as auditor.
        back = step("audit", back);
        assertEquals("C", back.getString("billstatus"));
        assertEquals(userId, back.getLong("auditor"));

        back = step("release", back);
        assertEquals(userId, back.getLong("publisher"));
        assertNotNull(back.getDate("publishdate"));
    }

    @Test
    void submitNeedsAFutureDeadline() {
        // One bill has no deadline and one has a deadline a second in the past. Each gets its own
        // message, and the past one stays in status "A".
        DynamicObject noDeadline = saved(ANNO, "billstatus", "A");
        DynamicObject past = saved(ANNO, "billstatus", "A", "signendtime", new Date(System.currentTimeMillis() - 1000L));

        assertEquals("投标截止时间不能为空！", errors(run("submit", ANNO, noDeadline)));
        assertEquals("投标截止时间应大于当前时间！", errors(run("submit", ANNO, past)));
        assertEquals("A", stored(ANNO, past).getString("billstatus"));
    }

    @Test
    void submitChecksTheDeadlineOfEveryBillOfABatch() {
        Date past = new Date(System.currentTimeMillis() - 1000L);
        DynamicObject first = saved(ANNO, "billstatus", "A");
        DynamicObject second = saved(ANNO, "billstatus", "A", "signendtime", past);
        DynamicObject third = saved(ANNO, "billstatus", "A", "signendtime", past);

        // The first bill lacks a deadline and the other two are past. Both later bills stay in
        // "A", so checking continues after the first failure.
        run("submit", ANNO, stored(ANNO, first), stored(ANNO, second), stored(ANNO, third));

        assertEquals("A", stored(ANNO, second).getString("billstatus"));
        assertEquals("A", stored(ANNO, third).getString("billstatus"));
    }
}
