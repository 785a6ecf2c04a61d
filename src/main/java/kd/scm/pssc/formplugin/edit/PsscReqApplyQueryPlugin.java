/*
 * Adds a reject ("return") action to the requirement-apply list shown in the billlistap control.
 * On return, the selected rows are split into header ids and entry ids, and any selected line
 * whose unionsumqty is above zero blocks the action with one error per bill. Otherwise the plugin
 * opens the pssc_regsum_return dialog modally and hands it the entry ids. When that dialog closes,
 * closedCallBack matches the returnAction id and reloads the list.
 */
package kd.scm.pssc.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.GroupbyDataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PsscReqApplyQueryPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		String operateKey = event.getOperateKey();
		IFormView view = this.getView();
		BillList billList = this.getControl("billlistap");
		// Only the "return" key is handled; every other operation passes through untouched.
		switch (operateKey) {
			case "return":
				ListSelectedRowCollection selectedRow = billList.getSelectedRows();
				if (selectedRow.size() <= 0) {
					view.showTipNotification(ResManager.loadKDString("请选择需要进行驳回的数据行。", "PsscReqApplyQueryPlugin_0", "scm-pssc-formplugin", new Object[0]));
					return;
				}

				// Entry ids are passed to the dialog and used in the query, while header ids only
				// narrow the query. A selected row without an entry key adds a header id but no
				// entry id, and the quantity check below runs only if at least one entry id was
				// collected.
				List<Long> entryPrimaryIdList = new ArrayList<>(
						selectedRow.size());
				Set<Long> primaryKeyIds = new HashSet<Long>(
						selectedRow.size());
				for (ListSelectedRow listSelectedRow : selectedRow) {
					Long entryPrimaryId = (Long) listSelectedRow.getEntryPrimaryKeyValue();
					primaryKeyIds.add((Long) listSelectedRow.getPrimaryKeyValue());
					if (entryPrimaryId != null) {
						entryPrimaryIdList.add(entryPrimaryId);
					}
				}

				if (entryPrimaryIdList.size() > 0 && primaryKeyIds.size() > 0) {

					QFilter qFilter = new QFilter("id", "in", primaryKeyIds);
					qFilter.and("billentry.id", "in", entryPrimaryIdList);
					// A line blocks the return when its unionsumqty is above zero; a line at
					// exactly 0 is not matched.
					qFilter.and("billentry.unionsumqty", ">", BigDecimal.ZERO);

					try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
						"pm_requirapplybill",
							"billno,billentry.unionsumqty",
						new QFilter[] { qFilter }, null)) {

						StringBuilder error = new StringBuilder();
						// Grouping by billno gives one row per bill, so a bill with three blocking
						// lines produces one message. If lines from two bills block, two lines of
						// text are shown and the dialog is not opened.
						GroupbyDataSet groupbyDataSet = dataSet.groupBy(new String[] { "billno" });
						DataSet finish = groupbyDataSet.finish();
						for (Row row : finish) {
							error.append(String.format(
									ResManager.loadKDString("单据:%1$s存在分录行关联汇总数量大于0，不允许驳回。", "PsscReqApplyQueryPlugin_1", "scm-pssc-formplugin", new Object[0]),
									row.getString("billno")
									))
									.append(System.lineSeparator());
						}
						if (error.length() > 0) {
							this.getView().showErrorNotification(error.toString());
							return;
						}

					}
				}
				// Reached when no blocking line was found or no entry ids were collected.
				showReturnView(entryPrimaryIdList);
				break;
		}
	}

	private void showReturnView(List<Long> entryPrimaryIdList) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("pssc_regsum_return");
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		// The dialog reads this list under the same key, both to build its grid and to validate
		// the return.
		showParameter.setCustomParam("selectentryline", entryPrimaryIdList);

		Object billTypeForm = this.getView().getFormShowParameter().getCustomParam("billTypeForm");
		// The caption is set only when the opening view carries no billTypeForm parameter;
		// otherwise the dialog keeps its own caption.
		if (billTypeForm == null) {
			showParameter.setCaption(ResManager.loadKDString("需求申请驳回", "PsscReqApplyQueryPlugin_2", "scm-pssc-formplugin", new Object[0]));
		}
		// The action id must match the one tested in closedCallBack, or the list is not refreshed.
		showParameter.setCloseCallBack(new CloseCallBack(this, "returnAction"));
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		final String actionId = closedCallBackEvent.getActionId();
		// Refreshing reloads lines whose state the dialog may have saved. Clearing the selection
		// keeps ids of stale rows from being reused on the next return.
		if (actionId.equals("returnAction")) {
			BillList billList = this.getControl("billlistap");
			billList.refresh();
			billList.clearSelection();
		}
	}

}
