/*
 * Replaces the default task-number hyperlink on the approval list with a two-step lookup. The
 * clicked entry row's id finds the source task id on the approval entry, and that id loads the
 * pssc_mytask record. The task then opens in view mode in a new main tab, with its own source bill
 * details passed as parameters.
 */
package kd.scm.pssc.formplugin.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pssc.common.utils.OpenFormUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 任务审核列表查询
 * 
 *
 */
public class PsscTaskApproveList extends AbstractListPlugin {

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);
	}

	@SuppressWarnings({ "rawtypes" })
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		String fieldName = args.getHyperLinkClickEvent().getFieldName();
		if(StringUtils.equals("tasknumber", fieldName)) {
			// Cancelling first stops the platform's default link handling, so the lookups below
			// decide what opens.
			args.setCancel(true);
			BillList list = this.getControl("billlistap");   
			Object entryPrimaryKeyValue = list.getCurrentSelectedRowInfo().getEntryPrimaryKeyValue(); 
			QFilter idfilter = new QFilter("entryentity.id", "=", entryPrimaryKeyValue);
			DynamicObject approve = QueryServiceHelper.queryOne("pssc_task_approve", "entryentity.srcbillid srcbillid", idfilter.toArray());
			// When no approval entry matches the selected entry key, the method returns without a
			// tip.
			if(null == approve) return;
			String taskBillid = approve.getString("srcbillid");
			// srcbillid is read as a string and parsed to a long id here.
			QFilter taskidfilter = new QFilter("id", "=", Long.parseLong(taskBillid));
			DynamicObject task = QueryServiceHelper.queryOne("pssc_mytask", "id, srcbillid, srcentryid, srcbilltype", taskidfilter.toArray());
			if (task == null) {
				this.getView().showTipNotification(ResManager.loadKDString("采购任务不存在", "PsscTaskApproveList_0",  "scm-sou-formplugin", new Object[0]));
				args.setCancel(true);
				return;
			}
			// The opened task form receives its source bill id, entry id and bill type under
			// billID, billEntryID and billtype.
			Map<String, Object> paramMap = new HashMap<String, Object>(8);
			paramMap.put("billID", task.getString("srcbillid"));
			paramMap.put("billEntryID", task.getString("srcentryid"));
			paramMap.put("billtype", task.getString("srcbilltype"));
			OpenFormUtils.openBillPage(this.getView(), "pssc_mytask", task.getLong("id"), BillOperationStatus.VIEW, ShowType.MainNewTabPage, paramMap, null);
		}
	}

}
