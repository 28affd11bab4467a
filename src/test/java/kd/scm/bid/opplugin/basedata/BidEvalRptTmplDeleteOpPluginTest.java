/*
 * Exercises the template delete operation: an unreferenced template is removed, while one that an
 * evaluation bill points to is refused with a message naming it and stays stored.
 */
package kd.scm.bid.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class BidEvalRptTmplDeleteOpPluginTest extends OpTestSupport {

    private static final String TMPL = "bid_bidevalrpttmpl";

    @Test
    void deletesTemplateNoEvaluationUses() {
        DynamicObject tmpl = saved(TMPL, "name", "free");

        OperationResult result = run("delete", TMPL, tmpl);

        assertTrue(result.isSuccess(), errors(result));
        assertNull(stored(TMPL, tmpl));
    }

    @Test
    void refusesTemplateAnEvaluationUses() {
        DynamicObject tmpl = saved(TMPL, "name", "used");
        // This stored evaluation, which references the template through its bidevalrpttmpl field,
        // is what blocks the delete.
        saved("bid_bidevaluation", "bidevalrpttmpl", tmpl);

        OperationResult result = run("delete", TMPL, tmpl);

        assertFalse(result.isSuccess());
        // The message carries the template name "used", so it shows which bill was refused.
        assertEquals("单据:used已被评标单引用，不可删除！", errors(result));
        assertNotNull(stored(TMPL, tmpl));
    }
}
