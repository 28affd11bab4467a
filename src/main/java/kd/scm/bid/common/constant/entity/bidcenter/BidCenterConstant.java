/*
 * Maps bid-center operation keys to three things: the permission item checked before viewing, the
 * message shown when that check fails, and the step form the operation opens. All three maps are
 * filled once in the static block. The permission map holds every step operation plus bidproject
 * and onlineevaluation, and all of them get the same item. checkOPKeyHaveFormId tells whether a
 * key has a step form, and getFormIdByOPKey adds the caller's app prefix to that form name.
 */
package kd.scm.bid.common.constant.entity.bidcenter;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.scm.bid.common.constant.FormTypeConstants;

/**
 * 招标中心：操作标识对应的权限项、无权限提示与环节表单
 */
public class BidCenterConstant {

    /** 操作标识 -> 校验的权限项（查看） */
    public static final Map<String, String> OPKEY_PERMISIONCODE_MAP = new HashMap<>(16);

    /** 操作标识 -> 无权限时的提示 */
    public static final Map<String, String> OPKEY_PERMISIONTIP_MAP = new HashMap<>(16);

    /** 操作标识 -> 环节的表单名（不含应用前缀） */
    private static final Map<String, String> OPKEY_FORM_MAP = new HashMap<>(16);

    static {
        // Values are bare form names and some differ from their keys, such as biddocument to
        // biddocument_edit and biddecision to decision. The app prefix is added only in
        // getFormIdByOPKey.
        OPKEY_FORM_MAP.put("supplierinvitation", "supplierinvitation");
        OPKEY_FORM_MAP.put("biddocument", "biddocument_edit");
        OPKEY_FORM_MAP.put("bidpublish", "bidpublish");
        OPKEY_FORM_MAP.put("bidanswerquestion", "answerquestion_reco");
        OPKEY_FORM_MAP.put("bidopen", "bidopen");
        OPKEY_FORM_MAP.put("bidevaluation", "bidevaluation");
        OPKEY_FORM_MAP.put("bidbustalk", "bustalk");
        OPKEY_FORM_MAP.put("biddecision", "decision");
        OPKEY_FORM_MAP.put("bidclarificaiton", "clarificaiton");
        OPKEY_FORM_MAP.put("bidbottommake", "bottom_make");

        // The permission map holds 12 keys: these two and the ten step keys copied in the loop
        // below, each mapped to the same item.
        OPKEY_PERMISIONCODE_MAP.put("bidproject", "QXX0001");
        OPKEY_PERMISIONCODE_MAP.put("onlineevaluation", "QXX0001");
        // Any key added to OPKEY_FORM_MAP above also gets the permission code here, but its tip
        // must still be added by hand below.
        for (String opKey : OPKEY_FORM_MAP.keySet()) {
            OPKEY_PERMISIONCODE_MAP.put(opKey, "QXX0001");
        }

        OPKEY_PERMISIONTIP_MAP.put("bidproject",
                ResManager.loadKDString("当前用户没有招标立项的查看权限，不允许查看。", "BidCenterConstant_0", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("onlineevaluation",
                ResManager.loadKDString("当前用户没有在线评标的查看权限，不允许查看。", "BidCenterConstant_1", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("supplierinvitation",
                ResManager.loadKDString("当前用户没有入围邀请的查看权限，不允许查看。", "BidCenterConstant_2", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("biddocument",
                ResManager.loadKDString("当前用户没有标书编制的查看权限，不允许查看。", "BidCenterConstant_3", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("bidpublish",
                ResManager.loadKDString("当前用户没有发标的查看权限，不允许查看。", "BidCenterConstant_4", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("bidanswerquestion",
                ResManager.loadKDString("当前用户没有答疑的查看权限，不允许查看。", "BidCenterConstant_5", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("bidopen",
                ResManager.loadKDString("当前用户没有开标的查看权限，不允许查看。", "BidCenterConstant_6", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("bidevaluation",
                ResManager.loadKDString("当前用户没有评标的查看权限，不允许查看。", "BidCenterConstant_7", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("bidbustalk",
                ResManager.loadKDString("当前用户没有商务谈判的查看权限，不允许查看。", "BidCenterConstant_8", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("biddecision",
                ResManager.loadKDString("当前用户没有定标的查看权限，不允许查看。", "BidCenterConstant_9", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("bidclarificaiton",
                ResManager.loadKDString("当前用户没有招标交底的查看权限，不允许查看。", "BidCenterConstant_10", "scm-bid-common"));
        OPKEY_PERMISIONTIP_MAP.put("bidbottommake",
                ResManager.loadKDString("当前用户没有标底编制的查看权限，不允许查看。", "BidCenterConstant_11", "scm-bid-common"));
    }

    /**
     * Whether the operation opens a step form whose data and permission are checked.
     */
    public static boolean checkOPKeyHaveFormId(String opKey) {
        // Only the ten step keys return true; bidproject and onlineevaluation have a permission
        // entry but no form, so they give false.
        return OPKEY_FORM_MAP.containsKey(opKey);
    }

    /**
     * The entity name of the step form of the operation, in the app of {@code appClass}.
     */
    public static String getFormIdByOPKey(String opKey, Class<?> appClass) {
        // The form name is taken from appClass's package, so a class under kd.scm.bid with
        // "biddecision" gives "bid_decision". An unknown key has no form, which makes the name
        // "bid_null".
        return FormTypeConstants.getFormConstant(OPKEY_FORM_MAP.get(opKey), appClass);
    }
}
