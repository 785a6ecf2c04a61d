package kd.scm.pssc.common.utils;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 任务打包：按处理人的承接组（pssc_packagegroup）把任务归入包组
 */
public class PsscPackageGroupUtils {

	/**
	 * Collects what packaging reads of the task, keyed by its id: id, handler, material and the material's category.
	 * With reset, the task leaves its current package group.
	 */
	public static void dealUnPackageData(DynamicObject task, Map<Long, JSONObject> packageInfos, boolean reset) {
		JSONObject info = new JSONObject();
		info.put("id", task.getLong("id"));
		info.put("handler", task.getLong("handler.id"));
		info.put("material", task.getLong("material.id"));
		info.put("category", task.getLong("material.group.id"));
		// The map is keyed by task id, so a task passed twice keeps only its later info.
		packageInfos.put(task.getLong("id"), info);
		if (reset) {
			// The info is taken before the reset, so clearing the group does not affect what
			// packaging reads.
			task.set("packagegroup", null);
		}
	}

	/**
	 * Writes the package group worked out for the task (found by its key field) back to it; 0 means none.
	 */
	public static void dealPackageGroupInfo(DynamicObject task, Map<Long, JSONObject> packageInfos, String keyField) {
		JSONObject info = packageInfos.get(task.getLong(keyField));
		// A task with no info in the map keeps its current group; it is not cleared.
		if (info == null) {
			return;
		}
		long packageGroup = info.getLongValue("packagegroup");
		// A missing "packagegroup" key reads as 0 through getLongValue, so it also clears the
		// group.
		task.set("packagegroup_id", packageGroup == 0L ? null : packageGroup);
	}

	/**
	 * The undertaking group (承接组) that takes the material: one listing the material itself, else one listing its
	 * category; only the handler's groups when a handler is given (not 0). Null when none does.
	 */
	public static DynamicObject findPackageGroup(long handlerId, long materialId, long categoryId) {
		// Null filters search the groups of every handler.
		QFilter[] filters = handlerId == 0L ? null : new QFilter("handler", "=", handlerId).toArray();
		DynamicObject byCategory = null;
		for (DynamicObject group : QueryServiceHelper.query("pssc_packagegroup",
				"id,handler,purgroup,entryentity.material material,entryentity.category category", filters, "id")) {
			// Rows come ordered by id. A material match returns at once, even after an earlier
			// category match, so the material outranks the category.
			if (materialId != 0L && group.getLong("material") == materialId) {
				return group;
			}
			// Ids of 0 are skipped so an unset material or category never matches an entry that
			// lacks one. Among category matches, the first row wins.
			if (byCategory == null && categoryId != 0L && group.getLong("category") == categoryId) {
				byCategory = group;
			}
		}
		return byCategory;
	}

	/**
	 * Checks an imported category ("category") or material number: it must name an existing one
	 * (bd_materialgroup or bd_material) and not come twice in the import. The numbers seen are kept in the map with
	 * their row. Returns the message, or "" when the number is fine.
	 */
	public static String validateBaseData(String kind, Map<String, Integer> seen, int rowIndex, String number) {
		boolean category = "category".equals(kind);
		String name = category ? ResManager.loadKDString("物料分类编码", "PsscPackageGroupUtils_0", "scm-pssc-common")
				: ResManager.loadKDString("物料编码", "PsscPackageGroupUtils_1", "scm-pssc-common");
		// Existence is checked first, so an unknown number is never recorded in seen. A repeat of
		// it again reports "does not exist".
		if (!QueryServiceHelper.exists(category ? "bd_materialgroup" : "bd_material",
				new QFilter("number", "=", number).toArray())) {
			return String.format(ResManager.loadKDString("第%1$s行，%2$s%3$s不存在。", "PsscPackageGroupUtils_2",
					"scm-pssc-common"), rowIndex, name, number);
		}
		// putIfAbsent keeps the first row, so every later repeat names that first row, not the one
		// just before.
		Integer first = seen.putIfAbsent(number, rowIndex);
		if (first != null) {
			return String.format(ResManager.loadKDString("第%1$s行，%2$s%3$s与第%4$s行重复。", "PsscPackageGroupUtils_3",
					"scm-pssc-common"), rowIndex, name, number, first);
		}
		return "";
	}
}
