/*
 * Tests the suspend and unsuspend dialogs. Suspending stores the task's current status and moves
 * it to G. Unsuspending restores the stored status, unless the task's purchase application row is
 * terminated, in which case the task ends at F. Each change writes a handle log.
 */
package kd.scm.pssc.formplugin;

import static kd.scm.pssc.formplugin.TaskDialogs.GRANTED;
import static kd.scm.pssc.formplugin.TaskDialogs.TASKS;
import static kd.scm.pssc.formplugin.TaskDialogs.load;
import static kd.scm.pssc.formplugin.TaskDialogs.open;
import static kd.scm.pssc.formplugin.TaskDialogs.task;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class PsscReqPoolSuspendPluginTest {
    @Test
    void suspendKeepsTheStatusBeforeAndLogsTheReason() {
        load(GRANTED, TASKS);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_suspend", "suspend", 1L);
        dialog.getModel().setValue("opinion", "等待预算", 0);
        Host.operate(dialog, "confirm");
        assertEquals("暂挂成功。" + System.lineSeparator(), dialog.getModel().getValue("result", 0));
        // Task 1 was seeded with status B by TASKS, and that value is what statusbeforeend keeps.
        assertEquals(Arrays.asList("G", "B", "等待预算"), Arrays.asList(task(1, "handlestatus"),
                task(1, "statusbeforeend"), task(1, "opinion")));
        DynamicObject log = Store.rows("pssc_handlelog").get(0);
        // The log is tied to the task id, the remark joins the user's name with the action, and
        // the detail carries the reason.
        assertEquals(Arrays.asList(1L, "张三 暂挂任务", "原因：等待预算"),
                Arrays.asList(log.get("billid"), log.get("remark"), log.get("detail")));
    }

    @Test
    void unsuspendRestoresTheStatusOrTerminatesTasksOfTerminatedRows() {
        // Both tasks are suspended with status C saved, and only T2's application row 5012 is
        // terminated (status B).
        load(GRANTED, "{'pssc_mytask': ["
                + "{'id': 1, 'number': 'T1', 'srcentryid': '5011', 'handlestatus': 'G', 'statusbeforeend': 'C'},"
                + "{'id': 2, 'number': 'T2', 'srcentryid': '5012', 'handlestatus': 'G', 'statusbeforeend': 'C'}],"
                + " 'pm_purapplybill': [{'id': 501, 'billentry': [{'id': 5011, 'rowterminatestatus': 'A'},"
                + " {'id': 5012, 'rowterminatestatus': 'B'}]}]}");
        FormView dialog = open("pssc_mytask", "pssc_reqpool_unsuspend", "unsuspend", 1L, 2L);
        Host.operate(dialog, "confirm");
        assertEquals("取消暂挂成功。" + System.lineSeparator(), dialog.getModel().getValue("result", 0));
        // T1 gets its saved status C back, while T2 ends at F because its application row is
        // terminated.
        assertEquals(Arrays.asList("C", "F"), Arrays.asList(task(1, "handlestatus"), task(2, "handlestatus")));
        // The second log, for T2, records F as the restored status, and the reason is empty
        // because no opinion was entered.
        assertEquals("恢复状态：F；原因：", Store.rows("pssc_handlelog").get(1).get("detail"));
    }
}
