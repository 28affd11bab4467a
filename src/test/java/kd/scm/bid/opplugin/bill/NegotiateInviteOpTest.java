/*
 * Drives the publish, unpublish, audit and unaudit operations of the negotiation invitation bill,
 * then checks what they leave in storage and in the message center. setUpProject builds one
 * project with one supplier and a bustalk that lists that supplier in two sections. It also saves
 * a publish bill tying the supplier to a partner user, and a my-tender row. Each test then saves
 * invitations that point at that bustalk, with a chosen status, publish status and offer stop
 * time. When a bill has already been changed by an earlier operation, the test passes a copy
 * reloaded through stored, so the next operation sees the saved publish status.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.opplugin.OpTestSupport;

class NegotiateInviteOpTest extends OpTestSupport {

    private static final String INVITE = "bid_negotiate_invite";

    /**
     * Shared fixtures rebuilt before every test; admin and partnerUser are the two users the
     * publish test expects as message recipients.
     */
    private DynamicObject project;
    private DynamicObject supplier;
    private DynamicObject admin;
    private DynamicObject partnerUser;
    private DynamicObject bustalk;

    /** A project with one supplier quoted in two sections of a bustalk, its publish bill and my-tender. */
    @BeforeEach
    void setUpProject() {
        project = saved("bid_project", "name", "P1");
        DynamicObject bizPartner = saved("bd_bizpartner", "name", "BP");
        supplier = saved("bd_supplier", "name", "S1", "bizpartner", bizPartner);
        admin = saved("bos_user", "name", "admin");
        // Makes admin the admin user of the supplier's business partner, which puts this user
        // among the expected publish recipients.
        saved("pur_supuser", "bizpartner", bizPartner, "user", admin, "isadmin", "1");
        bustalk = bill("bid_bustalk", "bidproject", project);
        DynamicObject section = row(bustalk, "bidsection", "sectionname", "L1");
        // The same supplier has one detail row in section L1 and appears again in L2 with none, so
        // publish must fold both sections into a single online bill with two entries.
        row(section, "supplierentry", "supplier", supplier);
        row(section, "supplierdetail", "pursupplier", supplier, "materialdes", "steel", "qty", 5);
        row(row(bustalk, "bidsection", "sectionname", "L2"), "supplierentry", "supplier", supplier);
        saved(bustalk);
        partnerUser = saved("bos_user", "name", "partner");
        DynamicObject publish = bill("bid_bidpublish", "bidproject", project, "billstatus", "P");
        // The publish bill names partnerUser as the project partner of the supplier in L1, the
        // second expected recipient.
        row(row(publish, "bidsection", "sectionname", "L1"), "supplierentry", "supplier", supplier, "projectpartner", partnerUser);
        saved(publish);
        saved("ten_mytender", "bidproject", project, "supplier", supplier);
        // The messages-off test switches this parameter off; with it on, publish is expected to
        // send a message.
        SystemParamServiceHelper.setSystemParameter("bid", "enable", true);
    }

    /**
     * Overload for a bill already built in memory, used for the bustalk after its rows are added
     * or changed; it saves through SaveServiceHelper directly rather than through an operation.
     */
    private static void saved(DynamicObject obj) {
        SaveServiceHelper.save(new DynamicObject[] {obj});
    }

    /**
     * Saves an invitation on the shared project and bustalk; status, publishstatus and
     * offerstoptime are the inputs the publish and unpublish checks read, and a null offerStop
     * passes publish, as the unpublish test shows.
     */
    private DynamicObject invite(String status, String publishStatus, Date offerStop) {
        return saved(INVITE, "name", "round 2", "bidproject", project, "bustalkid", bustalk, "status", status,
                "publishstatus", publishStatus, "offerstoptime", offerStop);
    }

    /**
     * Finds the online bills made for one invitation through their negotiateinvite link; an empty
     * array means none exist.
     */
    private DynamicObject[] onlineBustalks(DynamicObject invite) {
        return BusinessDataServiceHelper.load("ten_onlie_bustalk", "id",
                new QFilter[] {new QFilter("negotiateinvite", "=", invite.getPkValue())});
    }

    @Test
    void publishMakesOneOnlineBillPerSupplierAndTellsAdminAndPartner() {
        // The stop time lies one hour (3 600 000 ms) ahead, so the deadline check passes.
        DynamicObject invite = invite("C", "0", new Date(System.currentTimeMillis() + 3600_000));
        OperationResult result = run("publish", INVITE, invite);
        assertTrue(result.isSuccess(), errors(result));

        DynamicObject[] online = onlineBustalks(invite);
        assertEquals(1, online.length);
        assertEquals(supplier.getPkValue(), online[0].getDynamicObject("supplier").getPkValue());
        // One entry per section the supplier appears in, L1 and L2, and the first entry carries
        // the steel detail row copied from L1.
        assertEquals(2, online[0].getDynamicObjectCollection("entry").size());
        DynamicObject firstEntry = online[0].getDynamicObjectCollection("entry").get(0);
        assertEquals("steel", firstEntry.getDynamicObjectCollection("supplierdetail").get(0).getString("materialdes"));
        assertEquals("1", stored(INVITE, invite).getString("publishstatus"));

        MessageInfo message = MessageCenterServiceHelper.getSentMessages().get(0);
        // Recipients are compared as sets, so their order does not matter: the supplier's admin
        // user and the partner user.
        assertEquals(Set.of(admin.getPkValue(), partnerUser.getPkValue()), Set.copyOf(message.getUserIds()));
        assertEquals("publishnegotiate", message.getTplScene());
    }

    @Test
    void unpublishDeletesOnlineBillsAndQuotesAndReopens() {
        DynamicObject invite = invite("C", "0", null);
        assertTrue(run("publish", INVITE, invite).isSuccess());
        // Two operationip rows on the bustalk, one for the invited supplier and one for a supplier
        // outside it; after unpublish exactly one is left, and the test only counts them.
        saved("bid_bustalk_operationip", "bustalkid", bustalk, "supplier", supplier);
        saved("bid_bustalk_operationip", "bustalkid", bustalk, "supplier", saved("bd_supplier", "name", "other"));

        // Reloaded so the operation sees the publishstatus "1" written by publish.
        OperationResult result = run("unpublish", INVITE, stored(INVITE, invite));
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(0, onlineBustalks(invite).length);
        assertEquals(1, BusinessDataServiceHelper.load("bid_bustalk_operationip", "id", new QFilter[0]).length);
        assertEquals("0", stored(INVITE, invite).getString("publishstatus"));
    }

    @Test
    void publishWithMessagesOffStillMakesOnlineBills() {
        // With the parameter off, publish still makes the online bill but sends nothing.
        SystemParamServiceHelper.setSystemParameter("bid", "enable", false);
        DynamicObject invite = invite("C", "0", null);
        assertTrue(run("publish", INVITE, invite).isSuccess());
        assertEquals(1, onlineBustalks(invite).length);
        assertTrue(MessageCenterServiceHelper.getSentMessages().isEmpty());
    }

    @Test
    void auditReadiesPublishAndUnauditClearsIt() {
        // Starts with an empty publishstatus; audit sets it to "0" so the bill can be published
        // later, and unaudit clears it back to "" and leaves status "A".
        DynamicObject invite = invite("B", "", null);
        assertTrue(run("audit", INVITE, invite).isSuccess());
        assertEquals("0", stored(INVITE, invite).getString("publishstatus"));
        assertTrue(run("unaudit", INVITE, stored(INVITE, invite)).isSuccess());
        assertEquals("", stored(INVITE, invite).getString("publishstatus"));
        assertEquals("A", stored(INVITE, invite).getString("status"));
    }

    @Test
    void publishChecks() {
        // Each case is its own single-bill run: status "B" and an already published bill get the
        // same refusal, and a stop time one second in the past gets the deadline refusal.
        assertEquals("仅支持对已审核且未发布的数据进行发布。", errors(run("publish", INVITE, invite("B", "0", null))));
        assertEquals("仅支持对已审核且未发布的数据进行发布。", errors(run("publish", INVITE, invite("C", "1", null))));
        assertEquals("当前单据已到达报价截止时间，不允许发布。",
                errors(run("publish", INVITE, invite("C", "0", new Date(System.currentTimeMillis() - 1000)))));
        // None of the refused runs may leave an online bill behind.
        assertEquals(0, BusinessDataServiceHelper.load("ten_onlie_bustalk", "id", new QFilter[0]).length);
    }

    @Test
    void unpublishChecks() {
        assertEquals("仅支持对已审核且已发布的数据进行撤销发布。", errors(run("unpublish", INVITE, invite("C", "0", null))));
        DynamicObject noBustalk = invite("C", "1", null);
        // The invitation is saved with the bustalk and only the in-memory copy loses the link, so
        // the operation meets a missing bustalk.
        noBustalk.set("bustalkid", null);
        assertEquals("关联的商务谈判数据异常。", errors(run("unpublish", INVITE, noBustalk)));
        // Marking the supplier's entry in the second section as offered is enough to block
        // unpublish; this invitation carries publishstatus "1" from the helper without a real
        // publish.
        bustalk.getDynamicObjectCollection("bidsection").get(1).getDynamicObjectCollection("supplierentry").get(0)
                .set("isoffer", true);
        saved(bustalk);
        OperationResult offered = run("unpublish", INVITE, invite("C", "1", null));
        assertFalse(offered.isSuccess());
        assertEquals("已有供应商提交谈判报价，不允许进行撤销发布。", errors(offered));
    }

    @Test
    void everyBillOfABatchIsCheckedOnPublishAndUnpublish() {
        // Three bills refused for different reasons; the expected text holds one message per bill
        // in batch order, joined by newlines, so checking goes on past the first refused bill.
        OperationResult publish = run("publish", INVITE, invite("B", "0", null), invite("C", "1", null),
                invite("C", "0", new Date(System.currentTimeMillis() - 1000)));
        assertEquals("仅支持对已审核且未发布的数据进行发布。\n仅支持对已审核且未发布的数据进行发布。\n当前单据已到达报价截止时间，不允许发布。",
                errors(publish));
        assertEquals(0, BusinessDataServiceHelper.load("ten_onlie_bustalk", "id", new QFilter[0]).length);

        DynamicObject published = invite("C", "0", null);
        assertTrue(run("publish", INVITE, published).isSuccess());
        // The offer flag is set on the bustalk that every invitation shares, so it also affects
        // the published one.
        bustalk.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                .set("isoffer", true);
        saved(bustalk);
        // The first bill fails the status check and the second the offer check; the published bill
        // keeps its online bill because unpublish was refused.
        OperationResult unpublish = run("unpublish", INVITE, invite("C", "0", null), stored(INVITE, published));
        assertEquals("仅支持对已审核且已发布的数据进行撤销发布。\n已有供应商提交谈判报价，不允许进行撤销发布。", errors(unpublish));
        assertEquals(1, onlineBustalks(published).length);
    }
}
