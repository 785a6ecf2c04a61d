package kd.scm.pssc.business.helper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;

/**
 * 需求汇总方案与汇总路径
 */
public class ReqSumSchemeHelper {

	private static final String REQ_BILL = "pm_requirapplybill";

	private static final String PATH = "pm_reqpathsettings";

	/**
	 * The default summary scheme (pm_reqsumscheme marked isdefault), or 0 when there is none.
	 */
	public static Long getDefaultReqSumScheme() {
		DynamicObject scheme = QueryServiceHelper.queryOne("pm_reqsumscheme", "id",
				new QFilter("isdefault", "=", Boolean.TRUE).toArray());
		// 0 rather than null lets callers compare without a null check.
		return scheme == null ? 0L : scheme.getLong("id");
	}

	/**
	 * The default scheme that sums purchase requirements into purchase applications: the same default scheme, or 0
	 * when there is none.
	 */
	public static Long getDefaultRequireSumScheme() {
		// Both summaries share one default scheme.
		return getDefaultReqSumScheme();
	}

	/**
	 * Whether an enabled conversion rule makes requirement bills from requirement bills.
	 */
	public static boolean judgeReqToReqBotpRule() {
		// Any single enabled rule is enough; disabled rules are ignored.
		return ConvertMetaServiceHelper.loadRules(REQ_BILL, REQ_BILL).stream().anyMatch(ConvertRuleElement::isEnabled);
	}

	/**
	 * The summary paths of the summary org.
	 */
	public static List<Long> getReqSumPathList(Long orgId) {
		List<Long> paths = new ArrayList<>();
		// Sorted by id for a stable order.
		for (DynamicObject path : QueryServiceHelper.query(PATH, "id", new QFilter("org", "=", orgId).toArray(), "id")) {
			paths.add(path.getLong("id"));
		}
		return paths;
	}

	/**
	 * The requiring orgs a path summarises: its summary org and the orgs of its scope.
	 */
	public static Set<Long> getReqSumOrgSet(Long sumOrgId, Long pathId) {
		Set<Long> orgs = new LinkedHashSet<>();
		// The summary org comes first; the set keeps that order and drops it if the scope repeats
		// it.
		orgs.add(sumOrgId);
		orgs.addAll(scope(pathId, "bdorg"));
		return orgs;
	}

	/**
	 * The departments a path summarises: its summary department and the departments of its scope.
	 */
	public static Set<Long> getReqSumDeptSet(Long pathId, Long sumDeptId) {
		Set<Long> depts = new LinkedHashSet<>();
		// The summary department comes first; the set keeps that order and drops it if the scope
		// repeats it.
		depts.add(sumDeptId);
		depts.addAll(scope(pathId, "dept"));
		return depts;
	}

	/**
	 * Comma-separated fields as an array, each trimmed.
	 */
	public static String[] convertStrToArray(String fields) {
		// Trailing empty parts are dropped by split, but leading and middle ones are kept: "a, b,"
		// gives [a, b].
		String[] array = fields.split(",");
		for (int i = 0; i < array.length; i++) {
			array[i] = array[i].trim();
		}
		return array;
	}

	private static Set<Long> scope(Long pathId, String field) {
		Set<Long> ids = new LinkedHashSet<>();
		// Only the one scope field is loaded.
		DynamicObject path = BusinessDataServiceHelper.loadSingleFromCache(pathId, PATH, "entryentity." + field);
		// An unknown path gives an empty scope.
		if (path != null) {
			for (DynamicObject row : path.getDynamicObjectCollection("entryentity")) {
				DynamicObject value = row.getDynamicObject(field);
				// Scope rows without a value are skipped.
				if (value != null) {
					ids.add((Long) value.getPkValue());
				}
			}
		}
		return ids;
	}
}
