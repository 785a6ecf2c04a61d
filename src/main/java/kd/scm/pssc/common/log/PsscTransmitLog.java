/*
 * Logs handing a task to another purchaser, with a detail built from the dialog row alone: the new
 * handler's operator name, then the reason.
 */
package kd.scm.pssc.common.log;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 转交日志
 */
public class PsscTransmitLog implements PsscHandleLogService {

	@Override
	public String getAction() {
		return ResManager.loadKDString("转交任务", "PsscTransmitLog_0", "scm-pssc-common");
	}

	/**
	 * The purchaser the task went to, then the reason.
	 */
	@Override
	public String getDetail(DynamicObject task, DynamicObject row) {
		return ResManager.loadKDString("新处理人：%1$s；", "PsscTransmitLog_1", "scm-pssc-common",
				row.getString("newhandler.operatorname")) + PsscHandleLogService.reason(row);
	}
}
