// Stand-in for the host platform's request context: one current user and org for the process.
package kd.bos.context;

/**
 * One instance for all threads, unlike the platform's per-request context.
 */
public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private long orgId = 1L;
    private String userName = "user";

    public static RequestContext get() {
        return CURRENT;
    }

    public static RequestContext getOrCreate() {
        return CURRENT;
    }

    public long getCurrUserId() { return currUserId; }
    public void setCurrUserId(long currUserId) { this.currUserId = currUserId; }
    public long getOrgId() { return orgId; }
    public void setOrgId(long orgId) { this.orgId = orgId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
}
