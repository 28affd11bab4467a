/*
 * Tests the project cancel bill under "audit" and "submitandauti". On success the project and its
 * later bills become "X" and the supplier's tender becomes "FAILURE". The cancel is stamped with
 * auditor, date and status "C", and a repair record in status "B" keeps each voided bill's former
 * status. Messages go to supplier admins and partners and to project members. Any unfinished later
 * bill, or a payment still in process, refuses the cancel and leaves the project at "C". A batch
 * reports one refusal per project. Other operation keys pass without voiding anything.
 */
package kd.scm.bid.opplugin.bill.cancel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.opplugin.OpTestSupport;

class BidCancelOpTest extends OpTestSupport {

    private static final String CANCEL = "bid_projectcancel";

    private DynamicObject project;

    @BeforeEach
    void setUpProject() {
        // The project is audited ("C") with the invitation and opening steps flagged, and the
        // current user is its director.
        project = bill("bid_project", "entitytypeid", "bid_project", "name", new OrmLocaleValue("P1"), "billstatus", "C",
                "supplierinvitation", true, "bidopen", true);
        row(project, "memberentity", "user", user, "isdirector", true);
        store(project);
    }

    private String status(String entity, DynamicObject obj) {
        return stored(entity, obj).getString("billstatus");
    }

    @ParameterizedTest
    @ValueSource(strings = { "audit", "submitandauti" })
    void cancelVoidsTheProjectAndItsBillsRecordsTheAbortAndTellsEveryone(String key) {
        SystemParamServiceHelper.setSystemParameter("bid", "enable", true);
        DynamicObject bizPartner = saved("bd_bizpartner", "name", "BP");
        DynamicObject supplier = saved("bd_supplier", "name", "S1", "bizpartner", bizPartner);
        DynamicObject admin = saved("bos_user", "name", "admin");
        // S1's business partner has an admin user, so S1 is reached through that admin. S2 has
        // none and adds no recipient.
        saved("pur_supuser", "bizpartner", bizPartner, "user", admin, "isadmin", "1");
        DynamicObject partner = saved("bos_user", "name", "partner");
        DynamicObject publish = bill("bid_bidpublish", "bidproject", project, "billstatus", "P");
        DynamicObject section = row(publish, "bidsection");
        row(section, "supplierentry", "supplier", supplier, "projectpartner", partner);
        row(section, "supplierentry", "supplier", saved("bd_supplier", "name", "S2")); // no admin user
        store(publish);
        // A document in status "D" is voided without blocking. Status "B" blocks, as the refusal
        // cases show.
        DynamicObject document = saved("bid_biddocument_edit", "bidproject", project, "billstatus", "D");
        DynamicObject extract = saved("bid_proficient_extract", "bidprojectname", project, "billstatus", "C");
        DynamicObject inviteSum = saved("bid_bidassinvitesum", "linkexpertextract", extract, "billstatus", "A");
        DynamicObject tender = saved("ten_mytender", "bidproject", project, "tenderstatus", "TENDERED");
        DynamicObject cancel = saved(CANCEL, "bidproject", project, "billstatus", "B");

        OperationResult result = run(key, CANCEL, stored(CANCEL, cancel));

        assertTrue(result.isSuccess(), errors(result));
        assertEquals("X", status("bid_project", project));
        assertEquals("X", status("bid_biddocument_edit", document));
        assertEquals("X", status("bid_proficient_extract", extract));
        assertEquals("X", status("bid_bidassinvitesum", inviteSum));
        assertEquals("FAILURE", stored("ten_mytender", tender).getString("tenderstatus"));
        assertEquals(user.getPkValue(), stored(CANCEL, cancel).getDynamicObject("auditor").getPkValue());
        assertNotNull(stored(CANCEL, cancel).getDate("auditdate"));
        assertEquals("C", status(CANCEL, cancel));
        DynamicObject abort = BusinessDataServiceHelper.loadSingle("bid_abored_repair", "*",
                new QFilter("bidproject", "=", project.getPkValue()).toArray());
        assertTrue(abort.getBoolean("isfromcancle"));
        assertEquals("B", abort.getString("billstatus"));
        // The repair record keeps the document's pre-cancel status "D" next to its form id.
        assertTrue(abort.getDynamicObjectCollection("entryentity").stream().anyMatch(
                r -> "bid_biddocument_edit".equals(r.getString("formid")) && "D".equals(r.getString("billstatus"))));
        Map<String, Set<Long>> sent = MessageCenterServiceHelper.getSentMessages().stream()
                .collect(Collectors.toMap(MessageInfo::getTplScene, m -> Set.copyOf(m.getUserIds())));
        // "bid_invalid" reaches S1's admin and the project partner. "bid_invalid_mem" reaches only
        // the director.
        assertEquals(Map.of("bid_invalid", Set.of(admin.getPkValue(), partner.getPkValue()), "bid_invalid_mem",
                Set.of(user.getPkValue())), sent);
    }

    /**
     * Each case pairs the expected refusal with bills written as entity:status. The opening case
     * "O" only blocks together with an unfinished supplier elimination in status "B".
     */
    static Stream<Arguments> blockingBills() {
        return Stream.of(
                Arguments.of("开标单处于审核中或开标中，不允许作废！", new String[] { "bid_bidopen:P" }),
                Arguments.of("供应商淘汰没完成，请先完成后进行作废！", new String[] { "bid_bidopen:O", "bid_supplierinvalid:B" }),
                Arguments.of("定标已处于非未开始状态，不允许进行作废！", new String[] { "bid_decision:C" }),
                Arguments.of("存在未完成的立项调整，不允许进行作废！", new String[] { "bid_adjustmentrecord:B" }),
                Arguments.of("存在未完成的质疑澄清记录，不允许进行作废！", new String[] { "bid_multiquestclarify:C" }),
                Arguments.of("存在未完成的待澄清问题，不允许进行作废！", new String[] { "bid_questionclarify:UNCLARIFIED" }),
                Arguments.of("该招标中的标书编制,还在处理中,请处理完成后,进行作废！", new String[] { "bid_biddocument_edit:B" }));
    }

    /** Each unfinished later bill (entity:status) refuses the cancel, and the project stays as it was. */
    @ParameterizedTest
    @MethodSource("blockingBills")
    void cancelIsRefusedWhileALaterBillIsUnfinished(String message, String[] bills) {
        for (String entityStatus : bills) {
            String[] parts = entityStatus.split(":");
            // Every bill gets "bidproject", "projectid" and name "P1", the project's name,
            // whatever its entity.
            saved(parts[0], "bidproject", project, "projectid", project, "name", "P1", "billstatus", parts[1]);
        }

        OperationResult result = run("audit", CANCEL, saved(CANCEL, "bidproject", project, "billstatus", "B"));

        assertFalse(result.isSuccess());
        // The check uses `contains` because the result may hold other messages beside the expected
        // one.
        assertTrue(errors(result).contains(message), errors(result));
        assertEquals("C", status("bid_project", project));
    }

    @Test
    void cancelIsRefusedWhileAPaymentIsInProcess() {
        DynamicObject pay = bill("bid_pay", "bidproject", project);
        // A supplier entry in status "1" inside a bid section marks the payment as in process.
        row(row(pay, "bidsection"), "supplierentry", "status", "1");
        store(pay);

        OperationResult result = run("audit", CANCEL, saved(CANCEL, "bidproject", project, "billstatus", "B"));

        assertEquals("该招标中的缴费记录,还在处理中,请处理完成后,进行作废！", errors(result));
        assertEquals("C", status("bid_project", project));
    }

    @Test
    void cancelOfSeveralProjectsRefusesEveryProjectWithAnUnfinishedBill() {
        DynamicObject second = bill("bid_project", "entitytypeid", "bid_project", "name", new OrmLocaleValue("P2"), "billstatus", "C");
        store(second);
        saved("bid_biddocument_edit", "bidproject", project, "billstatus", "B");
        saved("bid_biddocument_edit", "bidproject", second, "billstatus", "B");

        OperationResult result = run("audit", CANCEL, saved(CANCEL, "bidproject", project, "billstatus", "B"),
                saved(CANCEL, "bidproject", second, "billstatus", "B"));

        String refused = "该招标中的标书编制,还在处理中,请处理完成后,进行作废！";
        // Each project's refusal appears once, joined by a newline, and the second project also
        // stays at "C".
        assertEquals(refused + "\n" + refused, errors(result));
        assertEquals("C", status("bid_project", second));
    }

    @Test
    void otherOperationsCheckAndVoidNothing() {
        saved("bid_biddocument_edit", "bidproject", project, "billstatus", "B");

        // Even with a document in status "B", "invalid" succeeds and leaves the project at "C".
        OperationResult result = run("invalid", CANCEL, saved(CANCEL, "bidproject", project, "billstatus", "B"));

        assertTrue(result.isSuccess(), errors(result));
        assertEquals("C", status("bid_project", project));
    }
}
