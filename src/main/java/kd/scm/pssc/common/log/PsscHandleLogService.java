package kd.scm.pssc.common.log;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;

/**
 * 任务操作日志：每种操作说明自己做了什么（getAction）以及明细（getDetail）
 */
public interface PsscHandleLogService {

	/**
	 * The operation's name, shown after the user's name in the log's remark.
	 */
	String getAction();

	/**
	 * The log's detail for a task and its row in the operation dialog.
	 */
	String getDetail(DynamicObject task, DynamicObject row);

	/**
	 * A log entry with the remark "<current user> <action>" and this operation's detail.
	 */
	default HandleLogEntity getLogInfo(IFormView view, DynamicObject task, DynamicObject row) {
		return PsscHandleLogHelper.getLogInfo(RequestContext.get().getUserName() + " " + getAction(),
				getDetail(task, row));
	}

	/**
	 * Ties the entry to its task, the current user and the time of handling.
	 */
	default void updateLogInfo(HandleLogEntity log, IFormView view, DynamicObject task) {
		// The date is taken at this call, so call it when the operation is handled.
		log.setBillId(task.getLong("id"));
		log.setHandleUser(RequestContext.get().getCurrUserId());
		log.setHandleDate(new Date());
	}

	/**
	 * "原因：<opinion>" from the dialog row.
	 */
	static String reason(DynamicObject row) {
		// A null opinion gives "原因：" with nothing after it, rather than the word null.
		String opinion = row.getString("opinion");
		return ResManager.loadKDString("原因：%1$s", "PsscHandleLogService_0", "scm-pssc-common",
				opinion == null ? "" : opinion);
	}
}
