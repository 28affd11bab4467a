/*
 * Exercises the save, disable, enable and delete operations on bid_purproject trees and checks the
 * stored tree fields together with the linked bd_project master records. Each test builds its tree
 * top-down, because node saves a child against a parent that is already stored. Records are reread
 * with stored before each assertion, since the operations change the stored rows and not the
 * objects the test holds. Refusals are checked by comparing errors(result) with the exact message
 * expected for that case.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.bid.opplugin.OpTestSupport;

class BidPurProjectOperationServicePluginTest extends OpTestSupport {

    /**
     * Project entity under test; BD is the master-data entity that each saved project points to
     * through its bdproject field.
     */
    private static final String PP = "bid_purproject";
    private static final String BD = "bd_project";

    /** A purchase project saved through the operation, as stored. */
    private static DynamicObject node(String number, String name, DynamicObject parent) {
        // Every node starts enabled with "1", and a null parent makes it a root.
        DynamicObject node = bill(PP, "number", number, "name", new OrmLocaleValue(name), "enable", "1", "parent", parent);
        OperationResult result = run("save", PP, node);
        // The error text becomes the assertion message, so a failing save shows its reason.
        assertTrue(result.isSuccess(), errors(result));
        // Returns the reread record so callers see the fields the save filled in, such as
        // bdproject, which later assertions and deletes rely on.
        return stored(PP, node);
    }

    @Test
    void saveBuildsTreeAndFeedsProjectMasterData() {
        DynamicObject root = node("A", "Root", null);
        DynamicObject child = node("B", "Child", root);
        // Renaming the stored child from B/Child to C/Kid and saving again checks that the derived
        // fields follow an edit and not only the first save.
        child.set("number", "C");
        child.set("name", new OrmLocaleValue("Kid"));
        assertTrue(run("save", PP, child).isSuccess());

        // Both are reread, because saving the child changes the root as well, for example its
        // isleaf.
        root = stored(PP, root);
        child = stored(PP, child);
        // Worked example: the root gets level 1 and longnumber "A"; the child gets level 2,
        // longnumber "A.C" (parent's longnumber, a dot, own number) and fullname "Root.Kid" built
        // the same way from the names.
        assertEquals(1, root.getInt("level"));
        assertEquals("A", root.getString("longnumber"));
        assertFalse(root.getBoolean("isleaf"));
        assertEquals("addnew", root.getString("projectsource"));
        assertEquals(2, child.getInt("level"));
        assertEquals("A.C", child.getString("longnumber"));
        assertEquals("Root.Kid", child.getString("fullname"));
        assertEquals("1", child.getString("enable"));
        // The master record carries the renamed values C and Kid rather than B and Child, so the
        // resave updates it in place.
        DynamicObject bdChild = stored(BD, child.getDynamicObject("bdproject"));
        assertEquals("C", bdChild.getString("number"));
        assertEquals("Kid", bdChild.getString("name"));
        assertEquals("SCM", bdChild.getString("source"));
    }

    @Test
    void saveRefusesTakenRootNumberAndTakenNumberOrNameOnLevel() {
        DynamicObject root = node("A", "Root", null);
        node("B", "Child", root);

        // Three refusals, in order: root number A reused at top level, number B reused under the
        // same parent, and name Child reused under the same parent with the new number D.
        assertEquals("\u5217\u8868\u4e2d\u5b58\u5728\u91cd\u590d\u7684\u9879\u76ee\u7f16\u7801\uff0c\u4e0d\u80fd\u91cd\u590d\u5efa\u7acb\u3002",
                errors(run("save", PP, bill(PP, "number", "A", "name", "Other"))));
        assertEquals("\u672c\u7ea7\u4e2d\u5b58\u5728\u91cd\u590d\u7684\u9879\u76ee\u7f16\u7801\uff0c\u4e0d\u80fd\u91cd\u590d\u5efa\u7acb\u3002",
                errors(run("save", PP, bill(PP, "number", "B", "name", "Other", "parent", root))));
        assertEquals("\u672c\u7ea7\u4e2d\u5b58\u5728\u91cd\u590d\u7684\u9879\u76ee\u540d\u79f0\uff0c\u4e0d\u80fd\u91cd\u590d\u5efa\u7acb\u3002",
                errors(run("save", PP, bill(PP, "number", "D", "name", "Child", "parent", root))));
    }

    @Test
    void enableAndDisableTheWholeTreeFromTopOrLeafOnly() {
        DynamicObject root = node("A", "Root", null);
        DynamicObject middle = node("B", "Mid", root);
        DynamicObject leaf = node("C", "Leaf", middle);

        // Disabling the root reaches two levels down to the leaf.
        assertTrue(run("disable", PP, stored(PP, root)).isSuccess());
        assertEquals("0", stored(PP, leaf).getString("enable"));
        // The middle node is neither the top nor the last level, so enabling it is refused.
        assertEquals("\u4ec5\u652f\u6301\u5728\u9876\u7ea7\u9879\u76ee\u6216\u6700\u672b\u7ea7\u9879\u76ee\u542f\u7528\u7981\u7528\u6570\u636e\u3002",
                errors(run("enable", PP, stored(PP, middle))));
        // Enabling from the leaf re-enables the ancestors up to the root.
        assertTrue(run("enable", PP, stored(PP, leaf)).isSuccess());
        assertEquals("1", stored(PP, root).getString("enable"));
    }

    @Test
    void deleteRefusesInnerForeignAndReferencedProjects() {
        DynamicObject root = node("A", "Root", null);
        DynamicObject leaf = node("B", "Leaf", root);
        // This project is saved directly with projectsource "sync" instead of going through the
        // save operation.
        DynamicObject foreign = saved(PP, "number", "S", "name", "Synced", "projectsource", "sync");
        DynamicObject other = node("O", "Other", null);
        DynamicObject otherLeaf = node("P", "Leaf", other);
        // The leaf is referenced directly by a bid_project; other is referenced only through its
        // bdproject master record, which makes the later delete of its child otherLeaf fail with a
        // different message.
        saved("bid_project", "billstatus", "C", "purproject", leaf);
        saved("bid_project", "billstatus", "C", "bdproject", other.getDynamicObject("bdproject"));
        DynamicObject usedRoot = node("U", "Used", null);
        DynamicObject underUsed = node("V", "Under", usedRoot);
        // usedRoot is referenced directly, so deleting its only child underUsed removes that child
        // but reports the parent.
        saved("bid_project", "billstatus", "C", "purproject", usedRoot);

        // The root still has a child, so it is refused as a non-leaf.
        assertEquals("\u4ec5\u652f\u6301\u5220\u9664\u672b\u7ea7\u8282\u70b9\u9879\u76ee\u3002", errors(run("delete", PP, stored(PP, root))));
        assertEquals("\u8be5\u9879\u76ee\u4e3a\u4ece\u5176\u4ed6\u4e1a\u52a1\u7248\u5757\u81ea\u52a8\u540c\u6b65\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
                errors(run("delete", PP, stored(PP, foreign))));
        assertEquals("\u8be5\u91c7\u8d2d\u9879\u76ee\u5df2\u88ab\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002", errors(run("delete", PP, stored(PP, leaf))));
        assertEquals("\u8be5\u91c7\u8d2d\u9879\u76ee\u9879\u76ee\u6811\u79cd\u540c\u6b65\u5230\u7cfb\u7edf\u4e91\u4e2d\u7684\u6570\u636e\u5df2\u88ab\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u3002",
                errors(run("delete", PP, stored(PP, otherLeaf))));
        // Refused deletes leave both records in place.
        assertNotNull(stored(PP, leaf));
        assertNotNull(stored(PP, otherLeaf));
        // Under a referenced parent only the node itself goes, while the parent is reported.
        assertEquals("\u8be5\u91c7\u8d2d\u9879\u76ee\u4e0a\u7ea7\u88ab\u5f15\u7528\uff0c\u4e0d\u5141\u8bb8\u5220\u9664\u4e0a\u7ea7\u3002",
                errors(run("delete", PP, stored(PP, underUsed))));
        assertNull(stored(PP, underUsed));
        assertNotNull(stored(PP, usedRoot));
    }

    @Test
    void deleteOfLeafWithSiblingsTakesItsMasterDataAndOfOnlyChildTheWholeTree() {
        DynamicObject root = node("A", "Root", null);
        DynamicObject first = node("B", "First", root);
        DynamicObject second = node("C", "Second", root);
        // Master ids are captured before the deletes, because the project records that hold them
        // are gone afterward.
        Object bdRoot = root.getDynamicObject("bdproject").getPkValue();
        Object bdFirst = first.getDynamicObject("bdproject").getPkValue();
        Object bdSecond = second.getDynamicObject("bdproject").getPkValue();

        // second has a sibling, so only its own master record goes and first's stays.
        assertTrue(run("delete", PP, stored(PP, second)).isSuccess());
        assertNull(stored(PP, second));
        assertFalse(QueryServiceHelper.exists(BD, bdSecond));
        assertTrue(QueryServiceHelper.exists(BD, bdFirst));

        // first is now the only child, so deleting it also removes the root and the root's master
        // record.
        assertTrue(run("delete", PP, stored(PP, first)).isSuccess());
        assertNull(stored(PP, root));
        assertFalse(QueryServiceHelper.exists(BD, bdRoot));
        assertFalse(QueryServiceHelper.exists(BD, bdFirst));

        // A root with no children is a leaf itself, and deleting it removes its master record.
        DynamicObject lone = node("L", "Lone", null);
        Object bdLone = lone.getDynamicObject("bdproject").getPkValue();
        assertTrue(run("delete", PP, stored(PP, lone)).isSuccess());
        assertNull(stored(PP, lone));
        assertFalse(QueryServiceHelper.exists(BD, bdLone));
    }

    @Test
    void deleteOfASysLeafWithSiblingsTakesOnlyThatLeaf() {
        DynamicObject root = node("A", "Root", null);
        DynamicObject first = node("B", "First", root);
        // The sys leaf is saved directly with projectsource "sys" and isleaf set by hand, next to
        // the ordinary sibling first.
        DynamicObject sys = saved(PP, "number", "S", "name", new OrmLocaleValue("Sys"), "projectsource", "sys", "isleaf", "1", "parent", root);

        OperationResult result = run("delete", PP, stored(PP, sys));
        assertTrue(result.isSuccess(), errors(result));
        assertNull(stored(PP, sys));
        // Unlike the only-child case, the root and the other child stay, and first keeps its
        // master record.
        assertNotNull(stored(PP, root));
        assertNotNull(stored(PP, first));
        assertTrue(QueryServiceHelper.exists(BD, first.getDynamicObject("bdproject").getPkValue()));
    }
}
