package kd.scm.pssc.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;

/**
 * 物料过滤
 */
public class MaterialHelper {

	/**
	 * The materials a row of the line type may take: those with the line type's service attribute. Null when the
	 * line type is unknown or has none, which leaves the materials unfiltered.
	 */
	public static List<QFilter> getQFilterByLineType(Long billTypeId, Long bizTypeId, Long lineTypeId, String formId,
			boolean master) {
		// Null or 0 means the row has no line type, so no filter applies.
		if (lineTypeId == null || lineTypeId == 0L) {
			return null;
		}
		DynamicObject lineType = BusinessDataServiceHelper.loadSingleFromCache(lineTypeId, "bd_linetype");
		// A line type without a service attribute leaves materials unfiltered.
		if (lineType.get("serviceattribute") == null) {
			return null;
		}
		List<QFilter> filters = new ArrayList<>();
		// Materials must carry the same service attribute id as the line type.
		filters.add(new QFilter("serviceattribute", "=", lineType.getLong("serviceattribute.id")));
		return filters;
	}
}
