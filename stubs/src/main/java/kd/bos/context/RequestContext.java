// Stand-in for the host platform: the context of the current request.
package kd.bos.context;

public class RequestContext {

    private static final RequestContext CURRENT = new RequestContext();

    /** Stand-in only: the console runs as user 1. */
    private long currUserId = 1L;
    private long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return get();
    }

    public long getCurrUserId() {
        return currUserId;
    }

    /** Stand-in only: the console's requests share one trace id. */
    public String getTraceId() {
        return "console";
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    /** The org the user works in; 0 until the console picks one. */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    /** The user's language. */
    public kd.bos.lang.Lang getLang() {
        return kd.bos.lang.Lang.zh_CN;
    }

    public String getAccountId() {
        return "standin";
    }

    /** Stand-in only: every call is taken as a new request, with its own id. */
    public String getRequestId() {
        return java.util.UUID.randomUUID().toString();
    }
}
