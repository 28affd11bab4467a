/*
 * Sends shortlist and bid invitation notices to suppliers, one message per distinct supplier. Each
 * public method collects suppliers through putSupplier into an insertion-ordered map from supplier
 * id to project partner id, or null. send then turns that map into message parameters. Both
 * invitation paths load the invitation by id under the app-prefixed entity name and share
 * sendInvitation, which writes the project name and the confirmation deadline into the text.
 */
package kd.scm.bid.formplugin.bill.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.util.MessageCenterHelper;
import kd.scm.bid.common.util.MessageChannelUtil;

/**
 * 给供应商的入围、邀请函消息。每个供应商收到一条：发给它在项目上的商务伙伴用户（projectpartner），没有时发给其商务伙伴的管理员用户。
 */
public class SendMessageUtil {

    /**
     * 入围邀请单审核后，通知其中推荐入围的供应商
     */
    public void sendSupplierInvitationSeletedMsg(DynamicObject[] supplierInvitations, String appId) {
        // Each supplier invitation gets its own map and its own batch, so a supplier recommended
        // on two invitations is messaged twice.
        for (DynamicObject supplierInvitation : supplierInvitations) {
            Map<Object, Object> suppliers = new LinkedHashMap<>();
            for (DynamicObject section : supplierInvitation.getDynamicObjectCollection("bidsection")) {
                for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                    // Only entries flagged as recommended are notified, across all bid sections of
                    // the invitation.
                    if (supplierEntry.getBoolean("isrecommend")) {
                        putSupplier(suppliers, supplierEntry);
                    }
                }
            }
            DynamicObject project = supplierInvitation.getDynamicObject("bidproject");
            String content = String.format(ResManager.loadKDString("您已入围招标项目“%s”，请留意后续的投标邀请。", "SendMessageUtil_1",
                    "scm-bid-formplugin", new Object[0]), project.getString("name"));
            // With appId "bid", this sends under entity "bid_supplierinvitation" and template
            // scene "supplierinvitation_audit".
            send(appId, "audit", supplierInvitation.getPkValue(), "supplierinvitation",
                    ResManager.loadKDString("入围通知", "SendMessageUtil_0", "scm-bid-formplugin", new Object[0]), content, suppliers);
        }
    }

    /**
     * 邀请函发布后，通知入围邀请单上与这张邀请函关联（supplierentry.invitation）的供应商
     */
    public void sentInvitedMsg(String appId, String operateKey, Object invitationId, DynamicObject supplierInvitation) {
        Map<Object, Object> suppliers = new LinkedHashMap<>();
        for (DynamicObject section : supplierInvitation.getDynamicObjectCollection("bidsection")) {
            for (DynamicObject supplierEntry : section.getDynamicObjectCollection("supplierentry")) {
                // Matching is by text, so a numeric invitation id such as 123 matches an entry
                // whose invitation value reads "123".
                if (String.valueOf(invitationId).equals(supplierEntry.getString("invitation"))) {
                    putSupplier(suppliers, supplierEntry);
                }
            }
        }
        // The project named in the message comes from the loaded invitation, not from the supplier
        // invitation passed in.
        DynamicObject invitation = BusinessDataServiceHelper.loadSingle(invitationId, appId + "_invitation");
        sendInvitation(appId, operateKey, invitation, invitation.getDynamicObject("bidproject"), suppliers);
    }

    /**
     * 邀请函未关联入围邀请单时，按邀请函上的供应商通知
     */
    public void sendInvitationByBidProject(String appId, String operateKey, Object bidProjectId, Object invitationId) {
        Map<Object, Object> suppliers = new LinkedHashMap<>();
        DynamicObject invitation = BusinessDataServiceHelper.loadSingle(invitationId, appId + "_invitation");
        // Every supplier entry of the invitation is taken, with no recommendation filter.
        for (DynamicObject supplierEntry : invitation.getDynamicObjectCollection("supplierentry")) {
            putSupplier(suppliers, supplierEntry);
        }
        sendInvitation(appId, operateKey, invitation, BusinessDataServiceHelper.loadSingle(bidProjectId, appId + "_project"), suppliers);
    }

    private void sendInvitation(String appId, String operateKey, DynamicObject invitation, DynamicObject project,
            Map<Object, Object> suppliers) {
        Date deadline = invitation.getDate("deadlinedate");
        // Positional placeholders put the project name first and the deadline second; a missing
        // deadline leaves that slot empty instead of failing.
        String content = String.format(ResManager.loadKDString("招标项目“%1$s”向您发出了投标邀请函，请在%2$s前确认。", "SendMessageUtil_3",
                "scm-bid-formplugin", new Object[0]), project.getString("name"),
                deadline == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(deadline));
        send(appId, operateKey, invitation.getPkValue(), "invitation",
                ResManager.loadKDString("投标邀请函通知", "SendMessageUtil_2", "scm-bid-formplugin", new Object[0]), content, suppliers);
    }

    private void putSupplier(Map<Object, Object> suppliers, DynamicObject supplierEntry) {
        DynamicObject supplier = supplierEntry.getDynamicObject("supplier");
        DynamicObject partner = supplierEntry.getDynamicObject("projectpartner");
        // Entries without a supplier are skipped. For a supplier already seen, the first entry
        // wins and a later entry's partner is ignored.
        if (supplier != null && !suppliers.containsKey(supplier.getPkValue())) {
            suppliers.put(supplier.getPkValue(), partner == null ? null : partner.getPkValue());
        }
    }

    private void send(String appId, String operation, Object billId, String form, String title, String content,
            Map<Object, Object> suppliers) {
        String msgEntity = appId + "_" + form;
        // The notify type is looked up once per call from the scene and entity, and is reused for
        // every supplier.
        String tplScene = form + "_" + operation;
        String notifyType = MessageChannelUtil.getNotifyType(tplScene, msgEntity);
        // An empty map sends nothing, though the notify type has already been fetched; each
        // supplier gets a fresh parameter map.
        for (Map.Entry<Object, Object> supplier : suppliers.entrySet()) {
            Map<String, Object> msgParam = new HashMap<>();
            msgParam.put("appId", appId);
            msgParam.put("supplierId", supplier.getKey());
            msgParam.put("supplierBizUser", supplier.getValue());
            msgParam.put("operation", operation);
            msgParam.put("title", title);
            msgParam.put("content", content);
            msgParam.put("pkId", billId);
            msgParam.put("formId", msgEntity);
            msgParam.put("msgentity", msgEntity);
            msgParam.put("id", billId);
            msgParam.put("tplScene", tplScene);
            MessageCenterHelper.sendMessages(msgParam, false, appId, notifyType);
        }
    }
}
