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
        assertEquals("当前选中的招标无开标环节，不允许操作。", errors(run("bidopen", CENTER, project)));
        assertEquals("当前用户没有商务谈判的业务经办权限，不允许查看。", errors(run("bidbustalk", CENTER, project)));
        member("08");
        assertEquals("当前用户没有商务谈判的业务经办权限，不允许查看。", errors(run("bidbustalk", CENTER, project)));
        member("15");
        assertEquals("当前用户没有商务谈判的查看权限，不允许查看。", errors(run("bidbustalk", CENTER, project)));
        flag("biddecision");
        assertEquals("当前招标项尚未发生定标业务，不允许操作。", errors(run("biddecision", CENTER, project)));
    }

    @Test
    void projectChecksForUsersAndAdmins() {
        assertEquals("当前用户没有招标立项的业务经办权限，不允许查看。", errors(run("bidproject", CENTER, project)));
        member("01");
        assertEquals("当前用户没有招标立项的查看权限，不允许查看。", errors(run("bidproject", CENTER, project)));
        RoleServiceHelper.assignRole(user.getLong("id"), "/FFXFSRKI73+");
        assertTrue(run("bidproject", CENTER, project).isSuccess());
        assertEquals("当前用户没有标底编制的查看权限，不允许查看。", errors(run("bidbottommake", CENTER, project)));
        grant("bid_bottom_make");
        flag("bidbottommake");
        saved("bid_bottom_make", "bidproject", project, "billstatus", "A");
        OperationResult result = run("bidbottommake", CENTER, project);
        assertTrue(result.isSuccess(), errors(result));
    }
}
