/*
 * Logs a return for reallocation under its own action name, with the dialog row's opinion as the
 * only detail; the task goes unused.
 */
package kd.scm.pssc.common.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 退回重分配日志
 */
public class PsscReBackLog implements PsscHandleLogService {

	@Override
	public String getAction() {
		return ResManager.loadKDString("退回重分配", "PsscReBackLog_0", "scm-pssc-common");
	}

	@Override
	public String getDetail(DynamicObject task, DynamicObject row) {
		return PsscHandleLogService.reason(row);
	}
}
