/*
 * Builds log entries and saves them as pssc_handlelog rows. getLogInfo starts an entry with its
 * remark and detail, and log turns a list of filled entries into rows and saves them in one call.
 */
package kd.scm.pssc.common.log;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 任务处理日志：生成与保存
 */
public class PsscHandleLogHelper {

	private static final String HANDLE_LOG = "pssc_handlelog";

	public static HandleLogEntity getLogInfo(String remark, String detail) {
		HandleLogEntity log = new HandleLogEntity();
		log.setRemark(remark);
		log.setDetail(detail);
		return log;
	}

	/**
	 * Saves one pssc_handlelog row per entry; the task's log panel reads them by billid.
	 */
	public static void log(List<HandleLogEntity> logs) {
		DynamicObject[] rows = new DynamicObject[logs.size()];
		// An empty list yields an empty array, which is still passed to save.
		for (int i = 0; i < rows.length; i++) {
			HandleLogEntity log = logs.get(i);
			rows[i] = BusinessDataServiceHelper.newDynamicObject(HANDLE_LOG);
			rows[i].set("billid", log.getBillId());
			rows[i].set("remark", log.getRemark());
			rows[i].set("detail", log.getDetail());
			rows[i].set("handledate", log.getHandleDate());
			rows[i].set("handleuser", log.getHandleUser());
		}
		// One save call covers every row, rather than one call per entry.
		SaveServiceHelper.save(rows);
	}
}
