/*
 * Backs a dialog for choosing a replacement material on a requirement-apply line. The opener
 * supplies orgId, billTypeId, bizTypeId, lineTypeId and formId as custom parameters. The org is
 * preset from those parameters, and the material picker is narrowed by filters that MaterialHelper
 * builds from the type ids. Picking a material copies its name into materialname. Submit needs a
 * permission on pm_requirapplybill; after a submit, the opener's parameters are returned to the
 * parent with the chosen material id added.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.pssc.business.helper.MaterialHelper;

public class PsscReqApplyReplaceEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Without this listener, beforeF7Select below would not be called when the material picker
        // opens.
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Object orgId = this.getView().getFormShowParameter().getCustomParams().get("orgId");
        // orgId is read from the opener's custom parameters and becomes null when absent.
        // updateView redraws the org control so the new value shows.
        this.getModel().setValue("org_id", orgId);
        this.getView().updateView("org");
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        final IDataEntityProperty property = e.getProperty();
        final String name = property.getName();
        if ("material".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // These values are cast to Long, so the opener must pass them as Long values or leave
            // them out.
            Long billTypeId = (Long) customParams.get("billTypeId");
            Long bizTypeId = (Long) customParams.get("bizTypeId");
            Long lineTypeId = (Long) customParams.get("lineTypeId");
            String formId = (String) customParams.get("formId");
            List<QFilter> masterMaterialQFilter = MaterialHelper.getQFilterByLineType(billTypeId, bizTypeId, lineTypeId,
                    formId, false);
            // A null result leaves the picker without extra filters; otherwise the line-type
            // filters are appended to any filters already present.
            if (masterMaterialQFilter != null) {
                showParameter.getListFilterParameter().getQFilters().addAll(masterMaterialQFilter);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        final IDataEntityProperty property = e.getProperty();
        final String name = property.getName();
        if (StringUtils.equals("material", name)) {
            final ChangeData[] changeSet = e.getChangeSet();
            // Each change in the set rewrites materialname. A chosen material gives the string
            // form of its localized name, or null if it has none. A cleared material clears the
            // name.
            for (final ChangeData changeData : changeSet) {
                final Object newValue = changeData.getNewValue();
                if (newValue instanceof DynamicObject) {
                    this.getModel().setValue("materialname",
                            ((DynamicObject) newValue).getLocaleString("name") != null
                                    ? ((DynamicObject) newValue).getLocaleString("name").toString()
                                    : null);
                }else {
                    this.getModel().setValue("materialname",null);
                }
            }

        }
    }


    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        // Only submit is guarded; a failed check shows the error and cancels the submit.
        if (StringUtils.equals(operate,"submit")) {
            if (!checkHasPermission()) {
                showWithoutPermMessage();
                args.setCancel(true);
            }
        }
    }

    /**
     * Protected, like checkHasPermission, so a subclass can replace the message and the check
     * together.
     */
    protected void showWithoutPermMessage(){
        this.getView().showErrorNotification(ResManager.loadKDString("无“物料替换”权限，请联系管理员。","PsscReqApplyReplaceEditPlugin_0","scm-pssc-formplugin", new Object[0]));
    }

    protected boolean checkHasPermission(){
        // Checks the current user against the pm_requirapplybill entity of the pssc app for the
        // given permission item.
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(), AppMetadataCache.getAppInfo("pssc").getId(), "pm_requirapplybill", "3GRW2BGU3X4X");
    }



    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        // After submit, the opener's own custom parameter map is sent back with the chosen
        // material_id added under "material". The parent therefore gets its original keys plus the
        // replacement.
        if (StringUtils.equals("submit",operateKey)) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            customParams.put("material",this.getModel().getDataEntity(true).getLong("material_id"));
            this.getView().returnDataToParent(customParams);
        }
    }

}
