/*
 * Gives the root org id, the constant 1, both as a field and through a getter.
 */
package kd.scm.bid.common.util;

/**
 * 组织工具
 */
public class OrgUnitHelper {

    /**
     * 根组织的id：应用的系统参数都按根组织设置和读取。
     */
    public static final long ROOT_ORG_ID = 1L;

    /**
     * 根组织的id
     */
    public static long getRootOrgId() {
        return ROOT_ORG_ID;
    }
}
