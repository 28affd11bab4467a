package kd.scm.bid.common.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

/**
 * 消息中心工具：按消息参数（msgParam）组装消息并发送
 */
public class MessageCenterHelper {

    /**
     * Sends one message to the given users, with the notify channels carried in msgParam
     * ("notifyType"), or none.
     */
    public static void sendMessagesToOpetator(Map<String, Object> msgParam, boolean hasUrl, List<Long> receiveUserIds) {
        // notifyType must be a String or absent. A null value sends with no channel set.
        sendMessagesToOpetator(msgParam, hasUrl, receiveUserIds, (String) msgParam.get("notifyType"));
    }

    /**
     * Sends one message to the given users. Title, content, template scene, business entity, bill
     * id and operation come from msgParam; with hasUrl the message links to the form named by the
     * urlParams keys of msgParam ("formId" and "pkId" when none are given). Nothing is sent
     * without a receiver.
     */
    public static void sendMessagesToOpetator(Map<String, Object> msgParam, boolean hasUrl, List<Long> receiveUserIds,
            String notifyType) {
        // Null, empty or all-null receiver lists return before anything is built; an empty list
        // matches allMatch too.
        if (receiveUserIds == null || receiveUserIds.stream().allMatch(Objects::isNull)) {
            return;
        }
        RequestContext requestContext = RequestContext.get();
        MessageInfo messageInfo = new MessageInfo();
        messageInfo.setType("message");
        // Null ids are dropped here, since the check above only rejects lists with no id at all.
        messageInfo.setUserIds(receiveUserIds.stream().filter(Objects::nonNull).collect(Collectors.toList()));
        // The sender is the user of the current request, not anyone named in msgParam.
        messageInfo.setSenderId(requestContext.getCurrUserId());
        messageInfo.setSenderName(requestContext.getUserName());
        messageInfo.setTitle((String) msgParam.get("title"));
        messageInfo.setContent((String) msgParam.get("content"));
        messageInfo.setTplScene((String) msgParam.get("tplScene"));
        messageInfo.setEntityNumber((String) msgParam.get("msgentity"));
        messageInfo.setOperation((String) msgParam.get("operation"));
        Object id = msgParam.get("id");
        if (id != null) {
            // Going through String accepts any number type or numeric text. Non-numeric text
            // throws NumberFormatException.
            messageInfo.setBizDataId(Long.valueOf(String.valueOf(id)));
        }
        messageInfo.setNotifyType(notifyType);
        if (hasUrl) {
            @SuppressWarnings("unchecked")
            List<String> urlParams = (List<String>) msgParam.get("urlParams");
            if (urlParams == null) {
                // Default link parameters when msgParam names none.
                urlParams = Arrays.asList("formId", "pkId");
            }
            StringBuilder contentUrl = new StringBuilder(requestContext.getClientFullContextPath()).append("index.html?");
            for (String urlParam : urlParams) {
                // Each value is written as its String.valueOf text. A missing key writes "null".
                // The trailing '&' is taken up by checkRightAppId below.
                contentUrl.append(urlParam).append('=').append(msgParam.get(urlParam)).append('&');
            }
            // Example: with formId "f" and pkId 9, the query ends
            // "formId=f&pkId=9&checkRightAppId=" followed by the appId value.
            contentUrl.append("checkRightAppId=").append(msgParam.get("appId"));
            messageInfo.setContentUrl(contentUrl.toString());
        }
        MessageCenterServiceHelper.sendMessage(messageInfo);
    }

    /**
     * Sends one message to a supplier (msgParam "supplierId"): to its business user on the project
     * (msgParam "supplierBizUser") when there is one, else to the admin users of its business
     * partner. The supplier comes from bd_supplier, or resm_official_supplier for rebm.
     */
    public static void sendMessages(Map<String, Object> msgParam, boolean hasUrl, String appId, String notifyType) {
        List<Long> receiveUserIds = new ArrayList<>();
        Object supplierBizUser = msgParam.get("supplierBizUser");
        if (supplierBizUser != null) {
            // The value must be a Long, or the cast throws ClassCastException.
            receiveUserIds.add((Long) supplierBizUser);
        } else {
            String supplierEntity = "rebm".equals(appId) ? "resm_official_supplier" : "bd_supplier";
            // Loads only the bizpartner field. A missing supplier leaves the receiver list empty.
            DynamicObject supplier = BusinessDataServiceHelper.loadSingle(msgParam.get("supplierId"), supplierEntity, "bizpartner");
            DynamicObject bizPartner = supplier == null ? null : supplier.getDynamicObject("bizpartner");
            if (bizPartner != null) {
                DynamicObject[] partnerUsers = BusinessDataServiceHelper.load("bos_bizpartneruser", "user",
                        new QFilter[] { new QFilter("bizpartner", "=", bizPartner.getPkValue()), new QFilter("isadmin", "=", "1") });
                for (DynamicObject partnerUser : partnerUsers) {
                    DynamicObject user = partnerUser.getDynamicObject("user");
                    if (user != null) {
                        receiveUserIds.add((Long) user.getPkValue());
                    }
                }
            }
        }
        // With no receiver found, the overload returns without sending.
        sendMessagesToOpetator(msgParam, hasUrl, receiveUserIds, notifyType);
    }
}
