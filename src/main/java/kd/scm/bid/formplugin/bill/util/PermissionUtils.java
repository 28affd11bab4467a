/*
 * Checks one permission item of the current request user on an app form within an organization.
 */
package kd.scm.bid.formplugin.bill.util;

import kd.bos.context.RequestContext;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 权限工具
 */
public class PermissionUtils {

    /**
     * 当前用户在给定组织下是否有应用表单（formId）的权限项（permItemId）
     */
    public static boolean checkPermission(String permItemId, long orgId, String appId, String formId) {
        // Only a service result of 1 counts as granted; every other value gives false.
        return PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(), orgId, appId, formId,
                permItemId) == 1;
    }
}
