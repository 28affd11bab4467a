/*
 * Decides whether a project's bid mode, or a bid mode itself, is public bidding.
 */
package kd.scm.bid.formplugin.bill.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 招标方式工具
 */
public class BidModeHelper {

    /**
     * 立项的招标方式是否为公开招标
     */
    public static boolean isPublicBidding(DynamicObject project) {
        return isPublicBiddingByModel(project.getDynamicObject("bidmode"));
    }

    /**
     * 招标方式是否为公开招标：其名称含“公开招标”
     */
    public static boolean isPublicBiddingByModel(DynamicObject bidMode) {
        // A missing mode or name counts as not public. The localized label is matched as a
        // substring, not as the whole name.
        String name = bidMode == null ? null : bidMode.getString("name");
        return name != null
                && name.contains(ResManager.loadKDString("公开招标", "BidModeHelper_0", "scm-bid-formplugin", new Object[0]));
    }
}
