package kd.scm.pssc.common.utils;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 多选基础资料字段的赋值
 */
public class MultiBasedataUtils {

	/**
	 * The multi-basedata field of the bill holds exactly the rows with these ids afterwards.
	 */
	public static void setMultiBasedataForBillObj(DynamicObject bill, Set<Long> ids, String field) {
		DynamicObjectCollection rows = bill.getDynamicObjectCollection(field);
		// Cleared first, so old ids don't remain; an empty set leaves the field empty.
		rows.clear();
		for (Long id : ids) {
			rows.addNew().set("fbasedataid_id", id);
		}
	}
}
