package kd.scm.pssc.formplugin.edit;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pssc.common.helper.MaterialOperatorHelper;
import kd.scm.pssc.common.utils.PsscPackageGroupUtils;

/**
 * 承接组维护
 */
public class PsscPackageGroupEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.<BasedataEdit>getControl("handler").addBeforeF7SelectListener(this::beforeF7Select);
        this.<BasedataEdit>getControl("material").addBeforeF7SelectListener(this::beforeF7Select);
        this.<BasedataEdit>getControl("category").addBeforeF7SelectListener(this::beforeF7Select);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // 新建
        QFilter qFilter = new QFilter("operatorid", "=", RequestContext.get().getCurrUserId())
                .and("invalid", "=", Boolean.FALSE).and("opergrptype", "=", "CGZ");

        // Takes at most one purchase-group operator for the current user, the first by group name.
        DynamicObjectCollection query = QueryServiceHelper.query("bd_operator", "operatorid,id,operatorgrpid,opergrpname", new
                QFilter[]{qFilter}, "opergrpname asc", 1);

        if (query.size() > 0) {
            DynamicObject operator = query.get(0);
            if (operator != null) {
                this.getModel().setValue("handler", operator.getLong("id"));
                this.getModel().setValue("purgroup", operator.getLong("operatorgrpid"));
                this.getModel().setValue("handleuser",RequestContext.get().getCurrUserId());
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
         // Category and material on the same row exclude each other: choosing one clears the
         // other.
         for (ChangeData changeData : changeSet) {
             int rowIndex = changeData.getRowIndex();
             Object newValue = changeData.getNewValue();
             switch (fieldKey) {
                 case "handler":
                     changeHandler(newValue);
                     break;
                 case "category":
                     if (newValue != null) {
                         this.getModel().setValue("material", null, rowIndex);
                     }
                     break;
                 case "material":
                     if (newValue != null) {
                         this.getModel().setValue("category", null, rowIndex);
                     }
                     break;
             }
         }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        Object handler = this.getModel().getDataEntity(true).get("handler");
        switch (name) {
            case "handler":
                QFilter q1 = new QFilter("invalid", "=", Boolean.FALSE);
                QFilter q2 = new QFilter("operatorid", "=", RequestContext.get().getCurrUserId());
                List<QFilter> qFilters = showParameter.getListFilterParameter().getQFilters();
                if (qFilters != null) {
                    qFilters.add(q1);
                    qFilters.add(q2);
                }
                break;
            case "material":
            case "category":
                // The tip is shown and the selection cancelled, but the filters below are still
                // added to the list.
                if (handler == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择采购员", "PsscPackageGroupEditPlugin_1", "scm-pssc-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                Set<Long> ids = null;
                // Material choices are limited by the handle user, not by the handler field
                // itself.
                long handleUserId = this.getModel().getDataEntity(true).getLong("handleuser_id");
                DynamicObjectCollection entryEntity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                Set<Long> unIncludes = new HashSet<>(entryEntity.size());
                // Values already in the entry are excluded so the same item cannot be picked
                // twice; rows without a value add id 0.
                for (DynamicObject row : entryEntity) {
                    // 获取对应的字段值
                    long baseDataId = row.getLong(name + "_id");
                    unIncludes.add(baseDataId);
                }
                if (StringUtils.equals("material", name)) {
                    ids = MaterialOperatorHelper.getPurchasableDataInfoByOperator(handleUserId, "OPER_MATER");
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id","in",ids));
                }
                // The not-in filter is skipped when the set is empty.
                if (unIncludes.size() > 0) {
                    showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "not in", unIncludes));
                }
                break;
        }
    }

    private void changeHandler(Object newValue) {
        IDataModel model = this.getModel();
        if (newValue instanceof DynamicObject) {
            DynamicObject bizOperator = (DynamicObject) newValue;
            model.setValue("purgroup", bizOperator.get("operatorgrpid"));
        } else {
            model.setValue("purgroup", null);
        }
    }

	// 导入前事件
	@SuppressWarnings("unchecked")
	public void beforeImportEntry(BeforeImportEntryEventArgs e) {
		Map<String, List<ImportEntryData>> source = (Map) e.getSource();
		Map<String, List<Object>> logMap = e.getEntryDataMap();
		List<Object> entryEntity = logMap.get("entryentity");
		if (entryEntity == null) {
			// 没有单据体，表示没有错误数据
			return;
		}
		// The first element of the entry log list is taken as the import logger.
		ImportLogger importLogger = (ImportLogger) entryEntity.get(0);
		Map<String, Integer> materialMap = new HashMap<>();
		Map<String, Integer> categoryMap = new HashMap<>();
		List<ImportEntryData> entryDatas = source.get("entryentity");
		Iterator<ImportEntryData> iterator = entryDatas.iterator();
		while (iterator.hasNext()) {
			ImportEntryData entryData = iterator.next();
			JSONObject data = entryData.getData();
			// Messages show rowNum plus one, while the logger is given the raw rowNum.
			int rowIndex = data.getInteger("rowNum") + 1;
			StringBuilder sb = new StringBuilder();
			if (data.containsKey("category") && data.containsKey("material")) {
				sb.append(String.format(ResManager.loadKDString("第%1$s行，不允许同时导入物料分类编码、物料编码，请修改。", "PsscPackageGroupEditPlugin_0", "scm-pssc-formplugin", new Object[0]), rowIndex));
			}
			if (data.containsKey("category")) {
				JSONObject baseData = data.getJSONObject("category");
				String categoryNumber = baseData.getString("number");
				// The category check receives materialMap and the material check receives
				// categoryMap.
				String msg = PsscPackageGroupUtils.validateBaseData("category", materialMap, rowIndex, categoryNumber);
				if (StringUtils.isNotBlank(msg)) {
					sb.append(msg);
				}
			}
			if (data.containsKey("material")) {
				JSONObject baseData = data.getJSONObject("material");
				String materialNumber = baseData.getString("number");
				String msg = PsscPackageGroupUtils.validateBaseData("material", categoryMap, rowIndex, materialNumber);
				if (StringUtils.isNotBlank(msg)) {
					sb.append(msg);
				}
			}

			// Rows with any error are logged as failed, counted in the total, and removed so they
			// are not imported.
			if (StringUtils.isNotBlank(sb.toString())) {
				importLogger.log(data.getInteger("rowNum"), sb.toString());
				importLogger.fail();
				importLogger.setTotal(importLogger.getTotal() + 1);
				iterator.remove();
			}
		}
	}
}
