/*
 * Summarises the requirement application entries passed in by the calling view according to a
 * chosen summary scheme, shows one grid row per group, and pushes the source entries behind the
 * ticked rows through a conversion rule into new pm_requirapplybill bills. On creation the plugin
 * checks that both a scheme and a rule exist and fills the rule combo. queryAndShowList then
 * groups the entries in a DataSet, and initDefaultResultEntry writes the rows and stores in the
 * page cache each row's entry id with the ids it stands for. Rows with a non-zero confirmed
 * quantity are ticked after binding, and edits to that quantity recompute the row's base quantity.
 * The botpreq operation reads the cache back to expand ticked rows into source entry ids, builds
 * parameters from the grid and the scheme, and on success returns the generated list to the parent
 * view and closes.
 */
package kd.scmc.pm.formplugin.reqapply;

import com.alibaba.fastjson.JSON;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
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
import kd.bos.dataentity.entity.ILocaleString;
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
 * Keeps no state in instance fields, only constant keys; data moves between events through the
 * model, the custom parameters of the show parameter and one page cache entry.
 */
public class ReqApplyToReqApplyPlugin extends AbstractFormPlugin{

	/**
	 * Combo field whose value is a conversion rule id, not a bill id; setTransformRule fills it
	 * and the botpreq operation reads it.
	 */
	private static final String BOTPRULE = "botprule";
	private static final String SUMSCHEME = "requirsumscheme";
	/**
	 * Result grid with one row per group; row indexes from its EntryGrid control are used directly
	 * as indexes into this entity's collection.
	 */
	private static final String ENTRYENTITY = "resultentryentity";
	/**
	 * Quantity field keys on the result rows, reused as map keys in the entryresult parameter
	 * built by getSummaryParameter.
	 */
	private static final String BASEQTY = "baseqty";
	private static final String AUXQTY = "auxqty";
	//页面缓存key：汇总行分录id与被汇总分录id的对应关系
	private static final String REQ_APPLY_ENTRY_ID_TO_ENTRY_ID_MAP = "reqApplyEntryIdTOEntryIdMap";


    /**
     * The scheme id comes from the sumSchemeId custom parameter, falling back to the helper's
     * default scheme; the grid is filled only when both a rule and a scheme are present.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    	//获取需求汇总方案
    	Long defaultReqSumSchemeId = this.getView().getFormShowParameter().getCustomParam("sumSchemeId");
    	defaultReqSumSchemeId = (defaultReqSumSchemeId == null ? ReqSumSchemeHelper.getDefaultReqSumScheme() : defaultReqSumSchemeId);

    	/**
    	 * 判断有无生成需求申请单的转换规则
    	 */
    	boolean existBotpRule = ReqSumSchemeHelper.judgeReqToReqBotpRule();

    	/**
    	 * 既没有维护需求汇总方案也没有维护转换规则：提示维护需求汇总方案、转换规则
    	 * 没有维护转换规则：提示维护转换规则
    	 * 没有维护需求汇总方案：提示维护需求汇总方案
    	 */
    	if(!existBotpRule &&  0 == defaultReqSumSchemeId){
    		this.getView().showTipNotification(ResManager.loadKDString("请维护需求汇总方案、转换规则。", "ReqApplyToReqApplyPlugin_0", "scm-pssc-formplugin", new Object[0]));
    		return;
    	}

    	if(!existBotpRule){
            this.getView().showTipNotification(ResManager.loadKDString("请维护需求申请单生成需求申请单的转换规则。", "ReqApplyToReqApplyPlugin_1", "scm-pssc-formplugin", new Object[0]));
            return;
    	}

    	// Reached only when a rule exists; a zero id, from the parameter or the default lookup,
    	// counts as no scheme.
    	if(defaultReqSumSchemeId == null || 0 == defaultReqSumSchemeId){
    		this.getView().showTipNotification( ResManager.loadKDString("请维护需求汇总方案。", "ReqApplyToReqApplyPlugin_2", "scm-pssc-formplugin", new Object[0]));
    		return;
    	}

    	/**
    	 * 设置下推规则下拉框
    	 */
    	this.setTransformRule();

    	// propertyChanged also watches this field; a later change of scheme empties the grid and
    	// rebuilds it with the new scheme.
    	this.getModel().setValue(SUMSCHEME, defaultReqSumSchemeId);
    	//根据需求汇总方案查询并展示汇总结果
    	this.queryAndShowList(defaultReqSumSchemeId);

    	this.getView().updateView(ENTRYENTITY);
    }


    /**
     * Runs after the grid is bound, so the default ticks and the button caption apply to the rows
     * already shown.
     */
    @Override
    public void afterBindData(EventObject e) {

    	//默认选中：确认需求数量不为0的汇总数据
    	this.initSelectRow();

    	//按钮名称显示
    	this.setButtonName();
    }

    /**
     * 设置按钮名称
     */
    private void setButtonName() {
    	// The billTypeForm custom parameter picks the caption of the botpreq button; a blank or
    	// unlisted value leaves the caption unchanged.
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    	String billTypeForm = formShowParameter.getCustomParam("billTypeForm");
    	if(StringUtils.isBlank(billTypeForm)){
    		return;
    	}
    	switch (billTypeForm) {
		case "pssc_requirapplymonthbill":
			this.changeName("botpreq" ,ResManager.loadKDString("生成月度需求计划", "ReqApplyToReqApplyPlugin_13", "scm-pssc-formplugin", new Object[0]));
			break;

		case "pssc_requirapplyyearbill":
			this.changeName("botpreq" ,ResManager.loadKDString("生成年度需求计划", "ReqApplyToReqApplyPlugin_14", "scm-pssc-formplugin", new Object[0]));
			break;

		case "pssc_requirapplyotherbill":
			this.changeName("botpreq" ,ResManager.loadKDString("生成其他需求计划", "ReqApplyToReqApplyPlugin_15", "scm-pssc-formplugin", new Object[0]));
			break;

		default:
			break;
		}
	}


    /**
     * Sends only a text property, as a LocaleString of the given name, to the control's metadata,
     * so no other property of the control is touched.
     */
    private void changeName(String id,String name) {

		Map<String, Object> props = new HashMap<>(1);
		props.put("text", new LocaleString(name));
		this.getView().updateControlMetadata(id, props);
    	
	}


	/**
	 * 默认选中：确认需求数量不为0的汇总数据
	 */
    private void initSelectRow() {
    	// Collects indexes of rows whose confirmed quantity is non-null and non-zero; e.g.
    	// quantities 5, 0, null, 2 tick rows 0 and 3.
    	DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
    	ArrayList<Integer> setSelectRow = new ArrayList<>(dynamicObjects.size());
    	for(int i = 0 ; i < dynamicObjects.size() ; i++) {
    		BigDecimal checkneedsnum = dynamicObjects.get(i).getBigDecimal("checkneedsnum");
    		if(checkneedsnum == null || checkneedsnum.compareTo(BigDecimal.ZERO) == 0) {
    			continue;
    		}
    		setSelectRow.add(i);
    	}
		int[] selectRow = setSelectRow.stream().mapToInt(Integer::intValue).toArray();
		EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
		entryGrid.selectRows(selectRow,-1);
	}


	/**
     * 控制不能勾选数量为0的行
     */
    private void controlSelectRow() {
    	// Re-filters the grid's current ticks after a confirmed quantity edit and applies the
    	// remaining set; rows can only be dropped here, never added.
    	EntryGrid entryGrid = this.getView().getControl(ENTRYENTITY);
    	int[] beforeSelectRows = entryGrid.getSelectRows();
    	DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(ENTRYENTITY);
    	//筛选
    	ArrayList<Integer> afterSelectRow = new ArrayList<>(dynamicObjects.size());
    	for(int row : beforeSelectRows) {
    		BigDecimal checkneedsnum = dynamicObjects.get(row).getBigDecimal("checkneedsnum");
    		if(checkneedsnum == null || checkneedsnum.compareTo(BigDecimal.ZERO) == 0) {
    			continue;
    		}
    		afterSelectRow.add(row);
    	}
		int[] selectRow = afterSelectRow.stream().mapToInt(Integer::intValue).toArray();
		entryGrid.selectRows(selectRow,-1);
	}


	/**
	 * Only botpreq is handled; each failed check below shows a tip and leaves the handler without
	 * generating bills.
	 */
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
       String operateKey = e.getOperateKey();
       switch (operateKey) {
          case "botpreq":

        	  //如果规则被删除，提示
        	  String ruleId = (String) this.getModel().getValue(BOTPRULE);
        	  // The rule chosen in the combo may have been deleted since the combo was filled, so
        	  // its id is checked against the rule list entity first.
        	  boolean exists = QueryServiceHelper.exists("botp_crlist", ruleId);
        	  if(!exists) {
        		  this.getView().showTipNotification(ResManager.loadKDString("转换规则被删除，请退出重新汇总。", "ReqApplyToReqApplyPlugin_3", "scm-pssc-formplugin", new Object[0]));
        		  return;
        	  }

        	  //判断：不能为空
        	  DynamicObject sumScheme = (DynamicObject) this.getModel().getValue(SUMSCHEME);
        	  if(sumScheme == null) {
        		  this.getView().showTipNotification(ResManager.loadKDString("需求汇总方案被删除，请重新选择。", "ReqApplyToReqApplyPlugin_4", "scm-pssc-formplugin", new Object[0]));
        		  return;
        	  }

        	  //组合下推参数：结果分录、汇总字段、组织、汇总部门(自、他、全 )
        	  Map<String,String> param = this.getBotpParam((Long) sumScheme.getPkValue());
        	  //获取勾选汇总行对应的源分录id
        	  Set<String> entryIdSet = this.getSelectEntryIdSet();     	  

        	  //judge：非空
        	  if(entryIdSet == null || entryIdSet.isEmpty()) {
                  this.getView().showTipNotification(ResManager.loadKDString("请至少选择一条 “确认需求数量” 不为0的数据行。", "ReqApplyToReqApplyPlugin_12", "scm-pssc-formplugin", new Object[0]));
                  return;      		  
        	  }

        	  FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        	  //选中分录id与id的转换
        	  Map<Long,Long> entryIdToBillId = new HashMap<>(16);
        	  //分录id与主单id的对应关系
        	  Map<String,Long> sourceIdMap = formShowParameter.getCustomParam("selectentryidid");

        	  for(Map.Entry<String, Long> entry: sourceIdMap.entrySet()) {
        		  if(entryIdSet.contains(entry.getKey())){
        			  Long key = Long.valueOf(entry.getKey());
        			  Long value = entry.getValue();
        			  entryIdToBillId.put(key, value);
        		  }
        	  }

        	  // Source and target are both the billentry entity of pm_requirapplybill, and the
        	  // save operation is named for the generated bills.
        	  ReturnResultInfo result = BotpHepler.botpGenerateTargetBill(entryIdToBillId,ruleId,"pm_requirapplybill","billentry",
        			  "pm_requirapplybill","billentry","save",param,true);
        	  // On success the generated list goes back to the parent view and this view closes;
        	  // otherwise the helper's message is shown and the view stays open.
        	  if(true == result.isSuccess()) {
        		  this.getView().returnDataToParent(result.getSuccessList());
        		  this.getView().close();
        	  } else {
        		  this.getView().showTipNotification(result.getMessage());
        	  }

        	  break;
        default:
           break;
       }
    }


    /**
     * 获取实际勾选单据体分录id的set集合
     * @return
     */
	private Set<String> getSelectEntryIdSet() {
		//获取勾选行
		EntryGrid entryGrid = this.getControl(ENTRYENTITY);
		// Expands ticked grid rows into the source entry ids they stand for, using the mapping
		// that initDefaultResultEntry saved in the page cache.
		int[] selectRows = entryGrid.getSelectRows();
		if(selectRows.length == 0) {
			return null;
		}

		//获取requireapplybillentry.id对应requireapplybill.billentry的字典
		String cacheString = this.getPageCache().get(REQ_APPLY_ENTRY_ID_TO_ENTRY_ID_MAP);
		if(StringUtils.isEmpty(cacheString)) {
			return null;
		}
		// The cached JSON object maps each row's representative entry id to the grouped entry ids,
		// both held as text.
		Map<String,String> reqApplyEntryIdTOEntryIdMap = JSON.parseObject(cacheString,Map.class);
		if(reqApplyEntryIdTOEntryIdMap == null || reqApplyEntryIdTOEntryIdMap.isEmpty()) {
			return null;
		}

		DynamicObjectCollection entity = this.getModel().getEntryEntity(ENTRYENTITY);
		Set<String> entryIdSet = new HashSet<>();
		for (int selectRow : selectRows) {
            DynamicObject dynamicObject = entity.get(selectRow);
            BigDecimal checkneedsnum = dynamicObject.getBigDecimal("checkneedsnum");
            //judge:数量不为0的行
			if (checkneedsnum.compareTo(BigDecimal.ZERO) != 0) {
				String reqapplyentryid = dynamicObject.getString("reqapplyentryid");
				String entryIdsStr = reqApplyEntryIdTOEntryIdMap.get(reqapplyentryid);
				if (StringUtils.isEmpty(entryIdsStr)) {
					continue;
				}
				// E.g. "101,105," yields 101 and 105; empty pieces are dropped, and ids reached
				// from two rows collapse in the set.
				String[] entryIdList = entryIdsStr.split(",");
				List<String> entryIds = Stream.of(entryIdList).filter(s -> !s.isEmpty()).collect(Collectors.toList());
				entryIdSet.addAll(entryIds);
			}
		}

		return entryIdSet;
	}


	/**
	 * Assembles the text parameters for the generation helper: entryresult as JSON of per-row
	 * quantities and dates, summaryschema as the scheme's fields joined by commas, and org and
	 * sumdept copied from custom parameters.
	 */
	private Map<String,String> getBotpParam(Long requireSumSchemeID) {

    	Map<String,String> param = new HashMap<>(16);
      
    	//结果分录
    	List<String> paramKeyField = new ArrayList<String>(16);
    	Map<String,Map> initSummary = this.getSummaryParameter(paramKeyField);
    	//转换为字符串
    	String entryData = SerializationUtils.toJsonString(initSummary);
    	
    	//汇总需要字段
    	StringBuilder schemaField = new StringBuilder();
    	
    	//查询汇总方案
    	Set<String> fields = this.getSumFields(requireSumSchemeID);
    	//适配子表字段
		List<String> copyFields = new ArrayList<>(fields.size());
		// Strips the billentry. prefix so entry fields are named relative to the entry, while
		// fields containing billentry.id keep it; e.g. billentry.project becomes project, dept
		// stays dept, billentry.id is unchanged.
		for (String field:fields){
			if (field.contains("billentry.") && ! field.contains("billentry.id")){
				copyFields.add(field.replace("billentry.",""));
			} else {
				copyFields.add(field);
			}
		}
		String join = String.join(",", copyFields);
    	schemaField.append(join);
    	param.put("entryresult", entryData);
    	param.put("summaryschema", schemaField.toString());
    	//获取组织
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    	// Passed on as text exactly as the caller supplied it; a missing parameter puts null into
    	// the map.
    	String orgId = formShowParameter.getCustomParam("org");
    	param.put("org", orgId);
    	//汇总部门范围：self、other、all
    	String sumdept = formShowParameter.getCustomParam("sumdept");
    	param.put("sumdept", sumdept);
    	return param;
    }

	/**
	 * 获取分录行结果集
	 * @param paramKeyField
	 * @return
	 */
	private Map<String,Map> getSummaryParameter(List<String> paramKeyField){

		// Reads every grid row, ticked or not, and keys its quantities and date by
		// reqapplyentryid; two rows with the same id would leave only the last.
		IDataModel model = this.getModel();
		DynamicObject bill = model.getDataEntity(true);
		DynamicObjectCollection entry = bill.getDynamicObjectCollection(ENTRYENTITY);
		
		Map<String,Map> mapCollection = new HashMap<>(entry.size());
		for (DynamicObject row : entry){
			BigDecimal baseqty = row.getBigDecimal(BASEQTY);
			BigDecimal auxqtysum = row.getBigDecimal(AUXQTY);
			Date reqDate = row.getDate("reqdateid");

			// String.valueOf turns a missing id into the text null rather than throwing.
			String paramMapKeyStr = String.valueOf(row.get("reqapplyentryid"));

			Map<String,Object> mapsum = new HashMap<>();
			mapsum.put(BASEQTY, baseqty);
			mapsum.put(AUXQTY, auxqtysum);
			mapsum.put("reqdate", reqDate);
			mapCollection.put(paramMapKeyStr, mapsum);
		}
		return mapCollection;
	}

	/**
	 * 查询汇总方案
	 * @param schemeID
	 * @return
	 */
	private Set<String> getSumFields(Long schemeID){
		// Loads the scheme through the cache and returns its sumcode values; an unknown scheme
		// yields only the tag field added below.
		Set<String> fields = new HashSet<>(16);
		DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(schemeID, "pm_reqsumscheme","id,entryentity.sumcode");
		if (dynamicObject!=null){
			DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry:entrys){
				fields.add(entry.getString("sumcode"));
			}
		}
		//添加非物料标记子表字段
    	fields.add("billentry.unmaterialtag");
		return fields;
	}


	//监听分录数量修改
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Each change is first tested for a no-op edit, then checkneedsnum edits are handled; the
        // scheme field is handled after the loop.
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = this.getModel();
        for (ChangeData changeData : changeSet) {
        	int rowIndex = changeData.getRowIndex();  //行号
        	Object newValue = changeData.getNewValue();
        	Object oldValue = changeData.getOldValue();
        	// A change with no real difference returns from the whole method, not only this
        	// iteration, so later changes in the set and the scheme handling are skipped. Objects
        	// compare by primary key and decimals by compareTo, so 5.0 and 5.00 count as equal.
        	if(newValue == null && oldValue == null) {  //值都为null
        		return;
        	}
        	if((newValue != null) && (newValue.equals(oldValue))) { // 新值 等于 旧值
                return;
        	}
        	if(oldValue instanceof DynamicObject && newValue instanceof DynamicObject && ((DynamicObject)oldValue).getPkValue().equals(((DynamicObject)newValue).getPkValue())) { //值引用类型
        		return;
        	}
        	if((oldValue instanceof BigDecimal)&& (newValue instanceof BigDecimal) && ((BigDecimal)oldValue).compareTo((BigDecimal) newValue) == 0) {  //值为数值类型
        		return;
        	}
			switch (fieldKey) {
				case "checkneedsnum":

					//确认需求数量不能为空
					BigDecimal checkneedsnum = (BigDecimal) changeData.getDataEntity().get("checkneedsnum");
					// A cleared quantity is written back as zero so the row holds a number again.
					if (checkneedsnum == null) {
						model.setValue("checkneedsnum", BigDecimal.ZERO);
					}

					//控制不能勾选数量为0的行
					this.controlSelectRow();

					DynamicObject dataEntity = changeData.getDataEntity();
					DynamicObject material = dataEntity.getDynamicObject("materialmasterid");
					DynamicObject baseUnit = dataEntity.getDynamicObject("baseunit");
					DynamicObject purChaseUnit = dataEntity.getDynamicObject("purchaseunit");
					BigDecimal purChaseUnitQty = (BigDecimal) newValue;
					BigDecimal surplusbasenum = (BigDecimal) model.getValue("surplusbasenum", rowIndex);

					// 「确认需求数量」不能大于「剩余量」
					if (purChaseUnitQty != null && surplusbasenum != null && purChaseUnitQty.compareTo(surplusbasenum) > 0) {
						purChaseUnitQty = surplusbasenum;
					}

					// With a material, the helper converts from the purchase unit to that
					// material's base unit; without one, the quantity is copied unconverted into
					// both the base and auxiliary fields.
					if (material != null) {
						//按计量单位换算基本数量
						Long materialmasterid = (Long) dataEntity.getDynamicObject("materialmasterid").getPkValue();
						BigDecimal baseUnitQty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, purChaseUnit, purChaseUnitQty, baseUnit);

						model.setValue("baseqty", baseUnitQty, rowIndex);
					} else {
						model.setValue("baseqty", purChaseUnitQty, rowIndex);
						model.setValue("auxqty", purChaseUnitQty, rowIndex);
					}
					break;
				default:
					break;
			}

        }

        // A scheme change empties the grid first; a new scheme rebuilds the rows, while a cleared
        // scheme leaves the grid empty. Only the first change in the set is read.
        if(StringUtils.equals("requirsumscheme", fieldKey)) {
        	//清空表体
        	this.getModel().deleteEntryData(ENTRYENTITY);
        	ChangeData[] schemeChangeSet = e.getChangeSet();
        	//判断非空
        	if(schemeChangeSet.length > 0) {
        		ChangeData changeData = schemeChangeSet[0];
        		if(changeData == null) {
        			return;
        		}
        		//重新赋值
          		if(changeData.getNewValue() instanceof DynamicObject) {
        			Long sumSchemeId = (Long) ((DynamicObject)changeData.getNewValue()).getPkValue();
        			this.queryAndShowList(sumSchemeId);
        		}

        		this.getView().updateView(ENTRYENTITY);
        	}
        }
    }


	/**
     * 根据需求汇总方案，查询筛选行展示
     */
	private void queryAndShowList(Long requireSumSchemeID) {

		// selectline holds the chosen bill ids and selectentryline the chosen entry ids; the tip
		// reports bills, lines and resulting rows, e.g. 2 bills with 5 lines grouped into 3 rows.
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		List<Long> primaryIdList = formShowParameter.getCustomParam("selectline");
		List<Long> entryPrimaryIdList = formShowParameter.getCustomParam("selectentryline");

		String tips;

		// Only a non-empty bill list triggers the query, which itself filters by the entry list;
		// with no bills the grid is not filled and a fixed zero tip is shown.
		if (primaryIdList != null && !primaryIdList.isEmpty()) {
			Map<String, SummarySchemaDTO> unMaterialUnitInfo = this.getUnMaterialUnitInfo(entryPrimaryIdList);
			try (
					DataSet initSummarySchema = this.getSumData(requireSumSchemeID, entryPrimaryIdList)
			) {
				try (
						DataSet copy = initSummarySchema.copy()
				) {
					// Counting on a copy leaves initSummarySchema unread for
					// initDefaultResultEntry; both sets are closed by their try blocks.
					int numSize = copy.count("billentry.materialmasterid", false);
					tips = String.format(ResManager.loadKDString("按照需求汇总方案计算，%1$s张（共%2$s行）需求申请单被汇总为%3$s行",
							                                     "ReqApplyToReqApplyPlugin_5",
																   "scm-pssc-formplugin",
																   new Object[0]
																   ),
																   primaryIdList.size(),
																   entryPrimaryIdList.size(),
																   numSize);

				}
				this.getModel().beginInit();
				this.initDefaultResultEntry(initSummarySchema, unMaterialUnitInfo);
				this.getModel().endInit();
			}
		} else {
			tips = ResManager.loadKDString("按照需求汇总方案计算，0张（共0行）需求申请单被汇总为0行", "ReqApplyToReqApplyPlugin_6", "scm-pssc-formplugin", new Object[0]);
		}
		// The tip label is updated on both paths, so it always reflects the latest build.
		Label labelAp = this.getView().getControl("sumlab");
		labelAp.setText(tips);
    }


	/**
	 * Collects units for entries whose material id is 0, keyed by entry id as text; the base unit
	 * fills both the base and purchase slots of each DTO and the auxiliary unit the third, as the
	 * material path also does.
	 */
	private Map<String,SummarySchemaDTO> getUnMaterialUnitInfo(List<Long> entryPrimaryIdList){
		QFilter qFilter = new QFilter("billentry.id", "in",entryPrimaryIdList);
		qFilter.and("billentry.materialmasterid","=",0L);

		Set<Long> unitIds = new HashSet<>();
		Map<String,Long[]> entryUnitIds = new HashMap<>();
		try (
				DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
						"pm_requirapplybill", "billentry.id,billentry.baseunit,billentry.auxunit,billentry.unit", new QFilter[]{qFilter}, null)
		) {
			for (Row row : dataSet) {
				unitIds.add(row.getLong("billentry.auxunit"));
				unitIds.add(row.getLong("billentry.baseunit"));
				entryUnitIds.put(row.getString("billentry.id"),new Long[]{row.getLong("billentry.baseunit"),row.getLong("billentry.auxunit")});
			}
		}

		Map<String, SummarySchemaDTO> summarySchemaDTOMap = new HashMap<>();
		// All units are loaded in one cached call and then looked up per entry; a unit id absent
		// from the result gives a null slot in the DTO.
		Map<Object,DynamicObject> unitMap = BusinessDataServiceHelper.loadFromCache(unitIds.toArray(new Object[0]),"bd_measureunits");
		for (Iterator<Map.Entry<String, Long[]>> iterator = entryUnitIds.entrySet().iterator(); iterator.hasNext(); ) {
			Map.Entry<String, Long[]> next = iterator.next();
			String key = next.getKey();
			Long[] value = next.getValue();
			if(value == null || value.length != 2){
				continue;
			}
			summarySchemaDTOMap.put(key, SummarySchemaDTO.initBaseUnitAndAuxunit(unitMap.get(value[0]),unitMap.get(value[0]),unitMap.get(value[1])));

		}
		return summarySchemaDTOMap;
	}




	/**
	 * 初始化表体行数据结果，并将汇总行与被汇总分录的对应关系存入页面缓存
	 */
	private void initDefaultResultEntry(DataSet rows, Map<String,SummarySchemaDTO> unMaterialUnitInfo) {
		// Creates one grid row per grouped row, filling org, material, units, name and quantities,
		// then saves the row-to-entries mapping read by getSelectEntryIdSet. The DataSet passed in
		// must still be unread, as a copy of it is taken first for the material lookup.
		IDataModel model = this.getModel();

		DataSet dataSetCopy = rows.copy();
		Map<Long,String> materialNameMap = new HashMap<>(16);
		// 对汇总结果获得物料的主计量单位和采购计量单位的物料
		Map<Long, SummarySchemaDTO> materialUnits = initMaterialBaseUnitAndPurUnitAndAuxunit(dataSetCopy,materialNameMap);
		dataSetCopy.close();
		//字段取值范围
		QtyProp baseQtyProperty = (QtyProp)this.getModel().getDataEntityType().findProperty("baseqty");
		BigDecimal baseQtyMax  = baseQtyProperty.getMax();
		BigDecimal baseQtyMin  = baseQtyProperty.getMin();

		QtyProp surauxQtyProperty = (QtyProp)this.getModel().getDataEntityType().findProperty("auxqty");
		BigDecimal surauxQtyPropertyMax  = surauxQtyProperty.getMax();
		BigDecimal surauxQtyPropertyMin  = surauxQtyProperty.getMin();

		QtyProp surplusbasenumProperty = (QtyProp)this.getModel().getDataEntityType().findProperty("surplusbasenum");
		BigDecimal surplusbasenumMax  = surplusbasenumProperty.getMax();
		BigDecimal surplusbasenumMin  = surplusbasenumProperty.getMin();

		QtyProp checkneedsnumProperty = (QtyProp)this.getModel().getDataEntityType().findProperty("checkneedsnum");
		BigDecimal checkneedsnumMax  = checkneedsnumProperty.getMax();
		BigDecimal checkneedsnumMin  = checkneedsnumProperty.getMin();




		//需求汇总集合
		List<Field> rowFields = Arrays.asList(rows.getRowMeta().getFields());
		// Optional columns are filled only when the grouped set's row meta lists their field.
		if (rowFields!=null && !rowFields.isEmpty()) {
			FormShowParameter formShowParameter = this.getView().getFormShowParameter();
			String orgId = formShowParameter.getCustomParam("org");
			List<String> rowFieldName = rowFields.stream().map(Field::getName).collect(Collectors.toList());
			//记录汇总行分录id与被汇总分录id的对应关系
			Map<String,String> reqApplyEntryIdTOEntryIdMap = new HashMap<>();
			for (Row row : rows){

				String entryId = row.getString("billentry.id");
				// Keyed by the group's max entry id, which also becomes reqapplyentryid; the value
				// is the concatenated ids that getSelectEntryIdSet later splits on commas, e.g.
				// key 105 for entries 101 and 105.
				reqApplyEntryIdTOEntryIdMap.put(entryId,row.getString("billentryids"));

				int rowId = model.createNewEntryRow(ENTRYENTITY);
				//需求日期
				model.setValue("reqdateid",row.get("billentry.reqdate"),rowId);
				model.setValue("reqapplyentryid",row.get("billentry.id"),rowId);


				if (rowFieldName.contains("org")){
					// The org comes from the custom parameter, not from the row; Long.valueOf
					// throws if that parameter is absent.
					model.setValue("orgid",Long.valueOf(orgId),rowId);
				}

				Long materialmasterid = null;
				if (rowFieldName.contains("billentry.materialmasterid")){
					materialmasterid = row.getLong("billentry.materialmasterid");
				}

				if (rowFieldName.contains("billentry.entrybizorg")){
					model.setValue("purorg",row.get("billentry.entrybizorg"),rowId);
				}
				if (rowFieldName.contains("dept")){
					model.setValue("dept",row.get("dept"),rowId);
				}
				if (rowFieldName.contains("billentry.project")){
					model.setValue("project",row.get("billentry.project"),rowId);
				}
				if (rowFieldName.contains("billentry.supplier")){
					model.setValue("supplierid",row.get("billentry.supplier"),rowId);
				}
				if (rowFieldName.contains("billentry.reqkind")){
					model.setValue("reqkind",row.get("billentry.reqkind"),rowId);
				}
				if (rowFieldName.contains("billentry.originorg")){
					model.setValue("originorg",row.get("billentry.originorg"),rowId);
				}

				// Materials found in bd_material supply their units; otherwise, including material
				// id 0 or no material column, the units of the row's representative entry from
				// unMaterialUnitInfo are used.
				SummarySchemaDTO sumSchema = materialUnits.get(materialmasterid);

				DynamicObject baseUnit = null;
				DynamicObject purChaseUnit = null;
				DynamicObject auxunit = null;

				if (sumSchema != null ) {

					baseUnit = sumSchema.getBaseUnit();
					purChaseUnit = sumSchema.getPurChaseUnit();
					auxunit = sumSchema.getAuxunit();

					model.setValue("materialmasterid", materialmasterid,rowId);
					model.setValue("purchaseunit", purChaseUnit,rowId);
					model.setValue("baseunit", baseUnit,rowId);
					model.setValue("auxunit", auxunit,rowId);

				}else {

					SummarySchemaDTO dto = unMaterialUnitInfo.get(entryId);

					baseUnit = dto.getBaseUnit();
					purChaseUnit = dto.getPurChaseUnit();
					auxunit = dto.getAuxunit();

					model.setValue("materialmasterid", materialmasterid,rowId);
					model.setValue("purchaseunit", purChaseUnit,rowId);
					model.setValue("baseunit", baseUnit,rowId);
					model.setValue("auxunit", auxunit,rowId);

				}

				//非物料标记 大于0为非物料
				Long unMaterialTag = row.getLong("billentry.unmaterialtag");

				// A tag above zero marks a non-material group, named by the concatenated
				// materialname values of its entries; otherwise the name comes from the material
				// lookup, and an unknown material gives null.
				if(unMaterialTag !=null && unMaterialTag >0) {
					//赋值非物料名称
					model.setValue("materialtext",row.get("materialnames") , rowId);
				}else {
					//物料名称
					model.setValue("materialtext",materialNameMap.get(materialmasterid) , rowId);
				}


				//需求数量
				BigDecimal baseqty = row.getBigDecimal("billentry.baseqty");
				BigDecimal unionSumBaseQty = row.getBigDecimal("billentry.unionsumbaseqty");
				BigDecimal surauxqty =  row.getBigDecimal("billentry.auxqty");              //获取数据库计算精度的辅助数量
                BigDecimal auxqty = surauxqty.setScale(BillQtyAndUnitHelper.getPrecision(auxunit), BillQtyAndUnitHelper.getPrecisionType(auxunit));           //再次处理界面展示的精度
				// The remainder is the summed base quantity minus the summed
				// billentry.unionsumbaseqty, e.g. 100 − 30 = 70; it is then converted from the
				// base unit to the purchase unit for the remaining and confirmed fields.
				BigDecimal surplusbaseqty = baseqty.subtract(unionSumBaseQty);
				//剩余需求量及确认需求数量都用采购计量单位
				BigDecimal surplusqty = BillQtyAndUnitHelper.getDesQtyConv(materialmasterid, baseUnit, surplusbaseqty, purChaseUnit);

				// The range test uses the summed base quantity, while the value written is the
				// remainder computed above.
				if(baseqty.compareTo(baseQtyMax) > 0 || baseqty.compareTo(baseQtyMin) < 0 ){
					model.setValue(BASEQTY,BigDecimal.ZERO,rowId);
					this.getView().showTipNotification(String.format(ResManager.loadKDString("需求汇总第%1$s行基本数量不能超过字段设定数据范围","ReqApplyToReqApplyPlugin_7",
							"scm-pssc-formplugin", new Object[0]), rowId + 1));
				}else {
					model.setValue(BASEQTY,surplusbaseqty,rowId);
				}

				if(auxqty.compareTo(surauxQtyPropertyMax) > 0 || auxqty.compareTo(surauxQtyPropertyMin) < 0 ){
					model.setValue(AUXQTY,BigDecimal.ZERO,rowId);
					this.getView().showTipNotification(String.format(ResManager.loadKDString("需求汇总第%1$s行辅助数量不能超过字段设定数据范围","ReqApplyToReqApplyPlugin_8",
							"scm-pssc-formplugin", new Object[0]), rowId + 1));
				}else {
					model.setValue(AUXQTY,auxqty,rowId);
				}

				// The remaining field holds the purchase-unit quantity, tested against the
				// remaining field's own bounds.
				if(surplusqty.compareTo(surplusbasenumMax) > 0 || surplusqty.compareTo(surplusbasenumMin) < 0 ){
					model.setValue("surplusbasenum",BigDecimal.ZERO,rowId);
					this.getView().showTipNotification(String.format(ResManager.loadKDString("需求汇总第%1$s行剩余基本数量不能超过字段设定数据范围",
							"ReqApplyToReqApplyPlugin_9",
							"scm-pssc-formplugin", new Object[0]), rowId + 1));
				}else {
					model.setValue("surplusbasenum",surplusqty,rowId);
				}


				// The same quantity is tested again against the confirmed field's bounds, so it
				// can be kept in one field and zeroed in the other.
				if(surplusqty.compareTo(checkneedsnumMax) > 0 || surplusqty.compareTo(checkneedsnumMin) < 0){
					model.setValue("checkneedsnum",BigDecimal.ZERO,rowId);
					this.getView().showTipNotification(String.format(ResManager.loadKDString("需求汇总第%1$s行确认需求数量不能超过字段设定数据范围",
							"ReqApplyToReqApplyPlugin_10",
							"scm-pssc-formplugin", new Object[0]), rowId + 1));
				}else {
					//默认确认需求数量
					model.setValue("checkneedsnum",surplusqty,rowId);
				}

			}
			// Replaces any mapping left by an earlier build.
			this.getView().getPageCache().put(REQ_APPLY_ENTRY_ID_TO_ENTRY_ID_MAP,SerializationUtils.toJsonString(reqApplyEntryIdTOEntryIdMap));
		}
	}
    
	
	/**
	 * 获取汇总结果中物料的基本计量单位、采购计量单位和辅助计量单位，并记录物料名称
	 * 
	 * @param dataSetCopy 汇总结果
	 * @param materialNameMap 物料id与物料名称
	 * @return
	 */
	private Map<Long,SummarySchemaDTO > initMaterialBaseUnitAndPurUnitAndAuxunit(DataSet dataSetCopy,Map<Long,String> materialNameMap) {
		//获得汇总后的所有物料
		int count = dataSetCopy.count("billentry.materialmasterid",true);
		Set<Long> materialList = new HashSet<Long>(count);
		for (Row row : dataSetCopy){
			Long materialId = row.getLong("billentry.materialmasterid");
			materialList.add(materialId);
		}
		
		QFilter qFilter = new QFilter("id", "in", materialList);
		// Only id, baseunit, auxptyunit and name are listed for loading. Materials that are not
		// found get no unit entry and no name.
		DynamicObject[] load = BusinessDataServiceHelper.load("bd_material", "id,baseunit,auxptyunit,name", qFilter.toArray());

		// One DTO per material found, with the material's base unit in both the base and purchase
		// slots; a missing name becomes an empty string.
		Map<Long,SummarySchemaDTO> mapDTO = new HashMap<>(load.length);
		for (DynamicObject dynamic : load){
			Long pkvalue = dynamic.getLong("id");
			ILocaleString name = dynamic.getLocaleString("name");
			materialNameMap.put(pkvalue, name==null ? "" : name.getLocaleValue());

			DynamicObject baseUnit = dynamic.getDynamicObject("baseunit");
			DynamicObject auxunit = dynamic.getDynamicObject("auxptyunit");
			mapDTO.put(pkvalue, SummarySchemaDTO.initBaseUnitAndAuxunit(baseUnit,baseUnit,auxunit));
		}
		return mapDTO;
	}
	

	/**
	 * 打算汇总的数据
	 * @param requireSumSchemeID 选择的具体汇总方案
	 * @param selectEntryLine  已选中的数据
	 * @return
	 */
	private DataSet getSumData(Long requireSumSchemeID, List<Long> selectEntryLine) {
		// Entries with zero base quantity are excluded, which also keeps the division in the
		// auxiliary sum below from seeing zero.
		QFilter q1 = new QFilter("billentry.id", "in", selectEntryLine);
		QFilter q2 = new QFilter("billentry.baseqty", "!=", BigDecimal.ZERO);
		
		// The fixed fields are queried whether or not they are grouped on; the scheme's fields are
		// added, and only those become group keys.
		Set<String> queryFieldSet = new HashSet<>(16);
		Collections.addAll(queryFieldSet, "id", "org", "dept", "bizorg",
				"billentry.id", "billentry.baseqty", "billentry.applybaseqty", "billentry.unionsumbaseqty", "billentry.auxqty", "billentry.reqdate",
				"billentry.supplier", "billentry.materialmasterid", "billentry.project", "billentry.reqkind", "billentry.originorg", "billentry.entrybizorg"
		        ,"billentry.unmaterialtag","billentry.materialname");
		
		//查询字段list
		Set<String> groupByFieldSet = this.getFieldList(requireSumSchemeID);
		queryFieldSet.addAll(groupByFieldSet);
		String queryFieldSql = queryFieldSet.stream().map(String::trim).collect(Collectors.joining(","));
		
		//分组字段
		String groupByFieldSql = groupByFieldSet.stream().map(String::trim).collect(Collectors.joining(","));
		
		//未按需求日期分组时取最早需求日期
		DataSet queryDataSet = null;
		// Both branches share the query and aggregates; when the request date is not a group key,
		// each group takes its earliest date with min.
		if(groupByFieldSet.contains("billentry.reqdate")) {
			queryDataSet = QueryServiceHelper.queryDataSet(
					this.getClass().getName(), "pm_requirapplybill",
					queryFieldSql, new QFilter[] { q1, q2 },
					"billentry.reqdate desc");

			// The auxiliary sum scales each entry's auxiliary quantity by its remaining share of
			// base quantity; e.g. base 10, unionsum 4, aux 5 adds (10 − 4) × 5 / 10 = 3. The max
			// entry id represents the group and the concatenated ids list its members.
			GroupbyDataSet groupDataSet = queryDataSet.groupBy(ReqSumSchemeHelper.convertStrToArray(groupByFieldSql))
					.groupConcat("billentry.id", "billentryids")
					.groupConcat("billentry.materialname", "materialnames")
					.max("billentry.id")
					.sum("billentry.baseqty")
					.sum("billentry.unionsumbaseqty")
					.sum("( billentry.baseqty - billentry.unionsumbaseqty ) * billentry.auxqty / billentry.baseqty",
							"billentry.auxqty");
			queryDataSet = groupDataSet.finish();
		}else {
			queryDataSet = QueryServiceHelper.queryDataSet(
					this.getClass().getName(), "pm_requirapplybill",
					queryFieldSql, new QFilter[] { q1, q2 },
					"billentry.reqdate desc");

			GroupbyDataSet groupDataSet = queryDataSet.groupBy(ReqSumSchemeHelper.convertStrToArray(groupByFieldSql))
					.groupConcat("billentry.id", "billentryids")
					.groupConcat("billentry.materialname", "materialnames")
					.min("billentry.reqdate")
					.max("billentry.id")
					.sum("billentry.baseqty")
					.sum("billentry.unionsumbaseqty")
					.sum("( billentry.baseqty - billentry.unionsumbaseqty ) * billentry.auxqty / billentry.baseqty",
							"billentry.auxqty");
			queryDataSet = groupDataSet.finish();
		}
		return queryDataSet;
	}

	/**
	 * Same sumcode list as getSumFields but queried directly rather than through the cache, plus
	 * the tag field, so entries with different tag values never share a group.
	 */
	private Set<String> getFieldList(Long schemeID) {
		// 汇总方案的汇总字段
	       Set<String> fieldList = new HashSet<>(16);
	       QFilter filter = new QFilter("id", "=", schemeID);
	    try (
	    		DataSet bizList = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_reqsumscheme",
	    		   "id,entryentity.sumcode", filter.toArray(), null)
	    ) {
	    	   for(Row row : bizList) {
	    		   fieldList.add(row.getString("entryentity.sumcode"));
	    	   }
	    }
	    fieldList.add("billentry.unmaterialtag");
	    return fieldList;
	 }
	
	private String getLabelapValue(Map<String, List<Long>> selectLine, int numSize) {
		int num = 0;
		String result = "";
		Iterator<Map.Entry<String, List<Long>>> entry = selectLine.entrySet().iterator();
		while (entry.hasNext()) {
			Map.Entry<String, List<Long>> item = entry.next();
			List<Long> value = item.getValue();
			num += value.size();
		}
		result=String.format(ResManager.loadKDString("按照需求汇总方案计算，%1$s张（共%2$s行）需求申请单被汇总为%3$s行",
														  "ReqApplyToReqApplyPlugin_5",
														    "scm-pssc-formplugin", 
														    new Object[0]), 
														    selectLine.size(),
														    num, 
														    numSize);
		return result;
	}
	
	/**
	 * 获取转换规则
	 */
	private void setTransformRule() {
		// Lists conversion rules from pm_requirapplybill to itself and offers only enabled,
		// visible ones; with none loaded the combo is left unset.
		List<ConvertRuleElement> ruleElements = ConvertMetaServiceHelper.loadRules("pm_requirapplybill",
				"pm_requirapplybill");
		int size = ruleElements.size();
		if (size <= 0) {
			return;
		}
		List<ComboItem> comboItemList = new ArrayList<>(16);
		String defRuleId = "";
		for (int i = 0; i < size; i++) {
			ConvertRuleElement ruleElement = ruleElements.get(i);
			boolean enabled = ruleElement.isEnabled();
			boolean visibled = ruleElement.isVisibled();
			if (enabled && visibled) {
				boolean defRule = ruleElement.isDefRule();
				LocaleString caption = ruleElement.getName();
				String value = ruleElement.getId();// 转换ID，非单据Id
				ComboItem item = new ComboItem(caption, value);
				comboItemList.add(item);
				// Later matches override earlier ones, so a default-flagged rule beats index 0 and
				// the last flagged rule wins if several; if index 0 is excluded and none is
				// flagged, the id stays empty.
				if (defRule || i == 0) {
					defRuleId = value;
				}
			}
		}
		ComboEdit comboEdit = this.getView().getControl("botprule");
		comboEdit.setComboItems(comboItemList);
		// afterDoOperation later checks this id against botp_crlist before using it.
		this.getModel().setValue("botprule", defRuleId);
	}


}
