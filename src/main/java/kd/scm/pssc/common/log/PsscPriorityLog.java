package kd.scm.pssc.common.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 调优先级日志
 */
public class PsscPriorityLog implements PsscHandleLogService {

	@Override
	public String getAction() {
		return ResManager.loadKDString("调整优先级", "PsscPriorityLog_0", "scm-pssc-common");
	}

	/**
	 * The task's priority before the change and the dialog's new one, then the reason.
	 */
	@Override
	public String getDetail(DynamicObject task, DynamicObject row) {
		// The task must still hold its old priority here, so build the detail before the row's
		// priority is copied onto it.
		return ResManager.loadKDString("优先级：%1$s → %2$s；", "PsscPriorityLog_1", "scm-pssc-common",
				task.getString("priority"), row.getString("priority")) + PsscHandleLogService.reason(row);
	}
}
