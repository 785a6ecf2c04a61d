/*
 * Checks that confirming the priority dialog writes the new priority and reason onto task 1. It
 * also checks that the handle log records both the old and the new priority.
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

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class PsscReqPoolPriorityPluginTest {
    @Test
    void priorityChangesAndTheLogKeepsTheOldOne() {
        load(GRANTED, TASKS);
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_priority", "priority", 1L);
        dialog.getModel().setValue("priority", "3", 0);
        dialog.getModel().setValue("opinion", "急", 0);
        Host.operate(dialog, "confirm");
        // The result text ends with a line separator, one line per processed operation.
        assertEquals("调整优先级成功。" + System.lineSeparator(), dialog.getModel().getValue("result", 0));
        assertEquals(Arrays.asList("3", "急"), Arrays.asList(task(1, "priority"), task(1, "opinion")));
        // The old value "1" is the priority TASKS seeds on task 1, and "3" is the one set in row
        // 0.
        assertEquals("优先级：1 → 3；原因：急", Store.rows("pssc_handlelog").get(0).get("detail"));
    }
}
