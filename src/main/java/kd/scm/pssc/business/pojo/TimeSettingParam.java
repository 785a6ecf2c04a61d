/*
 * Names the bill whose time settings are being matched, fixed at construction, and gathers the
 * bill type and org pairs to match against in insertion order.
 */
package kd.scm.pssc.business.pojo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 时间设置匹配参数：单据与要匹配的单据类型、组织
 */
public class TimeSettingParam {

	private final String billFormId;

	/** The bill the settings are matched for; 0 for a new one. */
	private final long billId;

	private final Set<BillTypeOrgPair> billTypeOrgInfoSet = new LinkedHashSet<>();

	public TimeSettingParam(String billFormId, long billId) {
		this.billFormId = billFormId;
		this.billId = billId;
	}

	public String getBillFormId() {
		return billFormId;
	}

	public long getBillId() {
		return billId;
	}

	public Set<BillTypeOrgPair> getBillTypeOrgInfoSet() {
		return billTypeOrgInfoSet;
	}
}
