package kd.scm.pssc.formplugin.edit;

import java.util.EventObject;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PsscPlanReminderEdit extends AbstractBasePlugIn {
	
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		Map<String, Object> dataMap = e.getSourceData();
		if (dataMap == null) {
			return;
		}
		@SuppressWarnings("unchecked")
		Map<String, String> createOrg = (Map<String, String>) dataMap.get("createorg");
		if (createOrg == null) {
			return;
		}
		// The organisation is looked up by number; if none is found the name starts with an empty
		// org name.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("bos_org", "name",
				new QFilter[] { new QFilter("number", "=", createOrg.get("number")) });
		String orgName = "";
		if(dynamicObject != null && dynamicObject.get("name") != null) {
			orgName = (String)dynamicObject.get("name");
		}
		// The record name is built from the organisation name plus a fixed suffix.
		dataMap.put("name", String.format(ResManager.loadKDString("%1$s计划提醒设置", "PsscPlanReminderEdit_1", "scm-pssc-formplugin"),
				orgName));
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		 FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		 Object createorg = formShowParameter.getCustomParam("createorg");
		 // A creating organisation passed by the caller overrides the default on the new record.
		 if(createorg != null) {
			 this.getView().getModel().setValue("createorg", createorg);
		 }
	}

}
