/*
 * Drives the multi-question clarification bill through send, save, submit and audit. The multi
 * helper builds a fresh project and supplier, a multi-type bid opening with section L1 and one
 * supplier row, and an unsaved clarification bill with the same section, one supplier entry with a
 * question and one attachment. Send is expected to split the bill into one single clarification
 * bill per supplier, copy the attachments and message the supplier. Save and submit are expected
 * to refuse a repeated theme, a pending clarification, a pending elimination, an unfinished rebid
 * and a deadline in the past.
 */
package kd.scm.bid.opplugin.bill.clarify;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class MultiQuestionClarifyOPTest extends OpTestSupport {

    private static final String MULTI = "bid_multiquestclarify";

    /**
     * Each call to multi overwrites these fields, so after several calls they hold the last
     * project and supplier created.
     */
    private DynamicObject project;
    private DynamicObject supplier;

    /**
     * Returns the bill unsaved, while everything it refers to is saved; each call creates its own
     * project, partner and supplier, so two bills never share a project.
     */
    private DynamicObject multi(String theme) {
        project = saved("bid_project", "name", "P1", "enablemultisection", false);
        DynamicObject partner = saved("bd_bizpartner", "name", "BP");
        supplier = saved("bd_supplier", "name", "S1", "bizpartner", partner);
        // Makes the current user the admin user of the supplier's business partner, the kind of
        // user PayConfirmRecordOpTest sees receiving supplier messages.
        saved("bos_bizpartneruser", "bizpartner", partner, "user", user, "isadmin", "1");
        // Section L1 and its supplier row with material "steel" are the source that send copies
        // into the single bill, which the materialdes assertion checks.
        DynamicObject bidOpen = bill("bid_bidopen", "bidproject", project, "openType", "MULTI", "billstatus", "O");
        row(row(bidOpen, "bidsection", "sectionname", "L1"), "supplierdetail", "pursupplier", supplier, "materialdes", "steel");
        store(bidOpen);
        DynamicObject multi = bill(MULTI, "bidproject", project, "opentype", "MULTI", "clarifytheme", new OrmLocaleValue(theme),
                "clarifydeadline", new Date(System.currentTimeMillis() + 86400000L), "billstatus", "C");
        DynamicObject entry = row(row(multi, "bidsection", "sectionname", "L1"), "supplierentry", "clarifysupplier", supplier,
                "questiondescription", "why?");
        row(entry, "supclarifyattach", "fbasedataid", saved("bd_attachment", "name", "q.pdf"));
        return multi;
    }

    @Test
    void sendMakesOneClarifyBillPerSupplierWithItsAttachmentsAndTellsTheSupplier() {
        // Stored first so that the bill has the primary key the new bills point back to through
        // multiquestclarifyid.
        DynamicObject multi = store(multi("T1"));
        OperationResult result = run("send", MULTI, multi);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject[] clarifies = BusinessDataServiceHelper.load("bid_questionclarify", "billstatus,clarifysupplier",
                new QFilter[] {new QFilter("multiquestclarifyid", "=", multi.getPkValue())});
        assertEquals(1, clarifies.length);
        assertEquals("UNCLARIFIED", clarifies[0].getString("billstatus"));
        // clarifysupplier joins the supplier id, the supplier name and the section name with "&&",
        // for example 123&&S1&&L1.
        assertEquals(supplier.getPkValue() + "&&S1&&L1", clarifies[0].getString("clarifysupplier"));
        assertEquals("steel", clarifies[0].getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierdetail").get(0).getString("materialdes"));
        // Two attachment records are expected under the new bill's id, looked up by interid as a
        // string.
        assertEquals(2, BusinessDataServiceHelper.load("bos_attachment", "entitynum",
                new QFilter[] {new QFilter("interid", "=", String.valueOf(clarifies[0].getPkValue()))}).length);
        // The multi bill itself is expected to record the send as publicstatis S.
        assertEquals("S", stored(MULTI, multi).getString("publicstatis"));
        // One supplier gives one message.
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());
    }

    @Test
    void saveSubmitAndAuditMoveTheStatus() {
        DynamicObject multi = multi("T1");
        // Reset to draft A, so save and submit run from the start; submit is expected to move the
        // bill to B and audit to C.
        multi.set("billstatus", "A");
        assertTrue(run("save", MULTI, multi).isSuccess());
        OperationResult result = run("submit", MULTI, multi);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("B", stored(MULTI, multi).getString("billstatus"));
        result = run("audit", MULTI, multi);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("C", stored(MULTI, multi).getString("billstatus"));
    }

    @Test
    void submitIsRefusedForRepeatedThemeAndPendingEliminationOrClarification() {
        DynamicObject multi = multi("T1");
        // An UNCLARIFIED single clarification with the same project, theme T1 and supplier key
        // blocks the submit as a repeated theme.
        saved("bid_questionclarify", "bidproject", project, "opentype", "MULTI", "clarifytheme", new OrmLocaleValue("T1"),
                "billstatus", "UNCLARIFIED", "clarifysupplier", supplier.getPkValue() + "&&S1&&L1", "multiquestclarifyid", 1L);
        assertTrue(errors(run("submit", MULTI, multi)).contains("重复，不能发送"));
        // With theme T2 the repeat check passes, but the same unfinished clarification still
        // blocks, and the message names section L1 and supplier S1.
        multi.set("clarifytheme", new OrmLocaleValue("T2"));
        assertTrue(errors(run("submit", MULTI, multi)).contains("标段名称为：L1,供应商：S1。"));
        // Each further blocker is added on top of the earlier ones, so each later assertion only
        // checks that its own message is among the errors.
        saved("bid_supplierinvalid", "bidproject", project, "billstatus", "A");
        assertTrue(errors(run("submit", MULTI, multi)).contains("供应商淘汰单据"));
        saved("bid_rebackbid", "bidproject", project, "billstatus", "A");
        assertTrue(errors(run("save", MULTI, multi)).contains("存在未完成的重新回标"));
    }

    @Test
    void batchSendAndSubmitHandleEveryBill() {
        DynamicObject first = store(multi("T1"));
        DynamicObject second = store(multi("T2"));
        // Both bills go through one send call, and each should get its own single clarification
        // and its own message.
        OperationResult result = run("send", MULTI, first, second);
        assertTrue(result.isSuccess(), errors(result));
        for (DynamicObject multi : new DynamicObject[] {first, second}) {
            assertEquals(1, BusinessDataServiceHelper.load("bid_questionclarify", "id",
                    new QFilter[] {new QFilter("multiquestclarifyid", "=", multi.getPkValue())}).length);
            assertEquals("S", stored(MULTI, multi).getString("publicstatis"));
        }
        assertEquals(2, MessageCenterServiceHelper.getSentMessages().size());
        DynamicObject blocked = multi("T3");
        // The rebid is tied to T3's project, because project was last set by multi("T3");
        // multi("T4") then builds a new project, so late is not blocked by the rebid.
        saved("bid_rebackbid", "bidproject", project, "billstatus", "A");
        DynamicObject late = multi("T4");
        // The deadline is one second in the past, so late fails the deadline check.
        late.set("clarifydeadline", new Date(System.currentTimeMillis() - 1000L));
        // The second bill's deadline error must appear although the first bill in the same call
        // also fails.
        assertTrue(errors(run("submit", MULTI, blocked, late)).contains("必须晚于服务器当前时间"));
    }
}
