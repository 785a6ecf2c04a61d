package kd.scm.pssc.common.helper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购员与物料的关系
 */
public class MaterialOperatorHelper {

	/** 采购员可采购的物料 */
	private static final String OPER_MATER = "OPER_MATER";

	/**
	 * The data the user's valid purchase operators may buy: for "OPER_MATER", the materials whose purchase info
	 * (bd_materialpurchaseinfo) names one of them as purchaser. Empty for any other kind.
	 */
	public static Set<Long> getPurchasableDataInfoByOperator(long userId, String kind) {
		Set<Long> ids = new LinkedHashSet<>();
		// Any other kind returns the empty set without querying.
		if (!OPER_MATER.equals(kind)) {
			return ids;
		}
		Set<Long> operators = new LinkedHashSet<>();
		// Only this user's operator records that are not marked invalid count.
		QFilter mine = new QFilter("operatorid", "=", userId).and(new QFilter("invalid", "=", false));
		for (DynamicObject operator : QueryServiceHelper.query("bd_operator", "id", mine.toArray())) {
			operators.add(operator.getLong("id"));
		}
		for (DynamicObject info : QueryServiceHelper.query("bd_materialpurchaseinfo", "masterid",
				new QFilter("purchaser", "in", operators).toArray())) {
			// Each material appears once, in the order the query returns them.
			ids.add(info.getLong("masterid"));
		}
		return ids;
	}
}
