/*
 * Tests the publish bill's operations: confirmpublish, audit and unaudit of a republish,
 * republish, submit, the auditing and save status moves, and delete. project() saves a fresh
 * project, a supplier and an admin supplier user for the test user, and reassigns the shared
 * project and supplier fields. publish() calls it, then stores a publish bill with one section L1
 * holding that supplier. Tests read the bills tied to the current project through of() and check
 * statuses and the project's currentstep.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidPublishOperationServicePluginTest extends OpTestSupport {

    private static final String PUBLISH = "bid_bidpublish";

    private DynamicObject project;
    private DynamicObject supplier;

    private DynamicObject publish(String status) {
        // Each call replaces project and supplier, so every publish bill gets its own project.
        project();
        DynamicObject publish = bill(PUBLISH, "bidproject", project, "billstatus", status, "sourcepublish", 0L,
                "bidopentype", "UNIONOPEN");
        row(row(publish, "bidsection", "sectionname", "L1"), "supplierentry", "supplier", supplier);
        return store(publish);
    }

    private void project() {
        // Publish, answering and opening are on, with a tender fee and a deposit set; the step
        // marker starts at the publish step.
        project = saved("bid_project", "name", "P1", "entitytypeid", "bid_project", "bidpublish", true, "bidanswerquestion", true,
                "bidopen", true, "doctype", "MULTI", "bidopentype", "UNIONOPEN", "tenderfee", new BigDecimal("100"),
                "isdeposit", true, "deposit", new BigDecimal("500"), "currentstep", ",BidPublish,");
        DynamicObject partner = saved("bd_bizpartner", "name", "BP");
        supplier = saved("bd_supplier", "name", "S1", "bizpartner", partner);
        // The partner's admin supplier user is what the S2 case lacks when confirmpublish checks
        // supplier users.
        saved("pur_supuser", "bizpartner", partner, "user", user, "isadmin", "1");
    }

    private DynamicObject[] of(String entity) {
        return BusinessDataServiceHelper.load(entity, "id", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
    }

    @Test
    void confirmPublishMakesPaymentsOpeningAndAnswerStepAndInvitesTheTenders() {
        DynamicObject publish = publish("C");
        DynamicObject invitation = bill("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
        row(row(invitation, "bidsection", "sectionname", "L1"), "supplierentry", "supplier", supplier, "isrecommend", true);
        store(invitation);
        DynamicObject tender = bill("ten_mytender", "bidproject", project, "supplier", supplier, "tenderstatus", "INVITED");
        row(tender, "entry", "sectionname", "L1", "sectionstatus", "INVITED");
        store(tender);
        // Turns on the bid enable system parameter before the operation runs.
        SystemParamServiceHelper.setSystemParameter("bid", "enable", true);
        // One day ahead in milliseconds; it is expected back as the answering deadline.
        Date deadline = new Date(System.currentTimeMillis() + 86400000L);
        publish.set("plananswerquestiontime", deadline);
        OperationResult result = run("confirmpublish", PUBLISH, publish);
        assertTrue(result.isSuccess(), errors(result));
        // Two payment lists are made; the project has both a tender fee and a deposit.
        assertEquals(2, of("bid_pay_list").length);
        assertEquals(1, of("bid_bidopen").length);
        assertEquals("bid_bidopen", of("bid_bidopen")[0].getString("entitytypeid"));
        DynamicObject openSection = of("bid_bidopen")[0].getDynamicObjectCollection("bidsection").get(0);
        assertEquals("L1", openSection.getString("sectionname"));
        assertEquals(supplier.getPkValue(), openSection.getDynamicObjectCollection("supplierentry").get(0).getDynamicObject("supplier").getPkValue());
        assertEquals(1, of("bid_answerquestion").length);
        // The answering bill is made in status Q.
        assertEquals("Q", of("bid_answerquestion")[0].getString("billstatus"));
        assertEquals(deadline, of("bid_answerquestion")[0].getDate("answerquestiondeadline"));
        DynamicObject now = stored("ten_mytender", tender);
        // The INVITED tender moves to PRETENDERED on the header and on the section row.
        assertEquals("PRETENDERED", now.getString("tenderstatus"));
        assertEquals("PRETENDERED", now.getDynamicObjectCollection("entry").get(0).getString("sectionstatus"));
        assertEquals(",BidAnswerQuestion,", stored("bid_project", project).getString("currentstep"));
        assertEquals("P", stored(PUBLISH, publish).getString("billstatus"));
    }

    @Test
    void auditOfARepublishVoidsTheSourceAndItsOpening_unauditBringsThemBack() {
        DynamicObject publish = publish("B");
        // The source publish is in P with bidstep at the opening, and an opening bill points at it
        // through bidpublishid.
        DynamicObject source = saved(PUBLISH, "bidproject", project, "billstatus", "P", "bidstep", ",BidOpen,");
        DynamicObject open = saved("bid_bidopen", "bidproject", project, "bidpublishid", source.getPkValue(), "billstatus", "A");
        publish.set("sourcepublish", source.getPkValue());
        publish.set("source", "republish");
        SystemParamServiceHelper.setSystemParameter("bid", "enable", true);
        OperationResult result = run("audit", PUBLISH, publish);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("X", stored(PUBLISH, source).getString("billstatus"));
        // The audit voids the source to X and its opening to XX and steps the project back to
        // publish. Unaudit restores P, A and the source's bidstep as the marker.
        assertEquals("XX", stored("bid_bidopen", open).getString("billstatus"));
        assertEquals(",BidPublish,", stored("bid_project", project).getString("currentstep"));
        result = run("unaudit", PUBLISH, publish);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("A", stored(PUBLISH, publish).getString("billstatus"));
        assertEquals("P", stored(PUBLISH, source).getString("billstatus"));
        assertEquals("A", stored("bid_bidopen", open).getString("billstatus"));
        assertEquals(",BidOpen,", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void confirmOfARepublishBacksUpTheProjectDatesFromBeforeIt() {
        DynamicObject publish = publish("C");
        // One day after the epoch, earlier than the new plan date of two days.
        Date before = new Date(86_400_000L);
        project.set("bidpublishdate", before);
        store(project);
        publish.set("sourcepublish", saved(PUBLISH, "bidproject", project, "billstatus", "P").getPkValue());
        publish.set("source", "republish");
        publish.set("planbidpublishdate1", new Date(2 * 86_400_000L));
        OperationResult result = run("confirmpublish", PUBLISH, publish);
        assertTrue(result.isSuccess(), errors(result));
        // The project's earlier date is saved on the publish as probidpublishdate, and the project
        // takes planbidpublishdate1.
        assertEquals(before, stored(PUBLISH, publish).getDate("probidpublishdate"));
        assertEquals(new Date(2 * 86_400_000L), stored("bid_project", project).getDate("bidpublishdate"));
    }

    @Test
    void republishWaitsForTheSupplementInvitationInRevision() {
        DynamicObject publish = publish("P");
        DynamicObject invitation = saved("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
        // A supplement in A points at the published invitation through sourcebillid; republish is
        // refused until the supplement reaches C.
        DynamicObject supplement = saved("bid_supplierinvitation", "bidproject", project, "billstatus", "A",
                "sourcebillid", invitation.getPkValue());
        publish.set("supplierinvitationid", invitation);
        assertTrue(errors(run("republish", PUBLISH, publish)).contains("存在修订中状态的增补入围单"));
        supplement.set("billstatus", "C");
        store(supplement);
        assertTrue(run("republish", PUBLISH, publish).isSuccess());
    }

    @Test
    void confirmPublishNeedsSupplierUsers_submitNeedsSuppliers_unauditOnlyAudited() {
        DynamicObject publish = publish("C");
        SystemParamServiceHelper.setSystemParameter("bid", "enable", true);
        // S2's partner has no supplier user, so confirmpublish names S2 in its errors.
        DynamicObject lone = saved("bd_supplier", "name", "S2", "bizpartner", saved("bd_bizpartner", "name", "BP2"));
        row(publish.getDynamicObjectCollection("bidsection").get(0), "supplierentry", "supplier", lone);
        assertTrue(errors(run("confirmpublish", PUBLISH, publish)).contains("供应商”S2“未设置供应商用户"));
        // A publish whose only section has no supplier rows is refused on submit.
        DynamicObject empty = bill(PUBLISH, "bidproject", project, "billstatus", "A");
        row(empty, "bidsection", "sectionname", "L1");
        assertTrue(errors(run("submit", PUBLISH, empty)).contains("标段供应商为空"));
        // Statuses P and A each give their own unaudit refusal; these status changes are made in
        // memory only, not stored.
        publish.set("billstatus", "P");
        assertTrue(errors(run("unaudit", PUBLISH, publish)).contains("招标项已发标"));
        publish.set("billstatus", "A");
        assertTrue(errors(run("unaudit", PUBLISH, publish)).contains("请先提交审核"));
    }

    @Test
    void auditingMarksTheBill_saveResetsItAndDeleteRebuildsANewOne() {
        project();
        // Auditing the project makes the publish bill and copies the project's open type onto it.
        OperationResult audit = run("audit", "bid_project", project);
        assertTrue(audit.isSuccess(), errors(audit));
        DynamicObject publish = of(PUBLISH)[0];
        assertEquals("UNIONOPEN", stored(PUBLISH, publish).getString("bidopentype"));
        // auditing moves the bill to I, and save puts it back to A.
        assertTrue(run("auditing", PUBLISH, publish).isSuccess());
        assertEquals("I", stored(PUBLISH, publish).getString("billstatus"));
        assertTrue(run("save", PUBLISH, publish).isSuccess());
        assertEquals("A", stored(PUBLISH, publish).getString("billstatus"));
        OperationResult result = run("delete", PUBLISH, publish);
        assertTrue(result.isSuccess(), errors(result));
        // After the delete, one publish bill is left for the project, in status D.
        DynamicObject[] left = BusinessDataServiceHelper.load(PUBLISH, "billstatus", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        assertEquals(1, left.length);
        assertEquals("D", left[0].getString("billstatus"));
    }

    /** A supplier that needs to bid in an earlier section keeps its tender status. */
    @Test
    void confirmPublishKeepsASupplierThatNeedsToBidInAnEarlierSection() {
        DynamicObject publish = publish("C");
        // S1 is NEEDBID in L1, and a second section L2 holds S2.
        publish.getDynamicObjectCollection("bidsection").get(0).getDynamicObjectCollection("supplierentry").get(0)
                .set("tenderstrategy", "NEEDBID");
        row(row(publish, "bidsection", "sectionname", "L2"), "supplierentry", "supplier", saved("bd_supplier", "name", "S2"));
        DynamicObject tender = bill("ten_mytender", "bidproject", project, "supplier", supplier, "tenderstatus", "INVITED");
        row(tender, "entry", "sectionname", "L1", "sectionstatus", "INVITED");
        store(tender);
        OperationResult result = run("confirmpublish", PUBLISH, publish);
        assertTrue(result.isSuccess(), errors(result));
        // The tender stays INVITED instead of moving on.
        assertEquals("INVITED", stored("ten_mytender", tender).getString("tenderstatus"));
    }

    @Test
    void confirmPublishChecksEveryBillOfTheBatch() {
        SystemParamServiceHelper.setSystemParameter("bid", "enable", true);
        // Each publish() call makes its own project.
        DynamicObject[] publishes = { publish("C"), publish("C") };
        for (DynamicObject publish : publishes) {
            row(publish.getDynamicObjectCollection("bidsection").get(0), "supplierentry", "supplier",
                    saved("bd_supplier", "name", "S2", "bizpartner", saved("bd_bizpartner", "name", "BP2")));
        }
        // Both bills have a supplier without a user. The second one staying in C shows that the
        // check ran on it too, not only on the first.
        run("confirmpublish", PUBLISH, publishes);
        assertEquals("C", stored(PUBLISH, publishes[1]).getString("billstatus"));
    }
}
