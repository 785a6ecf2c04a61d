/*
 * After the form binds its data, selects and focuses the first application entry row whose id
 * equals the opener's entryid parameter; with no match nothing is selected.
 */
package kd.scmc.pm.formplugin.botp;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 采购任务中嵌入显示采购申请单时的交互插件：选中任务对应的申请分录
 */
public class PsscShowPurapplyPlugin extends AbstractFormPlugin {

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		Object entryId = getView().getFormShowParameter().getCustomParam("entryid");
		DynamicObjectCollection entries = getModel().getEntryEntity("billentry");
		for (int row = 0; row < entries.size(); row++) {
			// Both sides go through String.valueOf, so a numeric key matches an entryid passed
			// either as text or as a number.
			if (String.valueOf(entries.get(row).getPkValue()).equals(String.valueOf(entryId))) {
				EntryGrid grid = getControl("billentry");
				grid.selectRows(new int[] {row}, row);
				return;
			}
		}
	}
}
