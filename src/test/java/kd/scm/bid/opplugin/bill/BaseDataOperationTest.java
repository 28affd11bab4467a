/*
 * Checks how evaluation templates are saved as base data: resaving a stored template and saving a
 * different one both succeed. A new template that reuses an existing name or number is refused,
 * and each case has its own message.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class BaseDataOperationTest extends OpTestSupport {

    static final String TMPL = "bid_bidevaltemplate";

    /**
     * Builds an unsaved template with a plain number and a localized name.
     */
    static DynamicObject template(String number, String name) {
        return bill(TMPL, "number", number, "name", new OrmLocaleValue(name));
    }

    @Test
    void savesBaseDataWithUniqueNameAndNumber() {
        DynamicObject first = template("T1", "Alpha");
        assertTrue(run("save", TMPL, first).isSuccess());

        // Saving the stored copy again must not be treated as a duplicate of itself.
        OperationResult again = run("save", TMPL, stored(TMPL, first));
        OperationResult other = run("save", TMPL, template("T2", "Beta"));

        assertTrue(again.isSuccess(), errors(again));
        assertTrue(other.isSuccess(), errors(other));
        assertEquals("Alpha", stored(TMPL, first).getString("name"));
    }

    @Test
    void refusesDuplicateNameOrNumber() {
        run("save", TMPL, template("T1", "Alpha"));

        // T2 reuses the name Alpha and T1 reuses the number, so the two conflicts are tested apart
        // and give different messages.
        assertEquals("组合字段唯一性校验：“name”字段值“Alpha”重复。", errors(run("save", TMPL, template("T2", "Alpha"))));
        assertEquals("“number”字段值“T1”已存在，请修改。", errors(run("save", TMPL, template("T1", "Beta"))));
    }
}
