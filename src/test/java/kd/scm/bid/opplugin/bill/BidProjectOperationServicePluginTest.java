/*
 * Exercises the bid project bill's save, submit, audit, unaudit, invalid and undoinvitation
 * operations through the support's run helper. It checks the project and the downstream bills tied
 * to it by their bidproject field. project() builds a project that passes every save and submit
 * check. Each test or parameterized case changes one thing and then reads the stored bills, the
 * currentstep marker and the messages the message-center helper recorded. The members u1 to u3 are
 * saved again before each test, so a project built in a test always points at that test's users.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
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
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;
import kd.scm.bid.opplugin.OpTestSupport;

class BidProjectOperationServicePluginTest extends OpTestSupport {

    static final String PROJECT = "bid_project";

    /**
     * Static so that the static project() builder and the static argument providers can reach
     * them. They are reassigned before each test, and the provider lambdas read them only when the
     * test calls accept, after that reset.
     */
    static DynamicObject u1, u2, u3;

    @BeforeEach
    void members() {
        u1 = saved("bos_user", "name", "u1");
        u2 = saved("bos_user", "name", "u2");
        u3 = saved("bos_user", "name", "u3");
    }

    /**
     * A project that passes the save and submit checks, with invitation, document, publish, opening,
     * evaluation, decision and clarification: u1 handles project and invitation, u2 document and
     * clarification, u3 the rest, payment and bottom price.
     */
    static DynamicObject project(String status) {
        // The step flags and the three member rows together give each business step a handler.
        // respbusiness is a comma list of step codes per member, and u1 is the only director.
        DynamicObject p = bill(PROJECT, "entitytypeid", PROJECT, "name", new OrmLocaleValue("P1"), "billno", "P-1",
                "billstatus", status, "enablemultisection", false, "entrustmentway", "01", "tenderfee", BigDecimal.ZERO,
                "chargingstage", "notstage", "bidopentype", "UNIONOPEN", "isseparatedoc", false, "bidbustalk", false,
                "bidanswerquestion", false, "bidbottommake", false);
        // All eight step flags start on; tests switch some off so that a later step becomes the
        // one that follows the audit.
        for (String step : new String[] { "bidproject", "supplierinvitation", "biddocument", "bidpublish", "bidopen",
                "bidevaluation", "biddecision", "clarificaiton" }) {
            p.set(step, true);
        }
        row(p, "memberentity", "user", u1, "respbusiness", "01,02", "isdirector", true);
        row(p, "memberentity", "user", u2, "respbusiness", "09,18", "isdirector", false);
        row(p, "memberentity", "user", u3, "respbusiness", "05,06,07,08,16,19", "isdirector", false);
        // The leader collection is fetched and the value discarded; one submit case adds a leader
        // row to it and expects a refusal.
        p.getDynamicObjectCollection("memberleaderentity");
        return p;
    }

    static DynamicObject[] bills(String entity, DynamicObject p) {
        // Selects every bill of the given entity whose bidproject equals p's primary key, so p
        // must already be stored; callers count the result or read its first bill.
        return BusinessDataServiceHelper.load(entity, "billstatus", new QFilter("bidproject", "=", p.getPkValue()).toArray());
    }

    static String status(String entity, DynamicObject obj) {
        return stored(entity, obj).getString("billstatus");
    }

    /** The receivers of the messages sent, by operation (for step notices, the step). */
    static Map<String, List<Long>> receivers() {
        // Keyed by each message's operation. When two messages share an operation, the merge keeps
        // the first one's receivers, so the second never shows in the map.
        return MessageCenterServiceHelper.getSentMessages().stream()
                .collect(Collectors.toMap(MessageInfo::getOperation, MessageInfo::getUserIds, (a, b) -> a));
    }

    /** The operation failed with each line of the message among its errors. */
    static void assertRefused(OperationResult result, String message) {
        assertFalse(result.isSuccess());
        // The expected text may hold several error lines. Each must appear somewhere in the error
        // text, in any order, and extra errors do not fail the check.
        for (String line : message.split("\n")) {
            assertTrue(errors(result).contains(line), errors(result));
        }
    }

    @Test
    void saveAndSubmitKeepTheProjectStepAndPublicBiddingDropsTheSuppliers() {
        DynamicObject p = project("A");
        p.set("entitytypeid", null); // a new bill of the form: its save stamps the type
        // One section L1 holding one detail row tied to a purchase project named PP1; the save
        // copies that name into purprojectset.
        row(row(p, "bidsection", "sectionname", "L1"), "projectentry", "purentryproject", saved("bid_purproject", "name", "PP1"));
        store(p);
        // The payment list exists before the save, so the test can see the save write into its
        // respbusiness the id of u3, the member given payment in the builder.
        DynamicObject payList = saved("bid_pay_list", "bidproject", p);
        DynamicObject tender = saved("ten_mytender", "bidproject", p);

        OperationResult result = run("save", PROJECT, stored(PROJECT, p));

        assertTrue(result.isSuccess(), errors(result));
        DynamicObject saved = stored(PROJECT, p);
        // The step marker is a comma-wrapped list; after the save it holds only the project step.
        assertEquals(",BidProject,", saved.getString("currentstep"));
        assertEquals("PP1", saved.getString("purprojectset"));
        assertEquals(u3.getPkValue().toString(), stored("bid_pay_list", payList).getString("respbusiness"));

        // A bid mode with this name is the case in which submit empties the roll-section supplier
        // rows added on the next line, as asserted below.
        saved.set("bidmode", saved("bid_bidmode", "name", "公开招标"));
        row(row(saved, "bidrollsection"), "supplierentry", "supplier", saved("bd_supplier", "name", "S1"));
        result = run("submit", PROJECT, saved);

        assertTrue(result.isSuccess(), errors(result));
        DynamicObject submitted = stored(PROJECT, p);
        assertEquals("B", submitted.getString("billstatus"));
        assertEquals(PROJECT, submitted.getString("entitytypeid"));
        assertTrue(submitted.getDynamicObjectCollection("bidrollsection").get(0).getDynamicObjectCollection("supplierentry").isEmpty());
        // Submit also moves the tender bill already linked to the project to biddingstatus B.
        assertEquals("B", stored("ten_mytender", tender).getString("biddingstatus"));
    }

    @Test
    void auditMakesTheNextStepBillsSavesTheStepsAndTellsTheirHandlers() {
        DynamicObject p = project("B");
        // Turning bottom-price making on adds bid_bottom_make to the bills the audit makes.
        p.set("bidbottommake", true);
        store(p);

        OperationResult result = run("audit", PROJECT, stored(PROJECT, p));

        assertTrue(result.isSuccess(), errors(result));
        // Each next-step bill is made exactly once, in status D. The publish step is on too but
        // gets no bill, as asserted a few lines below.
        for (String next : new String[] { "bid_supplierinvitation", "bid_biddocument_edit", "bid_clarificaiton", "bid_bottom_make" }) {
            DynamicObject[] made = bills(next, p);
            assertEquals(1, made.length, next);
            assertEquals("D", made[0].getString("billstatus"));
        }
        assertEquals("bid_supplierinvitation", bills("bid_supplierinvitation", p)[0].getString("entitytypeid"));
        assertEquals(false, bills("bid_biddocument_edit", p)[0].get("isseparatedoc"));
        assertEquals(0, bills("bid_bidpublish", p).length);
        // The marker lists the three steps that became current. The bottom-price bill is made but
        // is not listed.
        assertEquals(",SupplierInvitation,BidDocument,Clarificaiton,", stored(PROJECT, p).getString("currentstep"));
        // Each notice goes to that step's handler from the member rows: u1 for invitation, u2 for
        // document and clarification, u3 for bottom price. Map equality also proves that no other
        // operation was notified.
        assertEquals(Map.of("SupplierInvitation", List.of(u1.getPkValue()), "BidDocument", List.of(u2.getPkValue()),
                "Clarificaiton", List.of(u2.getPkValue()), "BidBottomMake", List.of(u3.getPkValue())), receivers());
    }

    @Test
    void unauditRemovesTheUnstartedNextStepBills() {
        DynamicObject p = project("B");
        p.set("bidbottommake", true);
        // store returns the stored bill, so the audit runs on what was just saved.
        run("audit", PROJECT, store(p));

        OperationResult result = run("unaudit", PROJECT, stored(PROJECT, p));

        assertTrue(result.isSuccess(), errors(result));
        assertEquals("A", status(PROJECT, p));
        // The unstarted next-step bills are deleted, not reset; the selection for each entity
        // comes back empty.
        for (String next : new String[] { "bid_supplierinvitation", "bid_biddocument_edit", "bid_clarificaiton", "bid_bottom_make" }) {
            assertEquals(0, bills(next, p).length, next);
        }
        // The marker falls back to the project step alone.
        assertEquals(",BidProject,", stored(PROJECT, p).getString("currentstep"));
    }

    /**
     * With answering first, the audit also makes the bill of the step after it (the opening, or with no
     * opening the decision), and unaudit takes both back and leaves the project step current.
     */
    @ParameterizedTest
    @ValueSource(booleans = { true, false })
    void answeringFirstMakesAndRemovesTheStepAfterIt(boolean opening) {
        DynamicObject p = project("B");
        // With these five off, answering follows the project. It is followed by opening when the
        // parameter is true; otherwise it is followed by decision, because evaluation is off as
        // well.
        for (String step : new String[] { "supplierinvitation", "biddocument", "bidpublish", "clarificaiton", "bidevaluation" }) {
            p.set(step, false);
        }
        p.set("bidanswerquestion", true);
        p.set("bidopen", opening);
        String after = opening ? "bid_bidopen" : "bid_decision";
        run("audit", PROJECT, store(p));

        assertEquals("D", bills("bid_answerquestion", p)[0].getString("billstatus"));
        assertEquals("D", bills(after, p)[0].getString("billstatus"));
        // Only the answering step is current. The bill of the step after it exists in D but is not
        // in the marker.
        assertEquals(",BidAnswerQuestion,", stored(PROJECT, p).getString("currentstep"));

        assertTrue(run("unaudit", PROJECT, stored(PROJECT, p)).isSuccess());
        assertEquals(0, bills("bid_answerquestion", p).length);
        assertEquals(0, bills(after, p).length);
        assertEquals(",BidProject,", stored(PROJECT, p).getString("currentstep"));
    }

    /** With the opening next (union opening, documents MULTI), the audit makes it with its open type and tells its openers. */
    @Test
    void auditWithTheOpeningNextMakesItWithItsOpenTypeAndTellsTheOpeners() {
        DynamicObject p = project("B");
        // With these four off, opening is the next step, using the UNIONOPEN open type the builder
        // set.
        for (String step : new String[] { "supplierinvitation", "biddocument", "bidpublish", "clarificaiton" }) {
            p.set(step, false);
        }
        // MULTI is the value expected on the opening bill's opentype below.
        p.set("doctype", "MULTI");

        OperationResult result = run("audit", PROJECT, store(p));

        assertTrue(result.isSuccess(), errors(result));
        assertEquals("MULTI", bills("bid_bidopen", p)[0].getString("opentype"));
        // u3 is the member whose step codes the builder gives the opening, so the BidOpen notice
        // goes to u3 alone.
        assertEquals(List.of(u3.getPkValue()), receivers().get("BidOpen"));
    }

    @Test
    void unauditIsRefusedOnceLaterBusinessHasStarted() {
        // Case one: the project is stored in B but was never audited, so there are no made bills
        // to take back.
        assertRefused(run("unaudit", PROJECT, store(project("B"))), "请先提交审核。");

        DynamicObject p = project("B");
        run("audit", PROJECT, store(p));
        DynamicObject invitation = bills("bid_supplierinvitation", p)[0];
        // Case two: an invitation bill moved to C counts as started business.
        invitation.set("billstatus", "C");
        store(invitation);
        assertRefused(run("unaudit", PROJECT, stored(PROJECT, p)), "当前记录已发生后续业务，不允许反审批。");

        p = project("B");
        run("audit", PROJECT, store(p));
        // Case three: any answering record tied to the project blocks unaudit, even though every
        // made bill is still in D.
        saved("bid_answerquestion_reco", "bidproject", p);
        assertRefused(run("unaudit", PROJECT, stored(PROJECT, p)), "当前记录存在答疑记录，不允许反审核。");

        p = project("B");
        p.set("bidbottommake", true);
        run("audit", PROJECT, store(p));
        DynamicObject bottomMake = bills("bid_bottom_make", p)[0];
        // Case four: the bottom-price bill moved to B counts as started as well.
        bottomMake.set("billstatus", "B");
        store(bottomMake);
        assertRefused(run("unaudit", PROJECT, stored(PROJECT, p)), "当前记录已发生后续业务，不允许反审批。");

        p = project("B");
        p.set("bidanswerquestion", true);
        p.set("supplierinvitation", false);
        p.set("biddocument", false);
        p.set("bidpublish", false);
        p.set("clarificaiton", false);
        run("audit", PROJECT, store(p));
        // Case five: with answering first, the audit also made an opening bill, and moving it to O
        // blocks unaudit.
        DynamicObject open = bills("bid_bidopen", p)[0];
        open.set("billstatus", "O");
        store(open);
        assertRefused(run("unaudit", PROJECT, stored(PROJECT, p)), "当前记录已发生后续业务，不允许反审批。");

        p = project("B");
        // Case six: a roll-section supplier row already marked SENT blocks unaudit of an otherwise
        // untouched audited project.
        row(row(p, "bidrollsection"), "supplierentry", "invitationstatus", "SENT");
        run("audit", PROJECT, store(p));
        assertRefused(run("unaudit", PROJECT, stored(PROJECT, p)), "当前招标立项已发送邀请函到供应商，不允许反审核");
    }

    @Test
    void invalidVoidsEveryLaterBillAndFailsTheTenders() {
        // Invalid needs an audited project in status C; the next test shows that status B is
        // refused.
        DynamicObject p = project("C");
        p.set("bidmode", saved("bid_bidmode", "name", "邀请招标"));
        store(p);
        DynamicObject supplier = saved("bd_supplier", "name", "S1");
        // The statistic records one invitation for S1, and the invalid brings it back to 0, as
        // asserted below.
        DynamicObject statistic = saved("bid_supplierstatistic", "supplier", supplier, "invitednums", 1);
        DynamicObject invitation = bill("bid_supplierinvitation", "bidproject", p, "billstatus", "C");
        row(row(invitation, "bidsection"), "supplierentry", "supplier", supplier, "isrecommend", true,
                "invitationstatus", "ACCEPTED", "invitationuser", u2);
        store(invitation);
        DynamicObject document = saved("bid_biddocument_edit", "bidproject", p, "billstatus", "B");
        DynamicObject letter = saved("bid_invitation", "bidproject", p, "status", "A");
        // The tender is INVITED so that the test can see invalid save that value as
        // statusbeforefailure when it sets FAILURE.
        DynamicObject tender = saved("ten_mytender", "bidproject", p, "tenderstatus", "INVITED");

        OperationResult result = run("invalid", PROJECT, stored(PROJECT, p));

        assertTrue(result.isSuccess(), errors(result));
        assertEquals("X", status(PROJECT, p));
        assertEquals("X", status("bid_supplierinvitation", invitation));
        assertEquals(0, stored("bid_supplierstatistic", statistic).getInt("invitednums"));
        assertEquals("X", status("bid_biddocument_edit", document));
        assertEquals("X", stored("bid_invitation", letter).getString("status"));
        assertEquals("2", stored("bid_invitation", letter).getString("enable"));
        assertEquals("FAILURE", stored("ten_mytender", tender).getString("tenderstatus"));
        assertEquals("INVITED", stored("ten_mytender", tender).getString("statusbeforefailure"));
        // Keyed by template scene. Collectors.toMap without a merge function throws on a repeated
        // key, so this also proves that each scene was sent only once.
        Map<String, Integer> told = MessageCenterServiceHelper.getSentMessages().stream()
                .collect(Collectors.toMap(MessageInfo::getTplScene, m -> m.getUserIds().size()));
        // One bid_invalid message with one receiver, and one member message sent to all three
        // project members.
        assertEquals(Map.of("bid_invalid", 1, "bid_invalid_mem", 3), told);
        // The first recorded message has only u2 as receiver; u2 is the invitationuser on the
        // invitation's supplier row.
        assertEquals(List.of(u2.getPkValue()), MessageCenterServiceHelper.getSentMessages().get(0).getUserIds());
    }

    @Test
    void invalidIsRefusedBeforeAuditAndAfterASignedOrSyncedDecision() {
        // A project in status B is refused before any downstream check.
        assertRefused(run("invalid", PROJECT, store(project("B"))), "只有已审批的数据才允许作废。");
        DynamicObject p = store(project("C"));
        // A decision in status PS blocks invalid.
        DynamicObject decision = saved("bid_decision", "bidproject", p, "billstatus", "PS");
        assertRefused(run("invalid", PROJECT, stored(PROJECT, p)), "下游单据存在已签约或部分签约的定标单，不允许作废。");
        // Setting synxkflag on the same decision brings up the sync message. assertRefused only
        // checks that this message is present, not that the signing message has gone.
        decision.set("synxkflag", true);
        store(decision);
        assertRefused(run("invalid", PROJECT, stored(PROJECT, p)), "当前招标项已生成星空采购订单，不允许进行作废操作。");
    }

    @Test
    void undoInvitationPutsTheSuppliersBackToUnsentAndDeletesTheLetters() {
        DynamicObject supplier = saved("bd_supplier", "name", "S1");
        DynamicObject p = project("C");
        // The same supplier is SENT both on the project's roll section and on the invitation bill.
        row(row(p, "bidrollsection"), "supplierentry", "supplier", supplier, "invitationstatus", "SENT");
        store(p);
        DynamicObject invitation = bill("bid_supplierinvitation", "bidproject", p);
        // isrecommend starts false; the undo sets it to true, as asserted below.
        row(row(invitation, "bidsection"), "supplierentry", "supplier", supplier, "invitationstatus", "SENT", "isrecommend", false);
        store(invitation);
        DynamicObject letter = bill("bid_invitation", "bidproject", p);
        row(letter, "supplierentry", "supplier", supplier);
        store(letter);

        OperationResult result = run("undoinvitation", PROJECT, stored(PROJECT, p));

        assertTrue(result.isSuccess(), errors(result));
        assertEquals("UNSEND", stored(PROJECT, p).getDynamicObjectCollection("bidrollsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0).getString("invitationstatus"));
        DynamicObject entry = stored("bid_supplierinvitation", invitation).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
        assertEquals("UNSEND", entry.getString("invitationstatus"));
        assertTrue(entry.getBoolean("isrecommend"));
        // stored gives null for the letter, so the undo deleted the letter rather than changing
        // it.
        assertNull(stored("bid_invitation", letter));
    }

    static Stream<Arguments> saveChecks() {
        // Each case breaks one save rule on an otherwise valid project. A name of one space counts
        // as empty. The member case leaves u1 with only one of its two step codes, so a step has
        // no handler. The last case stores another project named P1 first, so saving the new one
        // reports a duplicate name.
        return Stream.of(
                Arguments.of((Consumer<DynamicObject>) p -> p.set("name", new OrmLocaleValue(" ")), "“招标名称”不能为空。"),
                Arguments.of((Consumer<DynamicObject>) p -> p.set("billno", ""), "“招标编码”不能为空。"),
                Arguments.of((Consumer<DynamicObject>) p -> p.getDynamicObjectCollection("memberentity").clear(), "“招标小组成员”不能为空。"),
                Arguments.of((Consumer<DynamicObject>) p -> p.getDynamicObjectCollection("memberentity").get(0).set("respbusiness", "02"),
                        "招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。"),
                Arguments.of((Consumer<DynamicObject>) p -> store(project("C")), "“招标名称”字段值“P1”重复。"));
    }

    @ParameterizedTest
    @MethodSource("saveChecks")
    void saveChecks(Consumer<DynamicObject> change, String message) {
        // The project is not stored, so the save sees a new bill.
        DynamicObject p = project("A");
        change.accept(p);
        assertRefused(run("save", PROJECT, p), message);
    }

    static Stream<Arguments> submitChecks() {
        // Cases that need several changes use block lambdas. The offline-evaluation case expects
        // two error lines joined by a newline, which assertRefused checks one by one.
        return Stream.of(
                Arguments.of((Consumer<DynamicObject>) p -> p.set("entrustmentway", "03"), "“委托采购组织”不能为空。"),
                Arguments.of((Consumer<DynamicObject>) p -> {
                    // purmodel and bidtype set to 1 with no section row trips the empty-section
                    // check.
                    p.set("purmodel", "1");
                    p.set("bidtype", "1");
                }, "“标段”不能为空。"),
                Arguments.of((Consumer<DynamicObject>) p -> detail(p, "3", "purentrycontent", ""), "采购明细信息中第1行“招标内容”不能为空。"),
                Arguments.of((Consumer<DynamicObject>) p -> detail(p, "1", "qty", "5"), "采购明细信息中第1行“产品编码”不能为空。"),
                Arguments.of((Consumer<DynamicObject>) p -> detail(p, "1", "materialid", "M1", "qty", "0"), "采购明细信息中第1行“数量”不能为空。"),
                Arguments.of((Consumer<DynamicObject>) p -> {
                    // With multi-section on, the quantity left unset on the detail is reported
                    // against section L1 by name instead of by row.
                    detail(p, "1", "materialid", "M1");
                    p.set("enablemultisection", true);
                }, "当前标段“L1”对应的采购明细信息中“数量”不能为空。"),
                Arguments.of((Consumer<DynamicObject>) p -> p.set("bidbustalk", true), "招标小组成员卡片中存在未设置经办人的业务步骤，请重新设置。"),
                Arguments.of((Consumer<DynamicObject>) p -> row(p, "memberentity", "user", u1, "isdirector", false),
                        "招标经办小组成员卡片中存在未设置业务步骤的经办成员，请重新设置。"),
                Arguments.of((Consumer<DynamicObject>) p -> row(p, "memberleaderentity", "user", u1), "招标领导小组成员卡片中存在未设置业务步骤的领导成员，请重新设置。"),
                Arguments.of((Consumer<DynamicObject>) p -> {
                    // Trimming u3's step codes while a tender fee of 10 is set leaves the fee
                    // without a payment handler.
                    p.getDynamicObjectCollection("memberentity").get(2).set("respbusiness", "05,06,07,08");
                    p.set("tenderfee", BigDecimal.TEN);
                }, "费用信息不为空，请设置缴费经办人。"),
                Arguments.of((Consumer<DynamicObject>) p -> evaluated(p, false),
                        "存在未设置评标内容的专家分录，不允许提交。\n技术标权重与商务标权重之和不等于1，不允许提交。"),
                Arguments.of((Consumer<DynamicObject>) p -> evaluated(p, true), "评标项为空，不允许提交。"),
                Arguments.of((Consumer<DynamicObject>) p -> items(p, "SUM", "STANDARD", "60"), "评标项总分不等于100分，请修改后提交。"),
                Arguments.of((Consumer<DynamicObject>) p -> items(p, "SUM", "WEIGHT", "0.6"), "权重合计不等于100%，请修改后提交。"),
                Arguments.of((Consumer<DynamicObject>) p -> items(p, "PART", "STANDARD", "60"), "评标项中技术标部分总分不等于100分，请修改后提交。"),
                Arguments.of((Consumer<DynamicObject>) p -> items(p, "SUM", "STANDARD", "0"), "请填写评标项区域的第1行“标准分”字段。"));
    }

    @ParameterizedTest
    @MethodSource("submitChecks")
    void submitChecks(Consumer<DynamicObject> change, String message) {
        // The project is built unstored, as in the save checks.
        DynamicObject p = project("A");
        change.accept(p);
        assertRefused(run("submit", PROJECT, p), message);
    }

    /** One section L1 with one detail row of the given fields, bought as the given bid type. */
    static void detail(DynamicObject p, String bidType, Object... fields) {
        // The bid type decides which detail fields submit requires: the cases pass 3 to check the
        // content and 1 to check the material and quantity.
        p.set("purmodel", "1");
        p.set("bidtype", bidType);
        // purentryproject is null, so the row carries only the content work plus the given fields.
        DynamicObject detail = row(row(p, "bidsection", "sectionname", "L1"), "projectentry", "purentryproject", null,
                "purentrycontent", "work");
        // fields alternate between name and value; an odd count throws
        // ArrayIndexOutOfBoundsException on fields[i + 1].
        for (int i = 0; i < fields.length; i += 2) {
            detail.set((String) fields[i], fields[i + 1]);
        }
    }

    /** A bid mode with evaluation, one expert row with no evaluation content, offline or online. */
    static void evaluated(DynamicObject p, boolean online) {
        // A mode with bidevaluation true turns on the evaluation checks at submit.
        p.set("bidmode", saved("bid_bidmode", "name", "邀请招标", "bidevaluation", true));
        p.set("isonlineeval", online);
        // Both content flags are false, so the expert row has no evaluation content.
        row(p, "bid_proficiententry", "proficient_technical", false, "proficient_commercial", false);
    }

    /** Online evaluation with one technical item group holding one row of the given score or weight. */
    static void items(DynamicObject p, String scoreType, String scoreMode, String value) {
        p.set("bidmode", saved("bid_bidmode", "name", "邀请招标", "bidevaluation", true));
        p.set("isonlineeval", true);
        p.set("scoretype", scoreType);
        p.set("scoremode", scoreMode);
        // One TECHNICAL group with one TECHNICAL row, and the same value fills both score and
        // weight. With STANDARD, 60 leaves the total short of 100 and 0 gives the row-1 message.
        // With WEIGHT, 0.6 leaves the weights short of 100%.
        DynamicObject group = row(p, "bid_opentypeentry", "evalparenttype", "TECHNICAL");
        row(group, "bid_openevalentry", "type", "TECHNICAL", "item", "quality", "score", new BigDecimal(value),
                "weight", new BigDecimal(value));
    }
}
