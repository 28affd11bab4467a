/*
 * Treats purchase projects as a tree and keeps each one linked to a project master data record.
 * The tree lookup first climbs parent links to the root, loading one parent per step. It then
 * gathers the whole tree level by level with one query per level. Export creates a master record
 * only for an unlinked project and links it, and the update later copies number and name into the
 * linked record.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IPurProjectService;
import kd.scm.bid.common.constant.FormTypeConstants;

public class PurProjectServiceImpl implements IPurProjectService {

    /**
     * Entity key of project master data, fixed here rather than resolved through
     * FormTypeConstants.
     */
    private static final String BD_PROJECT = "bd_project";

    private final String purProjectKey = FormTypeConstants.getFormConstant("purproject", getClass());

    /**
     * Climbs the parent links to the root, then collects the root and every node below it.
     */
    @Override
    public List<Long> getAllPurProjectTree(DynamicObject purProject) {
        Object rootId = purProject.getPkValue();
        DynamicObject parent = purProject.getDynamicObject("parent");
        // Each step loads the parent's own parent from the database, since the passed object holds
        // only one level; the loop ends at a node with no parent.
        while (parent != null) {
            rootId = parent.getPkValue();
            parent = BusinessDataServiceHelper.loadSingle(rootId, purProjectKey, "parent").getDynamicObject("parent");
        }
        List<Long> treeIds = new ArrayList<>();
        List<Long> levelIds = new ArrayList<>();
        levelIds.add((Long) rootId);
        // Each pass adds one level and fetches the children of the whole level with one "in"
        // query, stopping at a level with no children; root 1 with children 2 and 3, where 3 has
        // child 4, yields [1, 2, 3, 4].
        while (!levelIds.isEmpty()) {
            treeIds.addAll(levelIds);
            List<Long> childIds = new ArrayList<>();
            for (DynamicObject child : QueryServiceHelper.query(purProjectKey, "id",
                    new QFilter[] { new QFilter("parent", "in", levelIds) })) {
                childIds.add(child.getLong("id"));
            }
            levelIds = childIds;
        }
        return treeIds;
    }

    @Override
    public void updateBdProjectByPurProject(DynamicObject purProject) {
        DynamicObject bdProject = purProject.getDynamicObject("bdproject");
        // An unlinked project has no master record to update; the link is made only by export.
        if (bdProject == null) {
            return;
        }
        // The master record is reloaded with only number and name, so the save writes just those
        // two fields.
        bdProject = BusinessDataServiceHelper.loadSingle(bdProject.getPkValue(), BD_PROJECT, "number,name");
        bdProject.set("number", purProject.getString("number"));
        bdProject.set("name", purProject.get("name"));
        SaveServiceHelper.save(new DynamicObject[] { bdProject });
    }

    /**
     * A purchase project not linked to a project master data record yet gets a new one, with its
     * number, name and enable state, and is linked to it.
     */
    @Override
    public void exportPurProjectToSysProject(DynamicObject purProject, String source) {
        // An already linked project gets no second master record.
        if (purProject.getDynamicObject("bdproject") != null) {
            return;
        }
        DynamicObject bdProject = BusinessDataServiceHelper.newDynamicObject(BD_PROJECT);
        bdProject.set("number", purProject.getString("number"));
        bdProject.set("name", purProject.get("name"));
        bdProject.set("enable", purProject.get("enable"));
        bdProject.set("source", source);
        // The master record is saved first so it has a primary key before it is linked.
        SaveServiceHelper.save(new DynamicObject[] { bdProject });
        // The link is written on a fresh copy holding only bdproject, then also set on the passed
        // object so the caller sees it without reloading.
        DynamicObject storedPurProject = BusinessDataServiceHelper.loadSingle(purProject.getPkValue(), purProjectKey, "bdproject");
        storedPurProject.set("bdproject", bdProject);
        SaveServiceHelper.save(new DynamicObject[] { storedPurProject });
        purProject.set("bdproject", bdProject);
    }
}
