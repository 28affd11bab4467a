/*
 * Grants or withdraws an expert role for each expert's linked user when the record is audited or
 * unaudited. beginOperationTransaction passes the operation key to userAssignProficientRole, which
 * derives the application from entitytypeid through getAppId and maps it to a fixed role id
 * through getProficientRoleId.
 */
package kd.scm.bid.opplugin.bill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.permission.RoleServiceHelper;

public class BidProficientOperationServicePlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {

        super.onPreparePropertys(e);
        e.getFieldKeys().add("type");
        e.getFieldKeys().add("openaccountflag");
        e.getFieldKeys().add("proficientname");

        // entitytypeid is needed by getAppId, and proficientname gives the user whose role
        // changes.
        e.getFieldKeys().add("entitytypeid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String key = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if ("audit".equals(key)) {// 审核后设置数据

            userAssignProficientRole(dataEntities, "audit");

        } else if ("unaudit".equals(key)) {// 反审核后设置数据

            userAssignProficientRole(dataEntities, "unaudit");
        }
    }

    public void userAssignProficientRole(DynamicObject[] dataEntities, String key) {
        for (DynamicObject dataEntity : dataEntities) {
            // The expert's user; an expert with no linked user has no role to change.
            DynamicObject user = dataEntity.getDynamicObject("proficientname");
            if (user == null) {
                continue;
            }
            // Resolved per record: an entitytypeid containing rebm gives appId rebm and the second
            // role id, anything else gives bid and the first.
            String roleId = getProficientRoleId(getAppId(dataEntity));
            if ("audit".equals(key)) {
                RoleServiceHelper.assignRole(user.getLong("id"), roleId);
            } else {
                // Reached for any key other than audit; beginOperationTransaction only ever passes
                // unaudit here.
                RoleServiceHelper.removeRole(user.getLong("id"), roleId);
            }
        }
    }

    /**
     * 根据业务对象获取应用ID
     */
    protected String getAppId(final DynamicObject dataObj) {
        String entityTypeId = dataObj.getString("entitytypeid");
        // A contains test, not a prefix test, so rebm anywhere in the id selects the rebm
        // application.
        if (entityTypeId.contains("rebm")) {
            return "rebm";
        }
        return "bid";
    }

    public String getProficientRoleId(String appId) {
        if ("bid".equals(appId)) {
            return "3VU6S71PJGG5";
        }
        return "3VU7BGQX079G";
    }
}
