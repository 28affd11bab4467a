/*
 * Checks the save-enrolment operation, which takes the suppliers recommended in an enrol bill and
 * writes them back into the linked supplier invitation. Before each test an invitation is stored
 * at status D. Its lot L1 lists S1 as the invited supplier and has enrolment rows for S1 and S2.
 * Each test builds an enrol bill whose rows point at those enrolment rows through enrollid, runs
 * the operation and reads the invitation back. The asserts cover a lot's supplier list and count,
 * the copied comment and phone, the invitation moving to status A, the refusal at status C when
 * nothing is recommended, and lots that the enrol bill leaves out.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class SupplierEnrollOperateServicePlugInTest extends OpTestSupport {

    private static final String ENROLL = "bid_supplierenroll";
    private static final String SI = "bid_supplierinvitation";
    private static final String KEY = "savesupplierenroll";

    /**
     * These fields are set again before each test. invitation holds the copy read back after
     * storing, so its enrolment rows have the primary keys that enrol rows use as enrollid.
     */
    private DynamicObject s1;
    private DynamicObject s2;
    private DynamicObject invitation;

    /** A supplier invitation listing S1 in lot L1, where S1 and S2 enrolled. */
    @BeforeEach
    void setUpInvitation() {
        s1 = saved("bd_supplier", "name", "S1");
        s2 = saved("bd_supplier", "name", "S2");
        invitation = bill(SI, "billstatus", "D");
        row(row(invitation, "bidsection", "sectionname", "L1"), "supplierentry", "supplier", s1);
        DynamicObject enrollSection = row(invitation, "bidenrollsection", "entrysectionname", "L1");
        row(enrollSection, "supplierenrollentry", "enrollsupplier", s1, "isinvitation", true);
        row(enrollSection, "supplierenrollentry", "enrollsupplier", s2, "isinvitation", false);
        store(invitation);
        invitation = stored(SI, invitation);
    }

    /**
     * Returns the rows of the first enrolment section, where setup puts S1 at index 0 and S2 at
     * index 1; enroll and the asserts depend on that order.
     */
    private DynamicObjectCollection enrollRows(DynamicObject inv) {
        return inv.getDynamicObjectCollection("bidenrollsection").get(0).getDynamicObjectCollection("supplierenrollentry");
    }

    /** An enrol bill of the invitation, for lot L1, recommending S1 and S2 as given. */
    private DynamicObject enroll(boolean recommend1, boolean recommend2) {
        DynamicObject enroll = bill(ENROLL, "supplierinvitationid", invitation.getPkValue());
        DynamicObject section = row(enroll, "entryentity", "entrysectionname", "L1");
        // Index 0 maps to S1 with recommend1, and index 1 maps to S2 with recommend2. Comment and
        // phone take the index as a suffix, so S2 carries note1 and tel1, which the first test
        // looks for.
        for (int i = 0; i < 2; i++) {
            DynamicObject enrolled = enrollRows(invitation).get(i);
            row(section, "subentryentity", "enrollsupplier", i == 0 ? s1 : s2, "isinvitation", i == 0 ? recommend1 : recommend2,
                    "enrollid", enrolled.getPkValue(), "enrollsuppliercomment", "note" + i, "enrollcontactphone", "tel" + i);
        }
        return enroll;
    }

    /** Adds lot L2 to the invitation, where S2 enrolled, invited as given. */
    private DynamicObject addLot2(boolean invited) {
        // This is added as the second enrolment section, which is the position lot2Row reads at
        // index 1.
        DynamicObject enrolled = row(row(invitation, "bidenrollsection", "entrysectionname", "L2"), "supplierenrollentry",
                "enrollsupplier", s2, "isinvitation", invited);
        store(invitation);
        return enrolled;
    }

    private static DynamicObject lot2Row(DynamicObject inv) {
        return inv.getDynamicObjectCollection("bidenrollsection").get(1).getDynamicObjectCollection("supplierenrollentry").get(0);
    }

    @Test
    void saveWritesTheRecommendedSuppliersIntoTheInvitation() {
        // enroll(false, true) recommends only S2. L1 is then expected to hold exactly one supplier
        // row, for S2, even though setup listed S1 there, and supplierqty becomes 1.
        OperationResult result = run(KEY, ENROLL, enroll(false, true));
        assertTrue(result.isSuccess(), errors(result));

        DynamicObject inv = stored(SI, invitation);
        assertEquals("A", inv.getString("billstatus"));
        assertEquals(1, inv.getInt("supplierqty"));
        DynamicObjectCollection suppliers = inv.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
        assertEquals(1, suppliers.size());
        DynamicObject added = suppliers.get(0);
        assertEquals(s2.getPkValue(), added.getDynamicObject("supplier").getPkValue());
        assertEquals("UNSEND", added.getString("invitationstatus"));
        assertEquals("tel1", added.getString("contactphone"));
        // Setup creates no supplier statistic record, so a nonzero supplierstatistic link on the
        // new row comes from the operation.
        assertTrue(added.getBoolean("isregister"));
        assertTrue(added.getLong("supplierstatistic") != 0);
        // The isinvitation flags on the enrolment rows are rewritten to match the enrol bill: S1
        // becomes false and S2 becomes true, the reverse of what setup gave them.
        assertFalse(enrollRows(inv).get(0).getBoolean("isinvitation"));
        assertTrue(enrollRows(inv).get(1).getBoolean("isinvitation"));
        assertEquals("note1", enrollRows(inv).get(1).getString("enrollsuppliercomment"));
    }

    /** A supplier already invited keeps its row with the new comment; a lot left with no choice loses its suppliers. */
    @Test
    void aKeptSupplierTakesTheNewCommentAndAnEmptyChoiceClearsTheLot() {
        // This run recommends S1, who was already L1's supplier, so its row stays and takes the
        // new comment note0.
        assertTrue(run(KEY, ENROLL, enroll(true, false)).isSuccess());
        DynamicObject inv = stored(SI, invitation);
        DynamicObjectCollection suppliers = inv.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
        assertEquals(1, suppliers.size());
        assertEquals(s1.getPkValue(), suppliers.get(0).getDynamicObject("supplier").getPkValue());
        assertEquals("note0", suppliers.get(0).getString("suppliercomment"));
        assertEquals(1, inv.getInt("supplierqty"));

        // Recommending nobody while the invitation is not at status C is accepted, and it empties
        // L1's supplier list and sets supplierqty to 0.
        assertTrue(run(KEY, ENROLL, enroll(false, false)).isSuccess());
        inv = stored(SI, invitation);
        assertTrue(inv.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").isEmpty());
        assertEquals(0, inv.getInt("supplierqty"));
    }

    @Test
    void aStartedInvitationNeedsARecommendedSupplier() {
        // Status C is what makes the operation require at least one recommendation; the other
        // tests stay at D and pass with none recommended.
        invitation.set("billstatus", "C");
        store(invitation);
        OperationResult result = run(KEY, ENROLL, enroll(false, false));
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains("至少推荐入围一个供应商。"), errors(result));
        // An enrol bill with no sections at all gets the same refusal, so an empty entry list does
        // not skip the check.
        result = run(KEY, ENROLL, bill(ENROLL, "supplierinvitationid", invitation.getPkValue()));
        assertTrue(errors(result).contains("至少推荐入围一个供应商。"), errors(result));
    }

    /** A supplier recommended in a later lot is enough. */
    @Test
    void aRecommendationInALaterLotIsEnough() {
        // The status change is not stored here; addLot2 stores the invitation, and that stores C
        // as well.
        invitation.set("billstatus", "C");
        DynamicObject enrolled = addLot2(false);
        // L1 recommends nobody, while the added L2 section recommends S2 through the enrollid of
        // the lot-2 enrolment row, and that satisfies the rule at status C.
        DynamicObject enroll = enroll(false, false);
        row(row(enroll, "entryentity", "entrysectionname", "L2"), "subentryentity", "enrollsupplier", s2, "isinvitation", true,
                "enrollid", enrolled.getPkValue());
        OperationResult result = run(KEY, ENROLL, enroll);
        assertTrue(result.isSuccess(), errors(result));
        assertTrue(lot2Row(stored(SI, invitation)).getBoolean("isinvitation"));
    }

    /** A lot of the invitation that the enrol bill does not list keeps its enrolment. */
    @Test
    void aLotLeftOutOfTheEnrolBillKeepsItsEnrolment() {
        // L2 holds S2 as invited, but the enrol bill lists only L1. After the save, L2's flag is
        // still expected to be true.
        addLot2(true);
        OperationResult result = run(KEY, ENROLL, enroll(false, true));
        assertTrue(result.isSuccess(), errors(result));
        assertTrue(lot2Row(stored(SI, invitation)).getBoolean("isinvitation"));
    }
}
