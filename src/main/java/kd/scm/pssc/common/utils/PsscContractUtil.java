package kd.scm.pssc.common.utils;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 采购合同匹配
 */
public class PsscContractUtil {

	/**
	 * The purchase contracts (conm_purcontract) that may serve the tasks: audited, in force, of one of the tasks'
	 * processing orgs and with an entry of one of their materials.
	 */
	public static QFilter getContractFilterByTask(DynamicObject[] tasks) {
		Set<Long> materials = new LinkedHashSet<>();
		Set<Long> orgs = new LinkedHashSet<>();
		for (DynamicObject task : tasks) {
			materials.add(task.getLong("material.id"));
			orgs.add(task.getLong("processorg.id"));
		}
		// Org and material are matched separately, so a contract of one task's org that lists only
		// another task's material also matches. Only contracts whose valid date has already been
		// reached qualify.
		return new QFilter("billstatus", "=", "C").and(new QFilter("validdate", "<=", new Date()))
				.and(new QFilter("org", "in", orgs)).and(new QFilter("billentry.material", "in", materials));
	}
}
