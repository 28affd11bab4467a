/*
 * Sends a payment or refund notice to suppliers, one message per supplier. It first finds the
 * project's bid-publish bill in status "P". For each supplier, it writes the supplier's id into
 * the shared msgParam, and also the project partner if that bill names one. It then hands the map
 * to MessageCenterHelper.
 */
package kd.scm.bid.common.paycomon;

import java.util.HashMap;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.scm.bid.common.util.MessageCenterHelper;

/**
 * 支付单（缴费、退款）消息
 */
public class PaySendMsg {

    /**
     * Sends the pay message to each supplier, through its project partner on the project's
     * published bid publish, or its admin users when it has none there.
     */
    public static void sendMessage(HashMap<String, Object> msgParam, Long projectId, Set<Long> supplierIds, String appId) {
        // Only the section and supplier fields read below are loaded, and both filters must match.
        DynamicObject bidPublish = BusinessDataServiceHelper.loadSingle(appId + "_bidpublish",
                "bidsection,supplierentry,supplierentry.supplier,supplierentry.projectpartner",
                new QFilter[] { new QFilter("bidproject.id", "=", projectId), new QFilter("billstatus", "=", "P") });
        for (Long supplierId : supplierIds) {
            msgParam.put("supplierId", supplierId);
            // msgParam is reused for every supplier, so the last supplier's partner must be
            // cleared here or it would be sent to this one.
            msgParam.remove("supplierBizUser");
            if (bidPublish != null) {
                for (DynamicObject bidSection : bidPublish.getDynamicObjectCollection("bidsection")) {
                    for (DynamicObject supplierEntry : bidSection.getDynamicObjectCollection("supplierentry")) {
                        DynamicObject projectPartner = supplierEntry.getDynamicObject("projectpartner");
                        // If a supplier appears in several sections, the last matching entry with
                        // a partner wins. With no such entry, no supplierBizUser is set.
                        if (supplierId.equals(supplierEntry.getLong("supplier.id")) && projectPartner != null) {
                            msgParam.put("supplierBizUser", projectPartner.getPkValue());
                        }
                    }
                }
            }
            // The notify type comes from the caller's map, so msgParam must already hold a String
            // under "notifyType".
            MessageCenterHelper.sendMessages(msgParam, true, appId, (String) msgParam.get("notifyType"));
        }
    }
}
