/*
 * Tests deleting evaluation templates: a template that no bid opening references is deleted, while
 * each template that a `bid_bidopen` references is refused. In a batch, the refused and the
 * allowed templates are handled separately.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class BidEvalTemplateListOperationServicePluginTest extends OpTestSupport {

    /**
     * Entity number of the evaluation template.
     */
    private static final String TMPL = "bid_bidevaltemplate";

    @Test
    void deletesTemplateNoBidOpenUses() {
        DynamicObject tmpl = saved(TMPL, "number", "T1");

        OperationResult result = run("delete", TMPL, tmpl);

        assertTrue(result.isSuccess(), errors(result));
        assertNull(stored(TMPL, tmpl));
    }

    @Test
    void refusesTemplatesABidOpenUses() {
        DynamicObject tmpl = saved(TMPL, "number", "T1");
        DynamicObject used = saved(TMPL, "number", "T2");
        DynamicObject unused = saved(TMPL, "number", "T3");
        // Two of the three templates are referenced by openings; the third is not.
        saved("bid_bidopen", "bidevaltemplate", tmpl);
        saved("bid_bidopen", "bidevaltemplate", used);

        OperationResult result = run("delete", TMPL, tmpl, used, unused);

        // Each referenced template adds its own copy of the reference message, so two refusals
        // join as two identical lines separated by "\n".
        String refused = "存在引用不能被删除：[开标]中字段[评标模板]引用了此资料数据。";
        assertEquals(refused + "\n" + refused, errors(result));
        assertNotNull(stored(TMPL, tmpl));
        assertNotNull(stored(TMPL, used));
        // The unreferenced template in the same batch is still deleted.
        assertNull(stored(TMPL, unused));
    }
}
