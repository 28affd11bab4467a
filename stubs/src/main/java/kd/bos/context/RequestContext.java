package kd.bos.context;

import kd.bos.lang.Lang;

/**
 * Stand-in for the host platform: who is working, in which org and language. The example and the
 * tests set it through the setters.
 */
public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    private long currUserId;
    private String userName = "";
    private long orgId;
    private final Lang lang = Lang.zh_CN;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getUserName() {
        return userName;
    }

    public long getOrgId() {
        return orgId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTenantCode() {
        return "local";
    }

    public String getClientFullContextPath() {
        return "http://localhost/";
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

}
