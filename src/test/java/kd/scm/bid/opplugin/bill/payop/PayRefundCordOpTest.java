/*
 * Runs the pay refund record, built with the confirmation test's helpers, through save, submit,
 * audit, unaudit and delete. Save writes the shared link object with type 02. Audit moves the list
 * in status 2 to 3, leaves the one in status 1 alone and sends one message under the
 * refundenderfee scene. Unaudit restores the list and the record's row statuses, and delete
 * removes the link.
 */
package kd.scm.bid.opplugin.bill.payop;

import static kd.scm.bid.opplugin.bill.payop.PayConfirmRecordOpTest.payList;
import static kd.scm.bid.opplugin.bill.payop.PayConfirmRecordOpTest.record;
import static kd.scm.bid.opplugin.bill.payop.PayConfirmRecordOpTest.supplier;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.opplugin.OpTestSupport;

class PayRefundCordOpTest extends OpTestSupport {

    private static final String REFUND = "bid_payrefundrecord";

    @Test
    void auditRefundsPaidListsAndNotifiesWithTheRefundScene() {
        DynamicObject project = saved("bid_project", "name", "P", "entitytypeid", "bid_project");
        DynamicObject supplier = supplier(saved("bos_user", "name", "admin"));
        DynamicObject paid = payList(project, supplier, "0", "2");
        DynamicObject unpaid = payList(project, supplier, "0", "1");
        // Both templates exist, so the sms notify type together with scene refundenderfee shows
        // that the refund used its own scene rather than bidpaysurepay.
        saved("msg_template", "tplscene", "refundenderfee", "msgentity", "bid_pay_list", "notifytype", "sms");
        saved("msg_template", "tplscene", "bidpaysurepay", "msgentity", "bid_pay_list", "notifytype", "message");
        // The rows copy their lists' statuses as the record is built: 2, then 1.
        DynamicObject record = record(REFUND, project, supplier, paid, unpaid);

        assertTrue(run("save", REFUND, record).isSuccess());
        // Type 02 marks a refund link, where the confirmation record writes 01.
        assertEquals("02", stored(PayConfirmRecordOpTest.LINK, record).getString("playrecordtype"));
        assertTrue(run("submit", REFUND, stored(REFUND, record)).isSuccess());
        assertEquals(user.getPkValue(), stored(REFUND, record).get("submittor"));
        assertTrue(run("audit", REFUND, stored(REFUND, record)).isSuccess());
        // Only the list in status 2 moves, to 3.
        assertEquals("3", stored("bid_pay_list", paid).getString("status"));
        assertEquals("1", stored("bid_pay_list", unpaid).getString("status"));
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().size(), "the unpaid row gets no message");
        MessageInfo message = MessageCenterServiceHelper.getSentMessages().get(0);
        assertEquals("refundenderfee", message.getTplScene());
        assertEquals("sms", message.getNotifyType());

        assertTrue(run("unaudit", REFUND, stored(REFUND, record)).isSuccess());
        assertEquals("2", stored("bid_pay_list", paid).getString("status"));
        // After unaudit the two rows read 2 and 1 again, the same as their lists.
        assertEquals(List.of("2", "1"), List.of(rowStatus(record, 0), rowStatus(record, 1)));
        assertTrue(run("delete", REFUND, stored(REFUND, record)).isSuccess());
        // stored gives null once the link object is gone.
        assertNull(stored(PayConfirmRecordOpTest.LINK, record));
    }

    /**
     * Reloads the record on each call and reads the status of the given supplier row in its first
     * section.
     */
    private static String rowStatus(DynamicObject record, int index) {
        return stored(REFUND, record).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(index).getString("status");
    }
}
