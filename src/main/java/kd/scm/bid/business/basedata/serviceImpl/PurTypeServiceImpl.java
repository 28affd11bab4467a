/*
 * Maintains the tree of purchase types. It tests for children, writes a type's enable flag, and
 * recomputes a parent's leaf flag. The leaf flag comes from the children stored at the time of the
 * call.
 */
package kd.scm.bid.business.basedata.serviceImpl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.bid.business.basedata.IPurTypeService;
import kd.scm.bid.common.constant.FormTypeConstants;
import kd.scm.bid.common.enums.Enable;

public class PurTypeServiceImpl implements IPurTypeService {

    private final String purTypeKey = FormTypeConstants.getFormConstant("purtype", getClass());

    @Override
    public boolean checkExistChildren(Object pk) {
        // A purchase type has children when any purchase type names it as parent.
        return QueryServiceHelper.exists(purTypeKey, new QFilter[] { new QFilter("parent", "=", pk) });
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
        DynamicObject parent = BusinessDataServiceHelper.loadSingle(parentPk, purTypeKey, "isleaf");
        // isleaf is the opposite of having children; removing the last child makes the parent a
        // leaf.
        parent.set("isleaf", !checkExistChildren(parentPk));
        SaveServiceHelper.save(new DynamicObject[] { parent });
    }

    /**
     * Loads only the enable field, sets the given Enable value and saves; shared by enable and
     * disable.
     */
    private void saveEnableStatus(Object pk, String enable) {
        DynamicObject purType = BusinessDataServiceHelper.loadSingle(pk, purTypeKey, "enable");
        purType.set("enable", enable);
        SaveServiceHelper.save(new DynamicObject[] { purType });
    }
}
