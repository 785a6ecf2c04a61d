/*
 * Tests the transfer dialog. Only rows given a new handler are transferred, and each such task
 * takes that operator, its user and a matching undertaking group. The handler pick list is limited
 * by purchase group and org, and batch fill reaches only rows of the same sourcing org.
 */
package kd.scm.pssc.formplugin;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static kd.scm.pssc.formplugin.TaskDialogs.GRANTED;
import static kd.scm.pssc.formplugin.TaskDialogs.POOL;
import static kd.scm.pssc.formplugin.TaskDialogs.load;
import static kd.scm.pssc.formplugin.TaskDialogs.open;
import static kd.scm.pssc.formplugin.TaskDialogs.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class PsscReqPoolTransmitPluginTest {
    @Test
    void onlyRowsWithANewHandlerAreTransferred() {
        load(GRANTED, POOL);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_transmit", "transmit", 1L, 2L);
        // Only row 0, task 1, gets a new handler; row 1 is left empty.
        Host.setValue(dialog, "newhandler", 41L, 0);
        Host.operate(dialog, "confirm");
        assertEquals("转交任务成功。" + System.lineSeparator(), dialog.getModel().getValue("result", 0));
        // Operator 41 maps to user 8 and to undertaking group 71, the group of operator 41 that
        // takes task 1's material 61.
        assertEquals(Arrays.asList(41L, 8L, 71L), Arrays.asList(id(task(1, "handler")), id(task(1, "handleuser")),
                id(task(1, "packagegroup"))));
        // Task 2 had no new handler, so its handler stays null and its handling user stays 7.
        assertEquals(Arrays.asList(null, 7L), Arrays.asList(task(2, "handler"), id(task(2, "handleuser"))));
        // The log names the new handler by the operator name of 41 in POOL.
        assertEquals("新处理人：李四；原因：", Store.rows("pssc_handlelog").get(0).get("detail"));

        dialog = open("pssc_mytask", "pssc_reqpool_transmit", "transmit", 2L);
        Host.operate(dialog, "confirm");
        // Task 2 alone has no new handler, so nothing is transferred and the result says so.
        assertEquals("没有需要转交的任务。", dialog.getModel().getValue("result", 0));
    }

    @Test
    void newHandlerPickListOffersEnabledPurchaseGroupsOfTheRowsOrgs() {
        load(GRANTED, POOL);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_transmit", "transmit", 1L);
        // Only 41 qualifies: operator 42 sits in disabled group 22, and operator 43 sits in group
        // 23 of org 300, not in task 1's org 100.
        assertEquals(Collections.singletonList(41L), Host.f7(dialog, "newhandler", 0));
    }

    @Test
    void batchFilledNewHandlerReachesOnlyRowsOfTheSameSourcingOrg() {
        load(GRANTED, POOL);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_transmit", "transmit", 1L, 2L);
        Host.setValue(dialog, "sourceorg", 100L, 0);
        Host.setValue(dialog, "newhandler", 41L, 0);
        Host.batchFill(dialog, "newhandler", 0);
        // Row 1 has no sourcing org yet, so it does not match row 0's org 100.
        assertNull(dialog.getModel().getValue("newhandler", 1));
        Host.setValue(dialog, "sourceorg", 100L, 1);
        Host.batchFill(dialog, "newhandler", 0);
        // Once row 1 has org 100 too, the same batch fill reaches it.
        assertEquals(41L, id(dialog.getModel().getValue("newhandler", 1)));
    }
}
