/*
 * Tests unaudit of the project-sum bill. A sum audited with submit and audit stamps goes back to
 * status A with those stamps cleared. When the linked project has a refund of cost type 02, the
 * unaudit is refused instead; the refund sits in the refund entity that matches the project's
 * entity type. auditedSum builds each sum in status C pointing at the given project.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class BidProjectSumOrUnsumOPluginTest extends OpTestSupport {

    private static final String SUM = "bid_projectsum";

    private DynamicObject auditedSum(DynamicObject project) {
        return saved(SUM, "billstatus", "C", "bidproject", project, "submittor", user, "submittime", new Date(),
                "auditor", user, "auditdate", new Date());
    }

    @Test
    void unauditClearsSubmitAndAuditStamps() {
        DynamicObject project = saved("bid_project", "entitytypeid", "bid_project");
        // A refund of cost type 01 exists but does not block the unaudit, unlike cost type 02 in
        // the next test.
        saved("bid_refund_pay", "bidproject", project, "costtype", "01");
        DynamicObject sum = auditedSum(project);

        OperationResult result = run("unaudit", SUM, stored(SUM, sum));

        assertTrue(result.isSuccess(), errors(result));
        DynamicObject back = stored(SUM, sum);
        assertEquals("A", back.getString("billstatus"));
        // Cleared user references read back as 0, and cleared dates as empty strings.
        assertEquals(0L, back.getLong("submittor"));
        assertEquals("", back.get("submittime"));
        assertEquals(0L, back.getLong("auditor"));
        assertEquals("", back.get("auditdate"));
    }

    @Test
    void refundOfTheProjectBlocksUnaudit() {
        DynamicObject bidProject = saved("bid_project", "entitytypeid", "bid_project");
        saved("bid_refund_pay", "bidproject", bidProject, "costtype", "02");
        // The rebm project's refund sits in rebm_refund_pay and it has no bid_refund_pay row, yet
        // its unaudit is refused as well.
        DynamicObject rebmProject = saved("bid_project", "entitytypeid", "rebm_project");
        saved("rebm_refund_pay", "bidproject", rebmProject, "costtype", "02");

        for (DynamicObject project : new DynamicObject[] {bidProject, rebmProject}) {
            DynamicObject sum = auditedSum(project);
            // The errors must equal the refund message exactly, so no other error may come with
            // it, and the sum stays in C.
            assertEquals("存在退费记录不允许反审核。", errors(run("unaudit", SUM, stored(SUM, sum))));
            assertEquals("C", stored(SUM, sum).getString("billstatus"));
        }
    }
}
