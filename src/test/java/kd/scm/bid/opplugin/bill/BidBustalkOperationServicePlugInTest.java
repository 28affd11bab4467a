/*
 * Checks the negotiation bill for a project whose question and negotiation steps are both enabled.
 * Save turns tax-rate percentages into fractions, and submit closes the answer bill and moves the
 * project's current step. Audit carries prices and suppliers into the decision bill and the
 * price-detail rows, and unaudit removes the row that audit added. The refusals cover eliminated
 * suppliers, unaudited invitations and publish bills, one bill at a time and in batches.
 * setUpProject runs before each test, so every test starts from a new project, supplier and
 * publish bill in status P. The bustalk helper builds and stores bills on that project, and
 * runFrom adds a form option to the run.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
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

class BidBustalkOperationServicePlugInTest extends OpTestSupport {

    private static final String BUSTALK = "bid_bustalk";

    /**
     * Reassigned before each test; every negotiation bill and supplier row built here refers to
     * them.
     */
    private DynamicObject project;
    private DynamicObject supplier;

    /** A project whose step after the questions is the negotiation, with its published bid. */
    @BeforeEach
    void setUpProject() {
        project = saved("bid_project", "name", "P1", "bidanswerquestion", true, "bidbustalk", true);
        supplier = saved("bd_supplier", "name", "S1");
        // The published bid in status P is the baseline; tests that need the publish check to fail
        // change its status, delete it or add a second one.
        saved("bid_bidpublish", "bidproject", project, "billstatus", "P");
    }

    private DynamicObject bustalk(String... sections) {
        // The bill carries its own entitytypeid, which one test switches to the rebm type, and a
        // currency with amtprecision 4.
        DynamicObject bustalk = bill(BUSTALK, "bidproject", project, "entitytypeid", BUSTALK, "billstatus", "A", "currency", saved("bd_currency", "amtprecision", 4));
        // Adds one section per name, each with one row for the shared supplier at new price 180
        // and tax rate 13; with no names the bill has no sections.
        for (String section : sections) {
            row(row(bustalk, "bidsection", "sectionname", section), "supplierentry", "supplier", supplier,
                    "new_price", new BigDecimal("180"), "taxrate", new BigDecimal("13"));
        }
        // Returns the bill already stored, so every operation runs on a persisted bill.
        return store(bustalk);
    }

    /**
     * Runs the operation with the option variable form set to the given value; the list-origin
     * tests use it with "List".
     */
    private static OperationResult runFrom(String form, String opKey, DynamicObject bill) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("form", form);
        return OperationServiceHelper.executeOperate(opKey, BUSTALK, new DynamicObject[] {bill}, option);
    }

    /**
     * Reads the tax rate of the first supplier row in the first section, which every bill built
     * here has.
     */
    private static BigDecimal taxRate(DynamicObject bustalk) {
        return bustalk.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                .getBigDecimal("taxrate");
    }

    @Test
    void saveTurnsPercentagesIntoFractionsUnlessFromTheList() {
        DynamicObject bustalk = bustalk("L1");
        assertTrue(run("save", BUSTALK, bustalk).isSuccess());
        // Save turns 13 into 0.13, dividing by 100.
        assertEquals(0, new BigDecimal("0.13").compareTo(taxRate(stored(BUSTALK, bustalk))));
        assertTrue(runFrom("List", "save", stored(BUSTALK, bustalk)).isSuccess());
        // Saving again with form List leaves 0.13 unchanged; a second division would have made it
        // 0.0013.
        assertEquals(0, new BigDecimal("0.13").compareTo(taxRate(stored(BUSTALK, bustalk))));
    }

    @Test
    void submitClosesTheQuestionsAndMovesTheStep() {
        DynamicObject answer = saved("bid_answerquestion", "bidproject", project, "billstatus", "Q");
        // A record bill in status C, and is_again_bidding set to "1" before submit, which submit
        // resets to "0".
        saved("bid_answerquestion_reco", "bidproject", project, "billstatus", "C");
        DynamicObject bustalk = bustalk("L1");
        bustalk.set("is_again_bidding", "1");
        OperationResult result = run("submit", BUSTALK, bustalk);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("F", stored("bid_answerquestion", answer).getString("billstatus"));
        // The project's currentstep becomes the step name wrapped in commas.
        assertEquals(",BidBustalk,", stored("bid_project", project).getString("currentstep"));
        DynamicObject submitted = stored(BUSTALK, bustalk);
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals("0", submitted.getString("is_again_bidding"));
    }

    @Test
    void auditCarriesPricesAndSuppliersToTheDecision() {
        DynamicObject decision = saved("bid_decision", "bidproject", project, "billstatus", "D");
        // A detail row for L1 and S1 at 200 including tax; auditing at price 180 gives a decline
        // of (200 − 180) / 200 = 10%, shown with two decimals as "10.00% ↓".
        saved("bid_decipurdetailshow", "bidproject", project, "sectionname", "L1", "supplier", supplier,
                "inclutaxamount", new BigDecimal("200"), "datetimefield", new Date(0));
        DynamicObject bustalk = bustalk("L1");
        OperationResult result = runFrom("List", "audit", bustalk);
        assertTrue(result.isSuccess(), errors(result));

        DynamicObject decisionSection = stored("bid_decision", decision).getDynamicObjectCollection("bidsection").get(0);
        assertEquals("L1", decisionSection.getString("sectionname"));
        DynamicObject decisionSupplier = decisionSection.getDynamicObjectCollection("supplierentry").get(0);
        assertEquals(supplier.getPkValue(), decisionSupplier.getDynamicObject("supplier").getPkValue());
        assertEquals(0, new BigDecimal("180").compareTo(decisionSupplier.getBigDecimal("finalprice")));

        // Audit writes its own detail row keyed by the negotiation's id, beside the row seeded
        // above.
        DynamicObject show = BusinessDataServiceHelper.loadSingle("bid_decipurdetailshow", "decline_dec",
                new QFilter[] {new QFilter("sourceid", "=", bustalk.getPkValue().toString())});
        assertEquals("10.00% ↓", show.getString("decline_dec"));
        assertEquals(user.getPkValue(), stored(BUSTALK, bustalk).getDynamicObject("auditor").getPkValue());

        assertTrue(runFrom("List", "unaudit", stored(BUSTALK, bustalk)).isSuccess());
        // After unaudit one detail row is left in all, so the row that audit added is gone.
        assertEquals(1, BusinessDataServiceHelper.load("bid_decipurdetailshow", "id", new QFilter[0]).length);
    }

    @Test
    void submitChecksTheQuestionsAndThePublishBill() {
        // Three causes at once: a record bill in status B, an answer deadline an hour ahead and a
        // publish bill in status C; the expected text lists all three messages, one per line, in
        // that order.
        saved("bid_answerquestion_reco", "bidproject", project, "billstatus", "B");
        DynamicObject stored = stored("bid_project", project);
        stored.set("answerquestiontime", new Date(System.currentTimeMillis() + 3600_000));
        store(stored);
        DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "billstatus", new QFilter[0]);
        publish.set("billstatus", "C");
        store(publish);
        assertEquals("“答疑截止时间”尚未截止，不允许提交。\n存在未审批的答疑信息，不允许提交。\n请先处理发标业务再提交。",
                errors(run("submit", BUSTALK, bustalk("L1"))));

        // All three causes are removed, leaving only the online-collaboration case, which fails
        // with a single message when no publish bill exists.
        DeleteServiceHelper.delete("bid_bidpublish", new QFilter[0]);
        DeleteServiceHelper.delete("bid_answerquestion_reco", new QFilter[0]);
        // The deadline is restored from the in-memory project, which never received the later
        // time.
        stored.set("answerquestiontime", project.get("answerquestiontime"));
        store(stored);
        DynamicObject online = bustalk("L1");
        online.set("openonlinesynergy", true);
        assertEquals("不存在发标单，不允许发起线上协同。", errors(run("submit", BUSTALK, online)));
    }

    @Test
    void supplierEliminatedAtTheOpeningIsRefused() {
        DynamicObject open = bill("bid_bidopen", "bidproject", project, "billstatus", "O", "entitytypeid", "bid_bidopen");
        // An opening bill in status O marks the supplier invalid in section L1 only.
        row(row(open, "bidsection", "sectionname", "L1"), "supplierentry", "supplier", supplier, "supplier_isinvalid", true);
        store(open);
        assertEquals("【S1】已在开标准备时被淘汰，请撤销流程。", errors(run("audit", BUSTALK, bustalk("L1"))));
        // With two sections only L1 matches the opening row, so the single message is prefixed
        // with that section's name; with one section, on audit, no prefix appears.
        assertEquals("L1中的【S1】已在开标准备时被淘汰，请撤销流程。", errors(run("submit", BUSTALK, bustalk("L1", "L2"))));
    }

    @Test
    void twoOpenInvitationsOrPublishBillsAreRefused() {
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
        // The second invitation, in status A, is the one that triggers the refusal about an
        // unaudited invitation.
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "A");
        assertEquals("存在未审核的增补入围单，不允许处理商务谈判业务。", errors(run("audit", BUSTALK, bustalk("L1"))));
        DeleteServiceHelper.delete("bid_supplierinvitation", new QFilter[0]);
        // A publish bill in status J next to the one in P triggers the revision-state message.
        saved("bid_bidpublish", "bidproject", project, "billstatus", "J");
        assertEquals("存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。", errors(run("audit", BUSTALK, bustalk("L1"))));
    }

    @Test
    void everyBillOfABatchIsCheckedForEliminatedSuppliersInvitationsAndPublishBills() {
        DynamicObject open = bill("bid_bidopen", "bidproject", project, "billstatus", "O", "entitytypeid", "bid_bidopen");
        row(row(open, "bidsection", "sectionname", "L1"), "supplierentry", "supplier", supplier, "supplier_isinvalid", true);
        store(open);
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "A");
        // A second project with publish bills in P and J but no opening or invitations; the second
        // bill of the batch is moved onto it.
        DynamicObject p2 = saved("bid_project", "name", "P2", "bidanswerquestion", true, "bidbustalk", true);
        saved("bid_bidpublish", "bidproject", p2, "billstatus", "P");
        saved("bid_bidpublish", "bidproject", p2, "billstatus", "J");
        DynamicObject second = bustalk("L1");
        second.set("bidproject", p2);
        // Bills one and three belong to P1, bill two to P2. The elimination message comes for
        // bills one and three before any other message. After that come the invitation message for
        // bill one, the publish message for bill two and the invitation message for bill three, so
        // each check covers the whole batch before the next one runs.
        assertEquals("【S1】已在开标准备时被淘汰，请撤销流程。\n【S1】已在开标准备时被淘汰，请撤销流程。\n"
                + "存在未审核的增补入围单，不允许处理商务谈判业务。\n存在修订中状态的发标单，请先处理完成后，再进行后续业务操作。\n"
                + "存在未审核的增补入围单，不允许处理商务谈判业务。",
                errors(run("audit", BUSTALK, bustalk("L1"), store(second), bustalk("L1"))));
    }

    @Test
    void submitOfARebmNegotiationChecksTheRebmPublishBill() {
        // Only the rebm publish bill is in status C; switching the negotiation to rebm_bustalk
        // makes submit check that bill instead of P1's bid_bidpublish in P.
        saved("rebm_bidpublish", "bidproject", project, "billstatus", "C");
        DynamicObject rebm = bustalk("L1");
        rebm.set("entitytypeid", "rebm_bustalk");
        assertEquals("请先处理发标业务再提交。", errors(run("submit", BUSTALK, store(rebm))));
    }
}
