/*
 * Tests the operations on a task bill (pssc_mytask) that push it into downstream bills or refuse
 * with a notice. PushRows.load fills the tasks, applications and related rows, optionally followed
 * by extra rows. pushed() reads the record of the child form the last operation opened, so each
 * check follows right after its operation.
 */
package kd.scm.pssc.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scm.pssc.formplugin.PushRows;
import standin.Host;
import standin.Store;

class PsscTaskPushEditTest {
    private static DynamicObject pushed(FormView task) {
        return Host.child(task).getModel().getDataEntity();
    }

    @Test
    void contractOrderNeedsAMatchingContract() {
        PushRows.load();
        FormView task = Host.openBill("pssc_mytask", 1L);
        // "contactorder" is the operation key exactly as the form defines it. Task 1 finds no
        // valid contract, so it only gets a tip.
        Host.operate(task, "contactorder");
        assertEquals(Collections.singletonList("tip: 未匹配到有效合同。"), task.notices);
    }

    @Test
    void pushesTakeTheTasksApplicationEntryOrTheTaskItself() {
        PushRows.load();
        FormView task = Host.openBill("pssc_mytask", 2L);
        Host.operate(task, "pushsrcdemand");
        // The demand entry points back to purchase application entry 5012 of task 2, not to the
        // task.
        DynamicObject demand = pushed(task).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(Arrays.asList("pm_purapplybill", 5012L), Arrays.asList(demand.get("srcbillentity"),
                demand.get("srcbillentryid")));

        Host.operate(task, "pushorder");
        DynamicObject order = pushed(task);
        // The order entry carries the same application entry 5012 and material 62.
        assertEquals(Arrays.asList(5012L, 62L), Arrays.asList(
                order.getDynamicObjectCollection("billentry").get(0).get("srcbillentryid"),
                order.getDynamicObjectCollection("billentry").get(0).get("material_id")));
        // Pushing the order records a task relation row that links task 2 to the new order's key.
        DynamicObject relation = Store.rows("pssc_taskrelation").get(0);
        assertEquals(Arrays.asList(2L, order.getPkValue()), Arrays.asList(relation.get("task_id"),
                relation.get("targetbillid")));

        Host.operate(task, "pushsrcproject");
        // The sourcing project is built from the task itself, so its entry names pssc_mytask as
        // the source entity.
        assertEquals(Arrays.asList("src_project", "pssc_mytask"), Arrays.asList(Host.child(task).getEntityId(),
                pushed(task).getDynamicObjectCollection("entryentity").get(0).get("srcbillentity")));
    }

    @Test
    void mallPurchaseOfTheTaskNeedsAnUnchangedApplication() {
        // Application 502 is marked with change status B.
        PushRows.load("{'pm_purapplybill': [{'id': 502, 'changestatus': 'B'}]}");
        FormView task = Host.openBill("pssc_mytask", 3L);
        Host.operate(task, "malpurchase");
        // Task 3 is blocked because its application is being changed. The tip text ends with the
        // platform line separator.
        assertEquals(Collections.singletonList("tip: 任务T3关联的采购申请正在变更中，不允许操作。" + System.lineSeparator()),
                task.notices);
        task = Host.openBill("pssc_mytask", 1L);
        Host.operate(task, "malpurchase");
        // Task 1 passes its selection on as JSON, mapping application 501 to entry 5011.
        assertEquals("{\"501\":[\"5011\"]}", Host.child(task).getFormShowParameter().getCustomParam("selectedRows"));
    }

    @Test
    void aFailedOperationShowsItsMessages() {
        // Task 1 is overridden to status B, so submit fails and its message arrives as an error
        // notice.
        PushRows.load("{'pssc_mytask': [{'id': 1, 'number': 'T1', 'billstatus': 'B'}]}");
        FormView task = Host.openBill("pssc_mytask", 1L);
        Host.operate(task, "submit");
        assertEquals(Collections.singletonList("error: 单据不是暂存状态，不能提交。"), task.notices);
    }
}
