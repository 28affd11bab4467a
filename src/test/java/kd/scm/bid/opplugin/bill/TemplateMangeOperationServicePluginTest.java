/*
 * Tests the "setdefault" operation on template bills. Each test saves templates with a known type,
 * enable flag and default flag, runs the operation on one of them, and then reads every template's
 * stored default flag. The tests expect the default to move only among templates of the chosen
 * template's type. A template that is not enabled is refused with a message, and the existing
 * default stays as it was.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class TemplateMangeOperationServicePluginTest extends OpTestSupport {

    private static final String TM = "bid_templatemanage";

    /**
     * The name is "tpl " plus the number, so the refusal message in the second test reads "tpl
     * T2".
     */
    private static DynamicObject template(String number, String type, String enable, String isDefault) {
        return saved(TM, "number", number, "name", "tpl " + number, "type", type, "enable", enable, "default", isDefault);
    }

    @Test
    void setDefaultTakesTheDefaultFromTheSameTypeOnly() {
        DynamicObject oldDefault = template("T1", "invite", "1", "1");
        // T2 is already a default, but its type is "notice", so choosing T3 must leave it at "1".
        DynamicObject otherType = template("T2", "notice", "1", "1");
        DynamicObject chosen = template("T3", "invite", "1", "0");
        OperationResult result = run("setdefault", TM, stored(TM, chosen));

        assertTrue(result.isSuccess(), errors(result));
        assertEquals("1", stored(TM, chosen).getString("default"));
        assertEquals("0", stored(TM, oldDefault).getString("default"));
        assertEquals("1", stored(TM, otherType).getString("default"));
    }

    @Test
    void templateNotEnabledIsReportedAndLeftOut() {
        DynamicObject oldDefault = template("T1", "invite", "1", "1");
        // An empty enable value makes this template not enabled, so the operation must fail before
        // T1 loses its default.
        DynamicObject draft = template("T2", "invite", "", "0");

        OperationResult result = run("setdefault", TM, stored(TM, draft));

        assertFalse(result.isSuccess());
        assertEquals("模板tpl T2未启用，不能设为默认模板。", errors(result));
        assertEquals("1", stored(TM, oldDefault).getString("default"));
    }
}
