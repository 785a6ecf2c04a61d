/*
 * Opens a matching page for decision tasks, pairs each task with purchase contracts and creates
 * purchase orders from the chosen pairs. On new data and on the refresh operation, createData
 * loads the tasks whose ids the calling page passed. It queries candidate contract entries, keeps
 * those with the same material and purchasing org as a task, and fills the page grid with one row
 * per task–contract pair. The pushorder operation reads back grid rows with a nonzero quantity and
 * rewrites those tasks' contract entries from them. It saves the tasks, converts them into
 * purchase orders, writes each order line's contract number and remark back from the grid, and
 * saves the orders. When the parent page can be found, it then refreshes the parent and closes
 * this page.
 */
package kd.scm.pssc.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.BizLog;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pssc.common.utils.PsscContractUtil;

/**
 * 任务匹配合同插件
 */
public class PsscMatchContractPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// Also called from the refresh operation, so each call rebuilds the grid from the same
		// passed ids.
		createData();
	}

	private void createData() {
		// 获取传递的参数
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		// 获取传递过来的[决策任务单分录ID]的集合
		Object obj = formShowParameter.getCustomParam("handle_ids");
		// When the handle_ids parameter is missing or is not a List, nothing is loaded and the
		// grid stays as the form created it.
		if (null != obj && obj instanceof List<?>) {
			@SuppressWarnings("unchecked")
			List<Long> handleIds = (List<Long>) obj;
					// The ids are copied into an Object array because the load call takes primary
					// keys as an array.
					Object[] handidsObj = new Object[handleIds.size()];
			for (int i = 0; i < handleIds.size(); i++) {
				handidsObj[i] = handleIds.get(i);
			}
			// The new empty object is only used to obtain the pssc_mytask type for the load.
			DynamicObject[] taskObjs = BusinessDataServiceHelper.load(handidsObj,
					BusinessDataServiceHelper.newDynamicObject("pssc_mytask").getDynamicObjectType());
	
			// The set is empty, so every grid field is a candidate for copying from the task.
			Set<String> excludeFields = new HashSet<String>(1);
	
			DynamicObjectCollection contractCols = this.getContractData(taskObjs);
	
			this.setEntryValue("entryentity", excludeFields, taskObjs, contractCols);
		}
	}

	/**
	 * 获取合同数据
	 * @param billObjs 任务单据数组
	 * @return 合同数据集合
	 */
	private DynamicObjectCollection getContractData(DynamicObject[] billObjs) {
		QFilter conFilter = getContractFilter(billObjs);
		String selectFields = getSelectFields();
		// Newest valid dates come first, and matchContract keeps this order, so a task's rows
		// appear with its latest contract first.
		String order = "validdate desc";
		DynamicObjectCollection contractCols = QueryServiceHelper.query("conm_purcontract", selectFields,
				conFilter.toArray(), order);
		return contractCols;
	}

	/**
	 * 获取需要查询的字段
	 * @return 字符串字段
	 */
	private String getSelectFields() {
		// Each result row is one contract entry joined with its header, so a contract with three
		// entries yields three rows. The aliases are the names that setEntryContractData reads
		// after stripping the conm_ prefix from grid keys, for example grid field conm_price reads
		// alias price.
		return "id,billno,settlecurrency,org,supplier,billentry.id entryid,billentry.material material,billentry.price price,"
				+ "billentry.priceandtax priceandtax,billentry.unit unit,billentry.taxrateid taxrateid,billentry.taxrate taxrate,"
				+ "billentry.qty qty,"
				+ "billentry.joinorderqty joinorderqty";
	}

	/**
	 * 获取查询合同的查询条件
	 * @param billObjs 任务单据数组
	 * @return QFilter 合同查询过滤条件 conm_purcontract
	 */
	private QFilter getContractFilter(DynamicObject[] billObjs) {
		return PsscContractUtil.getContractFilterByTask(billObjs);
	}

	/**
	 * Rebuilds the named grid from scratch inside beginInit/endInit and writes all values into one
	 * TableValueSetter before creating the rows in a single batch.
	 */
	public void setEntryValue(String entryentity, Set<String> excFields, DynamicObject[] taskObjs,
			DynamicObjectCollection contractCols) {
		// With no tasks the method returns before clearing, so the existing rows stay.
		if (null == taskObjs) {
			return;
		}
		IFormView view = this.getView();
		AbstractFormDataModel model = (AbstractFormDataModel) view.getModel();
		model.beginInit();
		// Old rows are removed first, so a refresh replaces rows instead of appending.
		model.deleteEntryData(entryentity);

		EntryGrid entryGrid = this.getView().getControl(entryentity);
		// The grid's own field keys drive both copies: task values are read by the same key and
		// contract values by the key without conm_.
		List<String> properties = DynamicObjectUtil.getContainerProperties(entryGrid);

		TableValueSetter ts = new TableValueSetter();

		// rowCount is the grid row index, shared across all tasks. Example: task A with two
		// matches fills rows 0 and 1, task B with none fills row 2, and task C with one fills row
		// 3, giving four rows.
		int rowCount = 0;
		for (int i = 0; i < taskObjs.length; i++) {

			// 设置决策任务的FIELD
			DynamicObject task = taskObjs[i];
			// Task fields are written only into the first row of the task. Further rows for the
			// same task carry srcbillid and the contract fields.
			this.setEntryTaskData(task, properties, excFields, ts, rowCount);

			// 通过物料和采购组织Match出该决策任务对应的合同
			List<DynamicObject> contractList = this.matchContract(task, contractCols);

			if (contractList.size() > 0) {
				for (DynamicObject contract : contractList) {
					// 设置任务ID
					ts.set("srcbillid", task.getPkValue(), rowCount);
					// 设置合同字段
					this.setEntryContractData(contract, properties, ts, rowCount);

					rowCount++;
				}
			} else {
				// A task with no matching contract still gets one row holding only its task
				// fields.
				rowCount++;
			}
		}

		model.batchCreateNewEntryRow(entryentity, ts);
		model.endInit();
		// Refreshes the grid on the client after the model was filled.
		view.updateView(entryentity);

	}

	/**
	 * Copies each grid field from the task by the same key. A field that fails to read or set is
	 * logged and skipped, and the rest of the row is still filled.
	 */
	private void setEntryTaskData(DynamicObject task, List<String> properties, Set<String> excFields,
			TableValueSetter ts, int rowCount) {

		for (String pro : properties) {
			if (excFields.contains(pro)) {
				continue;
			}
			try {

				// Both source id fields receive the task's primary key.
				if (pro.equals("srcbillid")) {
					ts.set(pro, task.getPkValue(), rowCount);
					continue;
				} else if (pro.equals("srcentryid")) {
					ts.set("srcentryid", task.getPkValue(), rowCount);
					continue;
				} else if (task.get(pro) instanceof DynamicObject) {
					ts.set(pro, task.getDynamicObject(pro).getPkValue(), rowCount);
					continue;
				}
				ts.set(pro, task.get(pro), rowCount);

			} catch (Exception e) {
				BizLog.log(e.getMessage());
			}
		}

	}

	/**
	 * 设置合同信息
	 * 
	 * @param contract   合同对象
	 * @param properties 实体字段集合
	 * @param ts         行对象集合
	 * @param rowCount   行号
	 */
	private void setEntryContractData(DynamicObject contract, List<String> properties, TableValueSetter ts,
			int rowCount) {

		for (String pro : properties) {
			// Only keys containing conm_ are contract fields. replaceAll removes every occurrence,
			// for example conm_settlecurrency reads settlecurrency.
			if (pro.contains("conm_")) {
				try {
					String realPro = pro.replaceAll("conm_", "");
					ts.set(pro, contract.get(realPro), rowCount);

				} catch (Exception e) {
					BizLog.log(e.getMessage());
				}
			} else {
				continue;
			}
		}

		// 计算合同中未执行数量
		BigDecimal conmQty = contract.getBigDecimal("qty");
		BigDecimal joinorderQty = contract.getBigDecimal("joinorderqty");
		// Unexecuted quantity is contract quantity minus quantity already joined into orders, for
		// example 100 − 30 = 70.
		ts.set("unexecuteqty", conmQty.subtract(joinorderQty), rowCount);
	}

	/**
	 * 获取物料匹配、采购組織匹配的[合同单据]
	 * 
	 * @param task         任务分录
	 * @param contractCols 可能匹配的合同集合
	 * @return 匹配的合同集合
	 */
	private List<DynamicObject> matchContract(DynamicObject task, DynamicObjectCollection contractCols) {

		// Both sides are turned into a "material_org" key, for example material 101 and org 7 give
		// "101_7". Every contract row is scanned for each task.
		Long materialId = task.getLong("material.id");
		Long purOrgId = task.getLong("processorg.id");

		StringBuilder taskMatchKey = new StringBuilder();
		taskMatchKey.append(materialId).append('_').append(purOrgId);

		List<DynamicObject> contractList = new ArrayList<DynamicObject>();

		for (DynamicObject col : contractCols) {
			Long contractMatId = col.getLong("material");
			Long contractPurOrgId = col.getLong("org");

			StringBuilder contractMatchKey = new StringBuilder();
			contractMatchKey.append(contractMatId).append('_').append(contractPurOrgId);

			// 只要物料相同、采购組織相同，则这个合同，就是可能的匹配
			if (taskMatchKey.toString().equals(contractMatchKey.toString())) {
				// Only material and org decide a match. Supplier, currency and price are not
				// compared here.
				contractList.add(col);
			}
		}

		return contractList;

	}

	/**
	 * 按钮操作前事件。
	 * 
	 * @param args - 事件参数
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);

		FormOperate formOperate = (FormOperate) args.getSource();
		// These branches run before the operation itself executes.
		if ("pushorder".equals(formOperate.getOperateKey())) {
			this.pushOrder();
		} else if ("refresh".equals(formOperate.getOperateKey())) {

			// Refresh reloads from the originally passed ids, so quantities typed into the grid
			// are discarded.
			this.createData();
			this.getView().showSuccessNotification(
					ResManager.loadKDString("刷新成功。", "PsscMatchContractPlugin_0", "scm-pssc-formplugin", new Object[0]));

		} else if ("remove".equals(formOperate.getOperateKey())) {
		}
	}

	private void pushOrder() {
		// Builds the push from the grid's rows, not from stored data.
		DynamicObjectCollection cols = this.getModel().getEntryEntity("entryentity");

		Map<Long, List<DynamicObject>> taskContractMap = new HashMap<Long, List<DynamicObject>>();
		// 合同分录id与行的映射
		Map<Long, DynamicObject> contractIdMap = new HashMap<Long, DynamicObject>(8);
		// 各行的任务id
		Set<Long> taskIdSet = new HashSet<Long>(8);
		// Only rows with a quantity add their task id, so only tasks with at least one nonzero row
		// are loaded below, get their entries rewritten and are pushed; a task whose rows are all
		// zero keeps the matches of an earlier push and is not ordered again.
		for (DynamicObject col : cols) {
			Long taskId = col.getLong("srcbillid");

			BigDecimal restofQty = col.getBigDecimal("restofqty");
			// compareTo is used so that 0 and 0.00 both count as zero.
			if (restofQty.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			taskIdSet.add(taskId);
			// Keeps the first grid row seen for each contract entry id, which is later used to
			// write back order lines.
			contractIdMap.putIfAbsent(col.getLong("conm_entryid"), col);

			// Groups rows by task while keeping their grid order.
			List<DynamicObject> contractList = taskContractMap.get(taskId);
			if (null == contractList) {
				contractList = new ArrayList<DynamicObject>(8);
			}
			contractList.add(col);
			taskContractMap.put(taskId, contractList);
		}

		DynamicObject mytask = BusinessDataServiceHelper.newDynamicObject("pssc_mytask");
		// Reloads the complete task bills, only for tasks that have a quantity.
		DynamicObject[] objs = BusinessDataServiceHelper.load(taskIdSet.toArray(new Object[0]),
				mytask.getDynamicObjectType());
		// One timestamp is used for all entries written in this push.
		Date now = TimeServiceHelper.now();
		for (DynamicObject obj : objs) {
			Long taskId = obj.getLong("id");

			List<DynamicObject> contractList = taskContractMap.get(taskId);
			if (null == contractList) {
				continue;
			}

			DynamicObjectCollection contractEntrys = obj.getDynamicObjectCollection("entryentity");
			// The task's previous contract entries are cleared, so afterwards they mirror exactly
			// the grid rows being ordered.
			contractEntrys.removeAll(contractEntrys);
			for (DynamicObject contract : contractList) {
				DynamicObject newEntry = contractEntrys.addNew();
				this.setContractEntry(newEntry, contract);
				newEntry.set("matchdate", now);
			}
		}
		// Saving first persists the rewritten entries, so the push below works from the stored
		// entries.
		SaveServiceHelper.save(objs);

		// 下推
		List<DynamicObject> targetObjects = this.pushOrder(objs);
		// An empty list means the push failed or produced no order. The tasks stay saved with
		// their new entries.
		if (targetObjects.isEmpty()) {
			this.getView().showErrorNotification(ResManager.loadKDString("下单失败，未生成采购订单。",
					"PsscMatchContractPlugin_2", "scm-pssc-formplugin", new Object[0]));
			return;
		}

		StringBuilder billnoStr = new StringBuilder();
		for (DynamicObject targetObj : targetObjects) {
			String billNo = targetObj.getString("billno");

			// Joins order numbers with commas, for example "PO1,PO2".
			if (billnoStr.length() > 0) {
				billnoStr.append(',').append(billNo);
			} else {
				billnoStr.append(billNo);
			}

			// 下推后，写回采购订单中的行与合同的关联。
			DynamicObjectCollection billEntrys = targetObj.getDynamicObjectCollection("billentry");
			for (DynamicObject billEntry : billEntrys) {
				// conbillentryid links an order line to the contract entry it came from. Lines
				// whose entry is not in the grid map are left unchanged.
				Long conEntryId = billEntry.getLong("conbillentryid");

				DynamicObject contract = contractIdMap.get(conEntryId);
				if (null == contract) {
					continue;
				}
				// Contract number and remark are read from the grid row that produced this line.
				billEntry.set("conbillnumber", contract.get("conm_id.number"));
				billEntry.set("entrycomment", contract.get("remark"));

			}

		}

		// 保存订单
		OperationServiceHelper.executeOperate("save", "pm_purorderbill",
				targetObjects.toArray(new DynamicObject[0]), null);

		// Once the orders have been saved, the success message lists all generated order numbers.
		this.getView()
				.showMessage(String.format(ResManager.loadKDString("下单成功,单据编号：%1$s", "PsscMatchContractPlugin_1", "scm-pssc-formplugin", new Object[0]),
						billnoStr.toString()));

		// 刷新父页面
		IFormView parentView = this.getView().getView(this.getView().getFormShowParameter().getParentPageId());
		// When the parent view cannot be found, the parent is not refreshed and this page stays
		// open.
		if (parentView != null) {
			parentView.invokeOperation("refresh");
			// 通知父页面并关闭当前页面
			this.getView().sendFormAction(parentView);
			this.getView().close();
		}
	}

	/**
	 * 设置分录信息
	 * 
	 * @param newEntry 任务单新分录
	 * @param contract 匹配的合同行
	 */
	private void setContractEntry(DynamicObject newEntry, DynamicObject contract) {
		// Fills a task entry from a grid row. contractqty takes the grid's restofqty, which is the
		// quantity to order, not the contract's total quantity.
		newEntry.set("contractid", contract.get("conm_id.id"));
		newEntry.set("contractentryid", contract.get("conm_entryid"));
		newEntry.set("contractcurrency", contract.get("conm_settlecurrency.id"));
		newEntry.set("contractsup", contract.get("conm_supplier.id"));
		newEntry.set("contractqty", contract.get("restofqty"));
		newEntry.set("contractprice", contract.get("conm_price"));
		newEntry.set("contracttaxprice", contract.get("conm_priceandtax"));
		newEntry.set("contracttaxitem", contract.get("conm_taxrateid"));
	}

	/**
	 * 任务单下推采购订单
	 * 
	 * @param objs 任务单据数组
	 * @return 生成的采购订单
	 */
	private List<DynamicObject> pushOrder(DynamicObject[] objs) {
		// 组织下推参数
		List<ListSelectedRow> selectedRowList = new ArrayList<ListSelectedRow>(8);

		// Every entry of each task is selected. After the rewrite in pushOrder, these are exactly
		// the grid rows with a quantity.
		for (DynamicObject obj : objs) {
			DynamicObjectCollection contractEntrys = obj.getDynamicObjectCollection("entryentity");
			for (DynamicObject contract : contractEntrys) {
				ListSelectedRow row = new ListSelectedRow();
				row.setPrimaryKeyValue(obj.getPkValue());
				row.setEntryEntityKey("entryentity");
				row.setEntryPrimaryKeyValue(contract.getPkValue());
				selectedRowList.add(row);
			}
		}

		String srcEntityKey = "pssc_mytask";
		String targetEntityKey = "pm_purorderbill";
		PushArgs pushArgs = new PushArgs();
		pushArgs.setSourceEntityNumber(srcEntityKey);
		pushArgs.setTargetEntityNumber(targetEntityKey);
		pushArgs.setBuildConvReport(false);
		pushArgs.setSelectedRows(selectedRowList);
		pushArgs.setShowReport(true);
		pushArgs.setBuildConvReport(true);
		pushArgs.setRuleId("1756668819041950720");

		List<DynamicObject> targetObjects = Collections.emptyList();
		try {
			ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);

			// Metadata of the order type is used when loading the generated objects.
			MainEntityType mainType = EntityMetadataCache.getDataEntityType(targetEntityKey);
			// When the push fails, or throws, an empty list is returned. The caller then saves
			// nothing and reports the failure.
			if (result.isSuccess()) {
				// 下推生成单据
				targetObjects = result.loadTargetDataObjects((objects, iDataEntityType) -> {
					// Loads referenced data onto the generated orders, so the caller can read
					// billno and the billentry lines.
					return BusinessDataServiceHelper.loadRefence(objects, iDataEntityType);
				}, mainType);
			} else {
				// 报日志
				StringBuilder logMsg = new StringBuilder();
				BizLog.log(logMsg.toString());
			}

		} catch (Exception e) {
			// 报日志
			StringBuilder logMsg = new StringBuilder();
			logMsg.append(srcEntityKey).append(" push ").append(targetEntityKey).append(" fail reason:")
					.append(e.getMessage());
			BizLog.log(logMsg.toString());
		}

		return targetObjects;

	}

	/**
	 * 删除行之前触发
	 * @param e 删除行事件
	 */
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		e.getRowIndexs();
	}

	/**
	 * 删除行之后触发
	 */
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		e.getRowIndexs();
	}
}
