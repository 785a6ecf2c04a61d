/*
 * Backs a query form that lists requirement apply bills (pm_requirapplybill), lets the user pick
 * rows and starts their summary into new bills. Default filter values are set on create, and
 * propertyChanged keeps the summary path, requiring org, dept and material fields consistent as
 * the org or path changes, while beforeF7Select narrows each picker to what the chosen org and
 * path allow. getViewQFilter turns the form fields into one QFilter, which both the query
 * operation and every list bind apply. The sum operation checks the selection, the scheme, the
 * conversion rule and material access, then opens pm_reqsumresult modally; when it closes, the
 * list is refreshed and either the "next" operation runs or a list of the returned bills opens.
 * Cross-event state lives in the page cache under "stopChange", "org", "sumdept" and
 * "reqsumapplyap", and "org" and "sumdept" are written only by refreshList.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scm.pssc.business.helper.OrgHelper;
import kd.scm.pssc.business.helper.ReqApplyBillHelper;
import kd.scm.pssc.business.helper.ReqSumSchemeHelper;
import kd.scm.pssc.common.constant.PmReqforsumofneedsConst;
import kd.scm.pssc.common.utils.DateUtil;
import kd.scm.pssc.common.utils.PmFormUtil;

/**
 * Registers itself as the F7, before-bind and hyperlink listener, so one instance handles the form
 * fields, the toolbar and the bill list; it holds no per-instance state beyond the model and page
 * cache.
 */
public class ReqApplyQueryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BeforeBindDataListener, HyperLinkClickListener {

    /**
     * Key of the bill list control; registerListener and initialize use the same literal directly,
     * so renaming the control must change those places too.
     */
    private static final String BILLLISTAP = "billlistap";


    @Override
    public void registerListener(EventObject e) {
        // Only the fields in this constant raise beforeF7Select, so a field missing from it gets
        // none of the picker filtering below.
        PmFormUtil.addF7Listener(this, PmReqforsumofneedsConst.AllF7FIELDS);
        Toolbar entryToolbar = this.getView().getControl("toolbarap");
        if (entryToolbar != null) {
            entryToolbar.addItemClickListener(this);
        }
        // Hooking beforeBindData makes every bind of the list, not only the query button, rebuild
        // its filter through getViewQFilter.
        BillList billList = this.getControl("billlistap");
        if(billList != null){
            billList.addBeforeBindDataListener(this);
            billList.addHyperClickListener(this);
        }
    }
    /**
     * 初始化
     */
    @Override
    public void initialize(){
        BillList billList = this.getControl("billlistap");
        if(billList != null){
            // Turns off row merging in this list's user option, so entry rows of one bill are not
            // folded together in the list view.
            billList.getListUserOption().setMergeRow(false);
        }
    }

    /**
     * 默认值
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        IDataModel model = this.getModel();
        // The default window starts at 00:00 one month before today and ends at 00:00 today;
        // getViewQFilter passes the end date through DateUtil.getEndOfDay before using it as the
        // upper bound.
        LocalDateTime applyDateStart = LocalDateTime.of(LocalDate.now().minusMonths(1), LocalTime.MIN);
        LocalDateTime applyDateEnd = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
        model.setValue("applydate_startdate", applyDateStart);
        model.setValue("applydate_enddate", applyDateEnd);
        //Setting sum Org
        Long defaultOrg =  RequestContext.get().getOrgId();
        String formId = this.getView().getEntityId();
        // The context org is put in the org field only when it is among the orgs the user has
        // permission for on this form; otherwise the field stays empty.
        List<Long> hasPermissionOrg = OrgHelper.getHasPermissionOrg(formId, OrgViewTypeEnum.IS_ORGUNIT.getViewType(),this.getView());
        if (hasPermissionOrg!= null && hasPermissionOrg.contains(defaultOrg)) {
            model.setValue("org", defaultOrg);
        }
        // setSumPath runs with the context org whether or not that org was placed in the org field
        // above.
        this.setSumPath(defaultOrg);
        //设置界面是哪个表单打开。
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // billTypeForm names the form this query was opened from; it is forwarded to the result
        // form, the summary list and any bill opened by hyperlink.
        String billTypeForm = (String)customParams.get("billTypeForm");
        if(billTypeForm != null){
            long reqBillType = ReqApplyBillHelper.getReqBillType(billTypeForm);
            // A returned 0L means no bill type was found for that form, so the billtype field is
            // left empty.
            if(reqBillType != 0L){
                model.setValue("billtype", reqBillType);
            }
        }
        //清空单据列表
        QFilter qFilter = new QFilter("id", "=", 0L);
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(qFilter);
        BillList billList = this.getControl(BILLLISTAP);
        billList.setFilterParameter(filterParameter);
        billList.refresh();
    }

    /**
     * 设置 需求汇总路径
     * @param orgId
     */
    private void setSumPath(Long orgId) {
        // Auto-selects a path only when the org has exactly one summary path: with one path X,
        // reqpathsum becomes X and reqkind and sumdept are copied from it; with zero or several
        // paths, the path, reqkind and sumdept are cleared so the user must choose. requireorg and
        // querymaterial are cleared in both branches because their allowed values depend on the
        // path.
        List<Long> reqSumPathList = ReqSumSchemeHelper.getReqSumPathList(orgId);
        IDataModel model = this.getModel();
        if(reqSumPathList.size() == 1){
            // 1条，选中
            Long sumPathId = reqSumPathList.get(0);
            model.setValue("reqpathsum",sumPathId);
            // Only the path id is known from the helper, so the full pm_reqpathsettings object is
            // loaded from cache to read reqkind and sumdept.
            DynamicObject sumPath = BusinessDataServiceHelper.loadSingleFromCache(sumPathId, "pm_reqpathsettings");
            model.setValue("reqkind",sumPath.getString("reqkind"));
            model.setValue("sumdept",sumPath.getDynamicObject("sumdept"));
            model.setValue("requireorg", null);
            model.setValue("querymaterial", null);
        } else {
            model.setValue("reqpathsum",null);
            model.setValue("reqkind",null);
            model.setValue("requireorg", null);
            model.setValue("querymaterial", null);
            model.setValue("sumdept",null);
        }
    }

    /**
     * 数据变化事件监听
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // While the org branch below is setting fields it puts "stopChange" in the page cache, and
        // any propertyChanged raised in that span returns here at once, so the reqpathsum branch
        // does not run again over the values setSumPath has just written.
        String stopChange = this.getPageCache().get("stopChange");
        if ("true".equals(stopChange)){
            return;
        }
        IDataModel model = this.getModel();
        String propKey = e.getProperty().getName();
        // Only the first change-set entry is read; the handled keys are header fields.
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        //汇总路径
        switch (propKey) {
            case "org":
                // The flag is put before the nested setValue calls and removed after them, which
                // bounds the span in which nested change events are ignored.
                this.getPageCache().put("stopChange","true");
                if (newValue == null) {
                    model.setValue("reqpathsum", null);
                    model.setValue("requireorg", null);
                    model.setValue("reqkind",null);
                    model.setValue("sumdept",null);
                }else if(oldValue == null || !oldValue.equals(newValue)){
                    DynamicObject newOrg = (DynamicObject)newValue;
                    this.setSumPath((Long)newOrg.getPkValue());
                }
                this.getPageCache().remove("stopChange");
                break;
            case "reqpathsum":
                // Clearing the path clears every field that depends on it; choosing a path copies
                // sumdept and reqkind from it and clears requireorg, querydept and querymaterial,
                // whose pickers are limited per path.
                if(newValue == null){
                    model.setValue("reqkind",null);
                    model.setValue("requireorg", null);
                    model.setValue("sumdept",null);
                    model.setValue("querydept",null);
                    model.setValue("querymaterial",null);
                }else{
                    DynamicObject reqpathsumObj = (DynamicObject)newValue;
                    model.setValue("sumdept",reqpathsumObj.getDynamicObject("sumdept"));
                    model.setValue("reqkind",reqpathsumObj.getString("reqkind"));
                    model.setValue("querymaterial", null);
                    model.setValue("querydept",null);
                    model.setValue("requireorg", null);
                }
                break;
            default:
                break;
        }
    }



    /**
     * F7控件弹框前设置过滤条件
     * @param event
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter)event.getFormShowParameter();
        // The path is read once here and used by the requireorg, querydept and querymaterial
        // cases.
        DynamicObject reqPathSum = (DynamicObject) this.getModel().getValue("reqpathsum");
        switch (fieldKey){
            case "org":
                String formId = this.getView().getEntityId();
                // A null filter from the helper adds no restriction to the org picker.
                QFilter hasPermissionOrgFilter = OrgHelper.getHasPermissionOrgFilter(formId, OrgViewTypeEnum.IS_ORGUNIT.getViewType(), this.getView());
                if (hasPermissionOrgFilter != null) {
                    showParameter.getListFilterParameter().setFilter(hasPermissionOrgFilter);
                }
                break;
            case "reqpathsum":
                DynamicObject org = (DynamicObject) this.getModel().getValue("org");
                // Path choices depend on the org, so without an org the picker is cancelled and a
                // tip asks the user to choose the summary org first.
                if(org == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择汇总组织。","ReqApplyQueryPlugin_0","scm-pssc-formplugin", new Object[0]));
                    event.setCancel(true);
                    return;
                }
                List<Long> reqSumPathList = ReqSumSchemeHelper.getReqSumPathList((Long)org.getPkValue());
                // Uses the same helper as setSumPath, so the picker offers exactly the paths that
                // auto-selection counts.
                QFilter sumPathFilter = new QFilter("id", "in", reqSumPathList);
                showParameter.getListFilterParameter().setFilter(sumPathFilter);
                break;
            case "requireorg":
                // Requiring orgs are limited by the path, so with no path the picker is cancelled
                // with a tip asking for the path first.
                if(reqPathSum == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择需求汇总路径。","ReqApplyQueryPlugin_1","scm-pssc-formplugin", new Object[0]));
                    event.setCancel(true);
                    return;
                }
                DynamicObject sumOrg = reqPathSum.getDynamicObject("org");
                // The allowed requiring orgs come from the org stored on the path and the path id,
                // not from the form's org field.
                Set<Long> reqSumOrgSet = ReqSumSchemeHelper.getReqSumOrgSet((Long)sumOrg.getPkValue(),(Long)reqPathSum.getPkValue());
                QFilter reqSumOrgSetFilter = new QFilter("id", "in", reqSumOrgSet);
                showParameter.getListFilterParameter().setFilter(reqSumOrgSetFilter);
                break;
            case "querydept":
                setF7FilterIfMethodByDept(reqPathSum, showParameter);
                break;
            case "querymaterial":
                // With no path, or a path that yields no materials, no filter is set and the
                // material picker is unrestricted.
                if(reqPathSum != null){
                    Set<Long> usefulMaterial = getUsefulMaterial(reqPathSum);
                    if (usefulMaterial.size() > 0) {
                        QFilter filter = new QFilter("id","in",usefulMaterial);
                        showParameter.getListFilterParameter().setFilter(filter);
                    }
                }

                break;
            case "billtype":
            	String reqsumapplyap = this.getView().getPageCache().get("reqsumapplyap");
            	// When the page cache holds "1" under "reqsumapplyap" the bill type picker is left
            	// as is; the same flag decides in closedCallBack whether "next" is invoked.
            	if(!"1".equals(reqsumapplyap)) {
					ListFilterParameter listFilterParameter = showParameter.getListFilterParameter();
					// Unlike the other cases, this adds to the picker's existing QFilters list in
					// place instead of replacing the filter; a missing billTypeForm reaches the
					// helper as the text "null" through String.valueOf.
					List<QFilter> qFilters = listFilterParameter.getQFilters();
					Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
					Object billTypeForm = customParams.get("billTypeForm");
					ReqApplyBillHelper.addBillTypeFilter(String.valueOf(billTypeForm), qFilters);
            	}
            	break;
        }
    }

    /**
     * Departments are restricted only when the path's summarymethod is "B", using the path id and
     * its sumdept id; for any other method or no path, the picker keeps its default filter,
     * matching the dept rule in getViewQFilter.
     */
    private static void setF7FilterIfMethodByDept(DynamicObject reqPathSum, ListShowParameter showParameter) {
        if(reqPathSum != null){
            String summaryMethod = reqPathSum.getString("summarymethod");
            if ("B".equals(summaryMethod)) {
                Long sumDeptId = reqPathSum.getLong("sumdept.id");
                Set<Long> reqSumDeptSet = ReqSumSchemeHelper.getReqSumDeptSet((Long)reqPathSum.getPkValue(),sumDeptId);
                QFilter reqSumDeptFilter = new QFilter("id", "in", reqSumDeptSet);
                showParameter.getListFilterParameter().setFilter(reqSumDeptFilter);
            }
        }
    }

    /**
     * Builds the material ids a path allows: entry rows of kind "A" add their material id, and
     * rows of kind "B" add their group's longnumber. Each longnumber then matches every group
     * whose longnumber starts with it, and the detail rows of those groups add their materials.
     * For example, rows {A: material 7} and {B: group "01"} give 7 plus every material attached to
     * a group whose longnumber begins "01". Callers treat an empty result as no restriction.
     */
    private Set<Long> getUsefulMaterial(DynamicObject reqPath) {
        Set<Long> materialSet = new HashSet<>(16);
        Set<String> materialGroupSet = new HashSet<>(16);
        DynamicObjectCollection rowList = reqPath.getDynamicObjectCollection("entry");
        for (DynamicObject row : rowList) {
            String kind = row.getString("kind");
            if("A".equals(kind)){
                DynamicObject material = row.getDynamicObject("material");
                if(material != null){
                    materialSet.add((Long)material.getPkValue());
                }
            }else  if("B".equals(kind)){
                DynamicObject materialGroup = row.getDynamicObject("materialgroup");
                if(materialGroup != null){
                    materialGroupSet.add(materialGroup.getString("longnumber"));
                }
            }
        }
        if(materialGroupSet.size() > 0){
            // The prefix conditions are joined by OR: the first longnumber creates the filter and
            // each further one is or-ed onto it.
            QFilter materialGroupFilter = null;
            for (String longNumber : materialGroupSet) {
                if(materialGroupFilter == null){
                    materialGroupFilter = new QFilter("longnumber","like",longNumber.concat("%"));
                }else{
                    materialGroupFilter.or(new QFilter("longnumber","like",longNumber.concat("%")));
                }
            }
            if(materialGroupFilter != null){
                // Only id is loaded for the matching groups; their primary keys feed the
                // group-detail lookup.
                Map<Object, DynamicObject> materialGroup = BusinessDataServiceHelper.loadFromCache("bd_materialgroup", "id", materialGroupFilter.toArray());
                Set<Object> materialGroupIdSet = materialGroup.values().stream().map(DataEntityBase::getPkValue).collect(Collectors.toSet());
                QFilter filter = new QFilter("group","in",materialGroupIdSet);
                // Group detail rows link materials to groups; rows with no material are skipped
                // and each material is added by id, so a material in several groups appears once
                // in the set.
                Map<Object, DynamicObject> materialGroupDetail = BusinessDataServiceHelper.loadFromCache("bd_materialgroupdetail", "material", filter.toArray());
                Collection<DynamicObject> values = materialGroupDetail.values();
                for (DynamicObject row : values) {
                    DynamicObject material = row.getDynamicObject("material");
                    if (material != null) {
                        Long materialId = material.getLong("id");
                        materialSet.add(materialId);
                    }
                }
            }
        }
        return materialSet;
    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        // Stores the org and sumdept ids in the page cache as strings for showResultView; a key is
        // written only when its field is set, so an earlier value stays if the field is later
        // cleared.
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        DynamicObject sumDept = (DynamicObject) getModel().getValue("sumdept");
        if (org != null) {
            String orgId = String.valueOf(org.getPkValue());
            getView().getPageCache().put("org", orgId);
        }
        if (sumDept != null) {
            String sumDeptId = String.valueOf(sumDept.getPkValue());
            getView().getPageCache().put("sumdept", sumDeptId);
        }

        FilterParameter  filterParameter = new FilterParameter();
        filterParameter.setFilter(getViewQFilter());
        BillList billList = this.getControl(BILLLISTAP);
        billList.setFilterParameter(filterParameter);
        billList.refresh();
        // Selection is cleared after refresh so rows picked under the previous filter cannot feed
        // a later sum.
        billList.clearSelection();
    }

    /**
     * 单据按钮点击控制
     * @param event
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event){
        String operateKey = event.getOperateKey();
        IFormView view = this.getView();
        BillList billList = this.getControl(BILLLISTAP);
        switch (operateKey){
            case "query":
                // A path whose enable flag is false blocks the query with a tip; with no path the
                // query runs without that check.
                DynamicObject reqPath = (DynamicObject) getModel().getValue("reqpathsum");
                if(reqPath != null){
                    Boolean enable = reqPath.getBoolean("enable");
                    if(enable == Boolean.FALSE){
                        this.getView().showTipNotification(ResManager.loadKDString("需求汇总路径不是可用状态，请修改。","ReqApplyQueryPlugin_2","scm-pssc-formplugin", new Object[0]));
                        return;
                    }
                }
                refreshList();
                break;
            case "sum":
                // The sum flow needs at least one selected row, a default summary scheme and a
                // bill-to-bill conversion rule before any data is read.
                ListSelectedRowCollection selectedRow = billList.getSelectedRows();
                if (selectedRow.size() <= 0) {
                    view.showTipNotification(ResManager.loadKDString("请选择需要进行汇总的数据行。","ReqApplyQueryPlugin_3","scm-pssc-formplugin", new Object[0]));
                    return;
                }
                Long defaultReqSumScheme = ReqSumSchemeHelper.getDefaultReqSumScheme();
                boolean existBotpRule = ReqSumSchemeHelper.judgeReqToReqBotpRule();
                // The checks run in order: both missing gives one combined tip, then a missing
                // rule, then a missing scheme, where 0L or null means no default scheme.
                if(!existBotpRule && defaultReqSumScheme == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("请维护需求汇总方案、转换规则。","ReqApplyQueryPlugin_4","scm-pssc-formplugin", new Object[0]));
                    return;
                }
                if(!existBotpRule){
                    this.getView().showTipNotification(ResManager.loadKDString("请维护需求申请单生成需求申请单的转换规则。","ReqApplyQueryPlugin_5","scm-pssc-formplugin", new Object[0]));
                    return;
                }
                if( defaultReqSumScheme == null || defaultReqSumScheme == 0L){
                    this.getView().showTipNotification(ResManager.loadKDString("请维护需求汇总方案。","ReqApplyQueryPlugin_6","scm-pssc-formplugin", new Object[0]));
                    return;
                }
                Set<Long> primaryIdList = new HashSet<>( selectedRow.size());
                List<Long> entryPrimaryIdList = new ArrayList<>(selectedRow.size());
                Map<Long, Long> pushParameter = new HashMap<>(16);
                // Each selected row adds its bill id; rows selected at entry level also add their
                // entry id and an entry-to-bill pair in pushParameter.
                for (ListSelectedRow listSelectedRow : selectedRow) {
                    Long primaryId = (Long)listSelectedRow.getPrimaryKeyValue();
                    primaryIdList.add(primaryId);
                    Long entryPrimaryId = (Long)listSelectedRow.getEntryPrimaryKeyValue();
                    if(entryPrimaryId != null){
                        entryPrimaryIdList.add(entryPrimaryId);
                        pushParameter.put(entryPrimaryId,primaryId);
                    }
                }
                // When no entry ids came with the selection, the eligible entries of the selected
                // bills are looked up and both the map and the entry list are filled from them.
                if(!(entryPrimaryIdList.size() > 0)){
                   getPurReqEntryIdId(primaryIdList, pushParameter);
                   Set<Long> entryIdSet = pushParameter.keySet();
                   entryPrimaryIdList.addAll(entryIdSet);
                }

                //查询所选分录的物料
                QFilter filter = new QFilter("billentry.id", "in", entryPrimaryIdList);
                Set<Long> materialIdSet = new HashSet<>(16);
                Map<Long,String> materialIdName = new HashMap<>(16);
                try (DataSet materialIdRows = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                        "pm_requirapplybill",
                        "id,billentry.materialmasterid.id,billentry.materialmasterid.name", filter.toArray(), null)){
                    for (Row row : materialIdRows) {
                        Long id = row.getLong("billentry.materialmasterid.id");
                        if(id == null){
                            continue;
                        }
                        String name = row.getString("billentry.materialmasterid.name");
                        materialIdSet.add(id);
                        materialIdName.put(id,name);
                    }
                }
                //查询物料主数据
                QFilter masterIdqFilter = new QFilter("id", "in", materialIdSet);
                DynamicObject sumOrg = (DynamicObject)this.getModel().getValue("org");
                // The summary org is read from the model at sum time and not from the cached query
                // org; without one the user is asked to choose it.
                if(sumOrg == null){
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择汇总组织。","ReqApplyQueryPlugin_0","scm-pssc-formplugin", new Object[0]));
                    return;
                }
                Long sumOrgId = (Long)sumOrg.getPkValue();
                // Restricting bd_material by the summary org's base-data filter returns the
                // materials that org may use, and removing them leaves the ones it may not. For
                // example, entries using materials 1, 2 and 3 with 1 and 3 returned leave {2},
                // whose name is reported and stops the summary.
                QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_material", sumOrgId);
                QFilter endqFilter = masterIdqFilter.and(baseDataFilter);
                try(DataSet masterMaterialRows = QueryServiceHelper.queryDataSet(this.getClass().getName(), "bd_material",
                            "id",endqFilter.toArray(), null)){
                    for (Row row : masterMaterialRows) {
                        Long id = row.getLong("id");
                        materialIdSet.remove(id);
                    }
                }
                if(materialIdSet.size() > 0){
                    // The names of all unusable materials are joined with commas into one tip.
                    StringJoiner tipMsg = new StringJoiner(",") ;
                    for (Long id : materialIdSet) {
                        String tip = materialIdName.get(id);
                        tipMsg.add(tip);
                    }
                    String formatTipMsg = String.format(ResManager.loadKDString("汇总组织没有物料【%s】的权限，无法汇总。","ReqApplyQueryPlugin_7","scm-pssc-formplugin", new Object[0]),tipMsg);
                    this.getView().showTipNotification(formatTipMsg);
                    return;
                }

                this.showResultView(primaryIdList,entryPrimaryIdList,pushParameter);
                break;
            default:
                break;
        }
    }

    /**
     * Fills the map with entry id to bill id for entries of the given bills that pass entry-level
     * status and quantity tests also found in getViewQFilter; rows with a null id are skipped and
     * a repeated entry id overwrites its own key.
     */
    private void getPurReqEntryIdId(Set<Long> reqIdList, Map<Long, Long> purReqEntryIdId) {
        QFilter filter = new QFilter("id", "in", reqIdList);
        filter.and(new QFilter("billentry.rowclosestatus", "=", "A"));
        filter.and(new QFilter("billentry.rowterminatestatus", "=", "A"));
        filter.and(new QFilter("billentry.baseqty", ">", "billentry.unionsumbaseqty",true));
        filter.and(new QFilter("billentry.applybaseqty", "=", BigDecimal.ZERO));
        filter.and(new QFilter("billentry.balancestatus", "=", "C"));
        try (DataSet bizList = QueryServiceHelper.queryDataSet(this.getClass().getName(), "pm_requirapplybill",
                "id,billentry.id", filter.toArray(), null)){
            for (Row row : bizList) {
                Long entryId = row.getLong("billentry.id");
                Long id = row.getLong("id");
                if (entryId != null && id != null) {
                    purReqEntryIdId.put(entryId, id);
                }
            }
        }

    }

    /**
     * Opens pm_reqsumresult modally with the selected bill ids, entry ids and entry-to-bill map.
     * The path's scheme is reloaded from cache and its id is passed only when the scheme's enable
     * flag is set. For summarymethod "B" the sumdept id is also passed, and that id and the org id
     * come from the page cache written by refreshList, so they stay null unless a query or refresh
     * has run since the fields were set.
     */
    private void showResultView(Set<Long> primaryIdList, List<Long> entryPrimaryIdList,Map<Long, Long> pushParameter) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId("pm_reqsumresult");
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setCustomParam("selectline",primaryIdList);
        showParameter.setCustomParam("selectentryline",entryPrimaryIdList);
        showParameter.setCustomParam("selectentryidid",pushParameter);
        //传递方案外键
        DynamicObject reqPath = (DynamicObject) getModel().getValue("reqpathsum");
        if(reqPath != null){
            DynamicObject sumScheme = reqPath.getDynamicObject("sumscheme");
            if(sumScheme != null){
                sumScheme = BusinessDataServiceHelper.loadSingleFromCache(sumScheme.getPkValue(), "pm_reqsumscheme");
                Boolean enable = sumScheme.getBoolean("enable");
                if (enable) {
                    Long sumSchemeId = (Long)sumScheme.getPkValue();
                    showParameter.setCustomParam("sumSchemeId", sumSchemeId);
                }
            }
            if("B".equals(reqPath.getString("summarymethod"))){
                String sumDeptId = this.getView().getPageCache().get("sumdept");
                showParameter.setCustomParam("sumdept", sumDeptId);
            }
        }
        //传递组织
        String orgId = this.getView().getPageCache().get("org");
        showParameter.setCustomParam("org", orgId);
        //设置界面是哪个表单打开。
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();  
        showParameter.getCustomParams().put("billTypeForm", customParams.get("billTypeForm"));
        // The action id "creation" ties this modal to the matching case in closedCallBack.
        CloseCallBack closeCallBack = new CloseCallBack(this, "creation");
        showParameter.setCloseCallBack(closeCallBack);
        this.getView().showForm(showParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        switch (actionId) {
            case "creation":
                FormShowParameter showParameter = this.getView().getFormShowParameter();
                Map<String, Object> customParams = showParameter.getCustomParams();
                // The flag is read and the list refreshed before the return data is examined, so
                // the list is updated however the result form closed.
                String reqsumapplyap = this.getView().getPageCache().get("reqsumapplyap");
                this.refreshList();
                Object returnData = closedCallBackEvent.getReturnData();
                // Only a List return is handled: with "reqsumapplyap" set to "1" the view invokes
                // its "next" operation, otherwise the returned ids open in a summary list.
                if(returnData instanceof List){
                    if("1".equals(reqsumapplyap)) {
                    	OperateOption operateOption = OperateOption.create();
                    	this.getView().invokeOperation("next", operateOption);
                    }else {
                    	showReqListView((List<Object>)returnData);
                    }
                }
                break;
            default:
                break;
        }
    }
    /**
     * 展示列表
     * @param reqIdList
     */
    private void showReqListView(List<Object> reqIdList) {
        // Opens pm_sumreqapplybill as a list in a new main tab filtered to the given ids; the
        // caption is set only for the three known billTypeForm values, and any other value keeps
        // the default caption.
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setBillFormId("pm_sumreqapplybill");
        //设置单据类型
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String billTypeForm = (String)customParams.get("billTypeForm");
        showParameter.getCustomParams().put("billTypeForm",billTypeForm);
        //设置拉单后单据标题
        if(billTypeForm != null){
            switch (billTypeForm){
                case "pssc_requirapplymonthbill":
                    showParameter.setCaption(ResManager.loadKDString("汇总月度需求计划","ReqApplyToReqApplyPlugin_16", "scm-pssc-formplugin", new Object[0]));
                    break;
                case "pssc_requirapplyyearbill":
                    showParameter.setCaption(ResManager.loadKDString("汇总年度需求计划","ReqApplyToReqApplyPlugin_17", "scm-pssc-formplugin", new Object[0]));
                    break;
                case "pssc_requirapplyotherbill":
                    showParameter.setCaption(ResManager.loadKDString("汇总其他需求计划","ReqApplyToReqApplyPlugin_18", "scm-pssc-formplugin", new Object[0]));
                    break;
                default: break;
            }
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        ListFilterParameter filterParameter = new ListFilterParameter();
        filterParameter.setFilter(new QFilter("id","in",reqIdList));
        showParameter.setListFilterParameter(filterParameter);
        this.getView().showForm(showParameter);
    }

    /**
     * Starts from an always-true 1=1 condition and ANDs on each field-driven condition, then the
     * fixed status and quantity conditions. Orgs come from requireorg if chosen, else from the
     * path's org set keyed by the form's org, else from the form's org alone; departments follow
     * the same pattern with the path used only when its summarymethod is "B".
     */
    protected QFilter getViewQFilter() {
        IDataModel model = this.getModel();
        QFilter qFilter = QFilter.of("1=1");
        //需求组织
        List<Object>  reqOrgList = getMulBaseDataIdList(getModel(), "requireorg");
        DynamicObject reqPath = (DynamicObject) model.getValue("reqpathsum");
        if(reqOrgList.size() > 0){
            qFilter.and(new QFilter("org", "in", reqOrgList));
        }else {
            DynamicObject sumOrg = (DynamicObject) model.getValue("org");
            if(reqPath != null){
                // The org set is computed from the form's org field together with the path, unlike
                // the requireorg picker, which uses the org stored on the path.
                Set<Long> reqSumOrgSet = ReqSumSchemeHelper.getReqSumOrgSet((Long)sumOrg.getPkValue(),(Long)reqPath.getPkValue());
                qFilter.and(new QFilter("org", "in", reqSumOrgSet));
            }else if(sumOrg != null){
                qFilter.and(new QFilter("org", "=", sumOrg.getPkValue()));
            }
        }
        //需求部门
        List<Object>  deptList  = getMulBaseDataIdList(getModel(), "querydept");
        if(!deptList.isEmpty()){
            qFilter.and(new QFilter("dept", "in", deptList));
        }else {
            if(reqPath !=null && "B".equals(reqPath.getString("summarymethod"))){
                Set<Long> sumDeptSet = ReqSumSchemeHelper.getReqSumDeptSet((Long)reqPath.getPkValue(), reqPath.getLong("sumdept.id"));
                qFilter.and(new QFilter("dept", "in", sumDeptSet));
            }
        }
        //提出日期开始
        Date startdate = (Date) model.getValue("applydate_startdate");
        if (startdate != null) {
            qFilter.and(new QFilter("biztime", ">=", startdate));
        }
        //提出日期结束
        Date enddate = (Date) model.getValue("applydate_enddate");
        if (enddate != null) {
            // The end date is widened through DateUtil.getEndOfDay before the <= test, so the
            // default midnight end date does not cut off the rest of that day.
            Date endOfDay = DateUtil.getEndOfDay(enddate);
            qFilter.and(new QFilter("biztime", "<=", endOfDay));
        }
        //需求申请单据类型
        DynamicObject billtype = (DynamicObject) model.getValue("billtype");
        if (billtype != null) {
            qFilter.and(new QFilter("billtype", "=", billtype.getPkValue()));
        }else {
        	// With no bill type chosen, the billtype test with a null value is still added to the
        	// org, dept and date conditions gathered above.
        	qFilter.and(new QFilter("billtype", "in", null));
		}
        // 需求申请人
        DynamicObject bizuser = (DynamicObject) model.getValue("querybizuser");
        if (bizuser != null) {
            // A single requester id is passed to an "in" test.
            qFilter.and(new QFilter("bizuser", "in", bizuser.getPkValue()));
        }
        //物料
        List<Object> querymaterialIds = getMulBaseDataIdList(getModel(), "querymaterial");
        if(querymaterialIds.size() > 0){
            QFilter qFilter1 = new QFilter("billentry.materialmasterid", "in", querymaterialIds);
            // Entries whose materialmasterid equals 0L also pass, so the material restriction only
            // filters entries that carry another master id.
            qFilter1.or("billentry.materialmasterid","=",0L);
            qFilter.and(qFilter1);
        }else{
            if(reqPath != null){
                // With no materials chosen, the path's allowed materials are used, and an empty
                // allowed set adds no material test at all.
                Set<Long> usefulMaterial = getUsefulMaterial(reqPath);
                if (usefulMaterial.size() > 0) {
                    QFilter qFilter1 = new QFilter("billentry.materialmasterid", "in", usefulMaterial);
                    qFilter1.or("billentry.materialmasterid","=",0L);
                    qFilter.and(qFilter1);
                }
            }
        }
        // 项目
        List<Object> projectItemIds = getMulBaseDataIdList(getModel(), "projectitem");
        if(projectItemIds.size() > 0){
            qFilter.and(new QFilter("billentry.project", "in", projectItemIds));
        }
        //需求类型
        String reqKind = (String) model.getValue("reqkind");
        if (StringUtils.isNotBlank(reqKind)) {
            // reqkind "C" is expanded to both "A" and "B"; any other non-blank value must match
            // exactly.
            if("C".equals(reqKind)){
                List<String> reqKindList = new ArrayList<>(16);
                reqKindList.add("A");
                reqKindList.add("B");
                qFilter.and(new QFilter("billentry.reqkind", "in", reqKindList));
            }else {
                qFilter.and(new QFilter("billentry.reqkind", "=", reqKind));
            }
        }
        //需求部件类型
        String classType = (String)model.getValue("classtype");
        // A blank classtype matches "1", "2" or a single space; a chosen value must match exactly.
        if(StringUtils.isBlank(classType)){
            List<String> classTypeList = new ArrayList<>(16);
            classTypeList.add("1");
            classTypeList.add("2");
            classTypeList.add(" ");
            qFilter.and(new QFilter("billentry.classtype", "in", classTypeList));
        }else{
            qFilter.and(new QFilter("billentry.classtype", "=", classType));
        }

        // These bill and entry conditions are always added, whatever the user picked.
        qFilter.and(new QFilter("billstatus", "=", "C"));
        qFilter.and(new QFilter("closestatus","=","A"));
        qFilter.and(new QFilter("billentry.rowclosestatus","=","A"));
        qFilter.and(new QFilter("billentry.rowterminatestatus", "=", "A"));
        qFilter.and(new QFilter("billentry.baseqty", ">", "billentry.unionsumbaseqty",true));
        qFilter.and(new QFilter("billentry.applybaseqty", "=", BigDecimal.ZERO));
        qFilter.and(new QFilter("billentry.balancestatus", "=", "C"));
        qFilter.and(new QFilter("billentry.auditoption", "!=", "2"));
        return qFilter;
    }

    /**
     * Each bind rebuilds the filter from the current form fields, so a list refresh from any
     * source shows rows matching the fields at that moment.
     */
    public void beforeBindData(BeforeBindDataEvent e) {
        FilterParameter  filterParameter = new FilterParameter();
        filterParameter.setFilter(getViewQFilter());
        BillList billList = (BillList) e.getSource();
        billList.setFilterParameter(filterParameter);
    }


    /**
     * Opens the focused bill in edit status in a new main tab, forwarding billTypeForm; a click
     * with no focused row does nothing.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        BillList source = (BillList)hyperLinkClickEvent.getSource();
        Object focusRowPkId = source.getFocusRowPkId();
        if(focusRowPkId != null){
            BillShowParameter showParameter = new BillShowParameter();
            showParameter.setFormId("pm_requirapplybill");
            showParameter.setStatus(OperationStatus.EDIT);
            showParameter.setPkId(focusRowPkId);
            //设置拉单后单据类型
            showParameter.getCustomParams().put("billTypeForm",this.getView().getFormShowParameter().getCustomParam("billTypeForm"));
            showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(showParameter);
        }
    }

    /**
     * Multi-select base-data fields hold a collection of rows, each referring to its base data
     * through fbasedataid; their primary keys are collected, skipping empty references. An empty
     * field yields an empty list, which getViewQFilter treats as no selection.
     */
    private List<Object> getMulBaseDataIdList(IDataModel model,String  fieldKey) {
        DynamicObjectCollection baseDataCol = (DynamicObjectCollection)model.getValue(fieldKey);
        List<Object> idList = new ArrayList<>(16);
        for (DynamicObject row : baseDataCol) {
            DynamicObject baseData = row.getDynamicObject("fbasedataid");
            if(baseData != null){
                idList.add(baseData.getPkValue());
            }
        }
        return idList;
    }
}
