package kd.scm.pssc.common.utils;

import java.util.Map;

import kd.bos.bill.BillOperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.scm.common.util.OpenFormUtil;

/**
 * 打开单据页面
 */
public class OpenFormUtils {

	/**
	 * Shows the bill with this key over the view, through the common module's form helper.
	 */
	public static void openBillPage(IFormView view, String formId, Object pkId, BillOperationStatus status,
			ShowType showType, Map<String, Object> params, CloseCallBack closeCallBack) {
		// Nothing is checked here; every argument goes on unchanged.
		OpenFormUtil.openBillPage(view, formId, pkId, status, showType, params, closeCallBack);
	}
}
