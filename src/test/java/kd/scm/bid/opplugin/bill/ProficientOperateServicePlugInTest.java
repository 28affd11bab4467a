/*
 * Takes the expert master bill through save, submit, audit, unaudit and delete, together with its
 * uniqueness and reference checks. Audit enables the expert and adds a user-role row. Unaudit is
 * refused while the expert stays enabled. Once the expert is disabled, unaudit returns the bill to
 * "A", removes the role row and clears userdstatus.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.RoleServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class ProficientOperateServicePlugInTest extends OpTestSupport {

    private static final String EXPERT = "bid_proficient";
    /**
     * Expected text when telephone and expert name clash; the field value shows telephone then
     * name, joined by "+".
     */
    private static final String DUPLICATE = "“手机号”+“专家姓名”唯一性校验：“手机号+专家姓名”字段值“138+Li”重复。";

    private DynamicObject org;

    @BeforeEach
    void org() {
        org = saved("bos_org", "name", "HQ");
    }

    /**
     * Builds an unsaved bill in "A" for the base class's user, with the name given as a localized
     * value.
     */
    private DynamicObject expert(String no, String name, String phone, DynamicObject expertOrg) {
        return bill(EXPERT, "billno", no, "name", new OrmLocaleValue(name), "telephone", phone, "org", expertOrg,
                "billstatus", "A", "proficientname", user);
    }

    @Test
    void saveSubmitAuditUnauditDelete() {
        DynamicObject expert = expert("E1", "Li", "138", org);

        assertTrue(run("save", EXPERT, expert).isSuccess());
        assertTrue(run("submit", EXPERT, stored(EXPERT, expert)).isSuccess());
        assertTrue(run("audit", EXPERT, stored(EXPERT, expert)).isSuccess());
        DynamicObject audited = stored(EXPERT, expert);
        assertEquals("C", audited.getString("billstatus"));
        assertEquals("Enable", audited.getString("userdstatus"));
        // Audit adds exactly one row to the user-role table.
        assertEquals(1, QueryServiceHelper.query(RoleServiceHelper.USER_ROLE, "user", null).size());
        assertEquals("数据已启用，不允许反审核。", errors(run("unaudit", EXPERT, audited)));

        // The status change is saved directly instead of through an operation, leaving the bill in
        // "C" but disabled, so unaudit can pass.
        audited.set("userdstatus", "Disable");
        SaveServiceHelper.save(new DynamicObject[] {audited});
        OperationResult unaudit = run("unaudit", EXPERT, stored(EXPERT, expert));
        assertTrue(unaudit.isSuccess(), errors(unaudit));
        assertEquals("A", stored(EXPERT, expert).getString("billstatus"));
        assertEquals(0, QueryServiceHelper.query(RoleServiceHelper.USER_ROLE, "user", null).size());
        assertNull(stored(EXPERT, expert).getString("userdstatus"));
        assertTrue(run("delete", EXPERT, stored(EXPERT, expert)).isSuccess());
        assertNull(stored(EXPERT, expert));
    }

    @Test
    void nameAndTelephoneUniqueInOrgOnSaveAndSubmit() {
        // The result of the first save is not checked; it only has to put E1 in place.
        run("save", EXPERT, expert("E1", "Li", "138", org));

        // The same name and telephone in the same org are refused on both save and submit, while
        // another org accepts them.
        assertEquals(DUPLICATE, errors(run("save", EXPERT, expert("E2", "Li", "138", org))));
        assertEquals(DUPLICATE, errors(run("submit", EXPERT, expert("E3", "Li", "138", org))));
        assertTrue(run("save", EXPERT, expert("E5", "Li", "138", saved("bos_org", "name", "Branch"))).isSuccess());
    }

    @Test
    void deleteRefusedWhileABillRefersToTheExpert() {
        // free is referenced only by a major entry, which does not block delete; used is
        // referenced by an assignment invite in "C", which does.
        DynamicObject free = saved(EXPERT, "billno", "E1", "name", "Li", "org", org);
        saved("bid_profmajorentry", "proficient", free, "basedata", saved("bid_proficienttype", "name", "civil"));
        DynamicObject used = saved(EXPERT, "billno", "E2", "name", "Wang", "org", org);
        saved("bid_bidassinvite", "billstatus", "C", "expertid", used);

        assertTrue(run("delete", EXPERT, stored(EXPERT, free)).isSuccess());
        assertEquals("数据已经被其他单据引用，不能删除。", errors(run("delete", EXPERT, stored(EXPERT, used))));
        assertNotNull(stored(EXPERT, used));
    }
}
