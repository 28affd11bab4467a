/*
 * Tests the bid-opening bill's save, submit, audit, confirmopen, unaudit and delete operations,
 * plus the confirmpublish on a publish bill that produces split openings. setUpProject rebuilds
 * one project before each test, and bidOpen, published, half and readied build openings on it.
 * Each test calls run and then reads the effects back with stored, QueryServiceHelper or
 * BusinessDataServiceHelper. The checks cover status moves, data handed to later steps
 * (evaluation, online evaluation, decision, expert links, bottom prices), expert messages, and
 * that each bill of a batch is checked.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.opplugin.OpTestSupport;

class BidOpenOperationServicePlugInTest extends OpTestSupport {

    private static final String OPEN = "bid_bidopen";

    /**
     * These three fields are reassigned by setUpProject before each test, so a test's edits to
     * them do not reach the next one.
     */
    private DynamicObject project;
    private DynamicObject supplier;
    private DynamicObject expert;

    /** A union-opening project that has evaluation after the opening; the current user is its only opener. */
    @BeforeEach
    void setUpProject() {
        project = bill("bid_project", "name", "P1", "entitytypeid", "bid_project", "bidopen", true, "bidevaluation", true,
                "bidopentype", "UNIONOPEN", "bidmode", saved("bid_bidmode", "bidevaluation", true));
        // This member row with respbusiness 06 marks the current user as an opener; the test that
        // adds a second such row gets two openers.
        row(project, "memberentity", "user", user, "respbusiness", "06");
        DynamicObject section = row(project, "bidsection", "sectionname", "S1");
        // The material description steel is what submit later copies into the supplier detail.
        row(section, "projectentry", "purentrycontent", "10", "materialdes", "steel", "qty", new BigDecimal("5"));
        store(project);
        supplier = saved("bd_supplier", "name", "Sup1");
        // The expert's proficientname is the current user, so the online evaluation and the first
        // expert message go to that user.
        expert = saved("bid_proficient", "name", "E1", "proficientname", user);
    }

    /**
     * Builds an opening that callers either store or pass to save. It is of type MULTI in status
     * D, with one section S1 holding Sup1 at tax rate 13, and one expert with both evaluation
     * contents set. The tendered flag only decides whether Sup1 counts as having tendered.
     */
    private DynamicObject bidOpen(boolean tendered) {
        DynamicObject open = bill(OPEN, "entitytypeid", OPEN, "bidproject", project, "opentype", "MULTI", "supplierinvitationid", "0",
                "evaluatedmethod", "1", "isonlineeval", true, "billstatus", "D");
        DynamicObject section = row(open, "bidsection", "sectionname", "S1");
        row(section, "supplierentry", "supplier", supplier, "supplier_istender", tendered, "supplier_taxrate", new BigDecimal("13"));
        row(open, "bidopen_proficient", "proficient", expert, "proficient_technical", true, "proficient_commercial", true);
        return open;
    }

    @Test
    void saveSubmitAndConfirmOpenMoveTheProjectToEvaluation() {
        DynamicObject open = bidOpen(true);
        assertTrue(run("save", OPEN, open).isSuccess());
        DynamicObject saved = stored(OPEN, open);
        assertEquals("A", saved.getString("billstatus"));
        // Save turns the rate 13 into 0.13. compareTo is used because BigDecimal.equals also
        // compares scale, so 0.13 and 0.1300 are not equal but compare as 0.
        assertEquals(0, new BigDecimal("0.13").compareTo(saved.getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0).getBigDecimal("supplier_taxrate")));
        OperationResult submit = run("submit", OPEN, saved);
        assertTrue(submit.isSuccess(), () -> errors(submit));
        DynamicObject submitted = stored(OPEN, open);
        assertEquals("B", submitted.getString("billstatus"));
        // Submit fills supplierdetail from the project's entry and the section's supplier: steel
        // as the material and Sup1 as pursupplier.
        DynamicObject section = submitted.getDynamicObjectCollection("bidsection").get(0);
        DynamicObject detail = section.getDynamicObjectCollection("supplierdetail").get(0);
        assertEquals("steel", detail.getString("materialdes"));
        assertEquals(supplier.getPkValue(), detail.getDynamicObject("pursupplier").getPkValue());

        // The current user is the only opener, so one confirm opens the bill fully and creates the
        // evaluation, the expert link and the online evaluation.
        OperationResult result = run("confirmopen", OPEN, submitted);
        assertTrue(result.isSuccess(), () -> errors(result));
        DynamicObject opened = stored(OPEN, open);
        assertEquals("O", opened.getString("billstatus"));
        assertEquals("tester:已开标", opened.getString("openstatus"));
        assertNotNull(opened.getDate("realbidopendate"));
        DynamicObject evaluation = QueryServiceHelper.queryOne("bid_bidevaluation", "billstatus,evaltype,bidopenid,evaluatedmethod",
                new QFilter("bidproject", "=", project.getPkValue()).toArray());
        assertEquals("D", evaluation.getString("billstatus"));
        assertEquals("MULTI", evaluation.getString("evaltype"));
        assertEquals(open.getPkValue(), evaluation.get("bidopenid"));
        assertEquals("1", evaluation.getString("evaluatedmethod"));
        // Because evaluation is on, the project's current step becomes BidEvaluation, stored
        // wrapped in commas.
        assertEquals(",BidEvaluation,", stored("bid_project", project).getString("currentstep"));
        assertTrue(QueryServiceHelper.exists("bid_proficientpro", new QFilter[] {
                new QFilter("proficient", "=", expert.getPkValue()), new QFilter("bidproject", "=", project.getPkValue()) }));
        DynamicObject online = QueryServiceHelper.queryOne("bid_onlinebideval", "bidevaluator,evaltype,billstatus",
                new QFilter("bidopenid", "=", open.getPkValue()).toArray());
        assertEquals(expert.getPkValue(), online.get("bidevaluator"));
        assertEquals("MULTI", online.getString("evaltype"));
        // The online evaluation made by confirmopen must also pass its own save operation.
        DynamicObject madeOnline = BusinessDataServiceHelper.loadSingle("bid_onlinebideval", "id",
                new QFilter("bidopenid", "=", open.getPkValue()).toArray());
        assertTrue(run("save", "bid_onlinebideval", madeOnline).isSuccess());
    }

    /** The confirm of a publish of section S1 with the suppliers, which makes the openings. */
    private void published(DynamicObject... suppliers) {
        // The opening type is copied from the project, so a split type set by a test goes with the
        // publish.
        DynamicObject publish = bill("bid_bidpublish", "bidproject", project, "billstatus", "C", "sourcepublish", 0L,
                "bidopentype", project.getString("bidopentype"));
        DynamicObject section = row(publish, "bidsection", "sectionname", "S1");
        for (DynamicObject s : suppliers) {
            row(section, "supplierentry", "supplier", s);
        }
        assertTrue(run("confirmpublish", "bid_bidpublish", store(publish)).isSuccess());
    }

    private DynamicObject half(String openType) {
        // Finds the project's opening of the given opentype; the split test expects confirmpublish
        // to have made one for each half.
        return BusinessDataServiceHelper.loadSingle(OPEN, "id", new QFilter[] { new QFilter("bidproject", "=", project.getPkValue()),
                new QFilter("opentype", "=", openType) });
    }

    /** The opening as its opener readies it: the expert set, then saved, submitted and audited. */
    private DynamicObject readied(DynamicObject open) {
        row(open, "bidopen_proficient", "proficient", expert, "proficient_technical", true, "proficient_commercial", true);
        for (String op : new String[] { "save", "submit", "audit" }) {
            // Save gets the in-memory bill because the expert row just added exists only there.
            // Submit and audit then work on the copy read back after the step before.
            OperationResult result = run(op, OPEN, "save".equals(op) ? open : stored(OPEN, open));
            // The operation name is put before the errors so a failing step can be told apart.
            assertTrue(result.isSuccess(), () -> op + errors(result));
        }
        return stored(OPEN, open);
    }

    /** A split opening goes on to the decision after its second half; each half hands its bottom prices to the other. */
    @ParameterizedTest
    @CsvSource({ "TECHBUSINESS, TECHNICAL, BUSSINESS", "BUSSINESSTECH, BUSSINESS, TECHNICAL" })
    void aSplitOpeningMovesOnAfterItsSecondHalf(String selectType, String firstType, String secondType) {
        // Evaluation is switched off and decision on, both on the project and through a new bid
        // mode, so the step after opening is the decision.
        project.set("bidopentype", selectType);
        project.set("bidevaluation", false);
        project.set("biddecision", true);
        project.set("bidmode", saved("bid_bidmode", "bidevaluation", false));
        store(project);
        // Two suppliers are published, but only Sup1 in the first half is then marked as tendered.
        published(supplier, saved("bd_supplier", "name", "Sup2"));
        DynamicObject first = half(firstType);
        DynamicObject second = half(secondType);
        first.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                .set("supplier_istender", true);
        // The first half gets evaluation method 2 and a bottom price of 100 in section S1; both
        // are expected to show up on the second half.
        first.set("evaluatedmethod", "2");
        row(row(first, "bottomsection", "botsectionname", "S1"), "bottomentry", "finalauditamount", new BigDecimal("100"));
        QFilter[] decision = new QFilter("bidproject", "=", project.getPkValue()).toArray();

        OperationResult half = run("confirmopen", OPEN, readied(first));
        assertTrue(half.isSuccess(), () -> errors(half));
        assertEquals("O", stored(OPEN, first).getString("billstatus"));
        // With only one half confirmed, no decision exists yet.
        assertFalse(QueryServiceHelper.exists("bid_decision", decision));
        DynamicObject paired = stored(OPEN, second);
        assertEquals("2", paired.getString("evaluatedmethod"));
        List<DynamicObject> suppliers = paired.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry");
        // Sup2 never tendered, so the paired half keeps one of the two published supplier rows,
        // and that row is marked as tendered.
        assertEquals(1, suppliers.size());
        assertTrue(suppliers.get(0).getBoolean("supplier_istender"));
        assertEquals(0, new BigDecimal("100").compareTo(paired.getBigDecimal("baseprice")));

        OperationResult result = run("confirmopen", OPEN, readied(paired));
        assertTrue(result.isSuccess(), () -> errors(result));
        assertEquals("O", stored(OPEN, second).getString("billstatus"));
        // Only confirming the second half creates the decision and moves the current step, and
        // after it the first half's base price is also 100.
        assertTrue(QueryServiceHelper.exists("bid_decision", decision));
        assertEquals(",BidDecision,", stored("bid_project", project).getString("currentstep"));
        assertEquals(0, new BigDecimal("100").compareTo(stored(OPEN, first).getBigDecimal("baseprice")));
    }

    @Test
    void confirmOpenTellsTheExpertsOnlyWithTheMessageParameterAndAChannel() {
        DynamicObject open = bidOpen(true);
        DynamicObject other = saved("bos_user", "name", "other");
        row(open, "bidopen_proficient", "proficient", saved("bid_proficient", "name", "E2", "proficientname", other));
        // Stored straight in status C so confirmopen can run without save, submit and audit first.
        open.set("billstatus", "C");
        store(open);
        // With no message template and no message parameter, confirmopen succeeds but sends no
        // expert message.
        assertTrue(run("confirmopen", OPEN, stored(OPEN, open)).isSuccess());
        assertTrue(expertMessages().isEmpty());

        // A template for scene comfiropenToExperter on this entity with notify type message, plus
        // the bid parameter msg set to true, enable the messages for the second confirm.
        saved("msg_template", "tplscene", "comfiropenToExperter", "msgentity", OPEN, "notifytype", "message");
        SystemParamServiceHelper.setSystemParameter("bid", "msg", true);
        OperationResult result = run("confirmopen", OPEN, stored(OPEN, open));
        assertTrue(result.isSuccess(), () -> errors(result));
        List<MessageInfo> messages = expertMessages();
        // One message is sent per expert row, in row order: first to the current user (E1), then
        // to the other user (E2). Each message goes to that single user.
        assertEquals(2, messages.size());
        assertEquals(List.of(user.getPkValue()), messages.get(0).getUserIds());
        assertEquals(List.of(other.getPkValue()), messages.get(1).getUserIds());
        assertTrue(messages.get(0).getContentUrl().contains("?formId=bid_onlinebideval&pkId="));
    }

    /**
     * Keeps only the sent messages of the expert-notice scene, so other messages sent during the
     * test are not counted.
     */
    private static List<MessageInfo> expertMessages() {
        return MessageCenterServiceHelper.getSentMessages().stream()
                .filter(m -> "comfiropenToExperter".equals(m.getTplScene())).toList();
    }

    @Test
    void anOpenerWhoHasNotConfirmedLeavesTheBillPartlyOpened() {
        DynamicObject other = saved("bos_user", "name", "other");
        // A second member with respbusiness 06 adds a second opener; only the current user
        // confirms below.
        row(project, "memberentity", "user", other, "respbusiness", "06");
        store(project);
        DynamicObject open = bidOpen(true);
        open.set("billstatus", "C");
        store(open);
        assertTrue(run("confirmopen", OPEN, stored(OPEN, open)).isSuccess());
        DynamicObject partly = stored(OPEN, open);
        // With one of two openers confirmed the status is P. The open status lists each opener
        // with their own mark, and no evaluation is made.
        assertEquals("P", partly.getString("billstatus"));
        assertEquals("tester:已开标,other:未开标", partly.getString("openstatus"));
        assertFalse(QueryServiceHelper.exists("bid_bidevaluation", new QFilter("bidproject", "=", project.getPkValue()).toArray()));
    }

    @Test
    void submitChecks() {
        DynamicObject open = bidOpen(true);
        // Clearing both contents and adding an empty section S2 sets up two errors that one submit
        // must report together.
        open.getDynamicObjectCollection("bidopen_proficient").get(0).set("proficient_technical", false);
        open.getDynamicObjectCollection("bidopen_proficient").get(0).set("proficient_commercial", false);
        row(open, "bidsection", "sectionname", "S2");
        store(open);
        // An unapproved document-edit bill in status B on the project refuses the submit. It is
        // deleted before the next attempt.
        saved("bid_biddocument_edit", "bidproject", project, "billstatus", "B");
        assertTrue(errors(run("submit", OPEN, stored(OPEN, open))).contains("当前记录存在未审批的标书编制，不允许提交。"));

        DeleteServiceHelper.delete("bid_biddocument_edit", new QFilter("bidproject", "=", project.getPkValue()).toArray());
        String messages = errors(run("submit", OPEN, stored(OPEN, open)));
        assertTrue(messages.contains("当前记录存在标段供应商为空，不允许提交。"), messages);
        assertTrue(messages.contains("存在未设置评标内容的专家分录，不允许提交。"), messages);

        saved("bid_rebackbid", "bidproject", project, "type", "MULTI", "billstatus", "A");
        // The empty section is removed and technical content set again on the in-memory bill. That
        // bill goes to submit directly, so these edits are what gets checked, and the reback bill
        // of type MULTI in status A refuses it.
        open.getDynamicObjectCollection("bidsection").remove(1);
        open.getDynamicObjectCollection("bidopen_proficient").get(0).set("proficient_technical", true);
        assertTrue(errors(run("submit", OPEN, open)).contains("存在未完成的重新回标单，不允许操作。"));
    }

    @Test
    void unauditIsRefusedOnceOpenedAndOtherwiseRemovesTheUnstartedNextStep() {
        DynamicObject open = bidOpen(true);
        open.set("billstatus", "O");
        store(open);
        // In status O, unaudit is refused.
        assertTrue(errors(run("unaudit", OPEN, stored(OPEN, open))).contains("已确认开标，不允许反审核。"));

        open.set("billstatus", "C");
        // lbidopentime is one second after the epoch; unaudit writes it to the project's
        // bidopentime, which reads back as 1000 ms.
        open.set("lbidopentime", new Date(1000L));
        store(open);
        // Unaudit deletes the evaluation and the online evaluation in status D, and sets the Q&A
        // bill from status F to Q.
        saved("bid_bidevaluation", "bidproject", project, "billstatus", "D");
        saved("bid_onlinebideval", "bidproject", project, "billstatus", "D");
        saved("bid_answerquestion", "bidproject", project, "billstatus", "F");
        OperationResult result = run("unaudit", OPEN, stored(OPEN, open));
        assertTrue(result.isSuccess(), () -> errors(result));
        assertFalse(QueryServiceHelper.exists("bid_bidevaluation", new QFilter("bidproject", "=", project.getPkValue()).toArray()));
        assertFalse(QueryServiceHelper.exists("bid_onlinebideval", new QFilter("bidproject", "=", project.getPkValue()).toArray()));
        assertEquals("Q", QueryServiceHelper.queryOne("bid_answerquestion", "billstatus",
                new QFilter("bidproject", "=", project.getPkValue()).toArray()).getString("billstatus"));
        assertEquals(1000L, stored("bid_project", project).getDate("bidopentime").getTime());
        // the opening follows the Q&A step, so the reopened Q&A becomes the current step again
        assertEquals(",BidAnswerQuestion,", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void deleteRemovesTheDarkRecordsAndMakesAFreshBill() {
        // Here Sup1 has not tendered, and the dark record points at the opening by its primary
        // key.
        DynamicObject open = store(bidOpen(false));
        saved("bid_biddark", "bidopen", open.getPkValue());
        assertTrue(run("delete", OPEN, stored(OPEN, open)).isSuccess());
        assertNull(stored(OPEN, open));
        assertFalse(QueryServiceHelper.exists("bid_biddark", new QFilter("bidopen", "=", open.getPkValue()).toArray()));
        // After the delete, exactly one opening remains for the project: a new one in status D.
        DynamicObject[] fresh = BusinessDataServiceHelper.load(OPEN, "billstatus", new QFilter("bidproject", "=", project.getPkValue()).toArray());
        assertEquals(1, fresh.length);
        assertEquals("D", fresh[0].getString("billstatus"));

        DynamicObject backBid = bidOpen(true);
        // A supplier row from a back bid makes delete refused for a bill in status A.
        backBid.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                .set("supplier_isfrombackbid", true);
        backBid.set("billstatus", "A");
        store(backBid);
        assertTrue(errors(run("delete", OPEN, stored(OPEN, backBid))).contains("存在供应商回标记录不允许删除。"));
    }

    /** A supplier row whose supplier cannot be read leaves the rates of the batch to be converted. */
    @Test
    void saveGoesOnPastASupplierRowThatCannotBeRead() {
        DynamicObject odd = bidOpen(true);
        // The supplier field gets a plain string instead of a supplier object, which is the row
        // that cannot be read.
        row(odd.getDynamicObjectCollection("bidsection").get(0), "supplierentry", "supplier", "Sup1");
        DynamicObject open = bidOpen(true);
        // Both bills are saved in one batch, and the readable one must still have its rate
        // converted from 13 to 0.13.
        OperationResult result = run("save", OPEN, odd, open);
        assertTrue(result.isSuccess(), () -> errors(result));
        assertEquals(0, new BigDecimal("0.13").compareTo(stored(OPEN, open).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0).getBigDecimal("supplier_taxrate")));
    }

    /** Every bill of a batch is checked, not only the first refused one. */
    @Test
    void eachBillOfABatchIsChecked() {
        DynamicObject[] opens = { bidOpen(true), bidOpen(true) };
        // Each stage runs a two-bill batch against one blocking record and asserts only on the
        // second bill: it stays A after submit, stays C after confirmopen and still exists after
        // delete.
        assertTrue(run("save", OPEN, opens).isSuccess());
        DynamicObject document = saved("bid_biddocument_edit", "bidproject", project, "billstatus", "B");
        run("submit", OPEN, stored(OPEN, opens[0]), stored(OPEN, opens[1]));
        assertEquals("A", stored(OPEN, opens[1]).getString("billstatus"));
        DeleteServiceHelper.delete("bid_biddocument_edit", new QFilter("id", "=", document.getPkValue()).toArray());

        // A pay list for the project with status 1 blocks confirmopen. It is deleted afterwards,
        // so the delete stage is blocked only by the back-bid rows.
        DynamicObject pay = saved("bid_pay_list", "bidproject", project, "status", "1");
        for (DynamicObject open : opens) {
            open.set("billstatus", "C");
            store(open);
        }
        run("confirmopen", OPEN, stored(OPEN, opens[0]), stored(OPEN, opens[1]));
        assertEquals("C", stored(OPEN, opens[1]).getString("billstatus"));
        DeleteServiceHelper.delete("bid_pay_list", new QFilter("id", "=", pay.getPkValue()).toArray());

        for (DynamicObject open : opens) {
            open.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                    .set("supplier_isfrombackbid", true);
            open.set("billstatus", "A");
            store(open);
        }
        run("delete", OPEN, stored(OPEN, opens[0]), stored(OPEN, opens[1]));
        assertNotNull(stored(OPEN, opens[1]));
    }
}
