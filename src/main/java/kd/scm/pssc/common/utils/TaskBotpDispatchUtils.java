package kd.scm.pssc.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.IFormView;
import kd.bos.form.operate.botp.Push;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

/**
 * 采购任务下推：寻源需求、寻源项目、采购订单
 */
public class TaskBotpDispatchUtils {

	/** 操作 → 下推目标单据 */
	private static final Map<String, String> TARGETS = new HashMap<>(4);

	static {
		TARGETS.put("pushsrcdemand", "src_demand");
		TARGETS.put("pushsrcproject", "src_project");
		TARGETS.put("pushorder", "pm_purorderbill");
	}

	/**
	 * Pushes the tasks to the bill the operation names, by the default rule between the two, without saving: the
	 * targets open for the user to save, or the conversion report shows when nothing was made.
	 */
	public static void doPush(IFormView view, Object[] taskIds, String operateKey) {
		// An unknown operation key pushes nothing and shows nothing.
		String target = TARGETS.get(operateKey);
		if (target == null) {
			return;
		}
		PushArgs args = new PushArgs();
		args.setSourceEntityNumber("pssc_mytask");
		args.setTargetEntityNumber(target);
		args.setHasRight(false);
		// The targets are not saved, so they stay in cache pages until the user saves them.
		args.setAutoSave(false);
		args.setBuildConvReport(true);
		// Each id becomes a selected row identified by its primary key only.
		List<ListSelectedRow> rows = new ArrayList<>(taskIds.length);
		for (Object taskId : taskIds) {
			ListSelectedRow row = new ListSelectedRow();
			row.setPrimaryKeyValue(taskId);
			rows.add(row);
		}
		args.setSelectedRows(rows);
		ConvertOperationResult result = ConvertServiceHelper.push(args);
		// Unsaved targets are counted through their cache pages and saved ones through their bill
		// ids, so either kind counts as made.
		if (!result.isSuccess() || result.getCachePageIds().size() + result.getTargetBillIds().size() == 0) {
			Push.showReport(view, args, result);
		} else {
			Push.showTargetBill(view, args, result, false);
		}
	}
}
