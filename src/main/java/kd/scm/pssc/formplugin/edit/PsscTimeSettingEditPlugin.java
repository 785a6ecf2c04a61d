/*
 * Drives a time-setting edit form. New records default their bill form to "pm_requirapplybill".
 * The bill type and control org pickers stay blocked until a bill form is chosen. Both pickers
 * share one handler that branches on the field name and adds list filters: bill types are filtered
 * to the chosen form, and orgs already used in the entry rows are excluded.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class PsscTimeSettingEditPlugin extends AbstractFormPlugin implements IConfirmCallBack, BeforeF7SelectListener {
    /**
     * 注册监听事件
     */
    @Override
    public void registerListener(EventObject e){
        // Both basedata fields route to the same beforeF7Select handler, which tells them apart by
        // property name.
        BasedataEdit billtype = getView().getControl("billtype");
        billtype.addBeforeF7SelectListener(this::beforeF7Select);
        BasedataEdit controlorgid = getView().getControl("controlorgid");
        controlorgid.addBeforeF7SelectListener(this::beforeF7Select);
    }
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    /**
     * 新增编辑界面的时候触发
     */
    @Override
    public void afterCreateNewData(EventObject e){
        OperationStatus status = this.getView().getFormShowParameter().getStatus();
        // The OperationStatus values are compared, so the default is applied only when the form
        // opens in add-new mode and not when editing or viewing.
        if (status != null && status.getValue() == OperationStatus.ADDNEW.getValue()){
            getView().getModel().setValue("billformid", "pm_requirapplybill");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ListFilterParameter filterParameter = null;
        switch (name){
            case "billtype":
                // If no bill form is set, mustSelectFormId cancels the picker and shows an error,
                // and no filter is added.
                if (mustSelectFormId(e)){
                    filterParameter = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter();
                    // Limits bill types to those whose billformid equals the form's current
                    // billformid_id value.
                    filterParameter.getQFilters().add(new QFilter("billformid", "=",
                            getModel().getValue("billformid_id")));
                }
                break;
            case "controlorgid":
                if (mustSelectFormId(e)){
                    filterParameter = ((ListShowParameter) e.getFormShowParameter()).getListFilterParameter();
                    DynamicObjectCollection entryentity = getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                    // Collects the control org of every entry row, including the row being edited,
                    // and excludes them from the picker so an org cannot be picked twice.
                    Set<Long> ids = new HashSet<>(entryentity.size());
                    for (DynamicObject row : entryentity) {
                        ids.add(row.getLong("controlorgid_id"));
                    }
                    // With no rows, no "not in" filter is added and the picker lists all orgs.
                    if (ids.size() > 0){
                        filterParameter.getQFilters().add(new QFilter("id",  "not in", ids));
                    }
                }
                break;
            default:
        }
    }

    /**
     * Returns true when billformid has a value. Otherwise it shows an error, cancels the event and
     * returns false.
     */
    private boolean mustSelectFormId(BeforeF7SelectEvent e) {
        Object billformid = this.getModel().getValue("billformid");
        if (billformid == null) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择单据。",
                    "PsscTimeSettingEditPlugin_0", "scm-pssc-formplugin",new Object[0]));
            e.setCancel(true);
            return false;
        }
        return true;
    }
}
