package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host platform: system parameters of an app. The example or a test sets them
 * with setSystemParameter; an unset parameter is null.
 */
public class SystemParamServiceHelper {

    private static final Map<String, Object> PARAMETERS = new HashMap<>();

    /**
     * cloudId, viewType and orgId are ignored in this stub, so one value serves every org; the
     * platform reads a parameter for the org that is given.
     */
    public static Object getSystemParameter(String cloudId, String appId, String viewType, Object orgId, String name) {
        return PARAMETERS.get(appId + "." + name);
    }

    public static void setSystemParameter(String appId, String name, Object value) {
        PARAMETERS.put(appId + "." + name, value);
    }

    public static void clear() {
        PARAMETERS.clear();
    }
}
