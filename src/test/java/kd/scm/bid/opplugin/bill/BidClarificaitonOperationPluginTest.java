/*
 * Checks the clarification bill. Save stores status A, modify works on a status D bill but is
 * refused on a status C bill, and a save of two bills at once is refused. Unaudit is refused once
 * an opening exists, and delete leaves the project a new bill in status D. Release sets status F,
 * takes Clarificaiton out of the project's currentstep and sends one message to the project
 * member. Unrelease sets status C again and puts the step back. A release of several bills is
 * refused as a whole.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidClarificaitonOperationPluginTest extends OpTestSupport {

    private static final String CLARIFICAITON = "bid_clarificaiton";

    @Test
    void saveKeepsTheBillSaved() {
        DynamicObject project = saved("bid_project", "name", "P1", "entitytypeid", "bid_project");
        // An unsaved bill in status D; the stored bill reads A after save.
        DynamicObject bill = bill(CLARIFICAITON, "bidproject", project, "billstatus", "D");
        assertTrue(run("save", CLARIFICAITON, bill).isSuccess());
        assertEquals("A", stored(CLARIFICAITON, bill).getString("billstatus"));
    }

    @Test
    void modifyOnlyForUnstartedOrSavedBills_oneBillAtATime() {
        DynamicObject project = saved("bid_project", "name", "P1", "entitytypeid", "bid_project");
        DynamicObject first = saved(CLARIFICAITON, "bidproject", project, "billstatus", "D");
        assertTrue(run("modify", CLARIFICAITON, first).isSuccess());
        // The same modify on a bill stored in status C fails.
        OperationResult result = run("modify", CLARIFICAITON, saved(CLARIFICAITON, "bidproject", project, "billstatus", "C"));
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains("招标交底"), errors(result));
        DynamicObject second = saved(CLARIFICAITON, "bidproject", project, "billstatus", "A");
        // Two bills in one save are refused with the multi-record message, although the first bill
        // alone could be modified.
        assertTrue(errors(run("save", CLARIFICAITON, first, second)).contains("不允许对多条记录进行操作"));
    }

    @Test
    void unauditIsRefusedOnceTheLatestOpeningHasStarted() {
        DynamicObject project = saved("bid_project", "name", "P1", "entitytypeid", "bid_project");
        DynamicObject bill = saved(CLARIFICAITON, "bidproject", project, "billstatus", "C");
        // An opening bill in status O is enough to refuse unaudit of the status C clarification.
        saved("bid_bidopen", "bidproject", project, "billstatus", "O");
        OperationResult result = run("unaudit", CLARIFICAITON, bill);
        assertFalse(result.isSuccess());
        assertTrue(errors(result).contains("不允许反审核"), errors(result));
    }

    @Test
    void deleteLeavesTheProjectAFreshBill() {
        DynamicObject project = saved("bid_project", "name", "P1", "entitytypeid", "bid_project");
        DynamicObject bill = saved(CLARIFICAITON, "bidproject", project, "billstatus", "A");
        assertTrue(run("delete", CLARIFICAITON, bill).isSuccess());
        assertNull(stored(CLARIFICAITON, bill));
        // As with the other bill types, exactly one bill remains for the project after delete, in
        // status D.
        DynamicObject[] bills = BusinessDataServiceHelper.load(CLARIFICAITON, "billstatus",
                new QFilter[] {new QFilter("bidproject", "=", project.getPkValue())});
        assertEquals(1, bills.length);
        assertEquals("D", bills[0].getString("billstatus"));
    }

    @Test
    void releaseTakesTheStepOutAndTellsTheMembers_unreleasePutsItBack() {
        // The member row with the test user gives release a recipient; currentstep starts as
        // "BidDocument,Clarificaiton".
        DynamicObject project = bill("bid_project", "name", "P1", "entitytypeid", "bid_project", "currentstep", "BidDocument,Clarificaiton");
        row(project, "memberentity", "user", user);
        store(project);
        DynamicObject bill = saved(CLARIFICAITON, "bidproject", project, "billstatus", "C");
        assertTrue(run("release", CLARIFICAITON, bill).isSuccess());
        assertEquals("F", stored(CLARIFICAITON, bill).getString("billstatus"));
        // Release drops the step name but keeps the comma before it, leaving "BidDocument,".
        assertEquals("BidDocument,", stored("bid_project", project).getString("currentstep"));
        // Exactly one message was sent, matching the project's single member row.
        assertEquals(1, MessageCenterServiceHelper.getSentMessages().size());
        assertTrue(run("unrelease", CLARIFICAITON, bill).isSuccess());
        assertEquals("C", stored(CLARIFICAITON, bill).getString("billstatus"));
        // Unrelease appends the name after the trailing comma, which restores the original value
        // exactly.
        assertEquals("BidDocument,Clarificaiton", stored("bid_project", project).getString("currentstep"));
    }

    @Test
    void unreleaseAddsTheStepAfterACommaAndSeveralBillsAreAllRefused() {
        DynamicObject project = saved("bid_project", "name", "P1", "entitytypeid", "bid_project", "currentstep", "BidDocument,BidOpen");
        DynamicObject bill = saved(CLARIFICAITON, "bidproject", project, "billstatus", "F");
        assertTrue(run("unrelease", CLARIFICAITON, bill).isSuccess());
        // When the name is missing and the value does not end in a comma, unrelease adds one
        // first: "BidDocument,BidOpen" becomes "BidDocument,BidOpen,Clarificaiton".
        assertEquals("BidDocument,BidOpen,Clarificaiton", stored("bid_project", project).getString("currentstep"));
        DynamicObject other = saved(CLARIFICAITON, "bidproject", project, "billstatus", "C");
        // The batch pairs the unreleased bill with another bill in C; the whole release fails and
        // the other bill stays C, so none of them was released.
        assertFalse(run("release", CLARIFICAITON, stored(CLARIFICAITON, bill), other).isSuccess());
        assertEquals("C", stored(CLARIFICAITON, other).getString("billstatus"));
    }
}
