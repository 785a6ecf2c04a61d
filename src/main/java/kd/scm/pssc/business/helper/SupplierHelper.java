package kd.scm.pssc.business.helper;

import kd.bos.orm.query.QFilter;

/**
 * 供应商过滤
 */
public class SupplierHelper {

	/**
	 * The suppliers one may buy from: enabled and audited.
	 */
	public static QFilter getPurchaseFilter() {
		// Status C is audited; both conditions must hold.
		return new QFilter("enable", "=", true).and(new QFilter("status", "=", "C"));
	}
}
