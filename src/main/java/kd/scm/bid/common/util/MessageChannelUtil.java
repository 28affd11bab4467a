package kd.scm.bid.common.util;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 消息通知渠道工具
 */
public class MessageChannelUtil {

    /**
     * Gives the notify channels configured on the message template of a scene and business entity,
     * comma separated (e.g. "message,email"). A scene with no channel configured gives an empty
     * string.
     */
    public static String getNotifyType(String tplScene, String msgEntity) {
        DynamicObjectCollection channels = QueryServiceHelper.query("msg_template", "notifytype",
                new QFilter[] { new QFilter("tplscene", "=", tplScene), new QFilter("msgentity", "=", msgEntity) });
        // LinkedHashSet drops channels repeated across templates and keeps the query order.
        Set<String> notifyTypes = new LinkedHashSet<>();
        for (DynamicObject channel : channels) {
            String notifyType = channel.getString("notifytype");
            // Templates with a blank channel are skipped rather than adding an empty entry between
            // commas.
            if (StringUtils.isNotEmpty(notifyType)) {
                notifyTypes.add(notifyType);
            }
        }
        // No rows or only blank ones give "".
        return String.join(",", notifyTypes);
    }
}
