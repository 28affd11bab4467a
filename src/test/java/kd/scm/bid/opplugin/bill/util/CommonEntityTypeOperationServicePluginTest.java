/*
 * Checks that saving an evaluation template fills entitytypeid with the entity's own name.
 */
package kd.scm.bid.opplugin.bill.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class CommonEntityTypeOperationServicePluginTest extends OpTestSupport {

    @Test
    void stampsEntityTypeNameOnSave() {
        // The bill is built without entitytypeid, so the stored value can only come from the save.
        DynamicObject tmpl = bill("bid_bidevaltemplate", "number", "T1", "name", new OrmLocaleValue("Alpha"));

        OperationResult result = run("save", "bid_bidevaltemplate", tmpl);

        assertTrue(result.isSuccess(), errors(result));
        assertEquals("bid_bidevaltemplate", stored("bid_bidevaltemplate", tmpl).getString("entitytypeid"));
    }
}
