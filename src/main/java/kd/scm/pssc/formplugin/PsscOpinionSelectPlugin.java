/*
 * Makes the opinion field open the opinion picker as a modal page and copies the picked text back.
 * A click passes the current entry row index and this page's entity id to the picker. On close,
 * the callback tagged opinionclose writes the returned content into the opinion field of the row
 * index the picker sends back.
 */
package kd.scm.pssc.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.scm.common.util.OpenFormUtil;

/**
 * 意见选择插件
 *
 */
public final class PsscOpinionSelectPlugin extends AbstractFormPlugin {
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		TextEdit opinion = this.getView().getControl("opinion");
		// Without this listener, clicks on the opinion field would never reach click.
		opinion.addClickListener(this);
	}

	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		switch (key) {
		case "opinion":
			// The row is captured when the dialog opens and travels through it, so the text lands
			// on that row even if the current row changes meanwhile.
			int currentRowIndex = this.getModel().getEntryCurrentRowIndex("entryentity");
			Map<String, Object> paramMap = new HashMap<>(1);
			paramMap.put("index", currentRowIndex);
			paramMap.put("entityId", this.getView().getEntityId());
			OpenFormUtil.openDynamicPage(this.getView(), "pssc_opinion_select", ShowType.Modal, paramMap,
					new CloseCallBack(this, "opinionclose"));
			break;

		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		super.closedCallBack(closedCallBackEvent);
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case "opinionclose":
			Map<String, Object> returnData = (HashMap<String, Object>) closedCallBackEvent.getReturnData();
			// No return data means the dialog closed without a confirmed selection, and the field
			// is left unchanged.
			if (returnData == null) {
				return;
			}
			String content = (String) returnData.get("content");
			String index = (String) returnData.get("index");
			// The index comes back as a string from the picker's page cache, hence parseInt.
			this.getModel().setValue("opinion", content, Integer.parseInt(index));
			break;
		}

	}
}
