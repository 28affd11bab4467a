/*
 * Covers the pay confirmation record through save, submit, auditing_save, audit, unaudit and
 * delete, and the message its audit sends. The static helpers, shared with PayRefundCordOpTest,
 * build a supplier whose partner has an admin user, pay lists of one project and supplier, and a
 * record with one section holding one supplier row per pay list. Save is expected to keep a link
 * object under the record's own primary key that lists the referenced pay lists. Audit moves a
 * list from status 1 to 2 and sends a message, which goes to the project partner of a published
 * bid when there is one; unaudit and delete undo this.
 */
package kd.scm.bid.opplugin.bill.payop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.opplugin.OpTestSupport;

class PayConfirmRecordOpTest extends OpTestSupport {

    /**
     * Entity of the link object that save keeps under the record's primary key; the refund test
     * reads it too.
     */
    static final String LINK = "bid_playrecord_playlist";

    /** A pay record of one project and supplier, one supplier row per given pay list. */
    static DynamicObject record(String entity, DynamicObject project, DynamicObject supplier, DynamicObject... payLists) {
        // The record starts as draft A with bill number R1 and a single section S1, and each row
        // copies its list's status when the record is built, so later changes to the list do not
        // reach the row.
        DynamicObject record = bill(entity, "billno", "R1", "billstatus", "A", "bidproject", project);
        DynamicObject section = row(record, "bidsection", "sectionname", "S1");
        for (DynamicObject payList : payLists) {
            // paylistid holds the list's primary key, not the list object.
            row(section, "supplierentry", "supplier", supplier, "status", payList.getString("status"), "paylistid", payList.getPkValue());
        }
        return record;
    }

    /**
     * The user passed in becomes the partner's admin, who receives the message when no publish
     * bill names a project partner.
     */
    static DynamicObject supplier(DynamicObject admin) {
        DynamicObject partner = saved("bos_bizpartner", "name", "BP");
        saved("bos_bizpartneruser", "bizpartner", partner, "user", admin, "isadmin", "1");
        return saved("bd_supplier", "name", "S", "bizpartner", partner);
    }

    /**
     * In these tests type 0 leads to message scene bidpaysurepay and type 1 to bidpaybondsurepay.
     */
    static DynamicObject payList(DynamicObject project, DynamicObject supplier, String type, String status) {
        return saved("bid_pay_list", "bidproject", project, "supplier", supplier, "type", type, "status", status);
    }

    @Test
    void saveSubmitAuditUnauditDeleteAndAuditingSave() {
        String entity = "bid_payconfirmrecord";
        DynamicObject project = saved("bid_project", "name", "P", "entitytypeid", "bid_project");
        DynamicObject admin = saved("bos_user", "name", "admin");
        DynamicObject supplier = supplier(admin);
        // One list is in status 1 and one in 0; only the status-1 list is expected to be linked
        // first and moved by audit.
        DynamicObject paying = payList(project, supplier, "0", "1");
        DynamicObject unpaid = payList(project, supplier, "0", "0");
        DynamicObject record = record(entity, project, supplier, paying, unpaid);

        assertTrue(run("save", entity, record).isSuccess());
        DynamicObject link = stored(LINK, record);
        // Type 01 marks a confirmation link; the refund record writes 02.
        assertEquals("01", link.getString("playrecordtype"));
        // The first link row points at the status-1 list.
        assertEquals(paying.getPkValue(), link.getDynamicObjectCollection("refrenceentity").get(0).get("playlistid"));
        assertTrue(run("submit", entity, stored(entity, record)).isSuccess());
        // Submit is expected to record the current user as submitter.
        assertEquals(user.getPkValue(), stored(entity, record).get("submittor"));
        assertTrue(run("auditing_save", entity, stored(entity, record)).isSuccess());

        assertTrue(run("audit", entity, stored(entity, record)).isSuccess());
        // Audit moves the status-1 list to 2 and leaves the status-0 list at 0.
        assertEquals("2", stored("bid_pay_list", paying).getString("status"));
        assertEquals("0", stored("bid_pay_list", unpaid).getString("status"));
        List<MessageInfo> sent = MessageCenterServiceHelper.getSentMessages();
        assertEquals(1, sent.size(), "the unpaid row, left as it was, gets no message");
        // With no publish bill naming a project partner, the message goes to the admin user of the
        // supplier's partner.
        assertEquals(List.of(admin.getPkValue()), sent.get(0).getUserIds());
        assertEquals("bidpaysurepay", sent.get(0).getTplScene());
        // With no tender for this project and supplier, pkId is 0; the address starts from the
        // request context's client path and carries the supplier id.
        assertEquals("http://localhost/index.html?formId=ten_mytender&pkId=0&supplierId=" + supplier.getPkValue()
                + "&targetButtonId=button_bid_pay&checkRightAppId=bid", sent.get(0).getContentUrl());

        assertTrue(run("unaudit", entity, stored(entity, record)).isSuccess());
        // Unaudit puts the list back to status 1.
        assertEquals("1", stored("bid_pay_list", paying).getString("status"));
        assertTrue(run("delete", entity, stored(entity, record)).isSuccess());
        // Delete is expected to remove the link object as well.
        assertFalse(QueryServiceHelper.exists(LINK, record.getPkValue()));
    }

    @Test
    void saveAfterEditingTheRowsLinksTheRowsAsTheyStand() {
        String entity = "bid_payconfirmrecord";
        DynamicObject project = saved("bid_project", "name", "P", "entitytypeid", "bid_project");
        DynamicObject supplier = supplier(saved("bos_user", "name", "admin"));
        DynamicObject record = record(entity, project, supplier, payList(project, supplier, "0", "1"));
        assertTrue(run("save", entity, record).isSuccess());
        // A list added after the first save; submitting the edited record must rebuild the link
        // from the rows as they stand, giving two link rows in row order.
        DynamicObject added = payList(project, supplier, "0", "1");
        DynamicObject edited = stored(entity, record);
        row(edited.getDynamicObjectCollection("bidsection").get(0), "supplierentry", "supplier", supplier, "status", "1",
                "paylistid", added.getPkValue());

        assertTrue(run("submit", entity, edited).isSuccess());
        DynamicObject link = stored(LINK, record);
        assertEquals(2, link.getDynamicObjectCollection("refrenceentity").size());
        assertEquals(added.getPkValue(), link.getDynamicObjectCollection("refrenceentity").get(1).get("playlistid"));
    }

    @Test
    void messageGoesToTheProjectPartnerWithTheScenesChannelsAndTender() {
        String entity = "bid_payconfirmrecord";
        DynamicObject project = saved("bid_project", "name", "P", "entitytypeid", "bid_project");
        DynamicObject supplier = supplier(saved("bos_user", "name", "admin"));
        DynamicObject partner = saved("bos_user", "name", "partner");
        // A published bid that names a project partner for this supplier sends the message to that
        // partner instead of the admin.
        DynamicObject publish = bill("bid_bidpublish", "billstatus", "P", "bidproject", project);
        row(row(publish, "bidsection"), "supplierentry", "supplier", supplier, "projectpartner", partner);
        store(publish);
        DynamicObject tender = saved("ten_mytender", "bidproject", project, "supplier", supplier);
        // Two templates of the bond scene, one with notify type message and one with sms; the sent
        // message joins them as "message,sms".
        saved("msg_template", "tplscene", "bidpaybondsurepay", "msgentity", "bid_pay_list", "notifytype", "message");
        saved("msg_template", "tplscene", "bidpaybondsurepay", "msgentity", "bid_pay_list", "notifytype", "sms");
        // A list of type 1 selects the bond scene.
        DynamicObject record = record(entity, project, supplier, payList(project, supplier, "1", "1"));
        run("save", entity, record);

        assertTrue(run("audit", entity, stored(entity, record)).isSuccess());
        MessageInfo message = MessageCenterServiceHelper.getSentMessages().get(0);
        assertEquals(List.of(partner.getPkValue()), message.getUserIds());
        assertEquals("bidpaybondsurepay", message.getTplScene());
        assertEquals("message,sms", message.getNotifyType());
        // The trailing "&" makes the check match the tender's whole id, not a prefix of a longer
        // one.
        assertTrue(message.getContentUrl().contains("pkId=" + tender.getPkValue() + "&"));
    }
}
