/*
 * Covers a bill that hands a member's roles in projects to another user. project saves a project
 * with one leader row and one handler row (respbusiness 01), and transfer builds a draft bill from
 * oldMember to newMember with one entry row per project. Audit is expected to put newMember in
 * oldMember's place wherever oldMember leads or handles. Save and submit are expected to refuse an
 * empty entry, a project where the old and new users sit on opposite sides of the leader group and
 * handler list, and a project already in another transfer.
 */
package kd.scm.bid.opplugin.bill.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class BidTransferOperationPluginTest extends OpTestSupport {

    private static final String TRANSFER = "bid_bidtransfer";
    private static final String PROJECT = "bid_project";

    private static DynamicObject project(String name, DynamicObject leader, DynamicObject member) {
        DynamicObject project = bill(PROJECT, "name", name);
        row(project, "memberleaderentity", "userleader", leader);
        row(project, "memberentity", "user", member, "respbusiness", "01");
        return store(project);
    }

    private static DynamicObject transfer(DynamicObject oldMember, DynamicObject newMember, DynamicObject... projects) {
        // oldmenber and newmenber are the field names as spelled; status A is a draft.
        DynamicObject transfer = bill(TRANSFER, "billno", "T", "billstatus", "A", "oldmenber", oldMember, "newmenber", newMember);
        for (DynamicObject project : projects) {
            row(transfer, "transferentry", "entry_bidproject", project);
        }
        return transfer;
    }

    @Test
    void auditHandsTheOldMembersPlacesToTheNewOne() {
        DynamicObject oldMember = saved("bos_user", "name", "old");
        DynamicObject newMember = saved("bos_user", "name", "new");
        // In P1 the old user leads and the current user handles, and in P2 the roles are swapped,
        // so both roles get checked.
        DynamicObject led = project("P1", oldMember, user);
        DynamicObject handled = project("P2", user, oldMember);
        DynamicObject transfer = transfer(oldMember, newMember, led, handled);

        assertTrue(run("save", TRANSFER, transfer).isSuccess());
        assertTrue(run("submit", TRANSFER, stored(TRANSFER, transfer)).isSuccess());
        OperationResult audit = run("audit", TRANSFER, stored(TRANSFER, transfer));

        assertTrue(audit.isSuccess(), errors(audit));
        assertEquals(newMember.getPkValue(), leaderOf(led).getPkValue());
        // The current user, not named in the transfer, keeps the handler place.
        assertEquals(user.getPkValue(), memberOf(led).getPkValue());
        assertEquals(newMember.getPkValue(), memberOf(handled).getPkValue());
    }

    /**
     * Reloads the project and returns the user of its first leader row.
     */
    private static DynamicObject leaderOf(DynamicObject project) {
        return stored(PROJECT, project).getDynamicObjectCollection("memberleaderentity").get(0).getDynamicObject("userleader");
    }

    /**
     * Reloads the project and returns the user of its first handler row.
     */
    private static DynamicObject memberOf(DynamicObject project) {
        return stored(PROJECT, project).getDynamicObjectCollection("memberentity").get(0).getDynamicObject("user");
    }

    @Test
    void saveAndSubmitRefuseEmptyEntryCrossedRolesAndOpenTransfers() {
        DynamicObject oldMember = saved("bos_user", "name", "old");
        DynamicObject newMember = saved("bos_user", "name", "new");
        // Each of these pairs the old and new users across the two roles, the crossed case that
        // save and submit reject.
        DynamicObject leaderToHandler = project("P1", oldMember, newMember);
        DynamicObject handlerToLeader = project("P2", newMember, oldMember);
        DynamicObject busy = project("P3", user, oldMember);
        // P4 holds only the current user, so it passes and the error names row 2.
        DynamicObject free = project("P4", user, user);
        // A stored draft transfer of P3 makes P3 busy for any other transfer.
        store(transfer(user, newMember, busy));

        // A transfer with no entry rows gives the empty-entry error.
        assertEquals("分录中没有可进行转办的立项数据。", errors(run("save", TRANSFER, transfer(oldMember, newMember))));
        assertEquals("操作失败：第1行“P1”转办前后人员不能同时存在于领导小组和经办人，请删除后提交。",
                errors(run("save", TRANSFER, transfer(oldMember, newMember, leaderToHandler))));
        assertEquals("操作失败：第2行“P2”转办前后人员不能同时存在于领导小组和经办人，请删除后提交。",
                errors(run("submit", TRANSFER, transfer(oldMember, newMember, free, handlerToLeader))));
        assertEquals("操作失败：第1行“P3”存在未完成的转办业务。", errors(run("submit", TRANSFER, transfer(oldMember, newMember, busy))));
        // A null project in row 1 gives no error of its own, but it is still counted, so P1 is
        // reported as row 2.
        assertEquals("操作失败：第2行“P1”转办前后人员不能同时存在于领导小组和经办人，请删除后提交。",
                errors(run("save", TRANSFER, transfer(oldMember, newMember, null, leaderToHandler))));
    }
}
