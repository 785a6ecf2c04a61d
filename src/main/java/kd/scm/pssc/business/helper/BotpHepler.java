package kd.scm.pssc.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 单据转换结果处理
 */
public class BotpHepler {

	/**
	 * Tells the user the numbers of the bills the successful pushes saved, and shows the report of each failed one.
	 */
	public static void dealResult(List<ConvertOperationResult> successResults, List<ConvertOperationResult> failResults,
			PushArgs args, IFormView view) {
		List<String> billNos = new ArrayList<>();
		for (ConvertOperationResult result : successResults) {
			for (DynamicObject bill : BusinessDataServiceHelper.load(result.getTargetBillIds().toArray(),
					EntityMetadataCache.getDataEntityType(args.getTargetEntityNumber()))) {
				billNos.add(bill.getString("billno"));
			}
		}
		if (!billNos.isEmpty()) {
			view.showSuccessNotification(String.format(ResManager.loadKDString("已生成单据：%1$s", "BotpHepler_0",
					"scm-pssc-business"), String.join("、", billNos)));
		}
		for (ConvertOperationResult result : failResults) {
			Push.showReport(view, args, result);
		}
	}
}
