/*
 * Tests the bid center's step operations on a project. Each operation key opens one business step.
 * It is refused when the project lacks that step, when the step's bill is missing, when the
 * current user has no member row with the step's code, or when the user lacks the form permission.
 * The helpers change the stored project in place. Member rows and flags added in one test build up
 * across that test's later checks, so the order of calls inside each test matters.
 */
package kd.scm.bid.opplugin.bill.bidcenter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.permission.RoleServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidCenterOPTest extends OpTestSupport {

    private static final String CENTER = "bid_bidcenter";

    private DynamicObject org;
    private DynamicObject project;

    /** A project with a negotiation step whose negotiation has begun. */
    @BeforeEach
    void setUpProject() {
        org = saved("bos_org", "name", "O1");
        project = saved("bid_project", "entitytypeid", "bid_project", "org", org, "bidbustalk", true);
        saved("bid_bustalk", "bidproject", project, "billstatus", "A");
    }

    /**
     * Appends one more member row for the current user to the stored project. Earlier rows stay,
     * so repeated calls add codes rather than replace them.
     */
    private void member(String respBusiness) {
        DynamicObject stored = stored("bid_project", project);
        row(stored, "memberentity", "user", user, "respbusiness", respBusiness);
        SaveServiceHelper.save(new DynamicObject[] {stored});
    }

    private void flag(String step) {
        DynamicObject stored = stored("bid_project", project);
        stored.set(step, true);
        SaveServiceHelper.save(new DynamicObject[] {stored});
    }

    /**
     * Grants the permission item "QXX0001" on the given form to the current user in the setup org.
     */
    private void grant(String formId) {
        PermissionServiceHelper.grantPermission(user.getLong("id"), org.getLong("id"), "bid", formId, "QXX0001");
    }

    @Test
    void memberWithPermissionOpensTheNegotiation() {
        member("08,15");
        grant("bid_bustalk");
        OperationResult result = run("bidbustalk", CENTER, stored("bid_project", project));
        assertTrue(result.isSuccess(), errors(result));
    }

    @Test
    void stepChecks() {
        // The setup never sets the "bidopen" flag, so the opening step is refused as absent.
        assertEquals("当前选中的招标无开标环节，不允许操作。", errors(run("bidopen", CENTER, project)));
        assertEquals("当前用户没有商务谈判的业务经办权限，不允许查看。", errors(run("bidbustalk", CENTER, project)));
        member("08");
        // With only code "08" the business check still fails. Adding a "15" row moves the refusal
        // on to the missing view permission.
        assertEquals("当前用户没有商务谈判的业务经办权限，不允许查看。", errors(run("bidbustalk", CENTER, project)));
        member("15");
        assertEquals("当前用户没有商务谈判的查看权限，不允许查看。", errors(run("bidbustalk", CENTER, project)));
        flag("biddecision");
        assertEquals("当前招标项尚未发生定标业务，不允许操作。", errors(run("biddecision", CENTER, project)));
    }

    @Test
    void eachPlainStepNeedsItsDataThenPasses() {
        // Columns: operation key, project flag, form suffix after "bid_", member code, and the
        // step name used in the refusal message. Flags and member rows from earlier steps remain
        // for later ones.
        String[][] steps = {{"supplierinvitation", "supplierinvitation", "supplierinvitation", "02", "入围邀请"},
                {"biddocument", "biddocument", "biddocument_edit", "09", "标书编制"}, {"bidpublish", "bidpublish", "bidpublish", "05", "发标"},
                {"bidevaluation", "bidevaluation", "bidevaluation", "07", "评标"}, {"bidclarificaiton", "clarificaiton", "clarificaiton", "18", "招标交底"}};
        for (String[] step : steps) {
            flag(step[1]);
            // With the flag set but no bill yet, the message names the step. For example,
            // "bidpublish" reports "发标".
            assertEquals("当前招标项尚未发生" + step[4] + "业务，不允许操作。", errors(run(step[0], CENTER, project)));
            saved("bid_" + step[2], "bidproject", project);
            member(step[3]);
            grant("bid_" + step[2]);
            OperationResult result = run(step[0], CENTER, project);
            assertTrue(result.isSuccess(), step[0] + ": " + errors(result));
        }
    }

    @Test
    void questionsNeedAnOpenAnswerBillOrItsRecords() {
        flag("bidanswerquestion");
        assertEquals("当前招标项尚未发生答疑业务，不允许操作。", errors(run("bidanswerquestion", CENTER, project)));
        // An answer bill in status "F" is not enough. The step passes only once an answer record
        // bill exists and the user holds code 10 and the record permission.
        saved("bid_answerquestion", "bidproject", project, "billstatus", "F");
        assertEquals("当前环节不存在业务数据，无法查看。", errors(run("bidanswerquestion", CENTER, project)));
        saved("bid_answerquestion_reco", "bidproject", project);
        member("10");
        grant("bid_answerquestion_reco");
        OperationResult result = run("bidanswerquestion", CENTER, project);
        assertTrue(result.isSuccess(), errors(result));
    }

    @Test
    void oneSidedOpenersAndEvaluatorsWaitForTheOtherSide() {
        DynamicObject stored = stored("bid_project", project);
        // The open type is "BUSSINESSTECH", but only a business opening exists and it is in status
        // "D", and only a business evaluation exists. Both steps are refused while the other side
        // is pending.
        stored.set("bidopentype", "BUSSINESSTECH");
        stored.set("bidopen", true);
        stored.set("bidevaluation", true);
        SaveServiceHelper.save(new DynamicObject[] {stored});
        saved("bid_bidopen", "bidproject", project, "opentype", "BUSSINESS", "billstatus", "D");
        saved("bid_bidevaluation", "bidproject", project, "evaltype", "BUSSINESS", "billstatus", "A");
        member("06,11,07,13");
        assertEquals("商务标开标尚未开标，不允许编辑技术标。", errors(run("bidopen", CENTER, stored("bid_project", project))));
        assertEquals("当前招标项尚未发生技术标评标业务，不允许操作。", errors(run("bidevaluation", CENTER, stored("bid_project", project))));
    }

    @Test
    void onlineEvaluationNeedsItsDataAndAnExpert() {
        assertEquals("当前选中的招标无在线评标环节，不允许操作。", errors(run("onlineevaluation", CENTER, project)));
        DynamicObject open = bill("bid_bidopen", "bidproject", project, "billstatus", "O", "isonlineeval", true);
        row(open, "bidopen_proficient", "proficient", saved("bid_proficient", "proficientname", user));
        store(open);
        assertEquals("当前招标项尚未发生在线评标业务，不允许操作。", errors(run("onlineevaluation", CENTER, project)));
        saved("bid_onlinebideval", "bidproject", project, "evaltype", "TECHNICAL");
        // An expert row and a technical evaluation exist, but the row does not yet carry
        // "proficient_commercial", so the user is not accepted as this project's expert.
        assertEquals("您不是当前立项的评标专家，无法查看。", errors(run("onlineevaluation", CENTER, project)));
        open = stored("bid_bidopen", open);
        open.getDynamicObjectCollection("bidopen_proficient").get(0).set("proficient_commercial", true);
        store(open);
        // Once the row is commercial, a business-type online evaluation is needed as well before
        // the step passes.
        assertEquals("当前招标项尚未发生商务标在线评标业务，不允许操作。", errors(run("onlineevaluation", CENTER, project)));
        saved("bid_onlinebideval", "bidproject", project, "evaltype", "BUSSINESS");
        OperationResult result = run("onlineevaluation", CENTER, project);
        assertTrue(result.isSuccess(), errors(result));
    }

    @Test
    void projectChecksForUsersAndAdmins() {
        assertEquals("当前用户没有招标立项的业务经办权限，不允许查看。", errors(run("bidproject", CENTER, project)));
        member("01");
        assertEquals("当前用户没有招标立项的查看权限，不允许查看。", errors(run("bidproject", CENTER, project)));
        // The current user gets the role with this id. After that the project step passes without
        // a project view permission.
        RoleServiceHelper.assignRole(user.getLong("id"), "/FFXFSRKI73+");
        assertTrue(run("bidproject", CENTER, project).isSuccess());
        // Even with that role, the base-price step still needs its own view permission, flag and
        // bill.
        assertEquals("当前用户没有标底编制的查看权限，不允许查看。", errors(run("bidbottommake", CENTER, project)));
        grant("bid_bottom_make");
        flag("bidbottommake");
        saved("bid_bottom_make", "bidproject", project, "billstatus", "A");
        OperationResult result = run("bidbottommake", CENTER, project);
        assertTrue(result.isSuccess(), errors(result));
    }

    @Test
    void adminOpensTheDecisionWithTheDecisionPermission() {
        RoleServiceHelper.assignRole(user.getLong("id"), "/FFXFSRKI73+");
        flag("biddecision");
        saved("bid_decision", "bidproject", project, "billstatus", "A");
        grant("bid_decision");
        OperationResult result = run("biddecision", CENTER, stored("bid_project", project));
        assertTrue(result.isSuccess(), errors(result));
    }
}
