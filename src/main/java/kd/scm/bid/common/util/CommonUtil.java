/*
 * Checks whether a user holds the bid administrator role, and reads a decimal number string out in
 * Chinese numerals. Each digit and unit is loaded as a localized string on every call.
 */
package kd.scm.bid.common.util;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.RoleServiceHelper;

/**
 * 通用工具
 */
public class CommonUtil {

    /**
     * 招标管理员角色
     */
    private static final String BID_ADMIN_ROLE_ID = "/FFXFSRKI73+";

    /**
     * 用户是否是应用（bid、rebm）的招标管理员：两个应用共用招标管理员角色
     */
    public static boolean isBidAdmin(String appId, long userId) {
        // True when any user-role row pairs this user with the administrator role constant.
        return QueryServiceHelper.exists(RoleServiceHelper.USER_ROLE,
                new QFilter[] { new QFilter("user", "=", userId), new QFilter("role", "=", BID_ADMIN_ROLE_ID) });
    }

    /**
     * 十进制数字串的中文读法，如"1"为一，"10"为十，"12"为十二，"105"为一百零五
     */
    public static String toChinese(String number) {
        String[] digits = { ResManager.loadKDString("零", "CommonUtil_0", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("一", "CommonUtil_1", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("二", "CommonUtil_2", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("三", "CommonUtil_3", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("四", "CommonUtil_4", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("五", "CommonUtil_5", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("六", "CommonUtil_6", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("七", "CommonUtil_7", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("八", "CommonUtil_8", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("九", "CommonUtil_9", "scm-bid-common", new Object[0]) };
        String[] units = { "", ResManager.loadKDString("十", "CommonUtil_10", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("百", "CommonUtil_11", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("千", "CommonUtil_12", "scm-bid-common", new Object[0]),
                ResManager.loadKDString("万", "CommonUtil_13", "scm-bid-common", new Object[0]) };
        // Parsing and printing back strips surrounding blanks, leading zeros and a plus sign, so "
        // 007" becomes "7". Text that Long.parseLong rejects throws NumberFormatException.
        String value = String.valueOf(Long.parseLong(number.trim()));
        if ("0".equals(value)) {
            return digits[0];
        }
        StringBuilder result = new StringBuilder();
        // Marks a run of skipped zeros so that a single 零 goes in before the next nonzero digit,
        // as in 105 giving 一百零五.
        boolean zero = false;
        for (int i = 0; i < value.length(); i++) {
            int digit = value.charAt(i) - '0';
            int place = value.length() - 1 - i;
            if (digit == 0) {
                zero = true;
                // A zero in the ten-thousands place still needs 万: 100000 gives 十 from the leading
                // 1, then 万 here, so 十万.
                if (place == 4) {
                    result.append(units[4]);
                }
                continue;
            }
            if (zero && result.length() > 0) {
                result.append(digits[0]);
            }
            zero = false;
            // A leading 1 in the tens place is dropped, so 12 reads 十二. Further in it is kept, so
            // 112 reads 一百一十二.
            if (!(digit == 1 && place % 4 == 1 && result.length() == 0)) {
                result.append(digits[digit]);
            }
            // place % 4 picks 十, 百 or 千 within a group, and places of 4 or more that are multiples
            // of 4 take 万, so 12345 gives 一万二千三百四十五.
            result.append(units[place % 4 == 0 && place > 0 ? 4 : place % 4]);
        }
        return result.toString();
    }
}
