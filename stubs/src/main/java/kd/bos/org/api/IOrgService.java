// Stand-in for the host's org service interface.
package kd.bos.org.api;

public interface IOrgService {
    /** The bos_org fields orgs are sorted by, as an order-by text. */
    String getOrgSortFields();
}
