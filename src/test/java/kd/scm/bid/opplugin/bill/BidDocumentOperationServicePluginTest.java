/*
 * Tests the bid document bill's save, submit, audit, unaudit and delete operations against a
 * project that has the supplier invitation, bid document and publish steps switched on. Each test
 * builds that project, usually adds a supplier invitation in a chosen status, and runs operations
 * on bid documents. It then reads back what the operations left: the project's comma-wrapped
 * `currentstep` string, any `bid_publish` bills for the project, and the document's own status.
 * The tests show that audit moves the project forward only once the invitation is in status "C",
 * and that unaudit moves it back only while the next step is unstarted.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidDocumentOperationServicePluginTest extends OpTestSupport {

    /**
     * Entity number of the bid document bill that every operation in these tests runs on.
     */
    private static final String DOC = "bid_biddocument_edit";

    /**
     * Project with the invitation, document and publish steps enabled; `currentstep` holds both
     * earlier steps between commas, the same form the assertions compare against.
     */
    private DynamicObject project() {
        return saved("bid_project", "name", "P1", "entitytypeid", "bid_project", "supplierinvitation", true, "biddocument", true, "bidpublish", true,
                "doctype", "MULTI", "currentstep", ",SupplierInvitation,BidDocument,");
    }

    /**
     * Builds an unsaved document; `parent` 0 makes it an original, while a stored document's pk
     * makes it a revision of that document; it is not split into separate files and counts one
     * document file.
     */
    private DynamicObject document(DynamicObject project, String status, long parent) {
        return bill(DOC, "bidproject", project, "billstatus", status, "parent", parent, "isseparatedoc", false,
                "tech_docnum", 0, "com_docnum", 0, "biddoc_num", 1);
    }

    @Test
    void auditAfterTheInvitationOpensThePublishStep() {
        DynamicObject project = project();
        // An invitation in status "C" is what lets the document's audit move the project past the
        // invitation step.
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
        DynamicObject doc = document(project, "B", 0L);
        store(doc);
        OperationResult result = run("audit", DOC, doc);
        assertTrue(result.isSuccess(), errors(result));
        // Audit creates exactly one publish bill for the project, and the step string is replaced
        // rather than appended to.
        assertEquals(1, BusinessDataServiceHelper.load("bid_bidpublish", "billstatus",
                new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())}).length);
        assertEquals(",BidPublish,", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void auditBeforeTheInvitationEndsKeepsTheInvitationStep() {
        DynamicObject project = project();
        // With the invitation still in status "A", audit succeeds but the project stays on the
        // invitation step.
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "A");
        DynamicObject doc = document(project, "B", 0L);
        store(doc);
        OperationResult result = run("audit", DOC, doc);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(",SupplierInvitation,", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void submitNeedsTheFiles_revisionsNeedAnAuditedParentAndOneRevision() {
        DynamicObject project = project();
        // Auditing the project produces a document for it, loaded next, which has no uploaded
        // file.
        assertTrue(run("audit", "bid_project", project).isSuccess());
        DynamicObject noFile = BusinessDataServiceHelper.loadSingle(DOC, "id", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        // Submitting that document fails with the message asking for the project's bid document
        // file.
        assertTrue(errors(run("submit", DOC, noFile)).contains("请上传该立项的标书文件。"));
        // A split document declaring two technical files and no commercial ones is refused with a
        // message naming the commercial file.
        DynamicObject separate = document(project, "A", 0L);
        separate.set("isseparatedoc", true);
        separate.set("tech_docnum", 2);
        assertTrue(errors(run("submit", DOC, separate)).contains("商务标文件"));
        DynamicObject parent = document(project, "A", 0L);
        store(parent);
        // A revision whose parent is still in status "A" is refused on save with the "revision not
        // allowed" message.
        String mess = errors(run("save", DOC, document(project, "A", (Long) parent.getPkValue())));
        assertTrue(mess.contains("不允许修订"), mess);
        // Once the parent is in status "J", one revision is stored; saving a second revision of
        // the same parent is then refused because revision data already exists.
        parent.set("billstatus", "J");
        store(parent);
        store(document(project, "A", (Long) parent.getPkValue()));
        DynamicObject second = document(project, "A", (Long) parent.getPkValue());
        store(second);
        assertTrue(errors(run("save", DOC, second)).contains("已存在标书修订信息"));
    }

    @Test
    void saveMarksTheDocumentSaved_unauditDropsTheUnstartedPublishAndGoesBackToTheDocument() {
        DynamicObject project = project();
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
        // A document in status "D" saved through the operation ends up in "A".
        DynamicObject doc = document(project, "D", 0L);
        assertTrue(run("save", DOC, doc).isSuccess());
        assertEquals("A", stored(DOC, doc).getString("billstatus"));
        DynamicObject audited = stored(DOC, doc);
        // Set to "B" before audit, the same status the other audit tests start from.
        audited.set("billstatus", "B");
        assertTrue(run("audit", DOC, audited).isSuccess());
        // Unaudit returns the document to "A", clears the auditor, deletes the still-unstarted
        // publish bill and puts the project back on the document step.
        OperationResult result = run("unaudit", DOC, stored(DOC, doc));
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("A", stored(DOC, doc).getString("billstatus"));
        assertNull(stored(DOC, doc).get("auditor"));
        assertEquals(0, BusinessDataServiceHelper.load("bid_bidpublish", "billstatus",
                new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())}).length);
        assertEquals(",BidDocument,", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void unauditOfTheOriginalDocumentBeforeTheAnswerStepGoesBackToTheDocument() {
        DynamicObject project = project();
        // With publish off and Q&A on, audit moves the project to the Q&A step and unaudit of this
        // original document moves it back.
        project.set("bidpublish", false);
        project.set("bidanswerquestion", true);
        store(project);
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
        DynamicObject doc = store(document(project, "B", 0L));
        assertTrue(run("audit", DOC, doc).isSuccess());
        assertEquals(",BidAnswerQuestion,", stored("bid_project", project).getString("currentstep"));
        OperationResult result = run("unaudit", DOC, stored(DOC, doc));
        assertTrue(result.isSuccess(), errors(result));
        assertEquals(",BidDocument,", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void unauditOfARevisionOnceThePublishHasStartedKeepsTheProjectWhereItIs() {
        // Publish and Q&A are both on; confirming the publish moves the project to the Q&A step
        // before any revision is made.
        DynamicObject project = project();
        project.set("bidanswerquestion", true);
        store(project);
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
        DynamicObject doc = store(document(project, "B", 0L));
        assertTrue(run("audit", DOC, doc).isSuccess());
        DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "id", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        OperationResult confirm = run("confirmpublish", "bid_bidpublish", publish);
        assertTrue(confirm.isSuccess(), errors(confirm));
        assertEquals(",BidAnswerQuestion,", stored("bid_project", project).getString("currentstep"));
        DynamicObject revision = document(project, "A", (Long) doc.getPkValue());
        for (String op : new String[] {"save", "submit", "audit", "unaudit"}) {
            // Only the first operation gets the in-memory revision; the later ones reload it so
            // they see the status the previous operation stored.
            OperationResult result = run(op, DOC, "save".equals(op) ? revision : stored(DOC, revision));
            assertTrue(result.isSuccess(), op + errors(result));
        }
        // Running the whole cycle on a revision, unaudit included, does not move the project off
        // the Q&A step.
        assertEquals(",BidAnswerQuestion,", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void unauditIsRefusedOnceThePublishHasStarted_deleteRebuildsTheDocument() {
        DynamicObject project = project();
        saved("bid_supplierinvitation", "bidproject", project, "billstatus", "C");
        DynamicObject doc = document(project, "B", 0L);
        store(doc);
        OperationResult result = run("audit", DOC, doc);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject publish = BusinessDataServiceHelper.loadSingle("bid_bidpublish", "billstatus",
                new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        // A publish in status "C" counts as started, so unaudit is refused with the "follow-up
        // business has occurred" message.
        publish.set("billstatus", "C");
        store(publish);
        assertTrue(errors(run("unaudit", DOC, doc)).contains("已发生后续业务"));
        // Delete is still allowed and leaves exactly one document for the project, a new one in
        // status "D".
        assertTrue(run("delete", DOC, doc).isSuccess());
        DynamicObject[] docs = BusinessDataServiceHelper.load(DOC, "billstatus", new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        assertEquals(1, docs.length);
        assertEquals("D", docs[0].getString("billstatus"));
    }
}
