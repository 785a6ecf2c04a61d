// Stand-in for the host's request context: the current user, set by a run through standin.Host.login.
package kd.bos.context;

public class RequestContext {
    /**
     * One instance is shared by all threads here; the platform keeps one per thread.
     */
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId;
    private String userName;
    private Long orgId;

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public void setCurrUserId(long currUserId) {
        this.currUserId = currUserId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }
}
