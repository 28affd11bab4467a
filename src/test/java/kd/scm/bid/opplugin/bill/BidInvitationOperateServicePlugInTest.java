/*
 * Tests the invitation letter bill's operations. Save, submit, audit and unaudit change its status
 * and release status, and save checks the deadline, the partner user and the supplier invitation.
 * Send publishes the letter, marks its suppliers as awaiting confirmation on the supplier
 * invitation and on the project, and messages the partner user; unsend reverses these steps. The
 * tests also cover when submit-and-audit is allowed and whether batch checks refuse every letter
 * concerned. `setUpProject` places supplier S1 in lot L1 on both the project and a saved supplier
 * invitation, in both cases unsent and on the invitation also recommended.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidInvitationOperateServicePlugInTest extends OpTestSupport {

    private static final String LETTER = "bid_invitation";
    /**
     * Entity number of the supplier invitation, the shortlist bill that letters can link to.
     */
    private static final String SI = "bid_supplierinvitation";

    private DynamicObject project;
    private DynamicObject s1;
    private DynamicObject partnerUser;
    private DynamicObject supplierInvitation;

    /** A project with supplier S1 in lot L1, and its saved supplier invitation naming S1's partner user. */
    @BeforeEach
    void setUpProject() {
        s1 = saved("bd_supplier", "name", "S1");
        partnerUser = saved("bos_user", "name", "partner");
        project = bill("bid_project", "name", "P1", "entitytypeid", "bid_project");
        // The project's row for S1 sits under `bidrollsection`, while the supplier invitation's
        // row sits under `bidsection`, which is why `supplierRow` takes the entry name.
        row(row(project, "bidrollsection", "rollsectionname", "L1"), "supplierentry", "supplier", s1, "invitationstatus", "UNSEND");
        store(project);
        supplierInvitation = bill(SI, "bidproject", project, "billstatus", "A");
        // S1's row on the supplier invitation names `partnerUser` as its partner user and is
        // marked recommended.
        row(row(supplierInvitation, "bidsection", "sectionname", "L1"), "supplierentry", "supplier", s1,
                "projectpartner", partnerUser, "invitationstatus", "UNSEND", "isrecommend", true);
        store(supplierInvitation);
    }

    /** A letter to S1 of the project, due in an hour. */
    private DynamicObject letter(boolean linked, DynamicObject partner) {
        // Every letter is numbered INV-1, is in status "A" and has a deadline one hour ahead
        // (3600_000 ms).
        DynamicObject letter = bill(LETTER, "number", "INV-1", "bidproject", project, "status", "A",
                "deadlinedate", new Date(System.currentTimeMillis() + 3600_000));
        // Links the letter to the supplier invitation only when `linked` is set; `partner` may be
        // null to leave the letter's row without a partner user.
        if (linked) {
            letter.set("supplierinvitation", supplierInvitation);
        }
        row(letter, "supplierentry", "supplier", s1, "projectpartner", partner);
        return letter;
    }

    private static void assertError(OperationResult result, String text) {
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains(text), errors(result));
    }

    /**
     * First supplier row of the first row of the given entry.
     */
    private DynamicObject supplierRow(DynamicObject bill, String entry) {
        return bill.getDynamicObjectCollection(entry).get(0).getDynamicObjectCollection("supplierentry").get(0);
    }

    @Test
    void saveSubmitAuditAndUnauditMoveTheStatuses() {
        DynamicObject letter = letter(false, partnerUser);
        assertTrue(run("save", LETTER, letter).isSuccess());
        // Save sets `enable` to 1; submit then moves the status to "B", and audit moves it to "C"
        // with release status "U".
        assertEquals(1L, stored(LETTER, letter).getLong("enable"));
        assertTrue(run("submit", LETTER, letter).isSuccess());
        assertEquals("B", stored(LETTER, letter).getString("status"));
        assertTrue(run("audit", LETTER, letter).isSuccess());
        assertEquals("C", stored(LETTER, letter).getString("status"));
        assertEquals("U", stored(LETTER, letter).getString("releasestatus"));
        assertTrue(run("unaudit", LETTER, letter).isSuccess());
        assertEquals("A", stored(LETTER, letter).getString("status"));
        // Unaudit returns the letter to "A" and clears the release status.
        assertNull(stored(LETTER, letter).getString("releasestatus"));
    }

    @Test
    void saveNeedsAFutureDeadlineAPartnerAndASavedSupplierInvitation() {
        DynamicObject letter = letter(true, partnerUser);
        // The checks run in this order: missing deadline, past deadline, no partner user for S1,
        // and then a voided (status "X") supplier invitation.
        letter.set("deadlinedate", null);
        assertError(run("save", LETTER, letter), "“邀请函确认截止时间”不能为空。");
        letter.set("deadlinedate", new Date(System.currentTimeMillis() - 3600_000));
        assertError(run("save", LETTER, letter), "“邀请函确认截止时间”早于当前时间，不能保存邀请函。");
        assertError(run("save", LETTER, letter(true, null)), "S1供应商没有商务伙伴用户，不允许发送邀请函。");
        supplierInvitation.set("billstatus", "X");
        store(supplierInvitation);
        assertError(run("save", LETTER, letter(true, partnerUser)), "入围单据已作废，不能保存邀请函。");
    }

    @Test
    void sendPublishesTheLetterMarksTheSuppliersAndTellsThePartnerAndUnsendUndoesIt() {
        // Switches on the `bid` system parameter `enable` and links S1 to a business partner whose
        // admin user is `admin1`.
        SystemParamServiceHelper.setSystemParameter("bid", "enable", true);
        DynamicObject partner = saved("bd_bizpartner", "name", "BP1");
        s1.set("bizpartner", partner);
        store(s1);
        saved("pur_supuser", "bizpartner", partner, "user", saved("bos_user", "name", "admin1"), "isadmin", "1");
        // The letter has no partner of its own, so any partner on its row after sending has been
        // filled in by the send.
        DynamicObject letter = letter(true, null);
        store(letter);
        OperationResult result = run("send", LETTER, letter);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject sent = stored(LETTER, letter);
        // The letter is published ("P"), and its S1 row is awaiting confirmation with the partner
        // user from the supplier invitation filled in.
        assertEquals("P", sent.getString("releasestatus"));
        assertEquals("UNCONFIRM", sent.getDynamicObjectCollection("supplierentry").get(0).getString("invitationstatus"));
        assertEquals(partnerUser.getPkValue(), sent.getDynamicObjectCollection("supplierentry").get(0)
                .getDynamicObject("projectpartner").getPkValue());
        // Send also marks the supplier invitation's row UNCONFIRM, links it to the letter and
        // clears its recommended flag.
        DynamicObject siRow = supplierRow(stored(SI, supplierInvitation), "bidsection");
        assertEquals("UNCONFIRM", siRow.getString("invitationstatus"));
        assertEquals(letter.getPkValue(), siRow.getDynamicObject("invitation").getPkValue());
        assertFalse(siRow.getBoolean("isrecommend"));
        assertEquals("UNCONFIRM", supplierRow(stored("bid_project", project), "bidrollsection").getString("invitationstatus"));
        // The first message sent goes only to the supplier invitation's partner user, not to
        // `admin1`.
        assertEquals(List.of(partnerUser.getLong("id")), MessageCenterServiceHelper.getSentMessages().get(0).getUserIds());

        // Unsend sets the release status back to "U" and returns both the supplier invitation row
        // and the project row to UNSEND, with the recommended flag set again.
        result = run("unsend", LETTER, stored(LETTER, letter));
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("U", stored(LETTER, letter).getString("releasestatus"));
        siRow = supplierRow(stored(SI, supplierInvitation), "bidsection");
        assertEquals("UNSEND", siRow.getString("invitationstatus"));
        assertTrue(siRow.getBoolean("isrecommend"));
        assertEquals("UNSEND", supplierRow(stored("bid_project", project), "bidrollsection").getString("invitationstatus"));
    }

    @Test
    void sendWithoutSupplierInvitationTellsTheSuppliersOfTheLetter() {
        DynamicObject letter = letter(false, partnerUser);
        store(letter);
        assertTrue(run("send", LETTER, letter).isSuccess());
        // Without a linked supplier invitation, the message goes to the partner user on the
        // letter's own row.
        assertEquals(List.of(partnerUser.getLong("id")), MessageCenterServiceHelper.getSentMessages().get(0).getUserIds());
        assertEquals("UNCONFIRM", supplierRow(stored("bid_project", project), "bidrollsection").getString("invitationstatus"));
    }

    @Test
    void unsendIsRefusedOnceASupplierAnsweredOrTheSupplierInvitationMovedOn() {
        DynamicObject letter = letter(true, partnerUser);
        store(letter);
        // A supplier that has already accepted blocks unsend.
        supplierRow(supplierInvitation, "bidsection").set("invitationstatus", "ACCEPTED");
        store(supplierInvitation);
        assertError(run("unsend", LETTER, letter), "已有供应商接受或拒绝邀请函，不允许撤销");
        supplierRow(supplierInvitation, "bidsection").set("invitationstatus", "UNCONFIRM");
        // With no supplier answer but the supplier invitation in status "C", unsend is also
        // refused, because it is allowed only while that bill is unstarted or saved as draft.
        supplierInvitation.set("billstatus", "C");
        store(supplierInvitation);
        assertError(run("unsend", LETTER, letter), "入围单据为未开始或暂存状态，才允许撤销发布邀请函");
    }

    @Test
    void submitAuditNeedsASavedLetterAndNoWorkflow() {
        // An unsaved letter is refused, and so is any letter while an enabled workflow model
        // exists for `bid_invitation`.
        assertError(run("submitaudit", LETTER, letter(false, partnerUser)), "请先保存后再进行提交并审核操作");
        DynamicObject letter = letter(false, partnerUser);
        store(letter);
        DynamicObject model = saved("wf_model", "entitynumber", LETTER, "enable", true);
        assertError(run("submitaudit", LETTER, letter), "已启用工作流时不允许操作提交并审核按钮");
        model.set("enable", false);
        store(model);
        // With the workflow model disabled, submit-and-audit succeeds and leaves the release
        // status at "U".
        assertTrue(run("submitaudit", LETTER, letter).isSuccess());
        assertEquals("U", stored(LETTER, letter).getString("releasestatus"));
    }

    @Test
    void sendWithoutAnySupplierInvitationPublishesTheLetter() {
        // With the supplier invitation deleted, send still publishes the letter and updates the
        // project row.
        DeleteServiceHelper.delete(SI, new Object[] {supplierInvitation.getPkValue()});
        DynamicObject letter = store(letter(false, partnerUser));
        OperationResult result = run("send", LETTER, letter);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("P", stored(LETTER, letter).getString("releasestatus"));
        assertEquals("UNCONFIRM", supplierRow(stored("bid_project", project), "bidrollsection").getString("invitationstatus"));
    }

    @Test
    void batchChecksRefuseEveryLetterConcerned() {
        DynamicObject first = store(letter(true, partnerUser));
        DynamicObject second = store(letter(true, partnerUser));
        supplierRow(supplierInvitation, "bidsection").set("invitationstatus", "ACCEPTED");
        store(supplierInvitation);
        // One accepted supplier refuses the unsend of both letters linked to the supplier
        // invitation.
        assertTrue(run("unsend", LETTER, first, second).getSuccessPkIds().isEmpty());

        Date past = new Date(System.currentTimeMillis() - 3600_000);
        DynamicObject late = letter(false, partnerUser);
        DynamicObject alsoLate = letter(false, partnerUser);
        late.set("deadlinedate", past);
        alsoLate.set("deadlinedate", past);
        // Both letters have a past deadline; that the second one is not stored shows the check
        // covered every letter in the save.
        run("save", LETTER, late, alsoLate);
        assertNull(stored(LETTER, alsoLate));
    }
}
