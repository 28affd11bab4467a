/*
 * Checks the audit and submit-and-audit of an adjustment record against a project with members A
 * and W. Plan rows carry new deadlines keyed by their Chinese labels, and the test expects these
 * on the project and on its announcement, invitation, answer and publish bills. Group rows add,
 * remove or change members and leaders. Submit-and-audit is expected to be refused for each bill
 * while a workflow model for the form is enabled.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class AdjustmentrecordOperationServicePluginTest extends OpTestSupport {

    private static final String ADJ = "bid_adjustmentrecord";

    /**
     * Its pattern matches the aftertime text written into the plan rows, so dates compare as text.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    private DynamicObject project;
    private DynamicObject userA;
    private DynamicObject userW;

    /** A project whose members are A (project setup) and W. */
    @BeforeEach
    void setUpProject() {
        userA = saved("bos_user", "name", "A");
        userW = saved("bos_user", "name", "W");
        project = bill("bid_project", "name", "P1", "entitytypeid", "bid_project");
        // A starts with business "01" and W with "05"; the member changes below apply to these
        // values.
        row(project, "memberentity", "user", userA, "respbusiness", "01");
        row(project, "memberentity", "user", userW, "respbusiness", "05");
        store(project);
    }

    private String date(DynamicObject obj, String field) {
        return format.format(obj.getDate(field));
    }

    @Test
    void auditWritesMembersLeadersAndDeadlinesOntoTheProjectAndItsBills() {
        DynamicObject announcement = saved("bid_announcement", "bidproject", project, "billstatus", "C", "publishstatus", "L",
                "annotype", "bidproject");
        DynamicObject letter = saved("bid_invitation", "bidproject", project, "status", "C");
        DynamicObject answer = saved("bid_answerquestion", "bidproject", project, "billstatus", "E");
        // Marked as a new bill; its planned answer time is expected to follow the answer deadline
        // row.
        DynamicObject publish = saved("bid_bidpublish", "bidproject", project, "isnewbill", true);
        DynamicObject userZ = saved("bos_user", "name", "Z");
        DynamicObject userL = saved("bos_user", "name", "L");
        DynamicObject adj = bill(ADJ, "projectid", project, "billstatus", "B");
        // Each plan row pairs a label with the new time as text: enrolment deadline, invitation
        // confirmation deadline, answer deadline and decision date.
        row(adj, "biddingplan", "temporalarrangement", "投标报名截止时间", "aftertime", "2030-01-02 10:00:00");
        row(adj, "biddingplan", "temporalarrangement", "邀请函确认截止时间", "aftertime", "2030-01-03 10:00:00");
        row(adj, "biddingplan", "temporalarrangement", "答疑截止时间", "aftertime", "2030-01-04 10:00:00");
        // A date without a time is expected back as the end of that day, 23:59:59.
        row(adj, "biddingplan", "temporalarrangement", "定标日期", "aftertime", "2030-03-01");
        // Change type "0" with two bracketed businesses adds Z; the test expects "05,06" from this
        // row.
        row(adj, "biddinggroup", "isleader", "0", "changetype", "0", "content", "Z，负责业务：[发标][开标]", "relationid", userZ.getPkValue());
        // Change type "2" removes A, which leaves two members.
        row(adj, "biddinggroup", "isleader", "0", "changetype", "2", "content", "A", "relationid", userA.getPkValue());
        // Change type "1" rewrites W; the test expects business "08" and the director flag from
        // this text.
        row(adj, "biddinggroup", "isleader", "0", "changetype", "1", "content", "W的经办业务变更为定标，且为负责人", "relationid", userW.getPkValue());
        // A row with isleader "1" is expected in memberleaderentity with iswrite set.
        row(adj, "biddinggroup", "isleader", "1", "changetype", "0", "content", "L，负责人", "relationid", userL.getPkValue());
        store(adj);

        OperationResult result = run("audit", ADJ, adj);
        assertTrue(result.isSuccess(), errors(result));

        DynamicObject stored = stored("bid_project", project);
        assertEquals("2030-01-02 10:00:00", date(stored, "enrolldeadline"));
        assertEquals("2030-01-03 10:00:00", date(stored, "invitationdeadline"));
        assertEquals("2030-03-01 23:59:59", date(stored, "biddecisiondate"));
        assertEquals(",BidAnswerQuestion,", stored.getString("currentstep"));
        DynamicObjectCollection members = stored.getDynamicObjectCollection("memberentity");
        // Kept members stay ahead of added ones: W first, then Z.
        assertEquals(2, members.size());
        assertEquals(userW.getPkValue(), members.get(0).getDynamicObject("user").getPkValue());
        assertEquals("08", members.get(0).getString("respbusiness"));
        assertTrue(members.get(0).getBoolean("isdirector"));
        assertEquals(userZ.getPkValue(), members.get(1).getDynamicObject("user").getPkValue());
        assertEquals("05,06", members.get(1).getString("respbusiness"));
        DynamicObject leader = stored.getDynamicObjectCollection("memberleaderentity").get(0);
        assertEquals(userL.getPkValue(), leader.getDynamicObject("userleader").getPkValue());
        assertTrue(leader.getBoolean("iswrite"));

        assertEquals("2030-01-02 10:00:00", date(stored("bid_announcement", announcement), "enrolldeadline"));
        assertEquals("2030-01-03 10:00:00", date(stored("bid_invitation", letter), "deadlinedate"));
        // The answer bill is expected to move from status "E" to "Q".
        assertEquals("Q", stored("bid_answerquestion", answer).getString("billstatus"));
        assertEquals("2030-01-04 10:00:00", date(stored("bid_answerquestion", answer), "answerquestiondeadline"));
        assertEquals("2030-01-04 10:00:00", date(stored("bid_bidpublish", publish), "plananswerquestiontime"));
        assertEquals("C", stored(ADJ, adj).getString("billstatus"));
    }

    @Test
    void auditTakesASingleBracketedBusinessOfAChangedAndOfNewMembers() {
        DynamicObject userZ = saved("bos_user", "name", "Z");
        DynamicObject userL = saved("bos_user", "name", "L");
        DynamicObject adj = bill(ADJ, "projectid", project, "billstatus", "B");
        // Single brackets: A's change to "[定标]" gives "08", new Z with "[发标]" gives "05", and new
        // L with "[评标]" plus "负责人" gives "07" with the director flag.
        row(adj, "biddinggroup", "isleader", "0", "changetype", "1", "content", "A的经办业务变更为[定标]", "relationid", userA.getPkValue());
        row(adj, "biddinggroup", "isleader", "0", "changetype", "0", "content", "Z，负责业务：[发标]", "relationid", userZ.getPkValue());
        row(adj, "biddinggroup", "isleader", "0", "changetype", "0", "content", "L，负责业务：[评标]，负责人", "relationid", userL.getPkValue());
        store(adj);

        OperationResult result = run("audit", ADJ, adj);
        assertTrue(result.isSuccess(), errors(result));

        DynamicObjectCollection members = stored("bid_project", project).getDynamicObjectCollection("memberentity");
        // No one is removed here, so A and W keep places 0 and 1, and Z and L follow at 2 and 3.
        assertEquals(4, members.size());
        assertEquals("08", members.get(0).getString("respbusiness"));
        assertEquals(userZ.getPkValue(), members.get(2).getDynamicObject("user").getPkValue());
        assertEquals("05", members.get(2).getString("respbusiness"));
        assertEquals("07", members.get(3).getString("respbusiness"));
        assertTrue(members.get(3).getBoolean("isdirector"));
    }

    @Test
    void submitAuditIsRefusedWhileAWorkflowIsEnabledAndThenWritesTheDeadlines() {
        // An enabled workflow model for this form is what refuses submit-and-audit.
        DynamicObject model = saved("wf_model", "entitynumber", ADJ, "enable", true);
        DynamicObject adj = bill(ADJ, "projectid", project, "billstatus", "A");
        row(adj, "biddingplan", "temporalarrangement", "投标报名截止时间", "aftertime", "2030-01-02 10:00:00");
        store(adj);
        DynamicObject other = saved(ADJ, "projectid", project, "billstatus", "A");
        OperationResult result = run("submitaudit", ADJ, adj, other);
        assertFalse(result.isSuccess());
        // There is one refusal per bill, joined by a newline, and the second bill keeps status
        // "A".
        assertEquals("已启用工作流时不允许操作提交并审核按钮\n已启用工作流时不允许操作提交并审核按钮", errors(result));
        assertEquals("A", stored(ADJ, other).getString("billstatus"));
        // Turning the model off and storing it lets the same bill pass and write its enrolment
        // deadline.
        model.set("enable", false);
        store(model);
        result = run("submitaudit", ADJ, adj);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("2030-01-02 10:00:00", date(stored("bid_project", project), "enrolldeadline"));
    }
}
