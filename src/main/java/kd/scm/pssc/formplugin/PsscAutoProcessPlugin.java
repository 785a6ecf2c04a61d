/*
 * Runs the entry grid of the requirement-pool allocation form and the requirement-pool transmit
 * form, told apart by the entity ids pssc_reqpool_allocate and pssc_reqpool_transmit. It narrows
 * the F7 pickers for handlers and source org, and clears a row's handler and group columns when
 * its source org changes. The autoprocess and getsourcorg operations let utilities fill
 * "entryentity" rows and then write the values back through the model. Each batch of model writes
 * sits between beginInit and endInit, followed by updateView("entryentity").
 */
package kd.scm.pssc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.pssc.common.utils.PsscCommonUtils;
import kd.scm.pssc.common.utils.PsscDispatchServiceUtil;
import kd.scm.pssc.common.utils.PsscTaskPoolUtil;

/**
 * <p>
 * 需求池分配和交接的自动处理Form插件
 */
public final class PsscAutoProcessPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * 注册监听事件
	 * 
	 * @param e
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Each listener is added only when the form has that control, so one plugin serves forms
		// that lack some of these fields.
		BasedataEdit handler = this.getControl("handler");
		BasedataEdit newhandler = this.getControl("newhandler");
		BasedataEdit sourceorg = this.getControl("sourceorg");
		if (null != handler) {
			handler.addBeforeF7SelectListener(this::beforeF7Select);
		}
		if (null != newhandler) {
			newhandler.addBeforeF7SelectListener(this::beforeF7Select);
		}
		if (null != sourceorg) {
			sourceorg.addBeforeF7SelectListener(this::beforeF7Select);
		}
	}

	/**
	 * 属性值变化监听事件
	 * 
	 * @param e
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String pro = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		IDataModel model = this.getModel();
		String entityId = this.getView().getEntityId();
		switch (pro) {
		case "sourceorg": // 需求单位
			// Which columns get cleared depends on the form: allocate clears handler and purgroup,
			// transmit clears newhandler and newpurgroup, and any other entity id clears nothing.
			// Each changed row is handled by its own row index.
			model.beginInit();
			for (ChangeData data : changeSet) {
				if ("pssc_reqpool_allocate".equals(entityId)) {// 需求池分配
					model.setValue("handler", null, data.getRowIndex());
					model.setValue("purgroup", null, data.getRowIndex());
				} else if ("pssc_reqpool_transmit".equals(entityId)) {// 需求池交接
					model.setValue("newhandler", null, data.getRowIndex());
					model.setValue("newpurgroup", null, data.getRowIndex());
				}
			}
			model.endInit();
			this.getView().updateView("entryentity");
			break;
		default:
			break;
		}
	}

	/**
	 * F7过滤事件
	 * 
	 * @param e
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String name = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		switch (name) {
		case "handler":
		case "newhandler":
			// 设置采购员基础资料的过滤条件
			ArrayList<Long> orgidList = new ArrayList<Long>();
			// The handler list is limited to operators in purchase groups visible to the row's
			// purchase org and source org. For example, purorg 100 and sourceorg 200 give
			// orgidList [100, 200]; a null org is simply left out.
			DynamicObject purorg = (DynamicObject) this.getModel().getValue("purorg", e.getRow());
			DynamicObject sourceorg = (DynamicObject) this.getModel().getValue("sourceorg", e.getRow());
			if (purorg != null)
				orgidList.add((Long) purorg.getPkValue());

			if (sourceorg != null)
				orgidList.add((Long) sourceorg.getPkValue());

			QFilter q1 = new QFilter("operatorgrpid", QCP.in, getOperatorGroupByOrg(orgidList));
			// Operators flagged invalid are excluded as well.
			QFilter q2 = new QFilter("invalid", QCP.equals, false);
			showParameter.getListFilterParameter().getQFilters().add(q1.and(q2));
			break;
		case "sourceorg":
			// 设置物料组织
			showParameter.setMultiSelect(false);

			// 取组织关系设置的组织，获取需求物料分类对应的采购组织
			DynamicObject row = this.getModel().getEntryRowEntity("entryentity", e.getRow());

			// With the MCM service on, candidate ids are the orgRelation result plus the
			// category's purchase org. For example, relation [10, 11] and category org 20 add the
			// filter id in [10, 11, 20] and drop orgRelation so it is not applied as well. A
			// single id adds no filter. No category org and no relation ids drop orgRelation.
			boolean mcmServiceOn = PsscDispatchServiceUtil.isMcmServiceOn();
			List<QFilter> qfilters = showParameter.getListFilterParameter().getQFilters();
			List<Long> orgIds = new ArrayList<>(8);
			if (mcmServiceOn) {
				Object relationParam = showParameter.getCustomParams().get("orgRelation");
				if (relationParam != null) {
					Map<String, Object> relation = getRelationMap((HashMap<String, Object>) relationParam);
					if (relation != null) {
						orgIds.addAll((List) relation.get("orgId"));
					}
				}
				// This returns 0 when no purchase org is found for the row's category, which sends
				// control to the else branch.
				Long sourceOrgId = getPurOrgIdByCategory(row);
				if (sourceOrgId > 0) {
					orgIds.add(sourceOrgId);
					if (orgIds.size() > 1) {
						qfilters.add(new QFilter("id", QCP.in, orgIds));
						showParameter.getCustomParams().remove("orgRelation");
					}
				} else if (orgIds.size() == 0) {
					showParameter.getCustomParams().remove("orgRelation");
				}

			} else {
				Object relationParam = showParameter.getCustomParams().get("orgRelation");
				Map<String, Object> relationMap = relationParam == null ? null
						: getRelationMap((HashMap<String, Object>) relationParam);
				// Here a missing parameter or a null or empty relation result removes orgRelation; a
				// non-empty result leaves it for the platform to apply.
				if (relationMap == null || relationMap.get("orgId") == null) {
					showParameter.getCustomParams().remove("orgRelation");
					return;
				}

				List<Long> orgIdList = (List<Long>) relationMap.get("orgId");
				if (orgIdList.isEmpty()) {
					showParameter.getCustomParams().remove("orgRelation");
					return;
				}
			}

			break;
		default:
			break;
		}
	}

	/**
	 * 获取组织关系结果
	 * 
	 * @param orgRelation
	 * @return
	 */
	private Map<String, Object> getRelationMap(HashMap<String, Object> orgRelation) {

		// The orgRelation custom param is expected to hold orgpkid, fromtype, totype and
		// directtype. Callers read the returned map's "orgId" entry as a list of org ids.
		Long orgpkid = (Long) orgRelation.get("orgpkid");
		String fromtype = (String) orgRelation.get("fromtype");
		String totype = (String) orgRelation.get("totype");
		String directtype = (String) orgRelation.get("directtype");
		OrgRelationParam orgRelationParam = this.buildOrgRelationParam(orgpkid, fromtype, totype, directtype);
		// 交接的组织关系
		Map<String, Object> relation = OrgUnitServiceHelper.getOrgRelation(orgRelationParam);
		return relation;
	}

	/**
	 * 构建组织关系参数
	 * 
	 * @param orgId
	 * @param fromViewType
	 * @param toViewType
	 * @param directViewType
	 * @return
	 */
	private OrgRelationParam buildOrgRelationParam(Long orgId, String fromViewType, String toViewType,
			String directViewType) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setFromViewType(fromViewType);
		param.setToViewType(toViewType);
		param.setDirectViewType(directViewType);
		return param;
	}

	/**
	 * 根据物料分类获取对应的采购组织
	 * 
	 * @param row
	 * @return
	 */
	private Long getPurOrgIdByCategory(DynamicObject row) {
		// The single row is wrapped in a list for the utility. The result stays 0 when the map is
		// null or every value map is null.
		Long purOrgId = 0L;
		List<DynamicObject> rowList = new ArrayList<>(1);
		rowList.add(row);
		Map<String, Map<String, Object>> data = PsscCommonUtils.getPurOrgByCategory(rowList);
		if (null != data) {
			for (Map.Entry<String, Map<String, Object>> dataMapEntry : data.entrySet()) {
				Map<String, Object> valMap = dataMapEntry.getValue();
				if (null == valMap) {
					continue;
				}
				// With several entries, the last non-null value map in the map's iteration order
				// decides the result.
				purOrgId = (Long) valMap.get("orgId");
			}
		}
		return purOrgId;
	}

	/**
	 * 根据组织获取业务组
	 * 
	 * @param orgidList
	 * @return
	 */
	private List<Long> getOperatorGroupByOrg(List<Long> orgidList) {

		// This stays null, not an empty list, when no operator group matches, and that is what the
		// caller puts into its in-filter.
		List<Long> operatorGroupList = null;

		// 过滤出所有没有被禁用的“采购组”。
		QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgidList, true);
		QFilter q2 = new QFilter("operatorgrouptype", QCP.in, "CGZ");
		QFilter q3 = new QFilter("enable", QCP.in, "1");

		String fieldKeys = "id,createorg,operatorgrouptype,enable";
		// loadFromCache returns groups keyed by primary key, and only the values' pk ids are
		// collected.
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", fieldKeys,
				new QFilter[] { q1, q2, q3 });
		if (map != null && map.size() > 0) {
			operatorGroupList = new ArrayList<Long>(map.size());
			Iterator iterator = map.values().iterator();
			while (iterator.hasNext()) {
				DynamicObject dyn = (DynamicObject) iterator.next();
				if (dyn != null)
					operatorGroupList.add((Long) dyn.getPkValue());
			}
		}
		return operatorGroupList;
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// The entry collection is read before the switch and is shared by both operations.
		String opkey = ((AbstractOperate) args.getSource()).getOperateKey();

		DynamicObjectCollection cols = this.getModel().getEntryEntity("entryentity");
		switch (opkey) {
		case "autoprocess": // 自动处理
			// An empty grid only shows a tip, and the utility is not called.
			if (cols.size() == 0) {
				this.getView().showTipNotification(
						ResManager.loadKDString("暂无数据。", "PsscReqPoolAllocatePlugin_0", "scm-pssc-formplugin"));
				return;
			}

			// The utility is handed the live row objects. The loop below then reads handler and
			// purgroup from each row as Long ids and pushes positive ones into the model.
			PsscTaskPoolUtil.setBizPersonOrBizGroup(cols, true);

			List<String> handProList = new ArrayList<>(4);
			handProList.add("handler"); // 处理人
			handProList.add("purgroup"); // 采购组
			// indexSet counts rows that received at least one value, so a row with both handler
			// and purgroup counts once. For example, with 5 rows where rows 0 and 2 get values,
			// the message reports 2 assigned and 3 unassigned.
			Set<Integer> indexSet = new HashSet<>(cols.size());
			this.getModel().beginInit();
			for (int i = 0; i < cols.size(); i++) {
				for (String pro : handProList) {
					Object proVal = cols.get(i).get(pro);
					if (proVal instanceof Long && (Long) proVal > 0) {
						this.getModel().setValue(pro, proVal, i);
						indexSet.add(i);
					}
				}
			}
			int failNum = cols.size() - indexSet.size();
			this.getModel().endInit();
			this.getView().updateView("entryentity");

			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("自动分配完成，已分配%1$s条，未分配%2$s条。",
					"PsscAutoProcessPlugin_0", "scm-pssc-formplugin"), indexSet.size(), failNum));
			break;
		case "getsourcorg": // 获取需求单位
			// The old source org ids are captured by row index before setSourceOrg can change the
			// rows, so each new value can be compared with its old one.
			HashMap<Integer, Long> entryorgMap = new HashMap<Integer, Long>(cols.size());
			for (int i = 0; i < cols.size(); i++) {
				DynamicObject dynamicObject = cols.get(i);
				entryorgMap.put(i, dynamicObject.getLong("sourceorg.id"));
			}
			PsscCommonUtils.setSourceOrg(cols, true);
			this.getModel().beginInit();
			for (int i = 0; i < cols.size(); i++) {
				Object sourceorg = cols.get(i).get("sourceorg_id");
				// Only positive new ids are applied. Rows where the utility found nothing keep
				// their current source org and handlers.
				if (sourceorg instanceof Long && (Long) sourceorg > 0) {
					Long oldSourceOrg = entryorgMap.get(i);
					// 原需求单位和新需求单位不相等才设置，避免无谓清空处理人和采购组的值。
					if (!oldSourceOrg.equals(sourceorg)) {
						this.getModel().setValue("sourceorg", sourceorg, i);
						// 需求组织变化时，应该把处理人和采购组设置为空
						if ("pssc_reqpool_allocate".equals(this.getView().getEntityId())) {// 需求池分配
							// The clearing here matches what propertyChanged does for a user edit
							// of sourceorg.
							this.getModel().setValue("handler", null, i);
							this.getModel().setValue("purgroup", null, i);
						} else if ("pssc_reqpool_transmit".equals(this.getView().getEntityId())) {// 需求池交接
							this.getModel().setValue("newhandler", null, i);
							this.getModel().setValue("newpurgroup", null, i);
						}
					}
				}
			}
			this.getModel().endInit();
			this.getView().updateView("entryentity");
			// The success message is shown even when no row changed.
			this.getView().showSuccessNotification(ResManager.loadKDString("处理成功。", "PsscReqPoolAllocatePlugin_1",
					"scm-pssc-formplugin"));
			break;
		default:
			break;
		}
	}

}
