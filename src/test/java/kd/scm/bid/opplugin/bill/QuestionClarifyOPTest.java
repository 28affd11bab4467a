/*
 * Drives the send, submit, audit, save and deadline operations of the question clarification bill
 * against a prepared bid opening. opening builds a single-section project whose opening section
 * holds detail rows for two suppliers. It also makes the base class's user the admin of the first
 * supplier's business partner. clarify builds an unsaved bill aimed at that supplier. Send is
 * expected to copy the supplier's own detail rows and the bill's attachments, divide the percent
 * fields by 100, set the sent status and message the supplier's admin. The other tests check each
 * operation's refusals and that batch runs check every bill.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class QuestionClarifyOPTest extends OpTestSupport {

    private static final String CLARIFY = "bid_questionclarify";

    private DynamicObject project;
    private DynamicObject supplier;

    /** A project whose opening holds two detail rows, one of them of the supplier, whose admin is the user. */
    private void opening() {
        project = saved("bid_project", "name", "P1", "enablemultisection", false);
        DynamicObject partner = saved("bd_bizpartner", "name", "BP");
        supplier = saved("bd_supplier", "name", "S1", "bizpartner", partner);
        // This link makes user the supplier's admin, the single recipient expected for the send
        // message.
        saved("bos_bizpartneruser", "bizpartner", partner, "user", user, "isadmin", "1");
        DynamicObject other = saved("bd_supplier", "name", "S2");
        DynamicObject bidOpen = bill("bid_bidopen", "bidproject", project, "openType", "MULTI", "billstatus", "O");
        DynamicObject section = row(bidOpen, "bidsection", "sectionname", "L1");
        // Only this row of the first supplier (steel, 5) should be copied into a clarification;
        // the other supplier's row (wood, 7) must be left out.
        row(section, "supplierdetail", "pursupplier", supplier, "materialdes", "steel", "qty", 5);
        row(section, "supplierdetail", "pursupplier", other, "materialdes", "wood", "qty", 7);
        store(bidOpen);
    }

    /**
     * clarifysupplier joins the supplier id and the name S1 with "&&", and after save or send the
     * supplier field reads "S1". rate 13 and pricevat 50 are entered as percents and come back
     * divided by 100. The deadline lies one day (86 400 000 ms) ahead.
     */
    private DynamicObject clarify(String status, String theme) {
        return bill(CLARIFY, "bidproject", project, "opentype", "MULTI", "clarifytheme", new OrmLocaleValue(theme),
                "clarifysupplier", supplier.getPkValue() + "&&S1", "billstatus", status, "multiquestclarifyid", 0L,
                "clarifydeadline", new Date(System.currentTimeMillis() + 86400000L), "rate", new BigDecimal("13"),
                "pricevat", new BigDecimal("50"));
    }

    @Test
    void sendCopiesTheSupplierDetailAndAttachmentsAndTellsTheSupplier() {
        opening();
        DynamicObject clarify = clarify("UNSENT", "T1");
        // The bill is stored once with rate zero to obtain the primary key that the attachment's
        // interid points to.
        clarify.set("rate", BigDecimal.ZERO);
        store(clarify);
        clarify.set("rate", new BigDecimal("13")); // entered before the send, as a percent
        // The attachment sits on the clarification's own panel; send must copy it to
        // ten_questionclarify under the same interid.
        saved("bos_attachment", "entitynum", CLARIFY, "interid", String.valueOf(clarify.getPkValue()),
                "attachmentpanel", "clarifyattachpanel", "name", "a.pdf");
        OperationResult result = run("send", CLARIFY, clarify);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject now = stored(CLARIFY, clarify);
        assertNotNull(now.getDate("senddate"));
        assertEquals("S1", now.getString("supplier"));
        assertEquals("UNCLARIFIED", now.getString("billstatus"));
        // A second send of the now UNCLARIFIED bill is refused.
        assertTrue(errors(run("send", CLARIFY, now)).contains("只有未发送状态的数据才允许发送"));
        // compareTo ignores scale: 13 divided by 100 must equal 0.13.
        assertEquals(0, new BigDecimal("0.13").compareTo(now.getBigDecimal("rate")));
        DynamicObjectCollection details = now.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierdetail");
        // Of the two opening rows, only the clarified supplier's is copied.
        assertEquals(1, details.size());
        assertEquals("steel", details.get(0).getString("materialdes"));
        assertEquals(1, BusinessDataServiceHelper.load("bos_attachment", "name", new QFilter[] {
                new QFilter("entitynum", "=", "ten_questionclarify"), new QFilter("interid", "=", String.valueOf(clarify.getPkValue()))}).length);
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());
        assertEquals(user.getPkValue(), MessageCenterServiceHelper.getSentMessages().get(0).getUserIds().get(0));
    }

    @Test
    void sendIsRefusedForWrongStatusRepeatedThemePastDeadlineOrPendingSupplier() {
        opening();
        assertTrue(errors(run("send", CLARIFY, clarify("CLARIFIED", "T1"))).contains("只有未发送状态的数据才允许发送"));
        // Order matters here: this successful T1 send leaves a pending question, so the next T1
        // bill fails on its repeated theme and the T3 bill fails on the pending supplier.
        assertTrue(run("send", CLARIFY, clarify("UNSENT", "T1")).isSuccess());
        assertTrue(errors(run("send", CLARIFY, clarify("UNSENT", "T1"))).contains("重复，不能发送"));
        DynamicObject late = clarify("UNSENT", "T2");
        late.set("clarifydeadline", new Date(System.currentTimeMillis() - 1000L));
        assertTrue(errors(run("send", CLARIFY, late)).contains("必须晚于服务器当前时间"));
        assertTrue(errors(run("send", CLARIFY, clarify("UNSENT", "T3"))).contains("该供应商存在待澄清问题"));
        DynamicObject expired = clarify("NOCLARIFIED", "T4");
        assertFalse(run("tbl_adjustdeadline", CLARIFY, expired).isSuccess());
    }

    @Test
    void submitClarifiesAnUnsentBillAndChecksTheWorkPeriod() {
        opening();
        // Submit and audit need an evaluation linked to the opening, which the bill receives
        // through bidevaluationid.
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        DynamicObject evaluation = saved("bid_bidevaluation", "bidopenid", bidOpen.getPkValue());
        DynamicObject clarify = clarify("UNSENT", "T1");
        clarify.set("bidevaluationid", evaluation.getPkValue());
        clarify.set("resubmisstenders", true);
        clarify.set("clarifytype", "BUSSINESS");
        // With resubmisstenders on and clarifytype BUSSINESS, a workday of -1 is refused as an
        // invalid work period, and 30 passes.
        clarify.set("workday", -1);
        assertTrue(errors(run("submit", CLARIFY, clarify)).contains("工期需输入有效值"));
        clarify.set("workday", 30);
        OperationResult result = run("submit", CLARIFY, clarify);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject now = stored(CLARIFY, clarify);
        // Submit moves an UNSENT bill straight to CLARIFIED, sets replystatus "B" and stamps
        // submitdate.
        assertEquals("CLARIFIED", now.getString("billstatus"));
        assertEquals("B", now.getString("replystatus"));
        assertNotNull(now.getDate("submitdate"));
    }

    @Test
    void auditIsRefusedWhenTheSupplierWasEliminatedAtTheOpening() {
        opening();
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        // Adds a supplier entry flagged supplier_isinvalid for the clarified supplier in the
        // opening section, which makes audit refuse the bill.
        row(bidOpen.getDynamicObjectCollection("bidsection").get(0), "supplierentry", "supplier", supplier, "supplier_isinvalid", true);
        store(bidOpen);
        DynamicObject clarify = clarify("SUBMITTED", "T1");
        clarify.set("bidevaluationid", saved("bid_bidevaluation", "bidopenid", bidOpen.getPkValue()).getPkValue());
        assertTrue(errors(run("audit", CLARIFY, clarify)).contains("S1已在开标准备时被淘汰"));
    }

    @Test
    void auditAuditsTheBill_tblSendChecksLikeSendAndKeepsTheBill() {
        opening();
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        DynamicObject clarify = clarify("SUBMITTED", "T1");
        clarify.set("bidevaluationid", saved("bid_bidevaluation", "bidopenid", bidOpen.getPkValue()).getPkValue());
        OperationResult result = run("audit", CLARIFY, clarify);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("C", stored(CLARIFY, clarify).getString("billstatus"));
        // The bill is not UNSENT, whether before or after audit, so tbl_send refuses it just as
        // send does.
        assertTrue(errors(run("tbl_send", CLARIFY, clarify)).contains("只有未发送状态的数据才允许发送"));
        DynamicObject unsent = clarify("UNSENT", "T2");
        // tbl_send passes its checks for an UNSENT bill but leaves the status unchanged.
        assertTrue(run("tbl_send", CLARIFY, unsent).isSuccess());
        assertEquals("UNSENT", stored(CLARIFY, unsent).getString("billstatus"));
    }

    @Test
    void batchChecksEveryBill() {
        opening();
        DynamicObject late = clarify("UNSENT", "T2");
        late.set("clarifydeadline", new Date(System.currentTimeMillis() - 1000L));
        // The first bill fails on status and the second on its past deadline; finding the deadline
        // message proves the second bill was checked too.
        assertTrue(errors(run("send", CLARIFY, clarify("CLARIFIED", "T1"), late)).contains("必须晚于服务器当前时间"));
        assertTrue(run("send", CLARIFY, clarify("UNSENT", "T3")).isSuccess());
        // One bill in a valid state does not let the batch pass when the other is NOCLARIFIED.
        assertFalse(run("tbl_adjustdeadline", CLARIFY, clarify("UNSENT", "T4"), clarify("NOCLARIFIED", "T5")).isSuccess());
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        Object evaluation = saved("bid_bidevaluation", "bidopenid", bidOpen.getPkValue()).getPkValue();
        DynamicObject first = clarify("UNSENT", "T6");
        DynamicObject second = clarify("UNSENT", "T7");
        for (DynamicObject bill : new DynamicObject[] {first, second}) {
            bill.set("bidevaluationid", evaluation);
            bill.set("clarifytype", "BUSSINESS");
        }
        // Only the second bill asks for resubmitted tenders, so the work period error can only
        // come from the second bill of the batch.
        first.set("resubmisstenders", false);
        second.set("resubmisstenders", true);
        second.set("workday", -1);
        assertTrue(errors(run("submit", CLARIFY, first, second)).contains("工期需输入有效值"));
    }

    @Test
    void saveHandlesEveryBillAndDividesRatesOnce_sendToo() {
        opening();
        DynamicObject first = clarify("SAVED", "T1");
        // An extra section on first carries taxrate 6, which save must turn into 0.06.
        row(row(first, "bidsection", "sectionname", "L1"), "supplierdetail", "pursupplier", supplier, "taxrate", new BigDecimal("6"));
        DynamicObject second = clarify("SAVED", "T2");
        DynamicObject noSupplier = clarify("SAVED", "T3");
        // An empty clarifysupplier must not make the three-bill save fail.
        noSupplier.set("clarifysupplier", "");
        OperationResult result = run("save", CLARIFY, first, second, noSupplier);
        assertTrue(result.isSuccess(), errors(result));
        // Saving first again, and sending second after its first save, must still leave rate at
        // 0.13 and pricevat at 0.5, so each value is divided by 100 only once.
        assertTrue(run("save", CLARIFY, stored(CLARIFY, first)).isSuccess());
        assertTrue(run("send", CLARIFY, stored(CLARIFY, second)).isSuccess());
        for (DynamicObject bill : new DynamicObject[] {first, second}) {
            DynamicObject now = stored(CLARIFY, bill);
            assertEquals("S1", now.getString("supplier"));
            assertEquals(0, new BigDecimal("0.13").compareTo(now.getBigDecimal("rate")));
            assertEquals(0, new BigDecimal("0.5").compareTo(now.getBigDecimal("pricevat")));
        }
        assertEquals(0, new BigDecimal("0.06").compareTo(stored(CLARIFY, first).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierdetail").get(0).getBigDecimal("taxrate")));
        DynamicObject bidOpen = BusinessDataServiceHelper.loadSingle("bid_bidopen", "id", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        // The opening section gains a supplier entry before the bill saved with an empty
        // clarifysupplier is submitted with resubmisstenders off; that submit must succeed.
        row(bidOpen.getDynamicObjectCollection("bidsection").get(0), "supplierentry", "supplier", supplier);
        store(bidOpen);
        DynamicObject reply = stored(CLARIFY, noSupplier);
        reply.set("bidevaluationid", saved("bid_bidevaluation", "bidopenid", bidOpen.getPkValue()).getPkValue());
        reply.set("resubmisstenders", false);
        assertTrue(run("submit", CLARIFY, reply).isSuccess());
    }

    @Test
    void sendReloadsTheDetailWhenTheFirstSectionHasNone() {
        opening();
        DynamicObject clarify = clarify("UNSENT", "T1");
        // The section is added with no detail rows, and send fills it with the supplier's detail
        // from the opening.
        row(clarify, "bidsection", "sectionname", "L1");
        OperationResult result = run("send", CLARIFY, clarify);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("steel", stored(CLARIFY, clarify).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierdetail").get(0).getString("materialdes"));
    }
}
