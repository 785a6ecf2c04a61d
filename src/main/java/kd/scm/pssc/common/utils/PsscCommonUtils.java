package kd.scm.pssc.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.pssc.common.PsscOperationContext;
import kd.scm.pssc.common.enums.HandleStatusEnums;

/**
 * 采购任务的公共方法
 */
public class PsscCommonUtils {

	/**
	 * The ids passed to the view under the custom param key: a collection, an array or a JSON array of ids. Null when
	 * the param is absent.
	 */
	public static Set<Long> getHandleIdsFromView(IFormView view, String key) {
		Object value = view.getFormShowParameter().getCustomParam(key);
		if (value == null) {
			return null;
		}
		// A collection or array is used as is; anything else is read as a JSON array from its
		// string form, e.g. "[1,\"2\"]".
		Collection<?> items = value instanceof Collection ? (Collection<?>) value
				: value instanceof Object[] ? Arrays.asList((Object[]) value)
						: SerializationUtils.fromJsonString(value.toString(), List.class);
		Set<Long> ids = new LinkedHashSet<>();
		for (Object item : items) {
			// Each id goes through its string form, so numbers and numeric strings both parse;
			// duplicates collapse and first-seen order is kept.
			ids.add(Long.valueOf(String.valueOf(item)));
		}
		return ids;
	}

	public static Object getCustomParamValue(IFormView view, String key) {
		return view.getFormShowParameter().getCustomParam(key);
	}

	/**
	 * Loads the whole bills of the entity that match the filter.
	 */
	public static DynamicObject[] loadBillObjsByQFilter(String entity, QFilter filter) {
		// Keys first, then a full load, so every field and entry comes back.
		List<Object> ids = QueryServiceHelper.queryPrimaryKeys(entity, filter.toArray(), null, -1);
		return BusinessDataServiceHelper.load(ids.toArray(), EntityMetadataCache.getDataEntityType(entity));
	}

	/**
	 * Fills the entry with one row per task: each entry field takes the task's field of the same name, except the
	 * excluded ones. The row points back at its task through srcbillid (the task id) and at the task's purchase
	 * application through applyid (the task's srcbillid).
	 */
	public static void setEntryDefaultValue(IFormView view, String entryKey, Set<String> excludeFields,
			DynamicObject[] rows) {
		IDataModel model = view.getModel();
		// The entry is cleared before the null check, so null rows leave it empty.
		model.deleteEntryData(entryKey);
		if (rows == null) {
			return;
		}
		for (DynamicObject task : rows) {
			int index = model.createNewEntryRow(entryKey);
			// Fields the task lacks keep their defaults; excludeFields must not be null.
			for (IDataEntityProperty property : model.getEntryEntity(entryKey).getDynamicObjectType().getProperties()) {
				String name = property.getName();
				if (excludeFields.contains(name)) {
					continue;
				}
				if ("srcbillid".equals(name)) {
					model.setValue(name, task.getPkValue(), index);
				} else if ("applyid".equals(name)) {
					model.setValue(name, task.get("srcbillid"), index);
				} else if (task.getDynamicObjectType().getProperties().containsKey(name)) {
					model.setValue(name, task.get(name), index);
				}
			}
		}
	}

	/**
	 * Appends, one line per task, why a task may not be operated on: it waits for approval, it is suspended or
	 * terminated, its handler is not the user, or its purchase application row (one of srcEntryIds) is terminated.
	 */
	public static void businessCheck(DynamicObject[] tasks, List<String> srcEntryIds, long userId,
			StringBuilder message) {
		Set<String> terminatedEntryIds = new LinkedHashSet<>();
		// The query runs only when there are ids, so an empty list never reaches an "in" filter.
		if (srcEntryIds != null && !srcEntryIds.isEmpty()) {
			QFilter filter = new QFilter("billentry.id", "in", srcEntryIds)
					.and(new QFilter("billentry.rowterminatestatus", "=", "B"));
			for (DynamicObject entry : QueryServiceHelper.query("pm_purapplybill", "billentry.id", filter.toArray())) {
				terminatedEntryIds.add(entry.getString("billentry.id"));
			}
		}
		for (DynamicObject task : tasks) {
			String number = task.getString("number");
			String status = task.getString("handlestatus");
			String reason = null;
			// The checks run in this order, and only the first failing one is reported for a task.
			if ("A".equals(task.getString("approvestatus"))) {
				reason = ResManager.loadKDString("任务%1$s正在审批中，不允许操作。", "PsscCommonUtils_0", "scm-pssc-common", number);
			} else if (HandleStatusEnums.SUSPEND.getValue().equals(status)) {
				reason = ResManager.loadKDString("任务%1$s已暂挂，不允许操作。", "PsscCommonUtils_1", "scm-pssc-common", number);
			} else if (HandleStatusEnums.TERMINATED.getValue().equals(status)) {
				reason = ResManager.loadKDString("任务%1$s已终止，不允许操作。", "PsscCommonUtils_2", "scm-pssc-common", number);
			} else if (task.getLong("handleuser") != userId) {
				reason = ResManager.loadKDString("任务%1$s的处理人不是当前用户，不允许操作。", "PsscCommonUtils_3",
						"scm-pssc-common", number);
			} else if (terminatedEntryIds.contains(task.getString("srcentryid"))) {
				reason = ResManager.loadKDString("任务%1$s关联的采购申请行已终止，不允许操作。", "PsscCommonUtils_4",
						"scm-pssc-common", number);
			}
			if (reason != null) {
				// Each reason ends with a line separator; an untouched builder means every task
				// passed.
				message.append(reason).append(System.lineSeparator());
			}
		}
	}

	public static void saveDynamicObjects(DynamicObject[] rows) {
		SaveServiceHelper.save(rows);
	}

	/**
	 * The names of the fields of the operation dialog's grid.
	 */
	public static List<String> getEntryProperties(PsscOperationContext context) {
		List<String> names = new ArrayList<>();
		for (IDataEntityProperty property : context.getTargetObjs().getDynamicObjectType().getProperties()) {
			names.add(property.getName());
		}
		return names;
	}

	/**
	 * Copies the listed fields that the target has from source to target, leaving out the excluded ones; at most
	 * limit fields, or all of them when limit is negative.
	 */
	public static void copyDynamicObjectValue(DynamicObject source, DynamicObject target, List<String> properties,
			Set<String> excludeFields, int limit) {
		// Only copied fields count toward the limit, e.g. limit 2 over [a, x, b, c] with x
		// excluded copies a and b; limit 0 copies nothing.
		int copied = 0;
		for (String name : properties) {
			if (limit >= 0 && copied >= limit) {
				return;
			}
			if (!excludeFields.contains(name) && target.getDynamicObjectType().getProperties().containsKey(name)) {
				target.set(name, source.get(name));
				copied++;
			}
		}
	}

	/**
	 * The purchase org that the category strategy names for each row's material category: {category id: {"orgId":
	 * org id}}, only for categories whose strategy names one.
	 */
	public static Map<String, Map<String, Object>> getPurOrgByCategory(List<DynamicObject> rows) {
		// Keys are category ids as strings, matching the lookup in setSourceOrg.
		Map<String, Map<String, Object>> orgs = new LinkedHashMap<>();
		Map<Long, DynamicObject> strategies = getCategoryStrategies(rows);
		for (DynamicObject row : rows) {
			long category = row.getLong("material.group.id");
			DynamicObject strategy = strategies.get(category);
			if (strategy != null && strategy.getLong("purorg") > 0L) {
				Map<String, Object> org = new HashMap<>();
				org.put("orgId", strategy.getLong("purorg"));
				orgs.put(String.valueOf(category), org);
			}
		}
		return orgs;
	}

	/**
	 * Sets each row's demand org (sourceorg): the purchase org of its category's strategy when category management is
	 * on, else the row's purchase org; without cover, rows that have one keep it.
	 */
	public static void setSourceOrg(DynamicObjectCollection rows, boolean cover) {
		// Without category management no strategies are read, so every row falls back to its
		// purorg.
		Map<String, Map<String, Object>> orgs = PsscDispatchServiceUtil.isMcmServiceOn() ? getPurOrgByCategory(rows)
				: new HashMap<>();
		for (DynamicObject row : rows) {
			// Without cover, a row whose sourceorg is already set is skipped.
			if (!cover && row.get("sourceorg") != null) {
				continue;
			}
			Map<String, Object> org = orgs.get(String.valueOf(row.getLong("material.group.id")));
			// The strategy's org wins over the row's purorg; with neither, sourceorg is left as it
			// was.
			Object orgId = org != null ? org.get("orgId") : row.get("purorg_id");
			if (orgId != null) {
				row.set("sourceorg_id", orgId);
			}
		}
	}

	/**
	 * The enabled category strategies (category management's mcm_categorystrategy) of the rows' material categories,
	 * by category id.
	 */
	static Map<Long, DynamicObject> getCategoryStrategies(List<DynamicObject> rows) {
		Set<Long> categories = new LinkedHashSet<>();
		for (DynamicObject row : rows) {
			categories.add(row.getLong("material.group.id"));
		}
		QFilter filter = new QFilter("category", "in", categories).and(new QFilter("enable", "=", true));
		Map<Long, DynamicObject> strategies = new HashMap<>();
		for (DynamicObject strategy : QueryServiceHelper.query("mcm_categorystrategy", "category,purorg,purmethod",
				filter.toArray())) {
			// When a category has several enabled strategies, the first one the query returns is
			// kept.
			strategies.putIfAbsent(strategy.getLong("category"), strategy);
		}
		return strategies;
	}

	/**
	 * Shows the task approval bills (pssc_task_approve) that the filter lets through, in a list over the view.
	 */
	public static void showApproveBill(QFilter filter, IFormView view) {
		ListShowParameter list = new ListShowParameter();
		list.setFormId("bos_list");
		list.setBillFormId("pssc_task_approve");
		// The filter is added to the list's filters, so the list shows only matching bills.
		list.getListFilterParameter().getQFilters().add(filter);
		list.getOpenStyle().setShowType(ShowType.Modal);
		view.showForm(list);
	}

	/**
	 * Shows why an operation failed: its messages, one a line, each after its bill's number unless the operation ran
	 * on a single bill. Thrown as a business exception, which the host shows to the user.
	 */
	public static void dealOperationResult(OperationResult result, boolean singleBill) {
		StringBuilder message = new StringBuilder();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			String billNo = result.getBillNos().get(info.getPkValue());
			// With a single bill the number is left off; a message whose bill has no number gets
			// none either.
			if (!singleBill && billNo != null) {
				message.append(billNo).append('：');
			}
			message.append(info.getMessage()).append(System.lineSeparator());
		}
		// Always throws, even with no error infos (then with the result's own message), so call
		// this only after a failure; trim drops the last line break.
		throw new KDBizException(message.length() == 0 ? result.getMessage() : message.toString().trim());
	}

	/**
	 * Relates the tasks to the purchase orders made from their purchase application entries (pssc_taskrelation): one
	 * row for each order entry (billentry) whose source entry is a task's srcentryid.
	 */
	public static void saveRelation(List<DynamicObject> orders) {
		List<DynamicObject> relations = new ArrayList<>();
		for (DynamicObject order : orders) {
			for (DynamicObject entryRow : order.getDynamicObjectCollection("billentry")) {
				// One task query per order entry, matched by the entry's source entry id.
				QFilter filter = new QFilter("srcentryid", "=", entryRow.getString("srcbillentryid"));
				// Every task with that source entry gets a relation row; if there are none, no row
				// is added.
				for (DynamicObject task : QueryServiceHelper.query("pssc_mytask", "id", filter.toArray())) {
					DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("pssc_taskrelation");
					relation.set("task_id", task.getLong("id"));
					relation.set("targetentity", order.getDynamicObjectType().getName());
					relation.set("targetbillid", order.getLong("id"));
					relation.set("targetentryid", entryRow.getLong("id"));
					relations.add(relation);
				}
			}
		}
		SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
	}
}
