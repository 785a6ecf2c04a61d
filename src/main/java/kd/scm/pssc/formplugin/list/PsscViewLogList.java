/*
 * Shows a task's operation log in a right-hand slide panel. Before binding, the view is told to
 * use the pssc_log form as its slide bill, with a fixed direction, offset and styling. The
 * logquery operation then checks for exactly one selected row and for existing pssc_handlelog
 * records before asking the client to show the slide bill for that id.
 */
package kd.scm.pssc.formplugin.list;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pssc.common.utils.ListSelectUtils;

/**
 * 查看操作记录列表插件
 * 
 *
 */
public class PsscViewLogList extends AbstractListPlugin {

	@Override
	public void beforeBindData(EventObject evt) {
		super.beforeBindData(evt);
		IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
		// The slide settings are sent before binding, ahead of any logquery action that opens the
		// panel.
		setSlideBill(proxy);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		AbstractOperate op = (AbstractOperate) args.getSource();
		String opKey = op.getOperateKey();
		switch (opKey) {
		case "logquery":
			IFormView view = this.getView();
			Set<Long> idSet = ListSelectUtils.getListSelectPrimaryKeys(view);
			// Exactly one selected row is needed; the parse below reads its id.
			if (idSet.size() != 1) {
				getView().showTipNotification(ResManager.loadKDString("请选择一条数据查看操作记录。", "PsscViewLogList_0",
						"scm-pssc-formplugin", new Object[0]));
				return;
			}
			// With one element in the set, the loop leaves billId as that id in string form.
			String billId = "";
			for (Long id : idSet) {
				billId = String.valueOf(id);
			}
			QFilter filter = new QFilter("billid", "=", Long.valueOf(billId));
			// Only the count of the fetched records is used here, to decide whether the panel
			// opens.
			DynamicObjectCollection cols = QueryServiceHelper.query("pssc_handlelog", "remark,detail,handledate",
					filter.toArray(), "handledate desc");
			if (cols.size() == 0) {
				getView().showTipNotification(ResManager.loadKDString("暂无操作记录。", "PsscViewLogList_1",
						"scm-pssc-formplugin", new Object[0]));
				return;
			}
			// 显示侧边栏
			IClientViewProxy proxy = view.getService(IClientViewProxy.class);
			Map<String, Object> actionParam = new HashMap<String, Object>(8);
			actionParam.put("formId", "pssc_log");
			Map<String, Object> params = new HashMap<>();
			// The id is passed as a string under pkId inside params.
			params.put("pkId", billId);
			actionParam.put("params", params);
			proxy.addAction("showSlideBill", actionParam);
			break;
		default:
			break;
		}
	}
	
	private void setSlideBill(IClientViewProxy proxy) {
		
		// 设置打开时的参数
		Map<String, Object> map = new HashMap<>(1);
		map.put("direction", "right");
		map.put("formId", "pssc_log");
		map.put("visualStyle", "newDesign");

		Map<String,Object> offset = new HashMap<>();
		// The top offset of 82 matches the 82px subtracted from the panel height below.
		offset.put("top", 82);
		map.put("offsetInAllDC", offset);

		Map<String,Object>style = new HashMap<>();
		style.put("borderRadius", "2px");
		style.put("boxShadow", "0px 9px 24px 6px rgb(0 0 0 / 10%)");
		style.put("height", "calc(100% - 82px)");

		map.put("style",style);

		proxy.addAction("setSlideBillFormId", map);
	}

}
