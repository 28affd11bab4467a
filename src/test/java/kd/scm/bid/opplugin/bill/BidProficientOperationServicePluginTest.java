/*
 * Tests the expert bill's audit and unaudit operations against the user-role table. Auditing an
 * expert bill grants its user one role row, and unauditing removes that row. The role granted
 * depends on the bill's entity type id. Each test builds its bill with the shared support helpers
 * and reads the role rows back with a query after the operation.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.RoleServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidProficientOperationServicePluginTest extends OpTestSupport {

    private static final String EXPERT = "bid_proficient";

    /**
     * Reads every user-role row with no filter, so the sizes asserted below count all rows in the
     * store, not only this user's.
     */
    private static DynamicObjectCollection roles() {
        return QueryServiceHelper.query(RoleServiceHelper.USER_ROLE, "user,role", null);
    }

    private DynamicObject expert(String entityTypeId, String status) {
        return saved(EXPERT, "billstatus", status, "proficientname", user, "entitytypeid", entityTypeId);
    }

    @Test
    void auditGivesAndUnauditTakesTheExpertRole() {
        OperationResult audit = run("audit", EXPERT, expert("bid_proficient", "B"));

        assertTrue(audit.isSuccess(), errors(audit));
        assertEquals(1, roles().size());
        assertEquals(user.getLong("id"), roles().get(0).getLong("user"));
        assertEquals("3VU6S71PJGG5", roles().get(0).getString("role"));

        // The unaudit runs on a new bill in status C for the same user, not on the audited one,
        // and the role row still goes.
        OperationResult unaudit = run("unaudit", EXPERT, expert("bid_proficient", "C"));

        assertTrue(unaudit.isSuccess(), errors(unaudit));
        assertEquals(0, roles().size());
    }

    @Test
    void rebmExpertGetsTheRebmRole() {
        run("audit", EXPERT, expert("rebm_proficient", "B"));

        // Only the role value is checked here; the entity type id rebm_proficient yields a
        // different role from bid_proficient above.
        assertEquals("3VU7BGQX079G", roles().get(0).getString("role"));
    }
}
