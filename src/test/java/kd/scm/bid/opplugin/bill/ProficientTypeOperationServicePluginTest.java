/*
 * Checks the save, enable, disable and delete operations of the expert major type tree. Save keeps
 * the parent's leaf flag up to date and rewrites the comma-joined type names kept on experts when
 * a type is renamed. It refuses a name already used on the same level, a number already taken, and
 * a child under a type an expert refers to. Enable and disable each succeed only from the other
 * state, and delete is refused for an enabled type, one with children, or one referenced.
 */
package kd.scm.bid.opplugin.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.operate.result.OperationResult;
import kd.scm.bid.opplugin.OpTestSupport;

class ProficientTypeOperationServicePluginTest extends OpTestSupport {

    private static final String TYPE = "bid_proficienttype";

    /**
     * Builds an unsaved type; a null parent puts it at root level.
     */
    private static DynamicObject type(String number, String name, String enable, DynamicObject parent) {
        return bill(TYPE, "number", number, "name", new OrmLocaleValue(name), "enable", enable, "parent", parent);
    }

    @Test
    void saveMarksParentAndRenamesTypesOnExperts() {
        DynamicObject civil = saved(TYPE, "number", "01", "name", new OrmLocaleValue("civil"), "enable", "1", "isleaf", true);
        DynamicObject water = saved(TYPE, "number", "02", "name", new OrmLocaleValue("water"), "enable", "1");
        DynamicObject road = saved(TYPE, "number", "03", "name", new OrmLocaleValue("road"), "enable", "1");
        // majortypenames mirrors the names of the expert's two major entries, road then water, in
        // that order.
        DynamicObject expert = saved("bid_proficient", "name", new OrmLocaleValue("Li"), "majortypenames", "road,water");
        saved("bid_profmajorentry", "proficient", expert, "basedata", road);
        saved("bid_profmajorentry", "proficient", expert, "basedata", water);

        // Adding bridge under civil turns civil's isleaf flag off.
        OperationResult child = run("save", TYPE, type("0101", "bridge", "1", civil));
        DynamicObject renamed = stored(TYPE, water);
        renamed.set("name", new OrmLocaleValue("hydraulic"));
        OperationResult rename = run("save", TYPE, renamed);

        assertTrue(child.isSuccess(), errors(child));
        assertTrue(rename.isSuccess(), errors(rename));
        assertFalse(stored(TYPE, civil).getBoolean("isleaf"));
        // Renaming water rewrites the expert's names in place, so road,water becomes
        // road,hydraulic.
        assertEquals("road,hydraulic", stored("bid_proficient", expert).getString("majortypenames"));
    }

    @Test
    void saveRefusesSameNameOnLevelTakenNumberAndReferencedParent() {
        DynamicObject civil = saved(TYPE, "number", "01", "name", new OrmLocaleValue("civil"), "enable", "1");
        saved(TYPE, "number", "0101", "name", new OrmLocaleValue("bridge"), "enable", "1", "parent", civil);
        // civil is referenced by an expert's major entry, which blocks adding any child under it.
        saved("bid_profmajorentry", "proficient", saved("bid_proficient", "name", "Li"), "basedata", civil);

        OperationResult sameRootName = run("save", TYPE, type("03", "civil", "1", null));
        OperationResult underUsedParent = run("save", TYPE, type("0101", "bridge", "1", civil));
        OperationResult otherLevel = run("save", TYPE, type("04", "bridge", "1", null));

        assertEquals("组合字段唯一性校验：“专业分类名称”字段值“civil”重复。", errors(sameRootName));
        // All three refusals for one bill come back in this order: referenced parent, repeated
        // name on its level, taken number.
        assertEquals("节点civil已被引用，无法新增下级节点。\n组合字段唯一性校验：“专业分类名称”字段值“bridge”重复。\n"
                + "“number”字段值“0101”已存在，请修改。", errors(underUsedParent));
        // bridge at root level is accepted although a bridge already exists under civil, so names
        // only have to be unique within a level.
        assertTrue(otherLevel.isSuccess(), errors(otherLevel));
    }

    @Test
    void enableDisableAndDeleteChecks() {
        // civil starts disabled, with one child and one reference, so enable passes once and
        // delete then fails on all three counts.
        DynamicObject civil = saved(TYPE, "number", "01", "name", new OrmLocaleValue("civil"), "enable", "0");
        saved(TYPE, "number", "0101", "name", new OrmLocaleValue("bridge"), "enable", "1", "parent", civil);
        saved("bid_profmajorentry", "basedata", civil);

        assertTrue(run("enable", TYPE, stored(TYPE, civil)).isSuccess());
        assertEquals("1", stored(TYPE, civil).getString("enable"));
        assertEquals("编码为01的节点启用状态为已启用 ，不允许再次启用。", errors(run("enable", TYPE, stored(TYPE, civil))));
        assertEquals("编码为01的节点启用状态为已启用 ，不允许删除。\n节点civil存在下级专业分类，不允许删除！请先删除下级“专业分类”。\n"
                + "存在引用不能被删除：[评标专家库]的字段“专业分类”引用了此资料数据。", errors(run("delete", TYPE, stored(TYPE, civil))));
        assertTrue(run("disable", TYPE, stored(TYPE, civil)).isSuccess());
        assertEquals("0", stored(TYPE, civil).getString("enable"));
        assertEquals("编码为01的节点启用状态为已禁用 ，不允许再次禁用。", errors(run("disable", TYPE, stored(TYPE, civil))));
    }
}
