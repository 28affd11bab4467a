/*
 * Builds and sends message-center notices to suppliers: one when a question-clarification bill
 * goes to a supplier, and one per eliminated supplier on an elimination bill. Each method fills a
 * map with title, content, target and template scene. It then passes the map, with the notify type
 * from MessageChannelUtil, to MessageCenterHelper.sendMessages. The app id sets the entity
 * prefixes and, for clarifications, which supplier-side form opens.
 */
package kd.scm.bid.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 招标消息工具
 */
public class BidMessageUtil {

    /**
     * 质疑/澄清单发出后通知该供应商（其商务伙伴的管理员用户），消息指向供应商一方的质疑澄清单（ten_，rebm 为 resp_）
     */
    public static void sendMsgByQuestionClarify(DynamicObject questionClarify, DynamicObject bidProject, Long supplierId, String appId) {
        // Any app id other than "rebm" opens the ten_ form, so "bid" gives ten_questionclarify.
        String formId = "rebm".equals(appId) ? "resp_questionclarify" : "ten_questionclarify";
        Map<String, Object> msgParam = new HashMap<>();
        msgParam.put("appId", appId);
        msgParam.put("supplierId", supplierId);
        msgParam.put("operation", "send");
        msgParam.put("title", ResManager.loadKDString("质疑/澄清通知", "BidMessageUtil_0", "scm-bid-common", new Object[0]));
        // The placeholders are positional: project name first, clarification theme second.
        msgParam.put("content", String.format(ResManager.loadKDString("招标项目“%1$s”向您发出质疑/澄清“%2$s”，请在澄清截止时间前回复。",
                "BidMessageUtil_1", "scm-bid-common", new Object[0]), bidProject.getString("name"), questionClarify.getString("clarifytheme")));
        msgParam.put("pkId", questionClarify.getPkValue());
        msgParam.put("formId", formId);
        msgParam.put("msgentity", appId + "_questionclarify");
        msgParam.put("id", questionClarify.getPkValue());
        msgParam.put("tplScene", "questionclarify");
        MessageCenterHelper.sendMessages(msgParam, false, appId, MessageChannelUtil.getNotifyType("questionclarify", appId + "_questionclarify"));
    }

    /**
     * 供应商淘汰单审核后通知被淘汰的每个供应商（其商务伙伴的管理员用户），附淘汰原因
     */
    public static void sendMsgBySupplierInvalid(DynamicObject supplierInvalid) {
        // The app comes from the bill's entitytypeid: only the exact value "rebm" gives rebm, and
        // anything else falls back to bid.
        String appId = "rebm".equals(supplierInvalid.getString("entitytypeid")) ? "rebm" : "bid";
        DynamicObject bidProject = supplierInvalid.getDynamicObject("bidproject");
        // Resolved once before the loop, since it is the same for every supplier on the bill.
        String notifyType = MessageChannelUtil.getNotifyType("supplierinvalid", appId + "_supplierinvalid");
        Set<Object> supplierIds = new HashSet<>();
        for (DynamicObject section : supplierInvalid.getDynamicObjectCollection("bidsection")) {
            for (DynamicObject supplierRow : section.getDynamicObjectCollection("supplierentry")) {
                DynamicObject supplier = supplierRow.getDynamicObject("supplier");
                // Skips rows with no supplier. A supplier listed in several sections is notified
                // once, with the reason from its first row.
                if (supplier == null || !supplierIds.add(supplier.getPkValue())) {
                    continue;
                }
                Map<String, Object> msgParam = new HashMap<>();
                msgParam.put("appId", appId);
                msgParam.put("supplierId", supplier.getPkValue());
                msgParam.put("operation", "audit");
                msgParam.put("title", ResManager.loadKDString("供应商淘汰通知", "BidMessageUtil_2", "scm-bid-common", new Object[0]));
                msgParam.put("content", String.format(ResManager.loadKDString("招标项目“%1$s”中贵方已被淘汰，淘汰原因：%2$s。",
                        "BidMessageUtil_3", "scm-bid-common", new Object[0]), bidProject.getString("name"),
                        supplierRow.getString("supplier_invalidreason")));
                msgParam.put("msgentity", appId + "_supplierinvalid");
                // Unlike the clarification notice, no formId or pkId is set. The message carries
                // only the elimination bill's id and entity.
                msgParam.put("id", supplierInvalid.getPkValue());
                msgParam.put("tplScene", "supplierinvalid");
                MessageCenterHelper.sendMessages(msgParam, false, appId, notifyType);
            }
        }
    }
}
