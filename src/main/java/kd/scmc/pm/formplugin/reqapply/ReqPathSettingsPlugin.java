/*
 * Form plugin for the requisition summary-path settings. It shows either the organisation or the
 * department side of the summary range, depending on summarymethod. It guards changes to the
 * summary org: while the material entry "entry" has rows, the change waits for a confirm dialog
 * that clears those rows. Before save it checks that the summary org and summary department do not
 * appear in the range entry "entryentity", and it drops duplicate or empty material rows.
 * propertyChanged and confirmCallBack share the page-cache keys STOPCHANGE and new_org_value;
 * STOPCHANGE makes propertyChanged ignore the plugin's own setValue calls on org.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pssc.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scm.pssc.common.utils.PmFormUtil;

/**
 * 采购申请 - 汇总路径设置（表单插件)
 */
public class ReqPathSettingsPlugin extends AbstractFormPlugin implements BeforeF7SelectListener,AfterF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        // The null checks let the form layout omit the material or material-group control without
        // failing listener registration.
        BasedataEdit materialEdit = this.getView().getControl("material");
        if (materialEdit != null) {
            materialEdit.addAfterF7SelectListener(this); // 注册
        }

        BasedataEdit materialsortEdit = this.getView().getControl("materialgroup");
        if(materialsortEdit != null){
            materialsortEdit.addAfterF7SelectListener(this);
        }

        // Passes the five field keys to PmFormUtil.addF7Listener with this plugin as listener.
        // beforeF7Select acts on dept, sumdept, material and materialgroup; bdorg falls to its
        // default branch.
        PmFormUtil.addF7Listener(this, new String[]{"sumdept", "bdorg", "dept","material","materialgroup"});
    }

    @Override
    public void afterBindData(EventObject e) {
        // Visibility is set after binding, so a loaded record's summarymethod decides which side
        // of the range is shown.
        super.afterBindData(e);
        // 按汇总方式控制组织、部门字段可见性
        setFieldVisibleBySummaryMethod();
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        // When one F7 selection returns several materials, the loop copies the current row's kind
        // into the following rows. Example: current row 2 with three materials selected writes
        // kind into rows 3 and 4.
        if ("material".equals(key)){
            int currentRowIndex = e.getCurrentRowIndex();
            ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
            String type = (String) getModel().getValue("kind", currentRowIndex);
            if(listSelectedRowCollection.size() > 1) {
                for (int i = 1; i < listSelectedRowCollection.size(); i++) {
                    getModel().setValue("kind",type,i+currentRowIndex);
                }
            }
        }else if ("materialgroup".equals(key)){
            // Same kind propagation as the material branch, for a multi-row material-group
            // selection.
            int currentRowIndex = e.getCurrentRowIndex();
            ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
            String type = (String) getModel().getValue("kind", currentRowIndex);
            if(listSelectedRowCollection.size() > 1) {
                for (int i = 1; i < listSelectedRowCollection.size(); i++) {
                    getModel().setValue("kind",type,i+currentRowIndex);
                }
            }
        }
    }

    /**
     * 字段联动
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldName = e.getProperty().getName();
        // change 事件触发多次的解决方案
        if ("TRUE".equals(this.getPageCache().get("STOPCHANGE"))) {
            return;
        }

        // Only the first entry of the change set is checked; the org and summary-method logic
        // below runs only when its value actually differs.
        if (CommonUtils.isRealChanged(e.getChangeSet()[0])) {
            Object oldValue = e.getChangeSet()[0].getOldValue();
            Object newValue = e.getChangeSet()[0].getNewValue();
            switch (fieldName) {
                case "org":
                    // && binds tighter than ||, so the dialog opens when org is cleared, or
                    // changed from one org to another, and the material entry has rows. Example:
                    // empty to Y skips it and only clears departments; X to Y with two material
                    // rows asks first.
                    if ((newValue == null || !newValue.equals(oldValue) && oldValue != null)
                            && checkMaterialEntryValue()) {
                        this.getView().showConfirm(ResManager.loadKDString(
                                "汇总组织切换将清空适用物料范围，是否确认切换？",
                            "ReqPathSettingsPlugin_0",
                                "scm-pssc-formplugin",new Object[0]),MessageBoxOptions.OKCancel,
                                ConfirmTypes.Default, new ConfirmCallBackListener("material",this));
                        IPageCache pageCache = this.getPageCache();
                        // A cleared org is stored as a single space, which isNotBlank treats as
                        // blank, so confirmCallBack then sets org to null.
                        if(newValue != null){
                            // 先保留要切换的新组织值并恢复旧值，待确认后再将新值填充
                            DynamicObject org = (DynamicObject)newValue;
                            pageCache.put("new_org_value",String.valueOf(org.getPkValue()));
                        }else{
                            pageCache.put("new_org_value"," ");
                        }
                        pageCache.put("STOPCHANGE", "TRUE");
                        // Restores the old org while the dialog is open, so material rows and org
                        // stay consistent until the user chooses; the STOPCHANGE wrap keeps this
                        // from re-entering propertyChanged.
                        this.getModel().setValue("org", oldValue);
                        pageCache.put("STOPCHANGE", "FALSE");
                        // The departments are cleared only on Yes, in confirmCallBack.
                        break;
                    }
                    // Runs on every real org change the dialog has not held back.
                    this.cleardept();
                    break;

                // 汇总方式(A:汇总组织|B:汇总部门)。切换显示，字段清空。
                case "summarymethod":
                    // Switching summary method changes which fields show and are mandatory.
                    // cleardept then empties the department data when the new method is B.
                    setFieldVisibleBySummaryMethod();
                    this.cleardept();
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * 清空部门
     */
    private void cleardept() {
        IDataModel model = this.getModel();
        // Only in method B does this clear sumdept and delete every row of entryentity; in any
        // other method nothing is touched.
        String summaryMethod = this.getModel().getDataEntity(true).getString("summarymethod");
        if(summaryMethod.equals("B")){
            model.setValue("sumdept",null);
            this.getModel().deleteEntryData("entryentity");
        }
    }

    /**
     * 按汇总方式设置部门、组织字段的可见性及是否必填
     */
    private void setFieldVisibleBySummaryMethod(){
        // B shows and requires the department columns and hides the org ones. Any other value,
        // including A or empty, does the reverse.
        String summaryMethod = this.getModel().getDataEntity(true).getString("summarymethod");
        if (StringUtils.equals("B", summaryMethod)) {
            // 部门
            this.getView().setVisible(Boolean.TRUE, new String[]{"dept", "deptname"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"bdorg", "orgname"});
            this.setMustInput("dept", Boolean.TRUE);
            this.setMustInput("bdorg", Boolean.FALSE);
        }else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bdorg", "orgname"});
            this.getView().setVisible(Boolean.FALSE, new String[]{"dept", "deptname"});
            this.setMustInput("bdorg", Boolean.TRUE);
            this.setMustInput("dept", Boolean.FALSE);
        }
    }

    /**
     * 设置控件的必需项
     * @param field 字段标识
     * @param mustInput 是否必填
     */
    private void setMustInput(String field, boolean mustInput) {
        // Skips fields whose control is not on the view, so the call is harmless for absent
        // fields.
        FieldEdit control = this.getView().getControl(field);
        if (control != null) {
            control.setMustInput(mustInput);
        }

    }

    private boolean checkMaterialEntryValue(){
        boolean flag = false;
        IDataModel model = this.getModel();
        // True when the material entry has at least one row; an empty entry lets org change
        // without a confirm dialog.
        DynamicObjectCollection entryEntityList = model.getEntryEntity("entry");
        if(entryEntityList.size()>0){
            flag = true;
        }
        return flag;
    }

    /**
     * 在消息框关闭事件中处理单据数据状态的变化
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String callBackId = messageBoxClosedEvent.getCallBackId();
        IFormView view = this.getView();
        IDataModel model = this.getModel();
        // "material" is the callback id given to ConfirmCallBackListener in propertyChanged. On
        // any result other than Yes nothing runs, so org keeps the old value restored there.
        if(StringUtils.equals("material", callBackId)){
            if(messageBoxClosedEvent.getResult() == MessageBoxResult.Yes){
                DynamicObjectCollection entry = model.getDataEntity(true).getDynamicObjectCollection("entry");
                int size = entry.size();
                // Rows are removed from the last index down, so removing one does not shift the
                // indexes still to be visited.
                for(int i = size-1; i >= 0 ; i--){
                    entry.remove(i);
                }
                IPageCache pageCache = this.getPageCache();
                String newOrgValue = pageCache.get("new_org_value");
                // The stored pk string is parsed back to a Long and set as the org. STOPCHANGE
                // keeps propertyChanged from opening the dialog again for this programmatic
                // change.
                if(StringUtils.isNotBlank(newOrgValue)){
                    pageCache.put("STOPCHANGE", "TRUE");
                    this.getModel().setValue("org", Long.valueOf(newOrgValue));
                    pageCache.put("STOPCHANGE", "FALSE");
                }else {
                    pageCache.put("STOPCHANGE", "TRUE");
                    this.getModel().setValue("org", null);
                    pageCache.put("STOPCHANGE", "FALSE");
                }
                // The entry rows were removed from the collection directly rather than through the
                // model, so updateView is needed for the grid to show the emptied entry.
                this.cleardept();
                view.updateView("entry");
            }

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        String opKey = ((AbstractOperate) e.getSource()).getOperateKey();
        //保存时,验证汇总组织不能在汇总范围里
        if ("save".equals(opKey)) {
            // An empty org is left to the save's mandatory-field check; its pk is a Long.
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            // With no org, orgId stays null and bdOrgId.equals(null) is false, so no range row can
            // match.
            Long orgId = org == null ? null : (Long) org.getPkValue();
            String name = org == null ? null : org.getString("name");

            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entryentity");
            // At the first range row whose bdorg equals the header org, a tip is shown, the save
            // is cancelled and the scan stops; rows without bdorg are skipped.
            for (DynamicObject row : entryList) {
                DynamicObject bdOrg = row.getDynamicObject("bdorg");
                if(bdOrg == null){
                    continue;
                }
                Long bdOrgId = (Long) bdOrg.getPkValue();
                if(bdOrgId.equals(orgId)){
                    String tipMsg = String.format(ResManager.loadKDString(
                            "汇总范围中不能选择汇总组织【%1$s】，请修改。",
                            "ReqPathSettingsPlugin_1",
                            "scm-pssc-formplugin",new Object[0]), name);
                    this.getView().showTipNotification(tipMsg);
                    e.setCancel(true);
                    break;
                }
            }
            //判断部门
            if(this.isInSumDep() == true){
                e.setCancel(true);
            }
            //验证物料或者物料分组是否重复
            DynamicObjectCollection entryMaterialList = bill.getDynamicObjectCollection("entry");
            // Rows of kind "A" are keyed on material id, and all other kinds on material-group id.
            // The first occurrence is kept, and repeats or empty values are marked for deletion.
            // Example: [A:m1, A:m1, B:empty, B:g1] marks indexes 1 and 2.
            Set<Long> materialIdSet = new HashSet<>(16);
            Set<Long> materialGroupIdSet = new HashSet<>(16);
            List<Integer> deleteIndexList = new ArrayList<>(16);
            for (int i = 0; i < entryMaterialList.size(); i++) {
                DynamicObject row = entryMaterialList.get(i);
                String kind = row.getString("kind");
                if("A".equals(kind)){
                    //物料
                    DynamicObject material = row.getDynamicObject("material");
                    if(material != null){
                        Long materialId = (Long) material.getPkValue();
                        boolean successAdd = materialIdSet.add(materialId);
                        if(!successAdd){
                            deleteIndexList.add(i);
                        }
                    }else {
                        deleteIndexList.add(i);
                    }
                }else{
                    //物料分组
                    DynamicObject materialGroup = row.getDynamicObject("materialgroup");
                    if(materialGroup != null){
                        Long materialGroupId = (Long) materialGroup.getPkValue();
                        boolean successAdd = materialGroupIdSet.add(materialGroupId);
                        if(!successAdd){
                            deleteIndexList.add(i);
                        }
                    }else {
                        deleteIndexList.add(i);
                    }
                }
            }
            if(deleteIndexList.size()>0){
                // 对删除的行索引进行一次倒排序，并且为空值的也一起删除
                deleteIndexList = deleteIndexList.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());
                for(Integer index : deleteIndexList){
                    entryMaterialList.remove((int)index);
                }
                this.getView().updateView("entry");
            }
        }
    }

    /**
     * 汇总部门是否存在汇总范围中
     */
    private boolean isInSumDep(){
        // Returns false when sumdept is empty or no range row's dept matches it. At the first
        // match it shows a tip naming the department and returns true.
        DynamicObject sumDept = (DynamicObject) this.getModel().getValue("sumdept");
        if(sumDept != null){
            Long deptId = (Long) sumDept.getPkValue();
            String name = sumDept.getString("name");

            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObjectCollection entryList = bill.getDynamicObjectCollection("entryentity");
            for (DynamicObject row : entryList) {
                DynamicObject dept = row.getDynamicObject("dept");
                if(dept == null){
                    continue;
                }
                Long rowDeptId = (Long) dept.getPkValue();
                if(deptId.equals(rowDeptId)){
                    String tipMsg = String.format(ResManager.loadKDString(
                            "汇总范围中不能选择汇总部门【%1$s】，请修改。",
                            "ReqPathSettingsPlugin_3",
                            "scm-pssc-formplugin",new Object[0]), name);
                    this.getView().showTipNotification(tipMsg);
                    return true;
                }
            }
        }
        return false;
    }

    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        switch (fieldKey) {
            // Department lookups, both in the range rows and for the summary department, are
            // limited to departments under the selected summary org.
            case "dept":
            case "sumdept":
                this.filterdept(event);
                break;
            //物料和物料分组必须先选择组织
            case "material":
            case "materialgroup":
                // A material or material group cannot be picked until a summary org is set;
                // without one the lookup is cancelled with a tip.
                DynamicObject orgObj = (DynamicObject) this.getModel().getValue("org");
                if(orgObj == null){
                    this.getView().showTipNotification(ResManager.loadKDString(
                            "请先选择汇总组织。",
                            "ReqPathSettingsPlugin_2",
                            "scm-pssc-formplugin",new Object[0]));
                    event.setCancel(true);
                }
            default:
                break;
        }
    }
    public void filterdept(BeforeF7SelectEvent e){
        // getLong on "org.id" yields 0 when no org is set, which is treated as missing.
        long org = this.getModel().getDataEntity(true).getLong("org.id");
        if(org == 0){
            this.getView().showTipNotification(ResManager.loadKDString(
                    "请先选择汇总组织。",
                    "ReqPathSettingsPlugin_2",
                    "scm-pssc-formplugin",new Object[0]));
            e.setCancel(true);
            return;
        }
        // Fetches the allowed department ids from OrgHelper.getAllToOrg for this org. A null
        // result cancels the lookup; otherwise the F7 list is restricted to those ids.
        List<Long> allDepartments = OrgHelper.getAllToOrg("15", "01", org, false);

        if(allDepartments == null){
            e.setCancel(true);
            return;
        }
        QFilter filter = new QFilter("id", "in", allDepartments);
        e.getCustomQFilters().add(filter);
    }
}
