package kd.bos.servicehelper.permission;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Stand-in for the host platform: the roles given to users. Each assignment is a stored object of
 * the entity USER_ROLE ("perm_userrole") with "user" (the user's id) and "role" (the role id), so a
 * test can read the assignments from the store.
 */
public class RoleServiceHelper {

    public static final String USER_ROLE = "perm_userrole";

    /** Gives the user the role; a role the user already has stays as it is. */
    public static void assignRole(long userId, String roleId) {
        if (!QueryServiceHelper.exists(USER_ROLE, filters(userId, roleId))) {
            DynamicObject assignment = BusinessDataServiceHelper.newDynamicObject(USER_ROLE);
            assignment.set("user", userId);
            assignment.set("role", roleId);
            SaveServiceHelper.save(new DynamicObject[] {assignment});
        }
    }

    /** Takes the role from the user. */
    public static void removeRole(long userId, String roleId) {
        DeleteServiceHelper.delete(USER_ROLE, filters(userId, roleId));
    }

    private static QFilter[] filters(long userId, String roleId) {
        return new QFilter[] {new QFilter("user", QCP.equals, userId), new QFilter("role", QCP.equals, roleId)};
    }
}
