/*
 * Maintains the tree of major types. It tests whether a node has children or is referenced by
 * other data, and whether a sibling already has the same name. It also writes a node's enable flag
 * and a parent's leaf flag. The leaf flag is derived from the children stored at the time of the
 * call, so it is only correct once the child has been saved or deleted.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IProficientTypeService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.Enable;

public class ProficientTypeServiceImpl implements IProficientTypeService {

    private final String proficientTypeKey = FormTypeConstants.getFormConstant("proficienttype", getClass());

    @Override
    public boolean checkExistChildren(Object pk) {
        // A node has children when any major type names it as parent.
        return QueryServiceHelper.exists(proficientTypeKey, new QFilter[] { new QFilter("parent", "=", pk) });
    }

    @Override
    public boolean checkRefrenced(Object pk) {
        BasedataEntityType type = (BasedataEntityType) EntityMetadataCache.getDataEntityType(proficientTypeKey);
        // A missing entry in the result counts as not referenced.
        BaseDataCheckRefrenceResult result = new BaseDataCheckRefrence().checkRef(type, new Object[] { pk }).get(pk);
        return result != null && result.isRefence();
    }

    @Override
    public boolean checkSameNameLevel(String name, Long parentId, Long id, String entityKey) {
        // A root has no parent stored; the callers pass 0 for it.
        QFilter parentFilter = parentId == 0L ? new QFilter("parent", "is null", null) : new QFilter("parent", "=", parentId);
        // The record's own id is excluded, so re-saving a node under its unchanged name is not a
        // clash; with parentId 0 only roots are compared.
        return QueryServiceHelper.exists(entityKey,
                new QFilter[] { new QFilter("name", "=", name), parentFilter, new QFilter("id", "!=", id) });
    }

    @Override
    public void saveEnable(Object pk) {
        saveEnableStatus(pk, Enable.ENABLE.getVal());
    }

    @Override
    public void saveDisable(Object pk) {
        saveEnableStatus(pk, Enable.DISABLE.getVal());
    }

    @Override
    public void saveParentIsLeafStatus(Object parentPk) {
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentPk, proficientTypeKey, "isleaf");
        // isleaf is the opposite of having children; a parent whose last child was removed becomes
        // a leaf again.
        parent.set("isleaf", !checkExistChildren(parentPk));
        SaveServiceHelper.save(new DynamicObject[] { parent });
    }

    /**
     * Loads only the enable field, sets the given Enable value and saves; shared by enable and
     * disable.
     */
    private void saveEnableStatus(Object pk, String enable) {
        DynamicObject proficientType = BusinessDataServiceHelper.loadSingle(pk, proficientTypeKey, "enable");
        proficientType.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] { proficientType });
    }
}
