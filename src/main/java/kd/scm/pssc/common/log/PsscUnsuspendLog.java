/*
 * Logs lifting a suspension, with a detail drawn from both the task and the dialog row.
 */
package kd.scm.pssc.common.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 取消暂挂日志
 */
public class PsscUnsuspendLog implements PsscHandleLogService {

	@Override
	public String getAction() {
		return ResManager.loadKDString("取消暂挂", "PsscUnsuspendLog_0", "scm-pssc-common");
	}

	/**
	 * The status the task went back to, then the reason.
	 */
	@Override
	public String getDetail(DynamicObject task, DynamicObject row) {
		// The status comes from the task as passed, so the log shows whatever handlestatus the
		// task holds at the time of the call.
		return ResManager.loadKDString("恢复状态：%1$s；", "PsscUnsuspendLog_1", "scm-pssc-common",
				task.getString("handlestatus")) + PsscHandleLogService.reason(row);
	}
}
