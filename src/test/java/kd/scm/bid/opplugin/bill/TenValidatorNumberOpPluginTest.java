/*
 * Tests the number check that runs on save and submit of win notices. A notice number must be
 * unique only within its own project. The tests build projects and notices through the shared
 * support helpers, run the operation, and check either the errors or whether the notice was
 * stored. The batch case checks that every clashing bill in one run is refused, not just the
 * first.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class TenValidatorNumberOpPluginTest extends OpTestSupport {

    private static final String NOTICE = "bid_winnotice";

    @Test
    void savesNumberUnusedInItsProject() {
        DynamicObject project = saved("bid_project");
        // N1 is already used here, but by a notice in a different, freshly saved project, so N1 is
        // still free in `project`.
        saved(NOTICE, "number", "N1", "bidproject", saved("bid_project"));
        DynamicObject notice = bill(NOTICE, "number", "N1", "bidproject", project);

        OperationResult first = run("save", NOTICE, notice);
        // A second save of the same stored notice must not count the notice itself as a clash with
        // its own number.
        OperationResult again = run("save", NOTICE, stored(NOTICE, notice));

        assertTrue(first.isSuccess(), errors(first));
        assertTrue(again.isSuccess(), errors(again));
    }

    @Test
    void refusesNumberUsedInSameProject() {
        DynamicObject project = saved("bid_project");
        saved(NOTICE, "number", "N1", "bidproject", project);
        DynamicObject notice = bill(NOTICE, "number", "N1", "bidproject", project);

        // On submit the clash is reported with the number in the message, and the notice is never
        // stored.
        assertEquals("当前招标立项已存在编号为N1的中标通知书。", errors(run("submit", NOTICE, notice)));
        assertNull(stored(NOTICE, notice));
    }

    @Test
    void refusesEveryBillOfABatchWhoseNumberIsUsed() {
        DynamicObject project = saved("bid_project");
        saved(NOTICE, "number", "N1", "bidproject", project);
        saved(NOTICE, "number", "N2", "bidproject", project);
        DynamicObject first = bill(NOTICE, "number", "N1", "bidproject", project);
        DynamicObject second = bill(NOTICE, "number", "N2", "bidproject", project);

        // Both bills clash with numbers already in the project. Since neither ends up stored, each
        // bill of the batch is checked.
        run("save", NOTICE, first, second);

        assertNull(stored(NOTICE, first));
        assertNull(stored(NOTICE, second));
    }
}
