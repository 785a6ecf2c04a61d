/*
 * Summarizes the pm_requirapplybill entry lines chosen in the calling form into grouped rows,
 * using the grouping fields of a summary scheme, and pushes the chosen groups into pm_purapplybill
 * through a conversion rule. On a new form, the rule combo and the default scheme are set first.
 * loadBillList then queries and groups the source entries, and initDefaultResultEntry writes one
 * result row per group. It also stores in the page cache which source entry ids each row stands
 * for. Editing a row's confirmed quantity recomputes its base quantity, and picking another scheme
 * rebuilds the rows. The generateneeds operation maps the selected rows back to source entries
 * through that cache and runs the conversion with save.
 */
package kd.scmc.pm.formplugin.reqapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.QtyProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.scm.pssc.business.helper.BillQtyAndUnitHelper;
import kd.scm.pssc.business.helper.BotpHepler;
import kd.scm.pssc.business.helper.ReqSumSchemeHelper;
import kd.scm.pssc.business.pojo.ReturnResultInfo;
import kd.scm.pssc.business.pojo.SummarySchemaDTO;

/**
 * 需求申请单生成采购申请单表单插件
 */
public class RequireApplyGeneratePurApplyPlugin extends AbstractFormPlugin {

	private static final Log log = LogFactory.getLog(RequireApplyGeneratePurApplyPlugin.class);

	/**
	 * Source and target entity keys; both are used to load the conversion rules and to run the
	 * conversion, and both use "billentry" as their entry key.
	 */
	private static final String ENTITY_SRCBILL = "pm_requirapplybill";
	private static final String ENTITY_TARGETBILL = "pm_purapplybill";

	/**
	 * Model keys on this form: the conversion rule combo, the summary scheme reference and the
	 * result entry grid, whose rows are the grouped source lines.
	 */
	private static final String KEY_BOTPRULE = "botprule";
	private static final String KEY_SUMSCHEME = "requirsumscheme";
	private static final String KEY_ENTRYENTITY = "resultentryentity";

	/**
	 * Property keys of the result rows, also used as the inner map keys of the entryresult
	 * conversion parameter.
	 */
	private static final String BASEQTY = "baseqty";
	private static final String AUXQTY = "auxqty";
	/**
	 * Page-cache key for a JSON map from each result row's aggregated billentry.id to the
	 * comma-joined ids of every source entry in its group; initDefaultResultEntry writes it and
	 * getSelectEntryIdSet reads it.
	 */
	private static final String REQ_APPLY_ENTRY_ID_TO_ENTRY_ID_MAP = "reqApplyEntryIdTOEntryIdMap";


	@Override
	public void afterCreateNewData(EventObject e) {
		// Fills the rule combo and sets its default value; false means no enabled, visible rule
		// was found.
		boolean initBotpRuleControl = initBotpRuleControl();

		// 默认是需求申请单转换成采购申请单
		if (!initBotpRuleControl) {
			// 没有可用的转换规则,提示无法转换
			getView().showTipNotification(ResManager.loadKDString("请维护需求申请单生成采购申请单的转换规则。", "RequireApplyGeneratePurApplyPlugin_0",
					"scm-pssc-formplugin"));
			return;
		}

		// The id of the default summary scheme; that scheme's entries decide the grouping fields.
		Long defaultRequireSumScheme = ReqSumSchemeHelper.getDefaultRequireSumScheme();
		// A null id and a zero id both count as having no default scheme, and the entry is left
		// empty.
		if (defaultRequireSumScheme == null || defaultRequireSumScheme == 0) {
			getView().showTipNotification(ResManager.loadKDString("请维护需求汇总方案。", "RequireApplyGeneratePurApplyPlugin_1",
					"scm-pssc-formplugin"));
			return;
		}
		// 设置默认需求汇总方案
		getModel().setValue(KEY_SUMSCHEME, defaultRequireSumScheme);

		// 第一次新建页面加载数据
		// 设置获取默认的需求汇总方案的数据分录
		loadBillList(defaultRequireSumScheme);
		// 重新加载
		updateEntryEntity();

	}

	/**
	 * Handles two fields. For checkneedsnum it caps the typed purchase-unit quantity at the row's
	 * available quantity and writes the converted base quantity. For the summary scheme it clears
	 * and rebuilds the result entry.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldKey = e.getProperty().getName();

		ChangeData[] changeSet = e.getChangeSet();
		IDataModel model = this.getModel();

		for (int i = 0; i < changeSet.length; i++) {
			ChangeData changeData = changeSet[i];
			Object newValue = changeData.getNewValue();
			Object oldValue = changeData.getOldValue();
			DynamicObject dataEntity = changeData.getDataEntity();
			int rowIndex = changeData.getRowIndex();

			// These returns leave the whole method, not only this iteration, so later changes and
			// the scheme reload below are skipped as well.
			if (newValue == null && oldValue == null) {
				// 两个都为空，不执行
				return;
			}

			if (newValue != null && newValue.equals(oldValue)) {
				// 新值不为空，如果新旧值相等不执行
				return;
			}

			// Reference fields are compared by primary key, so picking the same record again
			// counts as no change even when the objects differ.
			if (oldValue instanceof DynamicObject && newValue instanceof DynamicObject
					&& ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
				// 选择的是同一个数据包，不执行
				return;
			}

			// compareTo treats 1.0 and 1.00 as equal, whereas equals would see them as different
			// because of their scale.
			if (oldValue instanceof BigDecimal && newValue instanceof BigDecimal
					&& ((BigDecimal) oldValue).compareTo(((BigDecimal) newValue)) == 0) {
				return;
			}
			switch (fieldKey) {
			case "checkneedsnum": {
				// A cleared quantity is written back as zero.
				BigDecimal checkneedsnum = (BigDecimal) dataEntity.get("checkneedsnum");
				if (checkneedsnum == null) {
					model.setValue("checkneedsnum", BigDecimal.ZERO);
				}

				// Removes from the selection any selected row whose checkneedsnum is zero or null.
				controlSelectRow();
				// 获取物料及单位
				Long materialmasterid = (Long) dataEntity.getDynamicObject("materialmasterid").getPkValue();
				DynamicObject baseUnit = dataEntity.getDynamicObject("baseunit");
				DynamicObject purChaseUnit = dataEntity.getDynamicObject("purchaseunit");

				// The new value is in the purchase unit and is capped at surplusbasenum, which
				// holds the remaining quantity in the purchase unit. Example: typing 120 when
				// surplusbasenum is 100 converts 100. The checkneedsnum field itself is not
				// rewritten and still shows 120.
				BigDecimal purChaseUnitQty = (BigDecimal) newValue;
				BigDecimal surplusbasenum = (BigDecimal) model.getValue("surplusbasenum", rowIndex);

				if (null != purChaseUnitQty && null != surplusbasenum) {
					if (purChaseUnitQty.compareTo(surplusbasenum) > 0) {
						// 输入值大于 可分配数量
						purChaseUnitQty = surplusbasenum;
					}
				}

				// Converts the capped quantity from the purchase unit to the base unit for this
				// material; the result becomes the row's baseqty, which getBotpParam later sends
				// to the conversion.
				BigDecimal baseUnitQty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, purChaseUnit,purChaseUnitQty, baseUnit);

				model.setValue(BASEQTY, baseUnitQty, rowIndex);
				break;
			}
			default:
				break;
			}
		}

		// 改变需求汇总方案 移除数据
		// 控制数据显示的方案 在改变了需求汇总方案后 要重新加载单据的数据
		if (StringUtils.equals(fieldKey, KEY_SUMSCHEME)) {
			// Every scheme change clears all result rows first, so clearing the scheme leaves an
			// empty grid.
			getModel().deleteEntryData(KEY_ENTRYENTITY);

			if (changeSet.length > 0) {
				ChangeData changeData = changeSet[0];
				if (changeData == null) {
					return;
				}
				// Only a non-null new scheme reloads rows, but the grid is refreshed in both cases
				// so that an emptied entry shows.
				if (changeData.getNewValue() instanceof DynamicObject) {
					Long sumSchemeId = (Long) ((DynamicObject) changeData.getNewValue()).getPkValue();
					// 加载数据
					loadBillList(sumSchemeId);
				}
				// 重新加载
				updateEntryEntity();
			}
		}

	}

	/**
	 * 绑定数据
	 *
	 * @param e
	 */
	@Override
	public void afterBindData(EventObject e) {
		// 显示数据时选中单据行
		initSelectRow();
	}

	/**
	 * 选中单据行
	 */
	private void initSelectRow() {
		// Selects each result row whose checkneedsnum is nonzero, so rows written as zero, because
		// nothing remains or a value was out of range, start unselected.
		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(KEY_ENTRYENTITY);
		ArrayList<Integer> setSelectRow = new ArrayList<>(dynamicObjects.size());
		for (int i = 0; i < dynamicObjects.size(); i++) {
			BigDecimal checkneedsnum = dynamicObjects.get(i).getBigDecimal("checkneedsnum");
			if (checkneedsnum.compareTo(BigDecimal.ZERO) != 0) {
				// 确认需求数量不为0
				setSelectRow.add(i);
			}
		}
		// 选中这些行
		int[] selectRow = setSelectRow.stream().mapToInt(Integer::intValue).toArray();

		EntryGrid entryGrid = getView().getControl(KEY_ENTRYENTITY);
		entryGrid.selectRows(selectRow, -1);

	}

	/**
	 * 选中单据行
	 */
	private void controlSelectRow() {

		EntryGrid entryGrid = getView().getControl(KEY_ENTRYENTITY);
		// Only rows that are already selected are kept or dropped; this method never adds a row to
		// the selection.
		int[] beforeSelectRows = entryGrid.getSelectRows();
		// 行数据集合
		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(KEY_ENTRYENTITY);
		ArrayList<Integer> afterSelectRow = new ArrayList<>(dynamicObjects.size());

		for (int row:beforeSelectRows){
			BigDecimal checkneedsnum = dynamicObjects.get(row).getBigDecimal("checkneedsnum");
			if (checkneedsnum != null && checkneedsnum.compareTo(BigDecimal.ZERO) != 0) {
				// 确认需求数量不为0的已选行保持选中
				afterSelectRow.add(row);
			}
		}
		// 选中这些行
		int[] selectRow = afterSelectRow.stream().mapToInt(Integer::intValue).toArray();

		entryGrid.selectRows(selectRow, -1);
	}

	/**
	 * For generateneeds, checks the input, turns the selected result rows into source entry ids,
	 * runs the conversion with save, and on success returns the success list to the parent and
	 * closes.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs e) {
		super.afterDoOperation(e);
		String operatekey = e.getOperateKey();
		switch (operatekey) {
		case "generateneeds":
			// 需求申请生成采购申请单
			// 获取选中的所有单据
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			// 获取选中的所有单据体 单据id 单据体id
			Map<String, List<Long>> billIDMap = formShowParameter.getCustomParam("selectline");
			if (billIDMap == null || billIDMap.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "RequireApplyGeneratePurApplyPlugin_2",
						"scm-pssc-formplugin"));
				return;
			}

			// 获取选择的转换规则
			String ruleId = (String) getModel().getValue(KEY_BOTPRULE);
			// The rule stored in the combo is checked again against botp_crlist; if it is missing,
			// the operation stops with a tip.
			boolean exists = QueryServiceHelper.exists("botp_crlist", ruleId);
			if (!exists) {
				this.getView().showTipNotification(ResManager.loadKDString("转换规则被删除，请退出重新汇总。", "RequireApplyGeneratePurApplyPlugin_3",
						"scm-pssc-formplugin"));
				return;
			}

			DynamicObject sumScheme = (DynamicObject) getModel().getValue(KEY_SUMSCHEME);
			if(sumScheme == null){
				getView().showTipNotification(ResManager.loadKDString("需求汇总方案被删除，请重新选择。", "RequireApplyGeneratePurApplyPlugin_4", "scm-pssc-formplugin"));
				return;
			}

			Long requireSumSchemeID = (Long) sumScheme.getPkValue();

			// Built before the selection is checked, so it serializes every result row, selected
			// or not.
			Map<String, String> param = getBotpParam(requireSumSchemeID);

			// 获取选中汇总行对应的需求申请单据体id
			Set<String> entryIdSet = getSelectEntryIdSet();
			// Null means nothing is selected or the cache map is missing or empty; an empty set
			// means every selected row has a zero checkneedsnum.
			if (entryIdSet == null || entryIdSet.isEmpty()) {
				getView().showTipNotification(ResManager.loadKDString("请至少选择一条 “确认需求数量” 不为0的数据行。", "ReqApplyToReqApplyPlugin_12", "scm-pssc-formplugin"));
				return;
			}
			// Maps each chosen source entry id to its bill id, keeping only entries covered by a
			// selected row. Example: selectline {"10":[101,102]} with entryIdSet {"101"} gives
			// {101→10}.
			Map<Long,Long> sourceIdMap = new HashMap<>(billIDMap.size());

			for (Map.Entry<String, List<Long>> entry : billIDMap.entrySet()) {
				String key = entry.getKey();
				List<Long> values = entry.getValue();
				for (Long value : values) {
					if( entryIdSet.contains(value.toString())){
						sourceIdMap.put(value,Long.valueOf(key));
					}
				}
			}
			// 执行转换获取结果
			ReturnResultInfo result = BotpHepler.botpGenerateTargetBill(sourceIdMap, ruleId,
					ENTITY_SRCBILL, "billentry", ENTITY_TARGETBILL, "billentry", "save", param, true);
			// 操作成功，关闭页面
			if (true == result.isSuccess()) {
				// On success the parent receives result.getSuccessList() and the form closes; on
				// failure the form stays open and shows the message.
				this.getView().returnDataToParent(result.getSuccessList());
				this.getView().close();
			}
			// 操作失败，显示描述
			if (false == result.isSuccess()) {
				this.getView().showTipNotification(result.getMessage());
			}
			break;
		default:
			break;
		}
	}


	/**
	 * Expands the selected result rows into the ids of the source entries they summarize, using
	 * the cached map. Example: a selected row with reqapplyentryid 105 and the cached value
	 * "101,103,105" adds those three strings.
	 */
	private Set<String> getSelectEntryIdSet() {
		EntryGrid entryGrid = getControl(KEY_ENTRYENTITY);
		int[] selectRows = entryGrid.getSelectRows();
		if (selectRows.length == 0) {
			return null;
		}

		// 获取汇总行需求申请单据体id到汇总前单据体id集合的map
		String cacheString = getPageCache().get(REQ_APPLY_ENTRY_ID_TO_ENTRY_ID_MAP);
		if (StringUtils.isEmpty(cacheString)) {
			return null;
		}
		// The map is parsed as raw strings, matching how it was built with row.getString on both
		// sides.
		Map<String, String> reqApplyEntryIdTOEntryIdMap = JSON.parseObject(cacheString, Map.class);
		if (reqApplyEntryIdTOEntryIdMap == null || reqApplyEntryIdTOEntryIdMap.isEmpty()) {
			return null;
		}

		DynamicObjectCollection entity = getModel().getEntryEntity(KEY_ENTRYENTITY);
		Set<String> entryIdSet = new HashSet<>();
		for (int selectRow : selectRows) {
			DynamicObject dynamicObject = entity.get(selectRow);
			BigDecimal checkneedsnum = dynamicObject.getBigDecimal("checkneedsnum");
			if (checkneedsnum.compareTo(BigDecimal.ZERO) != 0) {
				String reqapplyentryid = dynamicObject.getString("reqapplyentryid");
				String entryIdsStr = reqApplyEntryIdTOEntryIdMap.get(reqapplyentryid);
				if (!StringUtils.isEmpty(entryIdsStr)) {
					// Empty pieces left by stray commas are dropped before the ids are added.
					List<String> entryIds = Stream.of(entryIdsStr.split(",")).filter(s -> !s.isEmpty()).collect(Collectors.toList());
					entryIdSet.addAll(entryIds);
				}
			}
		}
		return entryIdSet;
	}


	/**
	 * 获取转换参数
	 *
	 * @param requireSumSchemeID
	 * @return
	 */
	private Map<String, String> getBotpParam(Long requireSumSchemeID) {

		// 准备参数
		Map<String, String> param = new HashMap<>(6);

		List<String> paramKeyField = new ArrayList<>(16);

		// key是需求申请单单据体id，value是该行基本数量和辅助数量的map
		Map<String, Map> initSummary = this.initSummaryParameter(paramKeyField);
		// entryresult holds the JSON of reqapplyentryid → {baseqty, auxqty} for every result row.
		String entryData = SerializationUtils.toJsonString(initSummary);

		StringBuilder schemaField = new StringBuilder();

		// These are the scheme's grouping fields, the same set that initDynamicSummarySchema
		// groups by.
		Set<String> fields = getFields(requireSumSchemeID);
		Set<String> copyFields = new HashSet<>(fields.size());
		// 去掉单据体前缀 billentry.（billentry.id 除外）
		// billentry.materialmasterid,billentry.baseqty
		// materialmasterid,baseqty
		for (String field : fields) {
			// Removes the billentry. prefix from each field, except a field containing
			// billentry.id keeps it. Example: {billentry.materialmasterid, org, billentry.id}
			// becomes {materialmasterid, org, billentry.id}.
			if (field.contains("billentry.") && !field.contains("billentry.id")){
				copyFields.add(field.replace("billentry.",""));
			}else{
				copyFields.add(field);
			}
		}
		schemaField.append(String.join(",",copyFields));

		param.put("entryresult", entryData);
		// summaryschema is the comma-joined field list; its order follows HashSet iteration and is
		// not fixed.
		param.put("summaryschema", schemaField.toString());
		return param;
	}

	/**
	 * Builds the result entry for one scheme: it groups the chosen source entries, writes one row
	 * per group and sets the sumlab label to the counts of bills, lines and groups. Without
	 * selectline, no rows are written and the label shows zeros.
	 */
	private void loadBillList(Long requireSumSchemeID) {

		String tips = "";

		// 选择行数数据
		FormShowParameter formShowParameter = getView().getFormShowParameter();

		// 获取选中的所有单据体
		Map<String, List<Long>> billIDMap = formShowParameter.getCustomParam("selectline");

		// 选中的所有单据体id
		List<Long> rowEntryIDList = formShowParameter.getCustomParam("selectentryline");

		if (billIDMap == null || billIDMap.isEmpty()){
			tips = ResManager.loadKDString("按照需求汇总方案计算，0张（共0行）需求申请单被汇总为0行", "RequireApplyGeneratePurApplyPlugin_5", "scm-pssc-formplugin");
		}else{
		// 获取汇总后的数据
		DataSet initSummarySchema = initDynamicSummarySchema(requireSumSchemeID,rowEntryIDList);
		// A copy is counted so that the original DataSet can still be iterated by
		// initDefaultResultEntry.
		DataSet copy = initSummarySchema.copy();

		// 获取汇总后的行数
		int numSize = copy.count("billentry.materialmasterid", false);
		try {
			copy.close();
		} finally {
			copy.close();
		}

		// 获取汇总前的行数 汇总后的行数
		tips = getLabelapValue(billIDMap, numSize);

		// 设置结果数据分录
		getModel().beginInit();
		// The rows are written between beginInit and endInit; the finally block ends init mode and
		// closes the grouped DataSet even if writing a row throws.
		try {
			// 初始化默认分录
			initDefaultResultEntry(initSummarySchema);
		} finally {
			getModel().endInit();
			initSummarySchema.close();
		}
	}

		// The label is set on both paths, so an empty selection still shows the zero summary.
		Label labelAp = getView().getControl("sumlab");
		labelAp.setText(tips);

	}

	/**
	 * Pushes the model's result entry to the grid; it is called after each reload.
	 */
	private void updateEntryEntity() {
		getView().updateView(KEY_ENTRYENTITY);
	}

	/**
	 * 初始化需求申请单生成采购申请单 转换规则
	 *
	 * @return
	 */
	private boolean initBotpRuleControl() {
		// 获取转换规则
		List<ConvertRuleElement> ruleElements = ConvertMetaServiceHelper.loadRules(ENTITY_SRCBILL, ENTITY_TARGETBILL);
		// A null or empty rule list returns false without touching the combo.
		if (ruleElements != null && !ruleElements.isEmpty()) {
			int size = ruleElements.size();
			List<ComboItem> comboItems = new ArrayList<>(size);
			String defRuleId = "";
			for (int i = 0; i < size; i++) {
				ConvertRuleElement ruleElement = ruleElements.get(i);
				boolean enabled = ruleElement.isEnabled();
				// 获取状态为可用，和可见性为可见的转化规则
				boolean visibled = ruleElement.isVisibled();
				if (!enabled || !visibled) {
					continue;
				}
				// 获取默认转化规则
				boolean defRule = ruleElement.isDefRule();

				LocaleString caption = ruleElement.getName();
				String value = ruleElement.getId();

				ComboItem item = new ComboItem(caption, value);

				comboItems.add(item);

				// The enabled default rule wins; otherwise the first enabled, visible rule is kept.
				if (defRule || comboItems.size() == 1) {
					// 取默认的或者第一个
					defRuleId = value;
				}
			}
			// The combo and its value are set even when every rule was filtered out, giving an
			// empty list and an empty value before false is returned.
			ComboEdit comboEdit = getView().getControl(KEY_BOTPRULE);
			comboEdit.setComboItems(comboItems);
			getModel().setValue(KEY_BOTPRULE, defRuleId);
			// 没有可用的转换规则
			if (comboItems.size() == 0) {
				return false;
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 获得汇总数据集
	 * @param requireSumSchemeID
	 * @return
	 */
	private DataSet initDynamicSummarySchema(Long requireSumSchemeID,List<Long> selectEntryLine) {

		// 过滤条件
		QFilter q1 = new QFilter("billentry.id","in",selectEntryLine);
		// Only chosen entries with a nonzero base quantity are grouped, which also keeps the
		// auxqty ratio below from dividing by zero.
		QFilter q2 = new QFilter("billentry.baseqty", "!=", 0);

		// 需要查询的字段
		Set<String> queryFieldSet = new HashSet<>(Arrays.asList("billentry.id","billentry.baseqty","billentry.applybaseqty",
				"billentry.auxqty","org","dept","bizorg",
				"billentry.reqdate","billentry.supplier","billentry.materialmasterid","billentry.project"));



		// Scheme fields are added to the selected columns and, below, form the group key, so two
		// entries share a row only when they match on every scheme field.
		Set<String> fields = getFields(requireSumSchemeID);
		for (String field : fields) {
			queryFieldSet.add(field);
		}

		// The HashSet has already merged duplicates between the fixed and scheme fields, so each
		// column appears once in the select list.
		StringBuilder queryFieldSql = new StringBuilder();
		boolean isFirst = true;
		// 要选择的字段
		for (String queryField : queryFieldSet) {
			if (isFirst) {
				queryFieldSql.append(queryField);
				isFirst = false;
			} else {
				queryFieldSql.append(',').append(queryField);
			}
		}

		// 分组字段
		Set<String> groupByFieldSet = new HashSet<>(16);
		for (String field : fields) {
			groupByFieldSet.add(field);

		}

		StringBuilder groupByFieldSql = new StringBuilder();
		isFirst = true;
		// 要分组的字段
		for (String groupByField : groupByFieldSet) {
			if (isFirst) {
				groupByFieldSql.append(groupByField);
				isFirst = false;
			} else {
				groupByFieldSql.append(',').append(groupByField);
			}
		}

		DataSet queryDataSet = null;

		// 获取要选择的字段(sql语法)
		String querySql = queryFieldSql.toString();
		// 获取要分组的字段(sql语法)
		String groupBySql = groupByFieldSql.toString();

		// When reqdate is a grouping field it stays part of the key; otherwise each group keeps
		// its earliest reqdate through min.
		if (fields.contains("billentry.reqdate")) {
			queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_SRCBILL,
					querySql, new QFilter[] { q1,q2 }, "billentry.reqdate desc");
			// Each group yields billentryids (all entry ids joined), the largest entry id, summed
			// baseqty and applybaseqty, and auxqty summed in proportion to what remains. Example:
			// an entry with baseqty 10, applybaseqty 4 and auxqty 5 adds (10-4)*5/10 = 3.
			GroupbyDataSet groupDataSet = queryDataSet.groupBy(convertStrToArray(groupBySql))
					// 拼接汇总前的单据体id
					.groupConcat("billentry.id", "billentryids")
					.max("billentry.id")
					// 汇总基本数量
					.sum("billentry.baseqty")
					// 汇总已生成申请基本数量
					.sum("billentry.applybaseqty")
					// 按剩余比例汇总辅助数量
					.sum("( billentry.baseqty - billentry.applybaseqty ) * billentry.auxqty / billentry.baseqty","billentry.auxqty");

			queryDataSet = groupDataSet.finish();

		} else {
			queryDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), ENTITY_SRCBILL,
					querySql, new QFilter[] { q1,q2 }, "billentry.reqdate desc");

			GroupbyDataSet groupDataSet = queryDataSet.groupBy(convertStrToArray(groupBySql))
					.groupConcat("billentry.id", "billentryids")
					.min("billentry.reqdate")
					.max("billentry.id")
					// 汇总基本数量
					.sum("billentry.baseqty")
					// 汇总已生成申请基本数量
					.sum("billentry.applybaseqty")
					// 按剩余比例汇总辅助数量
					.sum("( billentry.baseqty - billentry.applybaseqty ) * billentry.auxqty / billentry.baseqty","billentry.auxqty");

			queryDataSet = groupDataSet.finish();
		}
		return queryDataSet;
	}

	/**
	 * Counts bills as the number of selectline keys and lines as the total size of their id lists.
	 * Example: {"1":[11,12],"2":[21]} with 2 groups gives 2 bills, 3 lines and 2 rows.
	 */
	private String getLabelapValue(Map<String, List<Long>> selectLine, int numSize) {
		String tips;
		int num = 0;
		Iterator<Map.Entry<String, List<Long>>> entry = selectLine.entrySet().iterator();
		while (entry.hasNext()) {
			Map.Entry<String, List<Long>> item = entry.next();
			List<Long> value = item.getValue();
			num += value.size();
		}

		tips = String.format(
				ResManager.loadKDString("按照需求汇总方案计算，%1$s张（共%2$s行）需求申请单被汇总为%3$s行",
						"RequireApplyGeneratePurApplyPlugin_6", "scm-pssc-formplugin"),
				selectLine.size(), num, numSize);
		return tips;
	}

	/**
	 * 初始化第一次新建窗口的分录
	 *
	 * @return void
	 */
	private void initDefaultResultEntry(DataSet rows) {

		IDataModel model = this.getModel();

		// 获取需求申请单的物料信息
		DataSet dataSetCopy = rows.copy();
		// Units are looked up from a copy, because rows is iterated again below.
		Map<Long, SummarySchemaDTO> materialUnits = initMaterialBaseUnitAndPurUnitAndAuxunit(dataSetCopy);
		dataSetCopy.close();

		// 基本数量属性
		QtyProp baseQtyProperty = (QtyProp) getModel().getDataEntityType().findProperty(BASEQTY);
		// Each target property's min and max bound the value written; an out-of-range value
		// becomes zero, with a tip that names the 1-based row.
		BigDecimal baseQtyMax = baseQtyProperty.getMax();
		BigDecimal baseQtyMin = baseQtyProperty.getMin();

		// 辅助单位数量
		QtyProp surauxQtyProperty = (QtyProp) getModel().getDataEntityType().findProperty(AUXQTY);
		BigDecimal surauxQtyPropertyMax = surauxQtyProperty.getMax();
		BigDecimal surauxQtyPropertyMin = surauxQtyProperty.getMin();

		// 可分配数量
		QtyProp surplusbasenumProperty = (QtyProp) getModel().getDataEntityType().findProperty("surplusbasenum");
		BigDecimal surplusbasenumMax = surplusbasenumProperty.getMax();
		BigDecimal surplusbasenumMin = surplusbasenumProperty.getMin();

		// 确认需求数量
		QtyProp checkneedsnumProperty = (QtyProp) getModel().getDataEntityType().findProperty("checkneedsnum");
		BigDecimal checkneedsnumMax = checkneedsnumProperty.getMax();
		BigDecimal checkneedsnumMin = checkneedsnumProperty.getMin();

		// Which grouped columns exist depends on the scheme, so their names are read from the row
		// meta and each optional column is written only when present.
		List<Field> rowFields = Arrays.asList(rows.getRowMeta().getFields());
		if (rowFields != null && !rowFields.isEmpty()) {
			List<String> rowFieldName = rowFields.stream().map(Field::getName).collect(Collectors.toList());

			Map<String, String> reqApplyEntryIdTOEntryIdMap = new HashMap<>();
			// 分录
			for (Row row : rows) {
				// Records the row key with its joined source entry ids for the page cache written
				// after the loop.
				reqApplyEntryIdTOEntryIdMap.put(row.getString("billentry.id"),row.getString("billentryids"));
				// 创建新行
				int rowId = model.createNewEntryRow(KEY_ENTRYENTITY);
				// 需求日期
				model.setValue("reqdateid", row.get("billentry.reqdate"), rowId);
				// 需求申请单据体id
				model.setValue("reqapplyentryid", row.get("billentry.id"), rowId);

				// Stays null when material is not a grouping field; the unit lookup and
				// conversions then receive null.
				Long materialmasterid = null;

				// 物料
				if (rowFieldName.contains("billentry.materialmasterid")) {
					materialmasterid = row.getLong("billentry.materialmasterid");
				}
				// 采购组织
				if (rowFieldName.contains("bizorg")) {
					model.setValue("purorg", row.get("bizorg"), rowId);
				}
				// 使用组织
				if (rowFieldName.contains("org")) {
					model.setValue("orgid", row.get("org"), rowId);
				}
				// 项目
				if (rowFieldName.contains("billentry.project")) {
					model.setValue("project", row.get("billentry.project"), rowId);
				}
				// 申请部门
				if (rowFieldName.contains("dept")) {
					model.setValue("deptid", row.get("dept"), rowId);
				}
				// 供应商
				if (rowFieldName.contains("billentry.supplier")) {
					model.setValue("supplierid", row.get("billentry.supplier"), rowId);
				}

				// A material without a purchase info record leaves sumSchema null, and the row
				// keeps no units.
				SummarySchemaDTO sumSchema = materialUnits.get(materialmasterid);
				DynamicObject baseUnit = sumSchema == null ? null : sumSchema.getBaseUnit();
				DynamicObject purChaseUnit = sumSchema == null ? null : sumSchema.getPurChaseUnit();
				DynamicObject auxunit = sumSchema == null ? null : sumSchema.getAuxunit();

				// 填充物料
				model.setValue("materialmasterid", materialmasterid, rowId);
				// 采购单位
				model.setValue("purchaseunit", purChaseUnit, rowId);
				// 基本单位
				model.setValue("baseunit", baseUnit, rowId);
				// 辅助单位
				model.setValue("auxunit", auxunit, rowId);

				// 基本数量
				BigDecimal baseqty = row.getBigDecimal("billentry.baseqty");
				// 已生成申请基本数量
				BigDecimal applybaseqty = row.getBigDecimal("billentry.applybaseqty");
				// 辅助数量
				BigDecimal surauxqty = row.getBigDecimal("billentry.auxqty");
				// Rounds the proportional aux quantity to the aux unit's precision and rounding
				// type.
				BigDecimal auxqty = surauxqty.setScale(BillQtyAndUnitHelper.getPrecision(auxunit),
						BillQtyAndUnitHelper.getPrecisionType(auxunit));

				// 剩余基本数量
				BigDecimal surplusbaseqty = baseqty.subtract(applybaseqty);

				// 剩余采购单位数量 = 剩余基本数量转换：剩余基本数量  ->采购单位
				BigDecimal surplusqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, baseUnit,surplusbaseqty, purChaseUnit);

				// The range check tests the total baseqty but writes the remaining baseqty -
				// applybaseqty. Example: baseqty 50 and applybaseqty 20 write 30 when 50 is in
				// range.
				if (baseqty.compareTo(baseQtyMax) <= 0 && baseqty.compareTo(baseQtyMin) >= 0) {
					model.setValue(BASEQTY, surplusbaseqty, rowId);
				} else {
					model.setValue(BASEQTY, BigDecimal.ZERO, rowId);
					getView().showTipNotification(
							String.format(
									ResManager.loadKDString("需求汇总第%1$s行基本数量不能超过字段设定数据范围",
											"RequireApplyGeneratePurApplyPlugin_7", "scm-pssc-formplugin"),
									rowId + 1));
				}

				if (auxqty.compareTo(surauxQtyPropertyMax) <= 0 && auxqty.compareTo(surauxQtyPropertyMin) >= 0) {
					model.setValue(AUXQTY, auxqty, rowId);
				} else {
					model.setValue(AUXQTY, BigDecimal.ZERO, rowId);
					getView().showTipNotification(
							String.format(
									ResManager.loadKDString("需求汇总第%1$s行辅助数量不能超过字段设定数据范围",
											"RequireApplyGeneratePurApplyPlugin_8", "scm-pssc-formplugin"),
									rowId + 1));
				}

				// surplusbasenum and checkneedsnum both start from the same remaining
				// purchase-unit quantity, so by default the confirmed quantity is all that
				// remains.
				if (surplusqty.compareTo(surplusbasenumMax) <= 0 && surplusqty.compareTo(surplusbasenumMin) >= 0) {
					model.setValue("surplusbasenum", surplusqty, rowId);
				} else {
					model.setValue("surplusbasenum", BigDecimal.ZERO, rowId);
					getView().showTipNotification(
							String.format(
									ResManager.loadKDString("需求汇总第%1$s行剩余基本数量不能超过字段设定数据范围",
											"RequireApplyGeneratePurApplyPlugin_9", "scm-pssc-formplugin"),
									rowId + 1));
				}

				if (surplusqty.compareTo(checkneedsnumMax) <= 0 && surplusqty.compareTo(checkneedsnumMin) >= 0) {
					model.setValue("checkneedsnum", surplusqty, rowId);
				} else {
					model.setValue("checkneedsnum", BigDecimal.ZERO, rowId);
					getView().showTipNotification(
							String.format(
									ResManager.loadKDString("需求汇总第%1$s行确认需求数量不能超过字段设定数据范围",
											"RequireApplyGeneratePurApplyPlugin_10", "scm-pssc-formplugin"),
									rowId + 1));
				}
			}
			// Written once after all rows are built; a later reload replaces it.
			getView().getPageCache().put(REQ_APPLY_ENTRY_ID_TO_ENTRY_ID_MAP, SerializationUtils.toJsonString(reqApplyEntryIdTOEntryIdMap));
		}
	}

	/**
	 * Maps each material id to its base, purchase and aux units from bd_materialpurchaseinfo. The
	 * distinct count only sizes the list, and repeated ids in the in filter are harmless. A
	 * material with several records keeps the last one loaded, and one with none is absent.
	 */
	private Map<Long, SummarySchemaDTO> initMaterialBaseUnitAndPurUnitAndAuxunit(DataSet dataSetCopy) {
		// 先按去重后的物料数计算集合的长度
		int count = dataSetCopy.count("billentry.materialmasterid", true);
		List<Long> materialList = new ArrayList<>(count);

		for (Row row : dataSetCopy) {
			Long materialId = row.getLong("billentry.materialmasterid");
			materialList.add(materialId);
		}

		// 构造过滤条件
		QFilter qFilter = new QFilter("masterid.id", "in", materialList);

		// 查询物料信息
		DynamicObject[] load = BusinessDataServiceHelper.load("bd_materialpurchaseinfo",
				"masterid.id,masterid.baseunit,masterid.auxptyunit,purchaseunit", qFilter.toArray());

		Map<Long, SummarySchemaDTO> mapDTO = new HashMap<>(load.length);

		for (DynamicObject dynamic : load) {
			// 物料id
			Long pkvalue = dynamic.getLong("masterid.id");
			// 基本单位
			DynamicObject baseUnit = dynamic.getDynamicObject("masterid.baseunit");
			// 辅助单位
			DynamicObject auxunit = dynamic.getDynamicObject("masterid.auxptyunit");
			// 采购单位
			DynamicObject purChaseUnit = dynamic.getDynamicObject("purchaseunit");
			mapDTO.put(pkvalue, SummarySchemaDTO.initBaseUnitAndAuxunit(baseUnit, purChaseUnit, auxunit));
		}
		return mapDTO;
	}

	/**
	 *  初始化汇总的参数
	 *
	 * @param paramKeyField
	 * @return
	 */
	private Map<String, Map> initSummaryParameter(List<String> paramKeyField) {
		// Reads every result row, selected or not, keyed by reqapplyentryid; rows sharing a key
		// keep the last row's quantities.
		IDataModel model = this.getModel();
		DynamicObject bill = model.getDataEntity(true);
		DynamicObjectCollection entry = bill.getDynamicObjectCollection(KEY_ENTRYENTITY);
		// map的大小
		Map<String, Map> mapCollection = new HashMap<>(entry.size());
		for (DynamicObject row : entry) {
			// 需求汇总的基本数量
			BigDecimal baseqty = row.getBigDecimal(BASEQTY);
			// 辅助单位数量汇总
			BigDecimal auxqtysum = row.getBigDecimal(AUXQTY);
			// 需求申请单据体id
			String paramMapKeyStr = String.valueOf(row.get("reqapplyentryid"));
			Map<String, BigDecimal> mapsum = new HashMap<>();

			mapsum.put(BASEQTY, baseqty);
			mapsum.put(AUXQTY, auxqtysum);
			mapCollection.put(paramMapKeyStr, mapsum);

		}
		return mapCollection;
	}


	/**
	 * Splits on commas; null or empty input yields null rather than an empty array.
	 */
	private String[] convertStrToArray(String str) {

		String[] strArray = null;
		if (str != null && !"".equals(str)) {

			strArray = str.split(",");

		}
		return strArray;
	}

	/**
	 * 根据需求汇总方案取要汇总的字段
	 *
	 * @param schemeID
	 * @return
	 */
	private Set<String> getFields(Long schemeID) {
		Set<String> fields = new HashSet<>(16);
		// Reads the sumcode of each entry of the scheme through the cache; an unknown id yields an
		// empty set.
		DynamicObject requireSumScheme = BusinessDataServiceHelper.loadSingleFromCache(schemeID, "pm_reqsumscheme",
				"id,entryentity.sumcode");
		if (requireSumScheme != null) {
			DynamicObjectCollection entrys = requireSumScheme.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				fields.add(entry.getString("sumcode"));
			}
		}
		return new HashSet<>(fields);
	}

}
