/*
 * Drives the supplier elimination bill bid_supplierinvalid through save, audit and unaudit against
 * one opening that has a single tendering supplier in section S1. setUpProject links that supplier
 * to the test user through a business partner marked isadmin, which lets the audit test find a
 * message sent to user. elimination builds an unsaved bill tied to the opening by bidopenid, with
 * or without the supplier row, and openRow rereads the opening's first supplier row to see what
 * audit changed. The split-opening test replaces the fixture's project and opening with ones
 * created through the publish and opening operations.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

/** Supplier elimination: BidSupplierInvalSaveOp on save, BidSupplierInvalAuditOp on audit and unaudit. */
class BidSupplierInvalAuditOpTest extends OpTestSupport {

    private static final String INVALID = "bid_supplierinvalid";

    private DynamicObject project;
    private DynamicObject bidOpen;
    private DynamicObject supplier;

    /** A union-opening project with evaluation after the opening, opened with one tendering supplier. */
    @BeforeEach
    void setUpProject() {
        // Evaluation is switched on in both the project and its bid mode, so evaluation follows
        // the opening.
        project = saved("bid_project", "name", "P1", "bidopentype", "UNIONOPEN", "bidevaluation", true,
                "bidmode", saved("bid_bidmode", "bidevaluation", true));
        DynamicObject partner = saved("bd_bizpartner", "name", "BP");
        saved("bos_bizpartneruser", "bizpartner", partner, "user", user, "isadmin", "1");
        supplier = saved("bd_supplier", "name", "Sup1", "bizpartner", partner);
        bidOpen = bill("bid_bidopen", "bidproject", project, "opentype", "MULTI", "billstatus", "O");
        row(row(bidOpen, "bidsection", "sectionname", "S1"), "supplierentry", "supplier", supplier, "supplier_istender", true);
        store(bidOpen);
    }

    private DynamicObject elimination(boolean withSupplier) {
        // Each bill starts at status A with createtime now; the checks test overrides createtime
        // to make one bill older.
        DynamicObject bill = bill(INVALID, "bidproject", project, "bidopenid", bidOpen.getPkValue(), "entitytypeid", "bid",
                "createtime", new Date(), "billstatus", "A");
        DynamicObject section = row(bill, "bidsection", "sectionname", "S1");
        // Without the supplier, the section has no supplier rows, which is the empty case that
        // save refuses.
        if (withSupplier) {
            row(section, "supplierentry", "supplier", supplier, "supplier_invalidreason", "late");
        }
        return bill;
    }

    private DynamicObject openRow() {
        return stored("bid_bidopen", bidOpen).getDynamicObjectCollection("bidsection").get(0)
                .getDynamicObjectCollection("supplierentry").get(0);
    }

    @Test
    void auditEliminatesTheSupplierAndUnauditRestoresIt() {
        DynamicObject bill = elimination(true);
        assertTrue(run("save", INVALID, bill).isSuccess());
        // An evaluation at D is saved after the bill's save and before its audit; after audit it
        // is still D and the project is at the evaluation step.
        saved("bid_bidevaluation", "bidproject", project, "bidopenid", bidOpen.getPkValue(), "billstatus", "D");
        OperationResult audit = run("audit", INVALID, stored(INVALID, bill));
        assertTrue(audit.isSuccess(), () -> errors(audit));
        assertTrue(openRow().getBoolean("supplier_isinvalid"));
        assertEquals("late", openRow().getString("supplier_invalidreason"));
        DynamicObject evaluation = QueryServiceHelper.queryOne("bid_bidevaluation", "billstatus",
                new QFilter("bidproject", "=", project.getPkValue()).toArray());
        assertEquals("D", evaluation.getString("billstatus"));
        assertEquals(",BidEvaluation,", stored("bid_project", project).getString("currentstep"));
        // Exactly one message with scene supplierinvalid reaches the test user.
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().stream()
                .filter(m -> "supplierinvalid".equals(m.getTplScene()) && m.getUserIds().contains(user.getPkValue())).count());

        OperationResult unaudit = run("unaudit", INVALID, stored(INVALID, bill));
        assertTrue(unaudit.isSuccess(), () -> errors(unaudit));
        assertFalse(openRow().getBoolean("supplier_isinvalid"));
    }

    /** In a technical-first split opening, the elimination on the technical half takes the supplier off the business half; unaudit puts it back. */
    @Test
    void inASplitOpeningTheBusinessHalfLosesAndRegainsTheEliminatedSupplier() {
        // The fixture project is replaced by one with a TECHBUSINESS split opening, and bidOpen is
        // then reassigned to its technical half.
        project = saved("bid_project", "name", "P2", "entitytypeid", "bid_project", "bidopen", true, "bidevaluation", true,
                "bidopentype", "TECHBUSINESS", "evaluatedmethod", "1", "bidmode", saved("bid_bidmode", "bidevaluation", true));
        DynamicObject publish = bill("bid_bidpublish", "bidproject", project, "billstatus", "C", "sourcepublish", 0L, "bidopentype", "TECHBUSINESS");
        row(row(publish, "bidsection", "sectionname", "S1"), "supplierentry", "supplier", supplier);
        // confirmpublish creates the opening halves that half later loads.
        assertTrue(run("confirmpublish", "bid_bidpublish", store(publish)).isSuccess());
        bidOpen = half("TECHNICAL");
        // The supplier is marked tendered on the technical half, and an expert covering both parts
        // is added before the opening chain runs.
        bidOpen.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0).set("supplier_istender", true);
        row(bidOpen, "bidopen_proficient", "proficient", saved("bid_proficient", "name", "E1", "proficientname", user),
                "proficient_technical", true, "proficient_commercial", true);
        // Only save runs on the held object; each later step rereads it, so it sees what the
        // previous step stored.
        for (String op : new String[] { "save", "submit", "audit", "confirmopen" }) {
            OperationResult result = run(op, "bid_bidopen", "save".equals(op) ? bidOpen : stored("bid_bidopen", bidOpen));
            assertTrue(result.isSuccess(), () -> op + errors(result));
        }
        // After confirmopen the business half lists the supplier.
        assertEquals(1, businessSuppliers());

        DynamicObject bill = elimination(true);
        assertTrue(run("save", INVALID, bill).isSuccess());
        OperationResult audit = run("audit", INVALID, stored(INVALID, bill));
        assertTrue(audit.isSuccess(), () -> errors(audit));
        assertEquals(0, businessSuppliers());
        OperationResult unaudit = run("unaudit", INVALID, stored(INVALID, bill));
        assertTrue(unaudit.isSuccess(), () -> errors(unaudit));
        assertEquals(1, businessSuppliers());
    }

    private DynamicObject half(String openType) {
        // Loads the single opening of the current project that has the given opentype.
        return BusinessDataServiceHelper.loadSingle("bid_bidopen", "id", new QFilter[] {
                new QFilter("bidproject", "=", project.getPkValue()), new QFilter("opentype", "=", openType) });
    }

    private int businessSuppliers() {
        // Counts the supplier rows in the first section of the business half.
        return half("BUSSINESS").getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").size();
    }

    @Test
    void checks() {
        assertTrue(errors(run("save", INVALID, elimination(false))).contains("未选择需要淘汰的供应商。"));
        // An unfinished re-bid at status A for the project blocks a new elimination.
        saved("bid_rebackbid", "bidproject", project, "billstatus", "A");
        assertTrue(errors(run("save", INVALID, elimination(true))).contains("存在未完成的重新回标数据，请处理后再进行供应商淘汰。"));

        DynamicObject older = elimination(true);
        // older gets a createtime 1000 ms after the epoch, so newer, created now, is the latest,
        // and only the latest may be unaudited.
        older.set("createtime", new Date(1000L));
        older.set("billstatus", "C");
        store(older);
        DynamicObject newer = elimination(true);
        newer.set("billstatus", "C");
        store(newer);
        assertTrue(errors(run("unaudit", INVALID, stored(INVALID, older))).contains("只允许对最新的供应商淘汰单进行反审核操作。"));

        // An evaluation at B counts as follow-up business and refuses unaudit of newer.
        saved("bid_bidevaluation", "bidproject", project, "bidopenid", bidOpen.getPkValue(), "billstatus", "B");
        assertTrue(errors(run("unaudit", INVALID, stored(INVALID, newer))).contains("已发生后续业务，不允许进行反审核操作。"));
    }

    /** Every bill of a batch is checked, not only those up to the first refused one. */
    @Test
    void everyBillOfABatchIsChecked() {
        DynamicObject first = elimination(false);
        DynamicObject second = elimination(false);
        // Both bills lack a supplier; second not being stored shows that it was checked and not
        // only first.
        assertFalse(run("save", INVALID, first, second).isSuccess());
        assertEquals(null, stored(INVALID, second));

        // The open re-bid blocks both bills; the result is not asserted, only that second was not
        // stored.
        saved("bid_rebackbid", "bidproject", project, "billstatus", "A");
        first = elimination(true);
        second = elimination(true);
        run("save", INVALID, first, second);
        assertEquals(null, stored(INVALID, second));
    }

    @Test
    void everyBillOfAnUnauditBatchIsChecked() {
        DynamicObject first = elimination(true);
        first.set("billstatus", "C");
        DynamicObject second = elimination(true);
        second.set("billstatus", "C");
        store(first);
        store(second);
        // The evaluation at B blocks both bills, and second keeping status C shows that it was
        // checked too.
        saved("bid_bidevaluation", "bidproject", project, "bidopenid", bidOpen.getPkValue(), "billstatus", "B");
        run("unaudit", INVALID, stored(INVALID, first), stored(INVALID, second));
        assertEquals("C", stored(INVALID, second).getString("billstatus"));
    }
}
