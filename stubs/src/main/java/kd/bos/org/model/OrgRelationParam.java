// Stand-in for the host's question about an org's relations: from an org of one view type to orgs of another.
package kd.bos.org.model;

public class OrgRelationParam {
    private Long orgId;
    private String fromViewType;
    private String toViewType;

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    /** The stand-in reads relations one way only, from fromorg to toorg. */
    public void setDirectViewType(String directViewType) {
    }
}
