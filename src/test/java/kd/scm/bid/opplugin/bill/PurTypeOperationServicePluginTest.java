/*
 * Checks the purchase type tree. Saving a child clears the parent's leaf flag, enable and disable
 * each pass once and refuse a repeat, and delete is refused while a type is enabled or has
 * children.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class PurTypeOperationServicePluginTest extends OpTestSupport {

    private static final String PURTYPE = "bid_purtype";

    @Test
    void saveOfChildMakesParentNoLeaf() {
        // The parent is saved with isleaf true, so saving a child below it has a flag to clear.
        DynamicObject parent = saved(PURTYPE, "number", "P", "name", "goods", "enable", "1", "isleaf", true);

        OperationResult result = run("save", PURTYPE, bill(PURTYPE, "number", "P1", "name", "steel", "enable", "1", "parent", parent));

        assertTrue(result.isSuccess(), errors(result));
        assertFalse(stored(PURTYPE, parent).getBoolean("isleaf"));
    }

    @Test
    void enableAndDisableSwitchOnlyOnce() {
        // Starts at enable "0": enable moves it to "1" and a second enable is refused; disable and
        // a second disable mirror that.
        DynamicObject type = saved(PURTYPE, "number", "T", "name", "works", "enable", "0");

        assertTrue(run("enable", PURTYPE, stored(PURTYPE, type)).isSuccess());
        assertEquals("1", stored(PURTYPE, type).getString("enable"));
        OperationResult again = run("enable", PURTYPE, stored(PURTYPE, type));
        assertEquals("编码为T的节点使用状态为已启用 ，不允许再次启用。", errors(again));

        assertTrue(run("disable", PURTYPE, stored(PURTYPE, type)).isSuccess());
        assertEquals("0", stored(PURTYPE, type).getString("enable"));
        OperationResult disableAgain = run("disable", PURTYPE, stored(PURTYPE, type));
        assertEquals("编码为T的节点使用状态为已禁用 ，不允许再次禁用。", errors(disableAgain));
    }

    @Test
    void deleteRefusedWhileEnabledOrWithChildren() {
        DynamicObject parent = saved(PURTYPE, "number", "P", "name", "goods", "enable", "1");
        // The child is disabled and has no children, so it can be deleted while its enabled parent
        // cannot.
        DynamicObject child = saved(PURTYPE, "number", "P1", "name", "steel", "enable", "0", "parent", parent);

        OperationResult refused = run("delete", PURTYPE, stored(PURTYPE, parent));

        // Both reasons for refusing the parent are reported together, joined by a newline.
        assertEquals("编码为P的节点启用状态为已启用 ，不允许删除。\n节点goods存在下级采购类型，不允许删除！请先删除下级采购类型。", errors(refused));
        assertNotNull(stored(PURTYPE, parent));
        assertTrue(run("delete", PURTYPE, stored(PURTYPE, child)).isSuccess());
        assertNull(stored(PURTYPE, child));
    }
}
