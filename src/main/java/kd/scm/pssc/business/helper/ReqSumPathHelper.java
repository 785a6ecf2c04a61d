package kd.scm.pssc.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 需求汇总路径：需求组织是否为物料的最高汇总组织
 */
public class ReqSumPathHelper {

	private static final String PATH = "pm_reqpathsettings";

	/**
	 * One requirement entry asked about: its org, requirement kind, material, the key its answer carries back, and
	 * its sourcing class.
	 */
	public static class InParameter {

		private final Long org;

		private final String reqKind;

		private final Long materialMasterId;

		private final String uniqueKey;

		private final String classtype;

		public InParameter(Long org, String reqKind, Long materialMasterId, String uniqueKey, String classtype) {
			this.org = org;
			this.reqKind = reqKind;
			this.materialMasterId = materialMasterId;
			this.uniqueKey = uniqueKey;
			this.classtype = classtype;
		}

		@Override
		public String toString() {
			return "{org=" + org + ", reqKind=" + reqKind + ", material=" + materialMasterId + ", key=" + uniqueKey
					+ ", classtype=" + classtype + "}";
		}
	}

	/**
	 * The answer for one entry: "true" when its org is the top summary org of its material, else "false".
	 */
	public static class OutParameter {

		private final String uniqueKey;

		private final String value;

		public OutParameter(String uniqueKey, String value) {
			this.uniqueKey = uniqueKey;
			this.value = value;
		}

		public String getUniqueKey() {
			return uniqueKey;
		}

		public String getValue() {
			return value;
		}

		@Override
		public String toString() {
			return uniqueKey + "=" + value;
		}
	}

	/**
	 * Whether each entry's org is the top summary org of its material: "false" when an enabled path summing by org
	 * (summary method A) takes the entry's org into its scope and covers the entry's kind (a path without a kind
	 * covers every kind) and material (a path without material rows covers every material, otherwise a row of the
	 * material, or of its group); "true" otherwise.
	 */
	public static List<OutParameter> queryReqGatherPath(List<InParameter> inParameters) {
		// Only enabled paths that sum by org are read, once for all entries.
		QFilter filter = new QFilter("enable", "=", Boolean.TRUE).and(new QFilter("summarymethod", "=", "A"));
		DynamicObject[] paths = BusinessDataServiceHelper.load(PATH,
				"org,reqkind,entryentity.bdorg,entry.kind,entry.material,entry.materialgroup", filter.toArray());
		// Materials are collected into a set so their groups come from one query.
		Set<Long> materials = new HashSet<>();
		inParameters.forEach(in -> materials.add(in.materialMasterId));
		Map<Long, Long> groups = new HashMap<>();
		for (DynamicObject material : QueryServiceHelper.query("bd_material", "id,group",
				new QFilter("id", "in", materials).toArray())) {
			groups.put(material.getLong("id"), material.getLong("group"));
		}
		List<OutParameter> outParameters = new ArrayList<>(inParameters.size());
		for (InParameter in : inParameters) {
			// An entry stays top unless some path matches it; the first match settles it.
			boolean top = true;
			for (DynamicObject path : paths) {
				if (inScope(path, in.org) && coversKind(path, in.reqKind)
						&& coversMaterial(path, in.materialMasterId, groups.get(in.materialMasterId))) {
					top = false;
					break;
				}
			}
			outParameters.add(new OutParameter(in.uniqueKey, String.valueOf(top)));
		}
		return outParameters;
	}

	private static boolean inScope(DynamicObject path, Long org) {
		for (DynamicObject row : path.getDynamicObjectCollection("entryentity")) {
			// A null org is never in scope; the Long is unboxed to compare with the row's long.
			if (org != null && org == row.getLong("bdorg")) {
				return true;
			}
		}
		return false;
	}

	private static boolean coversKind(DynamicObject path, String reqKind) {
		String pathKind = path.getString("reqkind");
		// A blank path kind covers every kind.
		return StringUtils.isBlank(pathKind) || pathKind.equals(reqKind);
	}

	private static boolean coversMaterial(DynamicObject path, Long material, Long group) {
		// A path with no material rows covers every material.
		if (path.getDynamicObjectCollection("entry").isEmpty()) {
			return true;
		}
		for (DynamicObject row : path.getDynamicObjectCollection("entry")) {
			// Rows of kind A match the material id; any other kind matches the material group. A
			// material missing from bd_material has a null group and matches no group row.
			if ("A".equals(row.getString("kind")) ? material != null && material == row.getLong("material")
					: group != null && group == row.getLong("materialgroup")) {
				return true;
			}
		}
		return false;
	}
}
