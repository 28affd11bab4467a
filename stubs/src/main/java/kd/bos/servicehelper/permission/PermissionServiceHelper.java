package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the host platform: the function permissions given to users. Each grant is a stored
 * object of the entity USER_PERMISSION ("perm_userpermission") with "user" (the user's id), "org"
 * (the org id), "app" (the app number, e.g. "bid"), "entity" (the form, e.g. "bid_bidopen") and
 * "permitem" (the permission item, e.g. "QXX0001"), so a test can give or read them.
 */
public class PermissionServiceHelper {

    public static final String USER_PERMISSION = "perm_userpermission";

    /** 1 when the user holds the permission item on the form of the app in the org, else 0. */
    public static int checkPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return QueryServiceHelper.exists(USER_PERMISSION, filters(userId, orgId, appId, entityNum, permItemId)) ? 1 : 0;
    }

    /** Gives the user the permission item on the form of the app in the org. */
    public static void grantPermission(long userId, long orgId, String appId, String entityNum, String permItemId) {
        if (!QueryServiceHelper.exists(USER_PERMISSION, filters(userId, orgId, appId, entityNum, permItemId))) {
            DynamicObject grant = BusinessDataServiceHelper.newDynamicObject(USER_PERMISSION);
            grant.set("user", userId);
            grant.set("org", orgId);
            grant.set("app", appId);
            grant.set("entity", entityNum);
            grant.set("permitem", permItemId);
            SaveServiceHelper.save(new DynamicObject[] {grant});
        }
    }

    private static QFilter[] filters(long userId, long orgId, String appId, String entityNum, String permItemId) {
        return new QFilter[] {new QFilter("user", QCP.equals, userId), new QFilter("org", QCP.equals, orgId),
            new QFilter("app", QCP.equals, appId), new QFilter("entity", QCP.equals, entityNum),
            new QFilter("permitem", QCP.equals, permItemId)};
    }
}
