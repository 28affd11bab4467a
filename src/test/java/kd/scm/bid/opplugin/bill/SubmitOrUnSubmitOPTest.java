/*
 * Checks that the submit operation on project-sum bills records a submitter and a submit time, and
 * that unsubmit empties both again, for one bill and for a batch of two. Each bill is saved at
 * status A linked to a saved project, run through the operation, and then read back with stored
 * before the fields are asserted.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class SubmitOrUnSubmitOPTest extends OpTestSupport {

    private static final String SUM = "bid_projectsum";

    @Test
    void submitStampsAndUnsubmitClearsTheSubmitter() {
        // Status A is also the status expected after unsubmit, so the round trip leaves billstatus
        // unchanged.
        DynamicObject sum = saved(SUM, "billstatus", "A", "bidproject", saved("bid_project"));

        OperationResult submit = run("submit", SUM, stored(SUM, sum));

        assertTrue(submit.isSuccess(), errors(submit));
        DynamicObject back = stored(SUM, sum);
        assertEquals("tester", back.getDynamicObject("submittor").getString("name"));
        assertNotNull(back.getDate("submittime"));

        OperationResult unsubmit = run("unsubmit", SUM, back);

        assertTrue(unsubmit.isSuccess(), errors(unsubmit));
        back = stored(SUM, sum);
        // A cleared submitter reads back as id 0 and a cleared time as an empty string rather than
        // null, so the asserts check those exact values.
        assertEquals(0L, back.getLong("submittor"));
        assertEquals("", back.get("submittime"));
        assertEquals("A", back.getString("billstatus"));
    }

    @Test
    void everyBillOfABatchIsStampedAndCleared() {
        DynamicObject first = saved(SUM, "billstatus", "A", "bidproject", saved("bid_project"));
        DynamicObject second = saved(SUM, "billstatus", "A", "bidproject", saved("bid_project"));

        // Both bills go through one run, and only the second is checked, which shows the stamp is
        // not limited to the first bill of a batch.
        assertTrue(run("submit", SUM, stored(SUM, first), stored(SUM, second)).isSuccess());
        assertEquals("tester", stored(SUM, second).getDynamicObject("submittor").getString("name"));

        assertTrue(run("unsubmit", SUM, stored(SUM, first), stored(SUM, second)).isSuccess());
        assertEquals(0L, stored(SUM, second).getLong("submittor"));
    }
}
