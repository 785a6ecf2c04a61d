/*
 * Logs task allocation under its own action name, with the dialog row's opinion as the only
 * detail; the task goes unused.
 */
package kd.scm.pssc.common.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 分配日志
 */
public class PsscAllocateLog implements PsscHandleLogService {

	@Override
	public String getAction() {
		return ResManager.loadKDString("分配任务", "PsscAllocateLog_0", "scm-pssc-common");
	}

	@Override
	public String getDetail(DynamicObject task, DynamicObject row) {
		return PsscHandleLogService.reason(row);
	}
}
