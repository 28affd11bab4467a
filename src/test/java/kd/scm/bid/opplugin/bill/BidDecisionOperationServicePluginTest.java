/*
 * Checks the decision bill against a project with negotiation and decision enabled. Save turns
 * rates into fractions, submit completes the audited negotiation and unsubmit reopens it. Audit
 * marks each supplier's tender and updates supplier statistics, and unaudit reverses those
 * changes. Delete clears the detail rows. The remaining tests cover the refusals of save, submit
 * and unaudit, one bill at a time and in batches, where each refused bill gives its own message.
 * setUpProject runs before each test, so project, suppliers, publish bill and negotiation are new
 * every time; decision, myTender and statistic build or read bills tied to them.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidDecisionOperationServicePluginTest extends OpTestSupport {

    private static final String DECISION = "bid_decision";

    private DynamicObject project;
    private DynamicObject s1;
    private DynamicObject s2;
    /**
     * The negotiation bill stored in status C with the test user as auditor; decision submit and
     * unsubmit change its status.
     */
    private DynamicObject bustalk;

    /** A project negotiated and then decided, its published bid and its first negotiation audited. */
    @BeforeEach
    void setUpProject() {
        project = saved("bid_project", "name", "P1", "entitytypeid", "bid_project", "bidbustalk", true, "biddecision", true);
        s1 = saved("bd_supplier", "name", "S1");
        s2 = saved("bd_supplier", "name", "S2");
        saved("bid_bidpublish", "bidproject", project, "billstatus", "P");
        bustalk = saved("bid_bustalk", "bidproject", project, "billstatus", "C", "auditor", user);
    }

    /** A stored decision recommending S1 over S2 in section L1. */
    private DynamicObject decision(String status) {
        // The status is set by the caller, so the same helper serves draft, submitted and audited
        // decisions.
        DynamicObject decision = bill(DECISION, "bidproject", project, "billstatus", status);
        DynamicObject section = row(decision, "bidsection", "sectionname", "L1");
        row(section, "supplierentry", "supplier", s1, "isrecommended", true);
        row(section, "supplierentry", "supplier", s2, "isrecommended", false);
        return store(decision);
    }

    /**
     * Stores a tender for one supplier whose status appears both on the header and on its one L1
     * entry, since audit and unaudit update both.
     */
    private DynamicObject myTender(DynamicObject supplier, String status) {
        DynamicObject tender = bill("ten_mytender", "bidproject", project, "supplier", supplier, "tenderstatus", status);
        row(tender, "entry", "sectionname", "L1", "sectionstatus", status);
        return store(tender);
    }

    /**
     * Returns null when the supplier has no statistic row, so a test can assert that none was
     * created.
     */
    private DynamicObject statistic(DynamicObject supplier) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bid_supplierstatistic", "recommendnums,abandonnums",
                new QFilter[] {new QFilter("supplier", "=", supplier.getPkValue())});
        return rows.length == 0 ? null : rows[0];
    }

    @Test
    void saveReopensTheDraftAndTurnsRatesIntoFractions() {
        DynamicObject decision = decision("D");
        decision.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                .set("finaltaxrate", new BigDecimal("13"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("form", "edit");
        OperationResult result = OperationServiceHelper.executeOperate("save", DECISION, new DynamicObject[] {decision}, option);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject saved = stored(DECISION, decision);
        assertEquals("A", saved.getString("billstatus"));
        assertEquals(0, new BigDecimal("0.13").compareTo(saved.getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0).getBigDecimal("finaltaxrate")));
    }

    @Test
    void submitCompletesTheNegotiationAndUnsubmitReopensIt() {
        DynamicObject decision = decision("A");
        OperationResult result = run("submit", DECISION, decision);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject talk = stored("bid_bustalk", bustalk);
        assertEquals("F", talk.getString("billstatus"));
        // Submit sets the negotiation to F and stamps completetime; the project's step becomes
        // ",BidDecision,".
        assertTrue(talk.getDate("completetime") != null);
        assertEquals(",BidDecision,", stored("bid_project", project).getString("currentstep"));

        assertTrue(run("unsubmit", DECISION, stored(DECISION, decision)).isSuccess());
        assertEquals("C", stored("bid_bustalk", bustalk).getString("billstatus"));
        // Unsubmit returns the negotiation to C and adds BidBustalk in front:
        // ",BidBustalk,BidDecision,".
        assertEquals(",BidBustalk,BidDecision,", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void auditMarksTheTendersAndCountsAndUnauditUndoesIt() {
        DynamicObject t1 = myTender(s1, "TENDERED");
        DynamicObject t2 = myTender(s2, "TENDERED");
        DynamicObject s3 = saved("bd_supplier", "name", "S3");
        DynamicObject t3 = myTender(s3, "UNTENDERED");
        // S3 has a statistic row with abandonnums 0 and an untendered row on a BUSSINESS opening
        // in status O, so audit counts one abandonment for it.
        saved("bid_supplierstatistic", "supplier", s3, "abandonnums", 0);
        DynamicObject open = bill("bid_bidopen", "bidproject", project, "billstatus", "O", "opentype", "BUSSINESS");
        row(row(open, "bidsection", "sectionname", "L1"), "supplierentry", "supplier", s3, "supplier_istender", false);
        store(open);
        DynamicObject decision = decision("B");

        OperationResult result = run("audit", DECISION, decision);
        assertTrue(result.isSuccess(), errors(result));
        // The recommended S1 gets DECIDED on header and entry and the other bidder S2 gets
        // UNDECIDED; S3, which never tendered, keeps UNTENDERED.
        assertEquals("DECIDED", stored("ten_mytender", t1).getString("tenderstatus"));
        assertEquals("DECIDED", stored("ten_mytender", t1).getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));
        assertEquals("UNDECIDED", stored("ten_mytender", t2).getString("tenderstatus"));
        assertEquals("UNTENDERED", stored("ten_mytender", t3).getString("tenderstatus"));
        // S1 gets a statistic row with recommendnums 1, S2 gets no row, and S3's abandonnums goes
        // from 0 to 1.
        assertEquals(1, statistic(s1).getInt("recommendnums"));
        assertNull(statistic(s2));
        assertEquals(1, statistic(s3).getInt("abandonnums"));

        assertTrue(run("unaudit", DECISION, stored(DECISION, decision)).isSuccess());
        // Unaudit sets both bidders back to INVITED on header and entry, leaves S3 as it was, and
        // keeps S1's statistic row with the count at 0.
        assertEquals("INVITED", stored("ten_mytender", t1).getString("tenderstatus"));
        assertEquals("INVITED", stored("ten_mytender", t2).getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));
        assertEquals("UNTENDERED", stored("ten_mytender", t3).getString("tenderstatus"));
        assertEquals(0, statistic(s1).getInt("recommendnums"));
        assertEquals(0, statistic(s3).getInt("abandonnums"));
    }

    @Test
    void deleteRemovesTheDecisionSupportRows() {
        saved("bid_decipurdetailshow", "bidproject", project, "sourceid", "1");
        DynamicObject decision = decision("A");
        assertTrue(run("delete", DECISION, decision).isSuccess());
        assertNull(stored(DECISION, decision));
        // No detail row is left at all, including the one seeded for the project.
        assertEquals(0, BusinessDataServiceHelper.load("bid_decipurdetailshow", "id", new QFilter[0]).length);
    }

    @Test
    void saveChecks() {
        // Each block stores one blocking bill, checks its message and deletes it by id, so the
        // next check sees only its own cause.
        DynamicObject invitation = saved("bid_supplierinvitation", "bidproject", project, "billstatus", "B");
        assertEquals("存在修订中状态的增补入围单，请先处理完成后，再进行后续业务操作。", errors(run("save", DECISION, decision("A"))));
        DeleteServiceHelper.delete("bid_supplierinvitation", new Object[] {invitation.getPkValue()});
        DynamicObject rebackbid = saved("bid_rebackbid", "bidproject", project, "billstatus", "A");
        assertEquals("存在未完成的重新回标，请先完成后在进行操作。", errors(run("save", DECISION, decision("A"))));
        DeleteServiceHelper.delete("bid_rebackbid", new Object[] {rebackbid.getPkValue()});
        // A negotiation with judge_num "1" in status B blocks save.
        DynamicObject talk = saved("bid_bustalk", "bidproject", project, "judge_num", "1", "billstatus", "B");
        assertEquals("存在未处理的商务谈判单，请处理完成后再进行此操作。", errors(run("save", DECISION, decision("A"))));
        DeleteServiceHelper.delete("bid_bustalk", new Object[] {talk.getPkValue()});
        saved("bid_biddocument_edit", "bidproject", project, "billstatus", "B");
        DynamicObject stale = decision("A");
        stale.set("modifytime", new Date());
        // The stored modifytime is now, while the copy passed in is set back to the epoch, so it
        // counts as out of date; together with the edit document in status B this gives two
        // messages.
        store(stale).set("modifytime", new Date(0));
        assertEquals("当前记录存在未审批的标书编制，不允许保存。\n你选择的数据已过期，请刷新页面再操作。", errors(run("save", DECISION, stale)));
    }

    @Test
    void submitChecks() {
        DynamicObject empty = decision("A");
        row(empty, "bidsection", "sectionname", "L2");
        empty.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                .set("isrecommended", false);
        project.set("enablemultisection", true);
        store(project);
        assertEquals("当前标段“L1”对应的供应商信息中“中标单位”不能为空。\n当前标段“L2”对应的供应商信息不能为空。",
                errors(run("submit", DECISION, empty)));
        DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "billstatus", new QFilter[0]);
        publish.set("billstatus", "C");
        store(publish);
        // Once the publish bill is moved to status C, submit is refused with the message about the
        // publish business.
        assertEquals("请先处理发标业务再提交。", errors(run("submit", DECISION, decision("A"))));
        saved("bid_bustalk", "bidproject", project, "judge_num", "2", "billstatus", "I");
        assertEquals("存在未处理的商务谈判单，请处理完成后再进行此操作。\n当前记录存在未完成审批的商务谈判，不允许提交。",
                errors(run("submit", DECISION, decision("A"))));
        project.set("bidbustalk", false);
        store(project);
        assertEquals("当前记录存在未完成审批的商务谈判，不允许提交。", errors(run("submit", DECISION, decision("A"))));
    }

    @Test
    void submitRefusedWhileTheBasePriceIsOpenAndUnauditOncePushedDownstream() {
        project.set("bidbottommake", true);
        store(project);
        saved("bid_bottom_make", "bidproject", project, "billstatus", "B");
        // With base-price making enabled, a bottom-make bill in status B refuses submit.
        assertEquals("存在进行中状态的标底编制单，请先处理完成后，再进行后续业务操作", errors(run("submit", DECISION, decision("A"))));
        DynamicObject pushed = decision("C");
        pushed.set("synxkflag", true);
        // The flags are set only in memory after storing, yet synxkflag true with datasource "1"
        // is enough to refuse unaudit.
        pushed.set("datasource", "1");
        assertEquals("当前招标项已生成下游单据，不允许反审核。", errors(run("unaudit", DECISION, pushed)));
    }

    @Test
    void recommendedQuantityOverTheProjectsIsRefused() {
        DynamicObject material = saved("bd_material", "number", "M1");
        project.set("bidtype", 1);
        row(row(project, "bidsection", "sectionname", "L1"), "projectentry", "materialid", material, "qty", 100,
                "materialdes", "steel");
        store(project);
        DynamicObject decision = decision("A");
        DynamicObject section = decision.getDynamicObjectCollection("bidsection").get(0);
        row(section, "supfinaldetail", "lpursupplier", s1, "lmaterialid", material, "lqty", new BigDecimal("40"), "lmaterialdes", "steel");
        row(section, "supfinaldetail", "lpursupplier", s1, "lmaterialid", material, "lqty", new BigDecimal("70"), "lmaterialdes", "steel");
        assertEquals("M1：的中标单位的产品数量之和不允许大于100。", errors(run("save", DECISION, store(decision))));
    }

    /** A stored decision of its own project, recommending S1. */
    private DynamicObject decisionOf(DynamicObject otherProject, String status) {
        // The decision is stored first under the shared project and stored again after moving it
        // to the other project.
        DynamicObject decision = decision(status);
        decision.set("bidproject", otherProject);
        return store(decision);
    }

    @Test
    void everyBillOfABatchIsCheckedForRevisionsAndNegotiations() {
        DynamicObject p2 = saved("bid_project", "name", "P2", "entitytypeid", "bid_project", "bidbustalk", true);
        DynamicObject p3 = saved("bid_project", "name", "P3", "entitytypeid", "bid_project", "bidbustalk", true);
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "B");
        saved("bid_bidpublish", "bidproject", p2, "billstatus", "A");
        // One message per bill: the invitation in status B blocks the first bill and P2's publish
        // bill in status A blocks the second.
        assertEquals("存在修订中状态的增补入围单，请先处理完成后，再进行后续业务操作。\n存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。",
                errors(run("save", DECISION, decision("A"), decisionOf(p2, "A"))));

        DeleteServiceHelper.delete("bid_supplierinvitation", new QFilter[0]);
        DeleteServiceHelper.delete("bid_bidpublish", new QFilter[] {new QFilter("bidproject", "=", p2.getPkValue())});
        // Second round: a pending rebackbid on P1, a P2 negotiation in status C with online
        // collaboration and an offer stop an hour ahead, and a P3 negotiation in status B; the
        // expected text has one message for each of the three bills.
        saved("bid_rebackbid", "bidproject", project, "billstatus", "A");
        saved("bid_bustalk", "bidproject", p2, "billstatus", "C", "openonlinesynergy", true,
                "offerstoptime", new Date(System.currentTimeMillis() + 3600_000L));
        saved("bid_bustalk", "bidproject", p3, "billstatus", "B");
        assertEquals("存在未完成的重新回标，请先完成后在进行操作。\n存在未处理的商务谈判单，请处理完成后再进行此操作。\n存在未处理的商务谈判单，请处理完成后再进行此操作。",
                errors(run("save", DECISION, decision("A"), decisionOf(p2, "A"), decisionOf(p3, "A"))));
    }

    @Test
    void everyPushedBillOfABatchIsRefusedUnaudit() {
        DynamicObject first = decision("C");
        DynamicObject second = decision("C");
        for (DynamicObject pushed : new DynamicObject[] {first, second}) {
            pushed.set("synxkflag", true);
            // Both bills in status C carry synxkflag true with datasource "2" in memory; each one
            // is refused, and the second still reads C afterwards.
            pushed.set("datasource", "2");
        }
        OperationResult result = run("unaudit", DECISION, first, second);
        assertEquals("当前招标项已生成下游单据，不允许反审核。\n当前招标项已生成下游单据，不允许反审核。", errors(result));
        assertEquals("C", stored(DECISION, second).getString("billstatus"));
    }
}
