/*
 * Checks that returning a task for reallocation clears its handler, purchase group and handling
 * user, puts it back to status A with the given reason, and logs the act under the signed-in
 * user's name.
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

class PsscReqPoolReBackPluginTest {
    @Test
    void returnedTaskLosesItsHandlerAndWaitsForAllocation() {
        load(GRANTED, TASKS, "{'bd_operator': [{'id': 41}], 'bd_operatorgroup': [{'id': 42}]}");
        // Handler 41 and group 42 are seeded first, so clearing them to null is observable.
        Store.row("pssc_mytask", 1L).set("handler", 41L);
        Store.row("pssc_mytask", 1L).set("purgroup", 42L);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_reback", "reback", 1L);
        dialog.getModel().setValue("opinion", "不属于我", 0);
        Host.operate(dialog, "confirm");
        assertEquals("退回重分配成功。" + System.lineSeparator(), dialog.getModel().getValue("result", 0));
        assertEquals(Arrays.asList(null, null, null, "A", "不属于我"), Arrays.asList(task(1, "handler"),
                task(1, "purgroup"), task(1, "handleuser"), task(1, "handlestatus"), task(1, "opinion")));
        // The remark starts with the name TaskDialogs.load gives signed-in user 7.
        assertEquals("张三 退回重分配", Store.rows("pssc_handlelog").get(0).get("remark"));
    }
}
