package kd.bos.servicehelper;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.dataentity.entity.DynamicObject;

/** Stand-in for the host platform: numbering rules; none are set up here, so there is no rule. */
public class CodeRuleServiceHelper {

    public static CodeRuleInfo getCodeRule(String entityName, DynamicObject dataEntity, String orgId) {
        return null;
    }
}
