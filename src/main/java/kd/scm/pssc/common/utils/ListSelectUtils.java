package kd.scm.pssc.common.utils;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.form.IFormView;
import kd.bos.list.IListView;

/**
 * Reads what the user selected on a list.
 */
public class ListSelectUtils {

	/**
	 * The primary keys of the bills selected on the list view, each once, in selection order.
	 */
	public static Set<Long> getListSelectPrimaryKeys(IFormView view) {
		Set<Long> ids = new LinkedHashSet<>();
		// Throws unless the view is a list view; keys go through String, so Long and String keys
		// both parse.
		for (Object pk : ((IListView) view).getSelectedRows().getPrimaryKeyValues()) {
			ids.add(Long.valueOf(String.valueOf(pk)));
		}
		return ids;
	}
}
