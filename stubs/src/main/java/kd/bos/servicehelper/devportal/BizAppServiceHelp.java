package kd.bos.servicehelper.devportal;

/** Stand-in for the host platform: business apps; here an app's id is its number. */
public class BizAppServiceHelp {

    public static String getAppIdByAppNumber(String appNumber) {
        return appNumber;
    }
}
