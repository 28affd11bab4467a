/*
 * Runs the template save operation after storing an evaluation with a supplierentry row. Entry
 * maps whose entries are known and carry field mappings save; an unknown entry or an entry without
 * mappings is refused.
 */
package kd.scm.bid.opplugin.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class BidEvalRptTmplSaveOpPluginTest extends OpTestSupport {

    private static final String TMPL = "bid_bidevalrpttmpl";

    @BeforeEach
    void evaluationWithSupplierEntry() {
        DynamicObject evaluation = bill("bid_bidevaluation");
        row(evaluation, "supplierentry", "supplier", 1L);
        // Stored before each test, so a saved evaluation holds supplierentry when entry keys are
        // checked.
        saved("bid_bidevaluation", "supplierentry", evaluation.getDynamicObjectCollection("supplierentry"));
    }

    @Test
    void savesTemplateWhoseEntriesAreMapped() {
        DynamicObject tmpl = bill(TMPL, "name", "report");
        row(row(tmpl, "entrymap", "entrykey", "supplierentry"), "fieldmapentry", "field", "supplier");
        row(row(tmpl, "entrymap", "entrykey", "bidevalscoredetail"), "fieldmapentry", "field", "score");

        OperationResult result = run("save", TMPL, tmpl);

        assertTrue(result.isSuccess(), errors(result));
        DynamicObject back = stored(TMPL, tmpl);
        assertEquals(2, back.getDynamicObjectCollection("entrymap").size());
        // The second map's field comes back second, so row order is kept through the save.
        assertEquals("score", back.getDynamicObjectCollection("entrymap").get(1)
                .getDynamicObjectCollection("fieldmapentry").get(0).getString("field"));
    }

    @Test
    void refusesUnknownEntryAndEntryWithoutFieldMap() {
        DynamicObject tmpl = bill(TMPL, "name", "report");
        row(tmpl, "entrymap", "entrykey", "goneentry");
        row(tmpl, "entrymap", "entrykey", "supplierentry");

        OperationResult result = run("save", TMPL, tmpl);

        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains("评标中已不存在分录标识：goneentry。"), errors(result));
        assertTrue(errors(result).contains("分录'supplierentry'未添加字段映射,请选择字段"), errors(result));
        // An unknown entry is reported only as missing, not also as lacking a field mapping, even
        // though it has none.
        assertFalse(errors(result).contains("'goneentry'未添加"));
        // Any failing row stops the whole save, so nothing reaches the store.
        assertNull(stored(TMPL, tmpl));
    }
}
