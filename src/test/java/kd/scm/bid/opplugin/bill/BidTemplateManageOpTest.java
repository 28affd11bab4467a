/*
 * Runs the template bill bid_templatemanage through save, submit, audit, unaudit and unsubmit,
 * then through its duplicate checks; each step rereads the stored bill so the next operation
 * starts from what the previous one wrote.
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

class BidTemplateManageOpTest extends OpTestSupport {

    private static final String TMPL = "bid_templatemanage";

    private static DynamicObject template(String number, String name) {
        // Each call saves a fresh org and builds a template at status A.
        return bill(TMPL, "number", number, "name", name, "status", "A", "org", saved("bos_org", "name", "org"));
    }

    private static DynamicObject step(String opKey, DynamicObject tmpl) {
        // A failed step stops the test, with the operation key and its errors as the message.
        OperationResult result = run(opKey, TMPL, tmpl);
        assertTrue(result.isSuccess(), opKey + ": " + errors(result));
        return stored(TMPL, tmpl);
    }

    @Test
    void saveSubmitAuditUnauditUnsubmit() {
        DynamicObject tmpl = template("M1", "Goods");

        DynamicObject back = step("save", tmpl);
        // Save copies org into createorg and useorg and sets ctrlstrategy "7", an empty enable,
        // default "0" and entitytypeid.
        assertEquals(back.getLong("org"), back.getLong("createorg"));
        assertEquals(back.getLong("org"), back.getLong("useorg"));
        assertEquals("7", back.getString("ctrlstrategy"));
        assertEquals("", back.getString("enable"));
        assertEquals("0", back.getString("default"));
        assertEquals(TMPL, back.getString("entitytypeid"));

        back = step("submit", back);
        assertEquals("B", back.getString("status"));

        // Audit sets status C, enable "1", the test user as auditor and an audit date; unaudit
        // clears enable, auditor and date.
        back = step("audit", back);
        assertEquals("C", back.getString("status"));
        assertEquals("1", back.getString("enable"));
        assertEquals(user.getLong("id"), back.getLong("auditor"));
        assertNotNull(back.getDate("auditdate"));

        back = step("unaudit", back);
        assertEquals("", back.getString("enable"));
        assertEquals(0L, back.getLong("auditor"));
        assertNull(back.getDate("auditdate"));

        // Auditing again and then unsubmitting also clears enable and auditor.
        back = step("unsubmit", step("audit", back));
        assertEquals("", back.getString("enable"));
        assertEquals(0L, back.getLong("auditor"));
    }

    @Test
    void refusesDuplicateNumberThenDuplicateName() {
        step("save", template("M1", "Goods"));

        // A reused number M1 is refused on save; the new number M2 with the same name is refused
        // on submit, so the name check runs on submit as well.
        assertEquals("“模板编码”不能重复。", errors(run("save", TMPL, template("M1", "Goods"))));
        assertEquals("“模板名称”不能重复。", errors(run("submit", TMPL, template("M2", "Goods"))));
    }
}
