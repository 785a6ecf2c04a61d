/*
 * Fills the entry grid with handling-log records when the "afterShowSlideBill" custom event
 * arrives. The bill id comes from the pkId inside the event's JSON "params" object, and rows are
 * listed newest handledate first.
 */
package kd.scm.pssc.formplugin;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * desc: Form plugin class
 */
public class PsscLogPlugin extends AbstractFormPlugin {

	/**
	 * 绑定数据前事件
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
	}

	/**
	 * 绑定数据后事件
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
	}

	/**
	 * 自定义事件
	 */
	public void customEvent(CustomEventArgs e) {
		String evtParams = e.getEventArgs();
		if (null != evtParams && "afterShowSlideBill".equals(e.getKey())) {
			// A missing "params" object is not checked for here, so pkId is read straight from it.
			Map<String, Object> evtParamsMap = (Map<String, Object>) SerializationUtils.fromJsonString(evtParams, Map.class);
			Map<String, Object> params = (Map<String, Object>) evtParamsMap.get("params");
			Object pkId = params.get("pkId");
			if (null == pkId) {
				return;
			}
			// pkId is turned into a Long through its string form, so both numeric and
			// numeric-string values parse.
			QFilter filter = new QFilter("billid", QCP.equals, Long.valueOf(String.valueOf(pkId)));
			DynamicObjectCollection cols = QueryServiceHelper.query("pssc_handlelog",
					"remark,detail,handledate", filter.toArray(),
					"handledate desc");
			String entryKey = "entryentity";
			AbstractFormDataModel model = (AbstractFormDataModel) this.getView().getModel();
			// The grid is cleared before the empty check, so a bill without logs shows an empty
			// grid rather than the previous bill's rows.
			model.deleteEntryData(entryKey);
			if (cols.size() == 0) {
				return;
			}
			// Values are staged per row index in query order, and batchCreateNewEntryRow then
			// creates every row in one call.
			TableValueSetter ts = new TableValueSetter();
			int i = 0;
			for (DynamicObject col : cols) {
				ts.set("remark", col.get("remark"), i);
				ts.set("handledate", col.get("handledate"), i);
				ts.set("detail", col.get("detail"), i);
				i++;
			}
			model.batchCreateNewEntryRow(entryKey, ts);
		}
	}
}
