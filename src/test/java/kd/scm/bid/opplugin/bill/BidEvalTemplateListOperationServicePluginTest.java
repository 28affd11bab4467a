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

    private static final String TMPL = "bid_bidevaltemplate";

    @Test
    void deletesTemplateNoBidOpenUses() {
        DynamicObject tmpl = saved(TMPL, "number", "T1");

        OperationResult result = run("delete", TMPL, tmpl);

        assertTrue(result.isSuccess(), errors(result));
        assertNull(stored(TMPL, tmpl));
    }

    @Test
    void refusesTemplateABidOpenUses() {
        DynamicObject tmpl = saved(TMPL, "number", "T1");
        saved("bid_bidopen", "bidevaltemplate", tmpl);

        OperationResult result = run("delete", TMPL, tmpl);

        assertEquals("存在引用不能被删除：[开标]中字段[评标模板]引用了此资料数据。", errors(result));
        assertNotNull(stored(TMPL, tmpl));
    }
}
