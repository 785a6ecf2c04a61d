/*
 * Drives the collaborative-task approval edit form. After binding it makes fields required or
 * hidden according to the header biztype, and it shades entry rows whose cancelstatus is "1" in
 * grey. This shading runs before binding and again before every operation; for submit, unsubmit,
 * audit and save the cancel flags are first copied back from the stored bill. The F7 pickers for
 * new handler, new sourcing org and sourcing method get filters built from the row's orgs, org
 * relations and sourcing type. Batch fill is limited to rows that share the relevant value, and
 * changing a parent field clears the fields that depend on it.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pssc.common.utils.PsscCommonUtils;
import kd.scm.pssc.common.utils.PsscDispatchServiceUtil;

/**
 * 描述：协同任务审批。
 *
 */
public class PsscTaskApproveEdit extends AbstractFormPlugin implements HyperLinkClickListener,BeforeF7SelectListener {
    /**
     * Sets required and visible fields from the header biztype; a null biztype leaves the form as
     * designed. For allocate and transmit, newsourceorg is shown and both it and newhandler become
     * required. For priority and target, only their own field is made required and the three
     * reassignment fields are hidden. Any other value falls into the empty default and changes
     * nothing.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject entity = this.getModel().getDataEntity();
        Object biztype = entity.get("biztype");
        if (null == biztype) {
            return;
        }
        switch (biztype.toString()) {
            case "allocate":
            case "transmit":
                FieldEdit newsourceorg = this.getControl("newsourceorg");
                FieldEdit newhandler = this.getControl("newhandler");
                this.getView().setVisible(true, "newsourceorg");
                newsourceorg.setMustInput(true);
                newhandler.setMustInput(true);
                break;
            case "priority":
                FieldEdit priority = this.getControl("priority");
                priority.setMustInput(true);
                this.setFieldInvisible();
                break;
            case "target":
                FieldEdit purmethod = this.getControl("purmethod");
                purmethod.setMustInput(true);
                this.setFieldInvisible();
                break;
            default:
        }
    }

    /**
     * Applies the grey shading for cancelled rows before the data is bound to the view.
     */
    @Override
    public void beforeBindData(EventObject e) {
        setEntryStyle();
    }

    /**
     * Builds one grey CellStyle per entry property except seq for each row whose cancelstatus is
     * "1", plus an extra style keyed "model" for the same row. Example: an entry type with five
     * properties including seq and one cancelled row at index 1 gives 4 + 1 = 5 styles, all on row
     * 1. The count guard means setCellStyle is called only when at least one row is cancelled.
     */
    private void setEntryStyle() {
        int count = 0;
        ArrayList<CellStyle> cellStyles = new ArrayList<>();
        DynamicObjectCollection entryentity = getModel().getEntryEntity("entryentity");
        DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
        for (int i = 0; i < entryentity.size(); i++) {
            DynamicObject dynamicObject = entryentity.get(i);
            // The comparison is with the string "1", so a value stored as any other type does not
            // match and the row stays unshaded.
            if ("1".equals(dynamicObject.get("cancelstatus"))) {
                count++;
                for (IDataEntityProperty property : properties) {
                    if ("seq".equals(property.getName())) {
                        continue;
                    }
                    CellStyle cs = new CellStyle();
                    cs.setBackColor("#e5e5e5");
                    cs.setFieldKey(property.getName());
                    cs.setRow(i);
                    cellStyles.add(cs);
                }
                CellStyle cs = new CellStyle();
                cs.setBackColor("#e5e5e5");
                cs.setFieldKey("model");
                cs.setRow(i);
                cellStyles.add(cs);
            }
        }
        if (count > 0) {
            EntryGrid grid = this.getView().getControl("entryentity");
            grid.setCellStyle(cellStyles);
        }
    }

    /**
     * Hides the three reassignment fields, which only the allocate and transmit branches use.
     */
    private void setFieldInvisible() {
        getView().setVisible(false, "newsourceorg");
        getView().setVisible(false, "newhandler");
        getView().setVisible(false, "newpurgroup");
    }

    /**
     * The hyperlink listener is added to the entry grid unconditionally. Each F7 listener is added
     * only when its control is found, so a layout without one of these fields still registers the
     * rest.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        entryGrid.addHyperClickListener(this);
        BasedataEdit newhandler = this.getControl("newhandler");
        BasedataEdit newsourceorg = this.getControl("newsourceorg");
        BasedataEdit srctype = this.getControl("srctype");
        if (null != newhandler) {
            newhandler.addBeforeF7SelectListener(this);
        }
        if (null != newsourceorg) {
            newsourceorg.addBeforeF7SelectListener(this);
        }
        if (null != srctype) {
            srctype.addBeforeF7SelectListener(this);
        }
    }

    /**
     * Only clicks on entryentity are handled. The clicked row's srcbillid, read as a String, is
     * opened as a pssc_mytask bill in view mode in a new main tab.
     */
    public void hyperLinkClick(HyperLinkClickEvent e) {
        EntryGrid grid = (EntryGrid)e.getSource();
        String gridKey = grid.getKey();
        int index = e.getRowIndex();
        if ("entryentity".equals(gridKey)) {
            String srcbillid = (String)getModel().getValue("srcbillid", index);
            OpenFormUtil.openBillPage(this.getView(), "pssc_mytask", srcbillid, BillOperationStatus.VIEW,
                ShowType.MainNewTabPage, null, null);
        }
    }

    /**
     * Adjusts the F7 list before it opens, keyed by the field name; the form parameter is cast to
     * ListShowParameter for all three fields.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)e.getFormShowParameter();
        switch (name) {
            // 选择协同采购员
            case "newhandler":
                // Collects the purchasing org and new sourcing org of the picked row, skipping
                // nulls. Handlers are then limited to operator groups belonging to those orgs and
                // to entries not marked invalid. Example: purorg 100 and newsourceorg 200 give the
                // org list [100, 200].
                ArrayList<Long> orgidList = new ArrayList<>();
                DynamicObject purorg = (DynamicObject)this.getModel().getValue("purorg", e.getRow());
                DynamicObject sourceorg =  (DynamicObject)this.getModel().getValue("newsourceorg", e.getRow());
                if(purorg != null) {
                    orgidList.add((Long) purorg.getPkValue());
                }
                if(sourceorg != null){
                    orgidList.add((Long) sourceorg.getPkValue());
                }
                QFilter q1 = new QFilter("operatorgrpid", "in",getOperatorGroupByOrg(orgidList));
                QFilter q2 = new QFilter("invalid", "=", Boolean.FALSE);
                showParameter.getListFilterParameter().getQFilters().add(q1.and(q2));
                break;
            // 选择寻源组织
            case "newsourceorg":
                // Only one sourcing org may be picked. The "orgRelation" custom parameter is kept,
                // removed, or replaced by an explicit id filter, depending on whether the mcm
                // service is on.
                showParameter.setMultiSelect(false);
                DynamicObject row =
                        this.getModel().getEntryRowEntity("entryentity", e.getRow());

                boolean mcmServiceOn = PsscDispatchServiceUtil.isMcmServiceOn();
                List<QFilter> qfilters = showParameter.getListFilterParameter().getQFilters();

                Object relationParam = showParameter.getCustomParams().get("orgRelation");
                // With mcm on, the org ids come from the relation lookup plus the org found for
                // the row's category. Example: the relation gives [10, 11] and the category gives
                // 20, so an "id in [10, 11, 20]" filter is added and orgRelation removed. With no
                // relation ids and category org 20, the list has one id, so no filter is added and
                // orgRelation stays. A category org of 0 with no relation ids removes orgRelation.
                if (mcmServiceOn) {
                    List orgIds = new ArrayList(8);
                    if (relationParam != null) {
                        Map<String, Object> relation = getRelationMap((HashMap<String, Object>)relationParam);
                        if (relation != null) {
                            orgIds.addAll((List<Long>)relation.get("orgId"));
                        }
                    }
                    // 寻源行业方式寻源组指定的组织，添加到orgid中
                    Long sourceOrgId = getPurOrgIdByCategory(row);
                    if (sourceOrgId > 0) {
                        orgIds.add(sourceOrgId);
                        if (orgIds.size() > 1) {
                            qfilters.add(new QFilter("id", "in", orgIds));
                            showParameter.getCustomParams().remove("orgRelation");
                        }
                    } else if (orgIds.size() == 0) {
                        showParameter.getCustomParams().remove("orgRelation");
                    }
                } else {
                    Map<String, Object> relationMap = relationParam == null ? null
                            : getRelationMap((HashMap<String, Object>)relationParam);
                    // Without the mcm service, orgRelation is kept only when the parameter is there
                    // and the relation lookup yields a non-empty orgId list.
                    if (relationMap != null && relationMap.get("orgId") != null) {
                        List<Long> orgIdList = (List<Long>)relationMap.get("orgId");
                        if (orgIdList.isEmpty()) {
                            showParameter.getCustomParams().remove("orgRelation");
                            return;
                        }
                    } else {
                        showParameter.getCustomParams().remove("orgRelation");
                        return;
                    }
                }
                break;
            // 选择寻源方式
            case "srctype":
                // When the row has a sourcetype, the list is filtered to methods of that type.
                // Otherwise the F7 is cancelled, and a tip asking for a suggested sourcing type is
                // shown only when the trigger was a click or setItemByNumber; other triggers
                // cancel silently.
                String sourceMethod = e.getSourceMethod();
                String sourceMethodVal = "setItemByNumber";
                DynamicObject sourceType = (DynamicObject)getModel().getValue("sourcetype", e.getRow());
                if (sourceType != null) {
                    QFilter sourceTypeFilter = new QFilter("sourcetype", "=", sourceType.getPkValue());
                    showParameter.getListFilterParameter().getQFilters().add(sourceTypeFilter);
                } else {
                    e.setCancel(true);
                    if (Objects.equals(sourceMethod, sourceMethodVal) || "click".equals(sourceMethod)) {
                        this.getView()
                            .showTipNotification(ResManager.loadKDString("请选择建议寻源方式。",
                                "PsscReqPoolTargetPlugin_0", "scm-pssc-formplugin", new Object[0]));
                    }
                }
                break;
            default:
        }
    }

    /**
     * Reads orgpkid (as Long) and fromtype, totype and directtype (as String) from the custom
     * parameter map; a value of another type fails the cast with ClassCastException. The result is
     * the org-relation map, whose "orgId" entry is used by the caller.
     */
    private Map<String, Object> getRelationMap(HashMap<String, Object> orgRelation) {
        Long orgpkid = (Long)orgRelation.get("orgpkid");
        String fromtype = (String)orgRelation.get("fromtype");
        String totype = (String)orgRelation.get("totype");
        String directtype = (String)orgRelation.get("directtype");
        OrgRelationParam orgRelationParam = buildOrgRelationParam(orgpkid, fromtype, totype, directtype);
        return OrgUnitServiceHelper.getOrgRelation(orgRelationParam);
    }

    /**
     * Copies the four values into a new OrgRelationParam unchanged, with no defaults for nulls.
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
     * 获取职能组织(createorg)对应的采购组
     */
    private List<Long> getOperatorGroupByOrg(List<Long> orgIds) {
        // Finds enabled bd_operatorgroup records of type CGZ that are visible to the given orgs
        // through the base-data filter, loaded from cache, and returns their primary keys. When
        // nothing matches it returns null, not an empty list.
        List<Long> operatorGroupList = null;
        QFilter q1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup", orgIds, true);
        QFilter q2 = new QFilter("operatorgrouptype", "in", "CGZ");
        QFilter q3 = new QFilter("enable", "in", "1");
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",
                "id,createorg,operatorgrouptype,enable", new QFilter[] {q1, q2, q3});
        if (map != null && map.size() > 0) {
            operatorGroupList = new ArrayList<>(map.size());
            Iterator iterator = map.values().iterator();
            while (iterator.hasNext()) {
                DynamicObject dyn = (DynamicObject)iterator.next();
                if (dyn != null) {
                    operatorGroupList.add((Long)dyn.getPkValue());
                }
            }
        }
        return operatorGroupList;
    }

    /**
     * 根据品类获取寻源采购组织
     */
    private Long getPurOrgIdByCategory(DynamicObject row) {
        // Sends the single row to the category lookup and takes the "orgId" of the value maps it
        // returns. If several maps are present, the last non-null one wins. The result stays 0
        // when the lookup returns null or only null maps, and the caller treats 0 as "no category
        // org".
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
                purOrgId = (Long)valMap.get("orgId");
            }
        }
        return purOrgId;
    }

    /**
     * For submit, unsubmit, audit and save, re-reads the stored bill's cancel flags by entry seq.
     * Each cancelled row in the model is set back to cancelstatus "1" with entryresult "0". The
     * 1-based seq maps to the 0-based row index, so seq 3 updates row 2, which relies on stored
     * seq matching the model's row order. The shading is reapplied for every operation, not only
     * these four.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        String operateKey = ((AbstractOperate)e.getSource()).getOperateKey();
        if ("submit".equals(operateKey) || "unsubmit".equals(operateKey) || "audit".equals(operateKey)
            || "save".equals(operateKey)) {
            Object pkValue = getModel().getDataEntity().getPkValue();
            QFilter filter = new QFilter("id", "=",pkValue);
            DynamicObjectCollection approveRows =QueryServiceHelper.query("pssc_task_approve",
                "entryentity.cancelstatus cancelstatus, entryentity.seq seq", filter.toArray());
            for (DynamicObject dynamicObject : approveRows) {
                String cancelstatus = dynamicObject.getString("cancelstatus");
                int seq = dynamicObject.getInt("seq");
                if ("1".equals(cancelstatus)) {
                    this.getModel().setValue("cancelstatus", "1", seq - 1);
                    this.getModel().setValue("entryresult", "0", seq - 1);
                }
            }
        }
        setEntryStyle();
    }

    /**
     * Narrows batch fill by ANDing the platform's predicate with a per-field rule; fields not
     * listed keep the original predicate.
     */
    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        super.beforeBatchFillEntry(e);
        IDataModel model = this.getModel();
        e.setPredicate(e.getPredicate().and(rowItem -> {
            IDataEntityProperty selProp = rowItem.getSelProp();
            int row = rowItem.getRow();
            switch (selProp.getName()){
                // A handler is copied only to rows whose newsourceorg has the same id as the
                // current row's; a null org on either side excludes the row. Example: current org
                // 5, so a row with org 5 is filled and a row with org 7 is skipped.
                case "newhandler":
                    DynamicObject sourceorg = (DynamicObject)model.getValue("newsourceorg",row);
                    if(sourceorg == null) {
                        return false;
                    }
                    int currentRow = model.getEntryCurrentRowIndex("entryentity");
                    DynamicObject currentRowCompareValue = (DynamicObject)model.getValue("newsourceorg",currentRow);
                    if(currentRowCompareValue == null){
                        return false;
                    }
                    return (sourceorg.getLong("id") == currentRowCompareValue.getLong("id"));
                // Sourcing fields are filled only on rows whose purmethod is "sourc". sourcetype
                // fills any such row. srctype also needs the target row's sourcetype id to equal
                // the sourcetype.id of the method being copied, and a row with no sourcetype is
                // skipped.
                case "srctype":
                case "sourcetype":
                    String purmethod = (String)model.getValue("purmethod",row);
                    if("sourc".equals(purmethod)){
                        if("srctype".equals(selProp.getName())) {
                            Object sourceType = model.getValue("sourcetype",row);
                            if (null==sourceType){
                                return false;
                            }
                            Long originSourceId = ((DynamicObject) sourceType).getLong("id");
                            Long sourceId = ((DynamicObject)rowItem.getValue()).getLong("sourcetype.id");
                            return (originSourceId.compareTo(sourceId)==0);
                        }else {
                            return true;
                        }
                    }else {
                        return false;
                    }
                default: return true;
            }
        }));
    }

    /**
     * 字段变化时清空关联字段
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = this.getModel();
        switch (pro) {
            case "newsourceorg":
                model.beginInit();
                for (ChangeData data : changeSet) {
                    model.setValue("newhandler", null, data.getRowIndex());
                    model.setValue("newpurgroup", null, data.getRowIndex());
                }
                model.endInit();
                this.getView().updateView("entryentity");
                break;
            case "sourcetype":
                model.beginInit();
                for (ChangeData data : changeSet) {
                    model.setValue("srctype", null, data.getRowIndex());
                }
                model.endInit();
                this.getView().updateView("entryentity");
                break;
            case "purmethod":
                model.beginInit();
                for (ChangeData data : changeSet) {
                    model.setValue("sourcetype", null, data.getRowIndex());
                    model.setValue("srctype", null, data.getRowIndex());
                }
                model.endInit();
                this.getView().updateView("entryentity");
                break;
            default:
        }
    }

}
