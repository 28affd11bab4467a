/*
 * Tests the re-bid bill bid_rebackbid through save, audit, unaudit and delete against a project
 * already at the evaluation step. setUpProject builds a shared fixture: suppliers S1 and S2 in
 * section L1 of an opening, plus an evaluation, a decision and S1's tender. reback builds an
 * unsaved re-bid from that opening that flags only S1, and saving it pushes a new opening that
 * createdOpen reaches through createopenid. The tests check what each operation changes on the
 * source opening, the new opening, the downstream bills, the project step and the tender, and that
 * unaudit or delete puts it back.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidReBackBidOperationPluginTest extends OpTestSupport {

    private static final String REBACK = "bid_rebackbid";
    /**
     * One hour in milliseconds (3,600,000), used to place deadlines before or after the current
     * time.
     */
    private static final long HOUR = 3600_000;

    private DynamicObject project;
    private DynamicObject s1;
    private DynamicObject s2;
    private DynamicObject sourceOpen;
    private DynamicObject evaluation;
    private DynamicObject decision;
    private DynamicObject tender;

    /** An evaluated project with its opening of S1 and S2. */
    @BeforeEach
    void setUpProject() {
        // The project starts at ",BidEvaluation,"; audit moves it to ",BidOpen," and unaudit moves
        // it back.
        project = saved("bid_project", "name", "P1", "currentstep", ",BidEvaluation,", "backbidway", "totaltechnical",
                "bidopentype", "UNIONOPEN");
        s1 = saved("bd_supplier", "name", "S1");
        s2 = saved("bd_supplier", "name", "S2");
        // The opening is built in memory, given its section and supplier rows, then stored once so
        // the rows are saved with it.
        sourceOpen = bill("bid_bidopen", "bidproject", project, "billstatus", "O", "opentype", "MULTI");
        DynamicObject section = row(sourceOpen, "bidsection", "sectionname", "L1");
        // S1 starts as tendered, invalid and with a tender value, so the save test can see these
        // reset on the new opening.
        row(section, "supplierentry", "supplier", s1, "supplier_istender", true, "supplier_isinvalid", true, "tender", "t");
        row(section, "supplierentry", "supplier", s2, "supplier_istender", true);
        store(sourceOpen);
        evaluation = saved("bid_bidevaluation", "bidproject", project, "evaltype", "MULTI", "billstatus", "C");
        decision = saved("bid_decision", "bidproject", project, "billstatus", "D");
        // Rounds 1 and status TENDERED are the values that audit advances and unaudit restores.
        tender = bill("ten_mytender", "bidproject", project, "supplier", s1, "tenderstatus", "TENDERED", "rounds", 1);
        row(tender, "entry", "sectionname", "L1", "sectionstatus", "TENDERED");
        store(tender);
    }

    /** A re-bid of S1 in section L1 from the source opening. */
    private DynamicObject reback(String billno) {
        // endtime is two hours ahead and openendtime three; saveChecks relies on endtime being in
        // the future and compares the answer deadline with it.
        DynamicObject reback = bill(REBACK, "bidproject", project, "sourceid", sourceOpen.getPkValue(), "billno", billno,
                "type", "MULTI", "endtime", new Date(System.currentTimeMillis() + 2 * HOUR), "openendtime",
                new Date(System.currentTimeMillis() + 3 * HOUR), "laststep", ",BidEvaluation,", "decisionid",
                decision.getPkValue(), "reason", "price");
        DynamicObject section = row(reback, "bidsection", "sectionname", "L1");
        // Only S1 is flagged for re-bid; row 0 is S1 and row 1 is S2, which is the order the entry
        // helper relies on.
        row(section, "supplierentry", "supplier", s1, "rebackbidflag", true);
        row(section, "supplierentry", "supplier", s2, "rebackbidflag", false);
        return reback;
    }

    /** The opening the re-bid's save pushed. */
    private static DynamicObject createdOpen(DynamicObject reback) {
        // The re-bid is reread because createopenid is filled in by the save and not on the object
        // the test holds.
        return BusinessDataServiceHelper.loadSingle(stored(REBACK, reback).get("createopenid"), "bid_bidopen");
    }

    private static DynamicObject entry(DynamicObject open, int index) {
        // Takes the first section and the supplier row at index; as built, 0 is S1 and 1 is S2 in
        // both the source and the pushed opening.
        return open.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(index);
    }

    @Test
    void saveMarksTheSourceOpeningAndReadiesTheNewOne() {
        // The re-bid is stored before save runs on it.
        DynamicObject reback = store(reback("R1"));
        OperationResult result = run("save", REBACK, reback);
        assertTrue(result.isSuccess(), errors(result));

        DynamicObject source = stored("bid_bidopen", sourceOpen);
        // Only the flagged supplier S1 is marked on the source opening.
        assertTrue(entry(source, 0).getBoolean("isrebackbid"));
        assertFalse(entry(source, 1).getBoolean("isrebackbid"));
        // The source project name carries a suffix while the re-bid is in progress; delete
        // restores plain "P1".
        assertEquals("P1（重新回标中）", source.getString("bidprojectname"));
        DynamicObject created = createdOpen(reback); // pushed: found at status A, then set to D
        assertTrue(created.getBoolean("isfromreback"));
        assertEquals("D", created.getString("billstatus"));
        assertEquals("第一轮开标", created.getString("listrounds"));
        // On the new opening, S1's invalid flag, tender value and tender flag are reset, while S2,
        // which is not re-bidding, stays tendered.
        assertFalse(entry(created, 0).getBoolean("supplier_isinvalid"));
        assertNull(entry(created, 0).get("tender"));
        assertFalse(entry(created, 0).getBoolean("supplier_istender"));
        assertTrue(entry(created, 1).getBoolean("supplier_istender"));

        // For a second round, the first re-bid is audited and a new re-bid is sourced from the
        // pushed opening; its own pushed opening is labelled as round two.
        assertTrue(run("audit", REBACK, stored(REBACK, reback)).isSuccess());
        DynamicObject second = reback("R2");
        second.set("sourceid", created.getPkValue());
        assertTrue(run("save", REBACK, second).isSuccess());
        assertEquals("第二轮开标", createdOpen(second).getString("listrounds"));
    }

    @Test
    void auditSendsTheSuppliersBackAndUnauditRestores() {
        // Turning on the message parameter and saving a template for this scene lets audit send a
        // message, and S1's publish row names the partner who should receive it.
        SystemParamServiceHelper.setSystemParameter("bid", "msg", true);
        saved("msg_template", "tplscene", "rebackbid_mul", "msgentity", "bid_rebackbid", "notifytype", "message");
        DynamicObject partner = saved("bos_user", "name", "partner");
        DynamicObject publish = bill("bid_bidpublish", "bidproject", project, "billstatus", "P");
        row(row(publish, "bidsection", "sectionname", "L1"), "supplierentry", "supplier", s1, "projectpartner", partner);
        store(publish);
        DynamicObject onlineBid = saved("ten_online_bid", "bidproject", project, "mytender", tender, "supplier", s1,
                "billstatus", "B", "rounds", 1);
        DynamicObject reback = store(reback("R1"));
        assertTrue(run("save", REBACK, reback).isSuccess());

        OperationResult result = run("audit", REBACK, stored(REBACK, reback));
        assertTrue(result.isSuccess(), errors(result));
        // Audit sets the source opening, the evaluation and the decision to XX and moves the
        // project back to the opening step.
        assertEquals("XX", stored("bid_bidopen", sourceOpen).getString("billstatus"));
        assertEquals("XX", stored("bid_bidevaluation", evaluation).getString("billstatus"));
        assertEquals("XX", stored("bid_decision", decision).getString("billstatus"));
        assertEquals(",BidOpen,", stored("bid_project", project).getString("currentstep"));
        DynamicObject sent = stored("ten_mytender", tender);
        // S1's tender goes from round 1 to 2, becomes PRETENDERED and gets backbidtype TECHANDBUSS
        // for this MULTI re-bid.
        assertEquals("PRETENDERED", sent.getString("tenderstatus"));
        assertEquals(2, sent.getInt("rounds"));
        assertEquals("第二次", sent.getString("listrounds"));
        assertEquals("TECHANDBUSS", sent.getString("backbidtype"));
        assertEquals("XX", stored("ten_online_bid", onlineBid).getString("billstatus"));
        // The first user of the first message sent is the partner from the publish row.
        assertEquals(partner.getPkValue(), MessageCenterServiceHelper.getSentMessages().get(0).getUserIds().get(0));

        result = run("unaudit", REBACK, stored(REBACK, reback));
        assertTrue(result.isSuccess(), errors(result));
        // Unaudit restores the opening to O, the decision to D, the project step, the tender round
        // and status, and the online bid to B.
        assertEquals("O", stored("bid_bidopen", sourceOpen).getString("billstatus"));
        assertEquals("D", stored("bid_decision", decision).getString("billstatus"));
        assertEquals(",BidEvaluation,", stored("bid_project", project).getString("currentstep"));
        assertEquals(1, stored("ten_mytender", tender).getInt("rounds"));
        assertEquals("TENDERED", stored("ten_mytender", tender).getString("tenderstatus"));
        assertEquals("B", stored("ten_online_bid", onlineBid).getString("billstatus"));
    }

    /** Without any online bid, unaudit still puts the tender back to its round and status. */
    @Test
    void unauditRestoresTheTenderWithoutOnlineBids() {
        DynamicObject reback = store(reback("R1"));
        assertTrue(run("save", REBACK, reback).isSuccess());
        assertTrue(run("audit", REBACK, stored(REBACK, reback)).isSuccess());
        assertEquals(2, stored("ten_mytender", tender).getInt("rounds"));
        OperationResult result = run("unaudit", REBACK, stored(REBACK, reback));
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject restored = stored("ten_mytender", tender);
        assertEquals(1, restored.getInt("rounds"));
        assertEquals("TENDERED", restored.getString("tenderstatus"));
        // The section row status on the tender is restored too, not only the header status.
        assertEquals("TENDERED", restored.getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));
    }

    /** A technical re-bid takes the flagged supplier's technical files off the new opening and keeps its tender files. */
    @Test
    void aTechnicalRebidClearsTheTechnicalFiles() {
        DynamicObject source = stored("bid_bidopen", sourceOpen);
        // One technical file and one tender file are attached to S1's row on the source opening
        // before the re-bid is made.
        row(entry(source, 0), "supplier_techattach", "fbasedataid", saved("bd_attachment", "name", "tech.pdf"));
        row(entry(source, 0), "supplier_tenattach", "fbasedataid", saved("bd_attachment", "name", "tender.pdf"));
        store(source);
        DynamicObject reback = reback("R1");
        // The re-bid type is switched from MULTI to TECHNICAL.
        reback.set("type", "TECHNICAL");
        assertTrue(run("save", REBACK, store(reback)).isSuccess());
        OperationResult result = run("audit", REBACK, stored(REBACK, reback));
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject created = entry(createdOpen(reback), 0);
        // After audit, the technical file list on the pushed opening is empty, while the tender
        // file list keeps its one file.
        assertEquals(0, created.getDynamicObjectCollection("supplier_techattach").size());
        assertEquals(1, created.getDynamicObjectCollection("supplier_tenattach").size());
    }

    @Test
    void deleteRemovesTheNewOpeningAndClearsTheSource() {
        DynamicObject reback = store(reback("R1"));
        assertTrue(run("save", REBACK, reback).isSuccess());
        DynamicObject created = createdOpen(reback);
        assertTrue(run("delete", REBACK, stored(REBACK, reback)).isSuccess());
        // Delete removes the pushed opening and clears the mark, the name suffix and rebackid on
        // the source.
        assertNull(stored("bid_bidopen", created));
        DynamicObject source = stored("bid_bidopen", sourceOpen);
        assertFalse(entry(source, 0).getBoolean("isrebackbid"));
        assertEquals("P1", source.getString("bidprojectname"));
        assertNull(source.get("rebackid"));
    }

    @Test
    void saveChecks() {
        // R1 is stored first, so the next save of a bill numbered R1 hits the duplicate
        // bill-number check.
        store(reback("R1"));
        assertEquals("单据编号已存在。", errors(run("save", REBACK, reback("R1"))));
        DynamicObject late = reback("R2");
        // An end time one hour in the past is refused.
        late.set("endtime", new Date(System.currentTimeMillis() - HOUR));
        assertEquals("回标截止时间不得早于当前时间。", errors(run("save", REBACK, late)));
        DynamicObject none = reback("R3");
        // S2 is already unflagged, so unflagging S1 leaves no supplier selected.
        entry(none, 0).set("rebackbidflag", false);
        assertEquals("未选择需要重新回标的供应商。", errors(run("save", REBACK, none)));
        DynamicObject pastAnswer = reback("R4");
        // An answer deadline an hour ago is refused on submit; moving it to now plus five hours
        // puts it after endtime (now plus two hours), which audit refuses.
        pastAnswer.set("answerquestionflag", true);
        pastAnswer.set("answerquestiontime", new Date(System.currentTimeMillis() - HOUR));
        assertEquals("答疑截止时间不能早于当前时间。", errors(run("submit", REBACK, pastAnswer)));
        pastAnswer.set("answerquestiontime", new Date(System.currentTimeMillis() + 5 * HOUR));
        assertEquals("答疑截止时间不能晚于投标截止时间。", errors(run("audit", REBACK, pastAnswer)));
    }

    @Test
    void unauditChecks() {
        // The pushed opening is edited step by step to reach each refusal in turn: S1 tenders
        // again, then a withdrawal with untendertype "0", then the opening at status A, then an
        // invitation at B, then a publish at I.
        DynamicObject reback = store(reback("R1"));
        assertTrue(run("save", REBACK, reback).isSuccess());
        DynamicObject newOpen = createdOpen(reback);
        entry(newOpen, 0).set("supplier_istender", true); // S1 tenders again
        store(newOpen);
        assertEquals("已有供应商重新回标，不允许反审核。", errors(run("unaudit", REBACK, reback)));
        entry(newOpen, 0).set("supplier_istender", false);
        entry(newOpen, 0).set("untendertype", "0");
        store(newOpen);
        assertEquals("已有供应商主动弃标，不允许反审核。", errors(run("unaudit", REBACK, reback)));
        // untendertype "1" and status A move past the withdrawal check to the follow-up check.
        entry(newOpen, 0).set("untendertype", "1");
        newOpen.set("billstatus", "A");
        store(newOpen);
        assertEquals("该单据已做后续业务，不允许反审核。", errors(run("unaudit", REBACK, reback)));
        // D is the status save gave the new opening, so that check passes and the invitation at B
        // triggers the refusal instead.
        newOpen.set("billstatus", "D");
        store(newOpen);
        DynamicObject invitation = saved("bid_supplierinvitation", "bidproject", project, "billstatus", "B");
        assertEquals("该单据已做后续业务，不允许反审核。", errors(run("unaudit", REBACK, reback)));
        invitation.set("billstatus", "C");
        store(invitation);
        saved("bid_bidpublish", "bidproject", project, "billstatus", "I");
        assertEquals("该单据已做后续业务，不允许反审核。", errors(run("unaudit", REBACK, reback)));
    }
}
