package kd.scm.bid.common.util;

import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/**
 * 系统参数工具
 */
public class SystemParamHelper {

    /**
     * Reads an on/off system parameter of the app (bid, rebm) at the given org. A parameter that is
     * not set counts as off.
     */
    public static boolean getSystemParameter(String appNumber, long orgId, String paramName) {
        String appId = BizAppServiceHelp.getAppIdByAppNumber(appNumber);
        Object value = SystemParamServiceHelper.getSystemParameter("", appId, "02", orgId, paramName);
        // A non-null value must be a Boolean, or the cast throws ClassCastException.
        return (value != null) ? (Boolean) value : false;
    }
}
