/*
 * Logs confirming how a task is carried out, with a detail built from the dialog row alone: the
 * purchase method followed by the reason.
 */
package kd.scm.pssc.common.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 确认执行方式日志
 */
public class PsscTargetLog implements PsscHandleLogService {

	@Override
	public String getAction() {
		return ResManager.loadKDString("确认执行方式", "PsscTargetLog_0", "scm-pssc-common");
	}

	/**
	 * The confirmed purchase method, then the reason.
	 */
	@Override
	public String getDetail(DynamicObject task, DynamicObject row) {
		return ResManager.loadKDString("执行方式：%1$s；", "PsscTargetLog_1", "scm-pssc-common",
				row.getString("purmethod")) + PsscHandleLogService.reason(row);
	}
}
