/*
 * Backs an opinion picker dialog. On open it lists enabled opinions from the groups chosen by the
 * calling page's entity id. On confirm it returns the first selected row's content together with
 * the row index the caller passed in. The index is kept in the page cache between the open and
 * confirm requests.
 */
package kd.scm.pssc.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 意见列表页面插件
 *
 */
public class PsscOpinionPlugin extends AbstractFormPlugin {
	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		int index = formShowParameter.getCustomParam("index");
		String entityId = formShowParameter.getCustomParam("entityId");
		// The caller's row index is cached as a string and returned unchanged on confirm, so the
		// caller knows which row to fill.
		this.getPageCache().put("index", String.valueOf(index));
		this.fillEntryData(entityId);
	}

	public void fillEntryData(String entityId) {
		TableValueSetter vs = new TableValueSetter();
		QFilter filter = buildFilter(entityId);
		// No order is given, so rows follow the query's own result order.
		DynamicObjectCollection opinions = QueryServiceHelper.query("pssc_opinion", "number,name", filter.toArray(),
				null);
		// Result row i fills grid row i. The opinion name is shown as content.
		for (int i = 0; i < opinions.size(); i++) {
			vs.set("number", opinions.get(i).get("number"), i);
			vs.set("content", opinions.get(i).get("name"), i);
		}
		AbstractFormDataModel model = (AbstractFormDataModel) this.getModel();
		model.batchCreateNewEntryRow("entryentity", vs);
	}

	/**
	 * The group list always includes one shared group. Allocate adds a second group, and suspend
	 * and unsuspend both add the same third group. Any other entity id gets only the shared group.
	 */
	private QFilter buildFilter(String entityId) {
		ArrayList<Long> groupids = new ArrayList<>();
		groupids.add(1672607338785482752L);
		switch (entityId) {
		case "pssc_reqpool_allocate":
			groupids.add(1672608296017803264L);
			break;
		case "pssc_reqpool_suspend":
		case "pssc_reqpool_unsuspend":
			groupids.add(1672608593612187648L);
			break;
		}
		QFilter statusFilter = new QFilter("enable", "=", true);
		// Only enabled opinions from the listed groups are shown.
		return statusFilter.and(new QFilter("group", "in", groupids));
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		if ("confirm".equals(formOperate.getOperateKey())) {
			this.setReturnDataToParent();
		}
	}

	private void setReturnDataToParent() {
		HashMap<String, Object> returnData = new HashMap<>();
		EntryGrid entryentity = this.getControl("entryentity");
		int[] selectRows = entryentity.getSelectRows();
		DynamicObjectCollection entrydata = this.getModel().getEntryEntity("entryentity");
		// With no selection or an empty grid, nothing is returned to the parent.
		if (selectRows.length == 0) {
			return;
		}
		if (entrydata.size() == 0) {
			return;
		}
		// Only the first selected row is used when several are selected.
		DynamicObject dynamicObject = entrydata.get(selectRows[0]);
		String content = dynamicObject.getString("content");
		returnData.put("content", content);
		returnData.put("index", this.getPageCache().get("index"));
		this.getView().returnDataToParent(returnData);
	}
}
