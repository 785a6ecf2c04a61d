/*
 * Tests the confirm path shared by the task-operation dialogs. Each test seeds the store through
 * TaskDialogs.load and opens a dialog from a task list with TaskDialogs.open. It then confirms
 * through Host.operate and reads the dialog's notices, the result field of row 0 and the stored
 * tasks. The tests cover building one row per task, the permission item each dialog needs,
 * per-task business refusals, applications under change, pushing an approval bill, and refreshing
 * and closing after confirm. One test empties the entry before confirming and checks that nothing
 * is processed.
 */
package kd.scm.pssc.formplugin;

import static kd.scm.pssc.formplugin.TaskDialogs.GRANTED;
import static kd.scm.pssc.formplugin.TaskDialogs.TASKS;
import static kd.scm.pssc.formplugin.TaskDialogs.load;
import static kd.scm.pssc.formplugin.TaskDialogs.open;
import static kd.scm.pssc.formplugin.TaskDialogs.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class PsscReqPoolHandleCorePluginTest {
    @Test
    void dialogListsOneRowPerTaskWithoutOpinion() {
        // The last JSON gives task 1 an old opinion, so a null opinion in row 0 shows the dialog
        // does not carry it over.
        load(GRANTED, TASKS, "{'pssc_mytask': [{'id': 1, 'number': 'T1', 'srcbillid': '501', 'opinion': 'old'}]}");
        FormView dialog = open("pssc_mytask", "pssc_reqpool_reback", "reback", 1L, 2L);
        List<DynamicObject> rows = dialog.getModel().getEntryEntity("entryentity");
        // Ids 1 and 2 were passed, so there are two rows, one per task id.
        assertEquals(2, rows.size());
        // The row's srcbillid column holds the task id as a string ("1"), and applyid holds the
        // task's own srcbillid ("501").
        assertEquals(Arrays.asList("T1", "1", "501", null), Arrays.asList(rows.get(0).get("number"),
                rows.get(0).get("srcbillid"), rows.get(0).get("applyid"), rows.get(0).get("opinion")));
    }

    @Test
    void confirmNeedsEachDialogsPermissionItem() {
        // GRANTED is left out, so user 7 holds no permission item and every confirm must be
        // refused.
        load(TASKS);
        String[][] dialogs = {{"pssc_reqpool_suspend", "suspend", "无“采购任务”的“暂挂”权限，请联系管理员。"},
            {"pssc_reqpool_unsuspend", "unsuspend", "无“采购任务”的“取消暂挂”权限，请联系管理员。"},
            {"pssc_reqpool_priority", "priority", "无“任务管理”的“调优先级”权限，请联系管理员。"},
            {"pssc_reqpool_reback", "reback", "无“采购任务”的“退回重分配”权限，请联系管理员。"}};
        // Each entry pairs a dialog form with its op key and the exact error that dialog must
        // raise.
        for (String[] d : dialogs) {
            FormView dialog = open("pssc_mytask", d[0], d[1], 1L);
            Host.operate(dialog, "confirm");
            // The refusal is the only notice, shown as an error on the dialog itself.
            assertEquals(Collections.singletonList("error: " + d[2]), dialog.notices);
            // A null result in row 0 means the dialog processed nothing.
            assertNull(dialog.getModel().getValue("result", 0));
        }
        // Task 1 still has its seeded status B after all four refusals, so even the suspend dialog
        // left it unchanged.
        assertEquals("B", task(1, "handlestatus"));
    }

    @Test
    void businessCheckFromMyTasksRefusesEachBlockedTask() {
        // Each task trips one check: T1 is in approval (approvestatus A) and T2 has status G. T3
        // has status F, and T4 belongs to user 8 rather than the signed-in user 7. T5 points at
        // row 5012, whose row terminate status is B. T6 points at row 5011 (status A) and passes.
        load(GRANTED, "{'pssc_mytask': ["
                + "{'id': 1, 'number': 'T1', 'srcbillid': '501', 'handleuser': 7, 'approvestatus': 'A'},"
                + "{'id': 2, 'number': 'T2', 'srcbillid': '501', 'handleuser': 7, 'handlestatus': 'G'},"
                + "{'id': 3, 'number': 'T3', 'srcbillid': '501', 'handleuser': 7, 'handlestatus': 'F'},"
                + "{'id': 4, 'number': 'T4', 'srcbillid': '501', 'handleuser': 8, 'handlestatus': 'B'},"
                + "{'id': 5, 'number': 'T5', 'srcbillid': '501', 'handleuser': 7, 'srcentryid': '5012'},"
                + "{'id': 6, 'number': 'T6', 'srcbillid': '501', 'handleuser': 7, 'srcentryid': '5011'}],"
                + " 'pm_purapplybill': [{'id': 501, 'billentry': [{'id': 5011, 'rowterminatestatus': 'A'},"
                + " {'id': 5012, 'rowterminatestatus': 'B'}]}]}");
        FormView dialog = open("pssc_mytask", "pssc_reqpool_reback", "reback", 1L, 2L, 3L, 4L, 5L, 6L);
        Host.operate(dialog, "confirm");
        // Every refusal line ends with the platform line separator, including the last.
        String n = System.lineSeparator();
        // All five refusals come in one tip. T6 is not named, yet nothing is processed, so one
        // blocked task stops the whole batch.
        assertEquals(Collections.singletonList("tip: 任务T1正在审批中，不允许操作。" + n + "任务T2已暂挂，不允许操作。" + n
                + "任务T3已终止，不允许操作。" + n + "任务T4的处理人不是当前用户，不允许操作。" + n
                + "任务T5关联的采购申请行已终止，不允许操作。" + n), dialog.notices);
        assertNull(dialog.getModel().getValue("result", 0));
    }

    @Test
    void confirmRefusesTasksWhosePurchaseApplicationIsBeingChanged() {
        // Application 502, which task T2 refers to in TASKS, is given change status B.
        load(GRANTED, TASKS, "{'pm_purapplybill': [{'id': 502, 'changestatus': 'B'}]}");
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_priority", "priority", 1L, 2L);
        Host.operate(dialog, "confirm");
        // Only T2 is named; T1's application 501 has no change status.
        assertEquals(Collections.singletonList("tip: 任务T2关联的采购申请正在变更中，不允许操作。"), dialog.notices);
        assertNull(dialog.getModel().getValue("result", 0));
    }

    @Test
    void confirmWithApprovalSwitchedOnPushesAnApprovalBill() {
        // The approval config enables approval for the priority business, and submitandaudit is
        // false, so the pushed bill stays at status B.
        load(GRANTED, TASKS, "{'pssc_approve_config': [{'id': 31, 'number': 'priority', 'enable': true, 'status': 'C',"
                + " 'ifapprove': true}], 'standin_billparam': [{'id': 32, 'formid': 'pssc_task_approve',"
                + " 'name': 'submitandaudit', 'value': false}]}");
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_priority", "priority", 1L, 2L);
        // Only row 0 (task T1) gets the new priority and the reason.
        dialog.getModel().setValue("priority", "3", 0);
        dialog.getModel().setValue("opinion", "急", 0);
        Host.operate(dialog, "confirm");
        assertEquals("已提交审批。", dialog.getModel().getValue("result", 0));
        DynamicObject bill = Store.rows("pssc_task_approve").get(0);
        assertEquals(Arrays.asList("B", "priority"), Arrays.asList(bill.get("billstatus"), bill.get("biztype")));
        DynamicObject entry = bill.getDynamicObjectCollection("entryentity").get(0);
        // The approval entry's srcbillid is the task id "1", and its approve type repeats the op
        // key.
        assertEquals(Arrays.asList("T1", "1", "3", "急", "priority"), Arrays.asList(entry.get("tasknumber"),
                entry.get("srcbillid"), entry.get("priority"), entry.get("opinion"), entry.get("approvetype")));
        // Both tasks are marked as in approval (A), but T1's priority stays at the seeded "1"
        // until the bill is approved.
        assertEquals(Arrays.asList("A", "A", "1"), Arrays.asList(task(1, "approvestatus"), task(2, "approvestatus"),
                task(1, "priority")));

        // Turning submitandaudit on makes the next pushed bill go straight to status C, and the
        // result reads as a plain success.
        Store.load("{'standin_billparam': [{'id': 32, 'formid': 'pssc_task_approve', 'name': 'submitandaudit',"
                + " 'value': true}]}");
        dialog = open("pssc_taskmanage", "pssc_reqpool_priority", "priority", 2L);
        Host.operate(dialog, "confirm");
        assertEquals("处理成功。", dialog.getModel().getValue("result", 0));
        // This is the second approval bill (index 1), the one pushed by the second confirm.
        assertEquals("C", Store.rows("pssc_task_approve").get(1).get("billstatus"));
    }

    @Test
    void confirmShowsTheResultRefreshesAndClosesAsAsked() {
        load(GRANTED, TASKS);
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_priority", "priority", 1L);
        // The dialog's parent is the list view opened by TaskDialogs.open.
        FormView list = (FormView) dialog.getParentView();
        dialog.getModel().setValue("isautorefresh", true);
        dialog.getModel().setValue("isautoclose", true);
        // Row 9 is stored only after the dialog opened, so it can appear in the list only if
        // confirm refreshes the list.
        Store.load("{'pssc_taskmanage': [{'id': 9, 'number': 'T9', 'handleuser': 7}]}");
        Host.operate(dialog, "confirm");
        // After processing, the confirm button is hidden.
        assertEquals(Boolean.FALSE, dialog.visible.get("confirm"));
        assertEquals(Collections.singletonList("refresh"), list.operations);
        assertEquals(Collections.singletonList(9L), ((kd.bos.mvc.list.ListView) list).shownPrimaryKeys());
        // The success text is shown on the list as a notice, and the dialog closes itself because
        // isautoclose was set.
        assertEquals(Collections.singletonList("success: 调整优先级成功。" + System.lineSeparator()), list.notices);
        assertTrue(dialog.closed);
    }

    @Test
    void confirmWithNoTaskRowLeftProcessesNothing() {
        load(GRANTED, TASKS);
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_priority", "priority", 1L);
        // With the entry emptied, confirm finds no task, sets the "nothing to handle" result and
        // writes no handle log.
        dialog.getModel().deleteEntryData("entryentity");
        Host.operate(dialog, "confirm");
        assertEquals("没有需要处理的任务。", dialog.getModel().getValue("result", 0));
        assertTrue(Store.rows("pssc_handlelog").isEmpty());
    }
}
