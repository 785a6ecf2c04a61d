package kd.scm.pssc.business.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;

/**
 * 采购申请单
 */
public class PurApplyBillHelper {

	/**
	 * Fills the defaults of new purchase applications in place and returns the same list: a bill without a status is
	 * a saved draft (A), without a date it is dated now, without an applicant it is the current user's, and without
	 * a department it takes the applicant's main org.
	 */
	public static List<DynamicObject> batchSetPurApplyDefValue(List<DynamicObject> bills) {
		for (DynamicObject bill : bills) {
			// Each default fills only when the field is empty, so values already set are kept.
			if (bill.get("billstatus") == null) {
				bill.set("billstatus", "A");
			}
			if (bill.get("biztime") == null) {
				bill.set("biztime", TimeServiceHelper.now());
			}
			if (bill.get("bizuser") == null) {
				// The applicant default comes before the department default, because the
				// department is read from the applicant.
				bill.set("bizuser_id", UserServiceHelper.getCurrentUserId());
			}
			if (bill.get("dept") == null) {
				bill.set("dept_id", UserServiceHelper.getUserMainOrgId(bill.getLong("bizuser")));
			}
		}
		return bills;
	}
}
