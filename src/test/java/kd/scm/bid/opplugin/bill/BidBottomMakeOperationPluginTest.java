/*
 * Checks the bid-bottom-make bill. Auditing_save and save copy the edited amounts and comment onto
 * the stored bill, and save, submit and audit move the status through A, B and C. Delete leaves
 * the project with one new bill in status D. Unaudit is refused while a decision is under way, and
 * allowed again once an unstarted opening exists. The edited helper stores a bill and then changes
 * a reloaded copy, so the assertions can tell persisted values from edited ones.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidBottomMakeOperationPluginTest extends OpTestSupport {

    private static final String MAKE = "bid_bottom_make";

    /** A stored bill of one section with one project row, and its edited copy. */
    private DynamicObject edited(DynamicObject project) {
        // The bill starts in status D, the same status the delete test expects on the bill that
        // replaces a deleted one.
        DynamicObject make = bill(MAKE, "bidproject", project, "billstatus", "D");
        // One section L1 holding one project row with declareamount 1; the copy below changes it
        // to 80, so a copied value cannot be confused with the original.
        row(row(make, "bidsection", "sectionname", "L1"), "projectentry", "declareamount", BigDecimal.ONE);
        store(make);
        // The copy is edited without being stored, so only the operation under test can make the
        // changes persist.
        DynamicObject copy = stored(MAKE, make);
        DynamicObject entry = copy.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("projectentry").get(0);
        entry.set("declareamount", new BigDecimal("80"));
        entry.set("finalauditamount", new BigDecimal("75"));
        copy.set("bidbottomamount", new BigDecimal("75"));
        copy.set("comment", "checked");
        return copy;
    }

    @Test
    void auditingSaveCopiesAmountsOntoTheStoredBill() {
        DynamicObject make = edited(saved("bid_project", "name", "P1"));
        OperationResult result = run("auditing_save", MAKE, make);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject now = stored(MAKE, make);
        DynamicObject entry = now.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("projectentry").get(0);
        // The amounts are compared with compareTo, because BigDecimal.equals also compares scale,
        // so 80 and 80.00 would count as different.
        assertEquals(0, new BigDecimal("80").compareTo(entry.getBigDecimal("declareamount")));
        assertEquals(0, new BigDecimal("75").compareTo(entry.getBigDecimal("finalauditamount")));
        assertEquals(0, new BigDecimal("75").compareTo(now.getBigDecimal("bidbottomamount")));
        assertEquals("checked", now.getString("comment"));
    }

    @Test
    void saveAndSubmitCopyTheAmountsAndSetTheirStatus() {
        DynamicObject make = edited(saved("bid_project", "name", "P1"));
        assertTrue(run("save", MAKE, make).isSuccess());
        assertEquals("A", stored(MAKE, make).getString("billstatus"));
        assertEquals(0, new BigDecimal("75").compareTo(stored(MAKE, make).getBigDecimal("bidbottomamount")));
        assertTrue(run("submit", MAKE, make).isSuccess());
        assertEquals("B", stored(MAKE, make).getString("billstatus"));
        assertTrue(run("audit", MAKE, stored(MAKE, make)).isSuccess());
        assertEquals("C", stored(MAKE, make).getString("billstatus"));
    }

    @Test
    void deleteLeavesTheProjectAFreshBill() {
        DynamicObject project = saved("bid_project", "name", "P1");
        DynamicObject make = saved(MAKE, "bidproject", project, "billstatus", "A");
        assertTrue(run("delete", MAKE, make).isSuccess());
        assertNull(stored(MAKE, make));
        // Reloads every bill of the project by its id. Exactly one is left, and it is in status D,
        // so delete replaced the bill rather than only removing it.
        DynamicObject[] bills = BusinessDataServiceHelper.load(MAKE, "billstatus", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        assertEquals(1, bills.length);
        assertEquals("D", bills[0].getString("billstatus"));
    }

    @Test
    void unauditIsRefusedOnceTheOpeningOrDecisionHasStarted() {
        DynamicObject project = saved("bid_project", "name", "P1");
        DynamicObject make = saved(MAKE, "bidproject", project, "billstatus", "C");
        // A decision bill in status B is what makes unaudit fail with the message about the
        // decision business.
        saved("bid_decision", "bidproject", project, "billstatus", "B");
        OperationResult result = run("unaudit", MAKE, make);
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains("定标业务"), errors(result));
        // After an opening bill in status D is added, the same unaudit succeeds and the bill
        // returns to status A.
        saved("bid_bidopen", "bidproject", project, "billstatus", "D");
        assertTrue(run("unaudit", MAKE, make).isSuccess(), "an unstarted opening hides the decision");
        assertEquals("A", stored(MAKE, make).getString("billstatus"));
    }
}
