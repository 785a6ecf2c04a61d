package kd.scm.pssc.business.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

/**
 * 商城选购
 */
public class PsscMalHelper {

	/** 商城选购页面 */
	private static final String MAL_PURCHASE = "pssc_malpurchase";

	/**
	 * The mall purchase page for the application entries the operation carries in its selectedRows variable
	 * ({application id: [entry ids]}), in a new tab; null when the operation carries none.
	 */
	public static FormShowParameter getMalPurchaseShowParameter(AfterDoOperationEventArgs args) {
		// Only form operations carry an OperateOption; other sources give null.
		if (!(args.getSource() instanceof FormOperate)) {
			return null;
		}
		OperateOption option = ((FormOperate) args.getSource()).getOption();
		// Without selectedRows there is nothing to buy, so no page opens.
		if (!option.containsVariable("selectedRows")) {
			return null;
		}
		FormShowParameter parameter = new FormShowParameter();
		parameter.setFormId(MAL_PURCHASE);
		// The variable is passed on unchanged as the page's custom param.
		parameter.setCustomParam("selectedRows", option.getVariableValue("selectedRows"));
		parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		return parameter;
	}
}
