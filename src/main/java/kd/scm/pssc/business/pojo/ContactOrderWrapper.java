package kd.scm.pssc.business.pojo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pssc.common.utils.PsscContractUtil;

/**
 * 合同下单：采购任务、可用采购合同与采购申请分录的组合数据，以及按合同下推采购订单的参数
 */
public class ContactOrderWrapper {

	/**
	 * All three queries run under this one key.
	 */
	private static final String ALGO_KEY = ContactOrderWrapper.class.getName();

	/**
	 * Task fields (pssc_mytask path → column); each column is also a grid field, "_repeat" columns shown on a task's
	 * first row only.
	 */
	public Map<String, String> getTaskProperties() {
		Map<String, String> properties = new LinkedHashMap<>();
		properties.put("id", "taskid_repeat");
		properties.put("number", "tasknumber_repeat");
		properties.put("srcbillid", "tasksrcbillid_repeat");
		properties.put("srcentryid", "tasksrcentryid_repeat");
		properties.put("material", "taskmaterial_repeat");
		properties.put("material.name", "taskmaterialname_repeat");
		properties.put("qty", "taskapplyqty_repeat");
		properties.put("unit", "taskunit_repeat");
		properties.put("baseunit", "taskbaseunit_repeat");
		return properties;
	}

	/**
	 * Contract fields (conm_purcontract path → column).
	 */
	public Map<String, String> getContactProperties() {
		Map<String, String> properties = new LinkedHashMap<>();
		properties.put("id", "contractid");
		properties.put("billno", "contractbillno");
		properties.put("supplier", "contractsupplier");
		properties.put("billentry.id", "contractentryid");
		properties.put("billentry.price", "contractprice");
		return properties;
	}

	/**
	 * Purchase application entry fields (pm_purapplybill path → column): the quantity already ordered.
	 */
	public Map<String, String> getReqProperties() {
		Map<String, String> properties = new LinkedHashMap<>();
		properties.put("billentry.joinqty", "reqjoinqty");
		return properties;
	}

	/**
	 * One row for each task and each entry of a contract that may serve it (same material, same processing org),
	 * newest contract first, with the quantity of the task's application entry already ordered; null without task ids.
	 */
	public DataSet getContactDataSet(Set<Long> taskIds) {
		// Returns null, not an empty DataSet, so callers must check; an empty set still runs the
		// queries.
		if (taskIds == null) {
			return null;
		}
		// The whole tasks are loaded because the contract filter is built from them, not from the
		// ids.
		DynamicObject[] tasks = BusinessDataServiceHelper.load(taskIds.toArray(),
				EntityMetadataCache.getDataEntityType("pssc_mytask"));
		// The two match columns serve only as join keys and are left out of the joined result.
		DataSet taskSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "pssc_mytask",
				select(getTaskProperties()) + ",material taskmatchmaterial,processorg taskmatchorg",
				new QFilter("id", "in", taskIds).toArray(), null);
		// Sorted by validdate descending, so later-valid contracts come first.
		DataSet contactSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "conm_purcontract",
				select(getContactProperties()) + ",billentry.material contractmatchmaterial,org contractmatchorg",
				PsscContractUtil.getContractFilterByTask(tasks).toArray(), "validdate desc");
		// No filter here; the join on reqentryid keeps only the entries the tasks point at.
		DataSet reqSet = QueryServiceHelper.queryDataSet(ALGO_KEY, "pm_purapplybill",
				select(getReqProperties()) + ",billentry.id reqentryid", null, null);
		String[] taskColumns = getTaskProperties().values().toArray(new String[0]);
		// A contract entry matches a task only when both material and org are equal.
		DataSet contacts = taskSet.join(contactSet).on("taskmatchmaterial", "contractmatchmaterial")
				.on("taskmatchorg", "contractmatchorg")
				.select(taskColumns, getContactProperties().values().toArray(new String[0])).finish();
		// The second join must name every column of the first result to keep it, so the names are
		// read from its row meta.
		List<String> contactColumns = new ArrayList<>();
		for (Field field : contacts.getRowMeta().getFields()) {
			contactColumns.add(field.getName());
		}
		return contacts.join(reqSet).on("tasksrcentryid_repeat", "reqentryid")
				.select(contactColumns.toArray(new String[0]), getReqProperties().values().toArray(new String[0]))
				.finish();
	}

	/**
	 * Grid rows of one contract are ordered together, in one purchase order.
	 */
	public String makeOrderRowKey(DynamicObject row) {
		// Rows sharing a contract id fall into one group, and so into one order.
		return String.valueOf(row.getLong("contractid"));
	}

	/**
	 * Adds the row to its group's push params: the contract, its supplier, and under "data" for each application
	 * entry (by id) the quantity to order in the base unit, the contract price and the contract entry.
	 */
	@SuppressWarnings("unchecked")
	public void wrapBotpParam(DynamicObject row, Map<String, Map<String, String>> paramMaps, String groupKey)
			throws IOException {
		Map<String, String> params = paramMaps.computeIfAbsent(groupKey, key -> new HashMap<>());
		params.put("contractid", String.valueOf(row.getLong("contractid")));
		params.put("supplier", String.valueOf(row.getLong("contractsupplier")));
		// "data" is kept as a JSON string in a string map, so each call parses it, adds one line
		// and writes it back.
		Map<String, Object> data = params.containsKey("data")
				? SerializationUtils.fromJsonString(params.get("data"), Map.class) : new HashMap<>();
		Map<String, Object> line = new HashMap<>();
		line.put("qty", row.getBigDecimal("baseorderqty"));
		line.put("price", row.getBigDecimal("contractprice"));
		line.put("contractentryid", row.getLong("contractentryid"));
		// Keyed by the application entry id; a second row for the same entry replaces the first.
		data.put(row.getString("tasksrcentryid"), line);
		params.put("data", SerializationUtils.toJsonString(data));
	}

	/**
	 * Builds "path column" pairs, comma-joined in the map's order, e.g. {"id"→"contractid",
	 * "billno"→"contractbillno"} gives "id contractid,billno contractbillno".
	 */
	private static String select(Map<String, String> properties) {
		StringBuilder select = new StringBuilder();
		properties.forEach((path, column) -> select.append(select.length() == 0 ? "" : ",").append(path).append(' ')
				.append(column));
		return select.toString();
	}
}
