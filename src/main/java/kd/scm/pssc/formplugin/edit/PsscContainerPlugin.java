package kd.scm.pssc.formplugin.edit;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;

public class PsscContainerPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		// 获取当前表单model
		DynamicObject entity = this.getModel().getDataEntity();
		// 获取参数
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		
		// Custom parameters take priority; when one is absent the value falls back to the current
		// record's source fields.
		String billID = formShowParameter.getCustomParam("billID");
		String billEntryID = formShowParameter.getCustomParam("billEntryID");
		String billtype = formShowParameter.getCustomParam("billtype");

		billID = null == billID ? entity.getString("srcbillid") : billID;
		billEntryID = null == billEntryID ? entity.getString("srcentryid") : billEntryID;
		// Without a passed bill type the purchase apply bill form is opened.
		billtype = null == billtype ? "pm_purapplybill" : billtype;

		BillShowParameter parameter = new BillShowParameter();
		parameter.setPkId(billID);
		parameter.setFormId(billtype);
		// The bill opens inside the billcontainer control of this form, read-only and with rights
		// already granted.
		parameter.getOpenStyle().setTargetKey("billcontainer");
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		// 传递分录id
		parameter.setCustomParam("entryid", billEntryID);
		parameter.setStatus(OperationStatus.VIEW);
		parameter.setHasRight(true);
		// 添加交互插件
		parameter.addCustPlugin("kd.scmc.pm.formplugin.botp.PsscShowPurapplyPlugin");
		// 加载页面
		this.getView().showForm(parameter);

	}

}
