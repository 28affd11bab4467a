package kd.scm.bid.common.constant;

/**
 * 表单标识
 */
public class FormTypeConstants {

    /**
     * Returns the entity name of form {@code name} in the app that {@code cls} belongs to: the app
     * is the package segment after "kd.scm", so every class under kd.scm.bid gets "bid_" + name.
     */
    public static String getFormConstant(String name, Class<?> cls) {
        // The app id is the third dot-separated segment of the class name. For example,
        // kd.scm.bid.common.util.BidOpenUtil with "bidopen" gives "bid_bidopen". A class name with
        // fewer than three segments throws ArrayIndexOutOfBoundsException.
        String appId = cls.getName().split("\\.")[2];
        return appId + "_" + name;
    }
}
