/*
 * Checks the supplier-invitation operations save, submit, audit, unaudit, undoinvitation and
 * newdelete, using stored project, letter, publish, tender, question and statistic records. Setup
 * stores project P1 with three step flags, a currentstep that lists SupplierInvitation and
 * BidDocument, and lot L1 with S1 and S2 at UNCONFIRM. S1 belongs to a business partner whose
 * admin user is admin1. The invitation helpers build bills in which S1 is recommended and S2 is
 * not, so counts, tender invitations and messages are expected for S1's side only. Tests read
 * records back with stored or publishes and assert status letters, step strings, counts and error
 * texts, including that a bill refused in a batch does not stop the checks on the others.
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
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.opplugin.OpTestSupport;

class SupplierInvitationOperateServicePlugInTest extends OpTestSupport {

    private static final String SI = "bid_supplierinvitation";

    /**
     * These are rebuilt before each test. The deadline checks set fields on project without
     * storing it and still expect the operation to see them through the invitation's bidproject.
     */
    private DynamicObject project;
    private DynamicObject s1;
    private DynamicObject s2;
    private DynamicObject admin;

    /** A project with the invitation, document and publish steps; suppliers S1 (with an admin) and S2 in lot L1. */
    @BeforeEach
    void setUpProject() {
        DynamicObject partner = saved("bd_bizpartner", "name", "BP1");
        s1 = saved("bd_supplier", "name", "S1", "bizpartner", partner);
        s2 = saved("bd_supplier", "name", "S2");
        admin = saved("bos_user", "name", "admin1");
        saved("bos_bizpartneruser", "bizpartner", partner, "user", admin, "isadmin", "1");
        // currentstep is a comma-separated list with a leading and a trailing comma. Tests compare
        // the whole string, so after an audit it must read exactly ",BidPublish,".
        project = bill("bid_project", "name", "P1", "entitytypeid", "bid_project", "supplierinvitation", true,
                "biddocument", true, "bidpublish", true, "currentstep", ",SupplierInvitation,BidDocument,");
        DynamicObject section = row(project, "bidrollsection", "rollsectionname", "L1");
        row(section, "supplierentry", "supplier", s1, "invitationstatus", "UNCONFIRM");
        row(section, "supplierentry", "supplier", s2, "invitationstatus", "UNCONFIRM");
        store(project);
    }

    /** A saved invitation of the project: S1 recommended, S2 not, rows in the given statuses. */
    private DynamicObject invitation(String billStatus, String status1, String status2) {
        return invitation(project, billStatus, status1, status2);
    }

    /**
     * This overload attaches the invitation to any project, which lets the batch tests put a
     * second invitation on P2.
     */
    private DynamicObject invitation(DynamicObject project, String billStatus, String status1, String status2) {
        DynamicObject inv = bill(SI, "bidproject", project, "billstatus", billStatus,
                "entitytypeid", SI);
        DynamicObject section = row(inv, "bidsection", "sectionname", "L1");
        row(section, "supplierentry", "supplier", s1, "isrecommend", true, "invitationstatus", status1);
        row(section, "supplierentry", "supplier", s2, "isrecommend", false, "invitationstatus", status2);
        store(inv);
        return inv;
    }

    /** A second project with the steps of P1. */
    private DynamicObject project2() {
        return saved("bid_project", "name", "P2", "entitytypeid", "bid_project", "supplierinvitation", true,
                "biddocument", true, "bidpublish", true, "currentstep", ",SupplierInvitation,BidDocument,");
    }

    /**
     * Builds a tender of the supplier for P1 whose header status and single L1 entry status are
     * both set to status, so that audit and unaudit can be checked at both levels.
     */
    private DynamicObject tender(DynamicObject supplier, String status) {
        DynamicObject tender = bill("ten_mytender", "bidproject", project, "supplier", supplier, "tenderstatus", status);
        row(tender, "entry", "sectionname", "L1", "sectionstatus", status);
        store(tender);
        return tender;
    }

    private static void assertError(OperationResult result, String text) {
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains(text), errors(result));
    }

    /**
     * Loads only P1's publish bills through the bidproject filter, so the array length is the
     * number of publish bills the project has.
     */
    private DynamicObject[] publishes() {
        return BusinessDataServiceHelper.load("bid_bidpublish", "id",
                new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
    }

    @Test
    void saveTurnsADraftIntoSaved() {
        DynamicObject inv = bill(SI, "bidproject", project, "billstatus", "D");
        assertTrue(run("save", SI, inv).isSuccess());
        assertEquals("A", stored(SI, inv).getString("billstatus"));
    }

    @Test
    void submitNeedsSuppliersAReleasedLetterNoOpenQuestionAndAClosedEnrolment() {
        // A bill saved with no lot rows is refused with the missing-supplier error before any of
        // the later checks are reached.
        assertError(run("submit", SI, saved(SI, "bidproject", project, "billstatus", "A")), "请至少输入一条供应商信息。");

        DynamicObject inv = invitation("A", "UNSEND", "UNSEND");
        // A letter on P1 with releasestatus U blocks submit. Once it is stored with P, that block
        // is gone.
        DynamicObject letter = saved("bid_invitation", "bidproject", project, "status", "C", "releasestatus", "U");
        assertError(run("submit", SI, inv), "存在未处理的邀请函，请处理完成后再进行操作");
        letter.set("releasestatus", "P");
        store(letter);

        // A question record at UNCLARIFIED blocks submit until it is stored as CLARIFIED.
        DynamicObject question = saved("bid_questionclarify", "bidproject", project, "billstatus", "UNCLARIFIED");
        assertError(run("submit", SI, inv), "存在未处理完的质疑/澄清");
        question.set("billstatus", "CLARIFIED");
        store(question);

        // A bid mode with the name shown and a deadline one hour (3,600,000 ms) ahead refuse the
        // submit. Moving the deadline one hour back lets it through, and the project is not stored
        // at either step.
        project.set("bidmode", saved("bid_bidmode", "name", "公开招标"));
        project.set("enrolldeadline", new Date(System.currentTimeMillis() + 3600_000));
        assertError(run("submit", SI, inv), "尚未截止,不允许提交。");
        project.set("enrolldeadline", new Date(System.currentTimeMillis() - 3600_000));

        // Submit moves the bill to B, and the separate auditing operation then moves it to I.
        assertTrue(run("submit", SI, inv).isSuccess());
        assertEquals("B", stored(SI, inv).getString("billstatus"));
        assertTrue(run("auditing", SI, stored(SI, inv)).isSuccess());
        assertEquals("I", stored(SI, inv).getString("billstatus"));
    }

    @Test
    void auditMakesThePublishBillCountsTheInvitationAndInvitesTheRecommended() {
        // A document-edit bill at C is present here. The clarification test below has none, and
        // its audit makes no publish bill and leaves BidDocument in currentstep.
        saved("bid_biddocument_edit", "bidproject", project, "billstatus", "C");
        // invitednums starts at 2. S1 is recommended in both L1 and L2, yet the count only rises
        // to 3, so it counts once per invitation, not once per lot.
        DynamicObject statistic = saved("bid_supplierstatistic", "supplier", s1, "invitednums", 2);
        // t1 (S1, recommended) starts at ACCEPT_INVITED and t2 (S2, not recommended) starts at
        // APPLIED. After the audit, t1 is expected at INVITED in its header and entry, and t2 at
        // UNINVITED.
        DynamicObject t1 = tender(s1, "ACCEPT_INVITED");
        DynamicObject t2 = tender(s2, "APPLIED");
        // The bid parameter enable is set to true before the audit. Exactly one message is then
        // expected, addressed only to admin1's id, the admin of S1's business partner.
        SystemParamServiceHelper.setSystemParameter("bid", "enable", true);
        DynamicObject inv = invitation("B", "UNSEND", "UNSEND");
        row(row(inv, "bidsection", "sectionname", "L2"), "supplierentry", "supplier", s1, "isrecommend", true);

        // L2 was added after invitation() stored inv, so inv is stored again with L2 before the
        // audit runs.
        OperationResult result = run("audit", SI, store(inv));
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("C", stored(SI, inv).getString("billstatus"));
        // The audit creates one publish bill at D marked isnewbill and pointing back at this
        // invitation, and it replaces P1's steps with ",BidPublish,".
        DynamicObject publish = publishes()[0];
        assertEquals("D", publish.getString("billstatus"));
        assertTrue(publish.getBoolean("isnewbill"));
        assertEquals(inv.getPkValue(), publish.getDynamicObject("supplierinvitationid").getPkValue());
        assertEquals(",BidPublish,", stored("bid_project", project).getString("currentstep"));
        assertEquals(3, stored("bid_supplierstatistic", statistic).getInt("invitednums"));
        assertEquals("INVITED", stored("ten_mytender", t1).getString("tenderstatus"));
        assertEquals("INVITED", stored("ten_mytender", t1).getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));
        assertEquals("UNINVITED", stored("ten_mytender", t2).getString("tenderstatus"));
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size());
        assertEquals(List.of(admin.getLong("id")), sent.get(0).getUserIds());

        // unaudit takes it all back: the unstarted publish bill, the count and the tender statuses
        result = run("unaudit", SI, stored(SI, inv));
        assertTrue(result.isSuccess(), errors(result));
        // After unaudit no publish bill is left, currentstep goes back to ",SupplierInvitation,",
        // and invitednums returns from 3 to 2.
        assertEquals(0, publishes().length);
        assertEquals(",SupplierInvitation,", stored("bid_project", project).getString("currentstep"));
        assertEquals(2, stored("bid_supplierstatistic", statistic).getInt("invitednums"));
        assertEquals("ACCEPT_INVITED", stored("ten_mytender", t1).getString("tenderstatus"));
        assertEquals("ACCEPT_INVITED", stored("ten_mytender", t2).getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));
    }

    /** With a clarification running, it stays current beside the document step. */
    @Test
    void auditBeforeTheDocumentIsDoneKeepsTheProjectAtTheDocumentStep() {
        // The step name Clarificaiton is compared exactly as spelled here. The audit drops only
        // SupplierInvitation and keeps the other two steps.
        project.set("currentstep", ",SupplierInvitation,BidDocument,Clarificaiton,");
        store(project);
        DynamicObject inv = invitation("B", "UNSEND", "UNSEND");
        assertTrue(run("audit", SI, inv).isSuccess());
        assertEquals(0, publishes().length);
        assertEquals(",BidDocument,Clarificaiton,", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void unauditIsRefusedOnceTheNextStepStartedOrQuestionsWereAnswered() {
        DynamicObject inv = invitation("C", "UNSEND", "UNSEND");
        // A publish bill at C blocks unaudit. Once it is moved to D, an answer-question record at
        // C blocks it with its own error instead.
        DynamicObject publish = saved("bid_bidpublish", "bidproject", project, "billstatus", "C");
        assertError(run("unaudit", SI, inv), "当前记录已发生后续业务，不允许反审批。");
        publish.set("billstatus", "D");
        store(publish);
        saved("bid_answerquestion_reco", "bidproject", project, "billstatus", "C");
        assertError(run("unaudit", SI, inv), "当前记录存在答疑记录，不允许反审核。");
    }

    @Test
    void undoInvitationResetsTheRowsAndDeletesTheLetters() {
        // With every row at UNSEND there is nothing to withdraw, and a row at ACCEPTED refuses the
        // whole bill.
        assertError(run("undoinvitation", SI, invitation("C", "UNSEND", "UNSEND")), "未发布邀请函，无需撤销");
        assertError(run("undoinvitation", SI, invitation("C", "ACCEPTED", "UNSEND")), "已有供应商接受或拒绝邀请函，不允许撤销");

        // S1's row at UNCONFIRM makes the undo valid. Afterwards that row is back at UNSEND with
        // isrecommend kept, and the letter that lists S1 is deleted.
        DynamicObject inv = invitation("C", "UNCONFIRM", "UNSEND");
        DynamicObject letter = bill("bid_invitation", "bidproject", project, "status", "C");
        row(letter, "supplierentry", "supplier", s1);
        store(letter);
        assertTrue(run("undoinvitation", SI, inv).isSuccess());
        DynamicObject row1 = stored(SI, inv).getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("UNSEND", row1.getString("invitationstatus"));
        assertTrue(row1.getBoolean("isrecommend"));
        // This is P1's second L1 row, S2, which setup stored at UNCONFIRM; after the undo it is
        // expected at UNSEND.
        DynamicObject projectRow = stored("bid_project", project).getDynamicObjectCollection("bidrollsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(1);
        assertEquals("UNSEND", projectRow.getString("invitationstatus"));
        assertNull(stored("bid_invitation", letter));
    }

    /** newdelete resets a first invitation to a draft with the project's rows; a repeat one is deleted. */
    @Test
    void newDeleteRebuildsAFirstInvitationAndDeletesARepeat() {
        DynamicObject inv = invitation("A", "UNCONFIRM", "ACCEPTED");
        // A letter at status B linked through supplierinvitation blocks newdelete; once it is
        // stored at X, newdelete passes.
        DynamicObject letter = saved("bid_invitation", "supplierinvitation", inv, "status", "B");
        assertError(run("newdelete", SI, inv), "存在未处理的邀请函，请处理完成后再进行此操作。");
        letter.set("status", "X");
        store(letter);

        // Without sourcebillid the bill is kept and reset to D. L1 is rebuilt from P1's rows as S1
        // then S2, both at UNSEND, with supplierqty 2, replacing the UNCONFIRM and ACCEPTED rows
        // it had.
        assertTrue(run("newdelete", SI, inv).isSuccess());
        DynamicObject reset = stored(SI, inv);
        assertEquals("D", reset.getString("billstatus"));
        assertEquals(2, reset.getInt("supplierqty"));
        List<DynamicObject> rows = reset.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
        assertEquals(List.of(s1.getPkValue(), s2.getPkValue()), rows.stream().map(r -> r.getDynamicObject("supplier").getPkValue()).toList());
        assertEquals(List.of("UNSEND", "UNSEND"), rows.stream().map(r -> r.getString("invitationstatus")).toList());

        DynamicObject again = invitation("A", "UNSEND", "UNSEND");
        // sourcebillid holds inv's key as a string, which marks again as a repeat, so newdelete
        // deletes it and leaves inv with listprojectname P1.
        again.set("sourcebillid", String.valueOf(inv.getPkValue()));
        store(again);
        assertTrue(run("newdelete", SI, again).isSuccess());
        assertNull(stored(SI, again));
        assertEquals("P1", stored(SI, inv).getString("listprojectname"));
    }

    /** A repeat invitation voids the round of its source on audit and brings it back on unaudit. */
    @Test
    void repeatInvitationReplacesTheRoundOfItsSourceUntilUnaudited() {
        saved("bid_biddocument_edit", "bidproject", project, "billstatus", "C");
        // The source is at C, and P1 has a publish bill at C pointing at it, an opening bill at O
        // and a letter at C. again refers back to the source through sourcebillid.
        DynamicObject source = invitation("C", "ACCEPTED", "UNSEND");
        DynamicObject oldPublish = saved("bid_bidpublish", "bidproject", project, "billstatus", "C", "isnewbill", true,
                "supplierinvitationid", source.getPkValue());
        DynamicObject open = saved("bid_bidopen", "bidproject", project, "bidpublishid", oldPublish.getPkValue(), "billstatus", "O");
        DynamicObject letter = saved("bid_invitation", "bidproject", project, "status", "C");
        DynamicObject again = invitation("B", "UNSEND", "UNSEND");
        again.set("sourcebillid", String.valueOf(source.getPkValue()));
        store(again);

        // Auditing the repeat sets the old publish bill to X and the opening bill, letter and
        // source to XX, and it adds a second publish bill for P1.
        assertTrue(run("audit", SI, again).isSuccess());
        assertEquals("X", stored("bid_bidpublish", oldPublish).getString("billstatus"));
        assertEquals("XX", stored("bid_bidopen", open).getString("billstatus"));
        assertEquals("XX", stored("bid_invitation", letter).getString("status"));
        assertEquals("XX", stored(SI, source).getString("billstatus"));
        assertEquals(2, publishes().length);

        // Unaudit deletes the added publish bill and puts every earlier record back at its old
        // status, with isnewbill still true on the old publish bill.
        OperationResult result = run("unaudit", SI, stored(SI, again));
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(1, publishes().length);
        assertEquals("C", stored("bid_bidpublish", oldPublish).getString("billstatus"));
        assertTrue(stored("bid_bidpublish", oldPublish).getBoolean("isnewbill"));
        assertEquals("O", stored("bid_bidopen", open).getString("billstatus"));
        assertEquals("C", stored("bid_invitation", letter).getString("status"));
        assertEquals("C", stored(SI, source).getString("billstatus"));
    }

    /** A refused bill does not end the submit checks of the bills after it. */
    @Test
    void submitChecksEveryBillOfTheBatch() {
        // empty has no lot rows, and early is on P2 with the named bid mode and a deadline an hour
        // ahead, so each fails its own check.
        DynamicObject empty = saved(SI, "bidproject", project, "billstatus", "A");
        DynamicObject open = project2();
        open.set("bidmode", saved("bid_bidmode", "name", "公开招标"));
        open.set("enrolldeadline", new Date(System.currentTimeMillis() + 3600_000));
        DynamicObject early = invitation(store(open), "A", "UNSEND", "UNSEND");

        // The batch runs in both orders, and each time the second bill's error is still reported
        // after the first bill is refused, with no bill succeeding.
        OperationResult result = run("submit", SI, empty, early);
        assertTrue(result.getSuccessPkIds().isEmpty(), errors(result));
        assertTrue(errors(result).contains("尚未截止,不允许提交。"), errors(result));
        result = run("submit", SI, early, empty);
        assertTrue(result.getSuccessPkIds().isEmpty(), errors(result));
        assertTrue(errors(result).contains("请至少输入一条供应商信息。"), errors(result));
    }

    /** A letter sent in an earlier lot can be withdrawn; a refused bill does not end the check. */
    @Test
    void undoInvitationLooksAtEveryLotAndEveryBill() {
        // S1 is at UNCONFIRM in L1 and at UNSEND in the added L2. The undo still passes, so a sent
        // letter in an earlier lot is enough.
        DynamicObject inv = invitation("C", "UNCONFIRM", "UNSEND");
        row(row(inv, "bidsection", "sectionname", "L2"), "supplierentry", "supplier", s1, "invitationstatus", "UNSEND");
        OperationResult result = run("undoinvitation", SI, store(inv));
        assertTrue(result.isSuccess(), errors(result));

        DynamicObject accepted = invitation("C", "ACCEPTED", "UNSEND");
        // The accepted bill sits between two bills with no sent letter. All three fail, the
        // accepted bill's error appears, and its S1 row stays ACCEPTED.
        result = run("undoinvitation", SI, invitation("C", "UNSEND", "UNSEND"), accepted, invitation("C", "UNSEND", "UNSEND"));
        assertTrue(result.getSuccessPkIds().isEmpty(), errors(result));
        assertTrue(errors(result).contains("已有供应商接受或拒绝邀请函，不允许撤销"), errors(result));
        assertEquals("ACCEPTED", stored(SI, accepted).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0).getString("invitationstatus"));
    }

    /** Each invitation of a batch counts its suppliers once on audit and takes them back once on unaudit. */
    @Test
    void batchAuditCountsEachInvitationOnce() {
        // inv1 on P1 and inv2 on P2 both recommend S1. The batch audit raises invitednums from 2
        // to 4, one per invitation, and the batch unaudit brings it back to 2.
        DynamicObject statistic = saved("bid_supplierstatistic", "supplier", s1, "invitednums", 2);
        DynamicObject inv1 = invitation("B", "UNSEND", "UNSEND");
        DynamicObject inv2 = invitation(project2(), "B", "UNSEND", "UNSEND");
        OperationResult result = run("audit", SI, inv1, inv2);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(4, stored("bid_supplierstatistic", statistic).getInt("invitednums"));

        result = run("unaudit", SI, stored(SI, inv1), stored(SI, inv2));
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(2, stored("bid_supplierstatistic", statistic).getInt("invitednums"));
    }
}
