/*
 * Pairs a bill type id with an org id as an immutable value key, so a pair built afresh finds the
 * notice stored under equal ids.
 */
package kd.scm.pssc.business.pojo;

import java.util.Objects;

/**
 * 单据类型与组织
 */
public class BillTypeOrgPair {

	private final Long billTypeId;

	private final Long orgId;

	public BillTypeOrgPair(Long billTypeId, Long orgId) {
		this.billTypeId = billTypeId;
		this.orgId = orgId;
	}

	public Long getBillTypeId() {
		return billTypeId;
	}

	public Long getOrgId() {
		return orgId;
	}

	/**
	 * Either id may be null, and two null ids count as equal.
	 */
	@Override
	public boolean equals(Object other) {
		return other instanceof BillTypeOrgPair && Objects.equals(billTypeId, ((BillTypeOrgPair) other).billTypeId)
				&& Objects.equals(orgId, ((BillTypeOrgPair) other).orgId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(billTypeId, orgId);
	}
}
