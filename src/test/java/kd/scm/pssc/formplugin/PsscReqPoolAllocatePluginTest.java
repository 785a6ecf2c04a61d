/*
 * Opens the allocate dialog over three pool tasks and exercises confirm and batch fill. A
 * confirmed allocation sets handler, group, org, status, partners, package group and a log on each
 * task. An empty entry allocates nothing, and batch fill only reaches rows with the same sourcing
 * org.
 */
package kd.scm.pssc.formplugin;

import static kd.scm.pssc.formplugin.TaskDialogs.GRANTED;
import static kd.scm.pssc.formplugin.TaskDialogs.POOL;
import static kd.scm.pssc.formplugin.TaskDialogs.load;
import static kd.scm.pssc.formplugin.TaskDialogs.open;
import static kd.scm.pssc.formplugin.TaskDialogs.task;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

public class PsscReqPoolAllocatePluginTest {
    @Test
    void allocatedTasksGoToTheHandlerAndIntoTheirPackageGroups() {
        load(GRANTED, POOL);
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_allocate", "allocate", 1L, 2L, 3L);
        for (int row = 0; row < 3; row++) {
            Host.setValue(dialog, "sourceorg", 100L, row);
            Host.setValue(dialog, "handler", 41L, row);
            Host.setValue(dialog, "purgroup", 21L, row);
        }
        Host.operate(dialog, "confirm");
        // The result text ends with the platform line separator after the success line.
        assertEquals("分配成功。" + System.lineSeparator(), dialog.getModel().getValue("result", 0));
        assertEquals(Arrays.asList(8L, 41L, 21L, 100L, "B"), Arrays.asList(id(task(1, "handleuser")),
                id(task(1, "handler")), id(task(1, "purgroup")), id(task(1, "sourceorg")), task(1, "handlestatus")));
        // The partners are sorted before comparing, so only the set matters: the allocating user 7
        // and the new handle user 8.
        List<Object> partners = ((List<?>) task(1, "partners")).stream()
                .map(p -> ((DynamicObject) p).getLong("fbasedataid.id")).sorted().collect(Collectors.toList());
        assertEquals(Arrays.asList(7L, 8L), partners);
        // Tasks 1 and 2 land in package groups 71 and 72, and task 3 is left without a package
        // group.
        assertEquals(Arrays.asList(71L, 72L, null), Arrays.asList(id(task(1, "packagegroup")),
                id(task(2, "packagegroup")), id(task(3, "packagegroup"))));
        // The log remark names the allocating user and the user the task went to.
        assertEquals("张三 分配给 李四", Store.rows("pssc_handlelog").get(0).get("remark"));
    }

    @Test
    void allocationWithNoTaskRowLeftAllocatesNothing() {
        load(GRANTED, POOL);
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_allocate", "allocate", 1L);
        // With every row deleted, confirm only reports that there is nothing to allocate, and task
        // 1 keeps status A.
        dialog.getModel().deleteEntryData("entryentity");
        Host.operate(dialog, "confirm");
        assertEquals("没有需要分配的任务。", dialog.getModel().getValue("result", 0));
        assertEquals("A", task(1, "handlestatus"));
    }

    @Test
    void batchFilledHandlerReachesOnlyRowsOfTheSameSourcingOrg() {
        load(GRANTED, POOL);
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_allocate", "allocate", 1L, 2L, 3L);
        Host.setValue(dialog, "sourceorg", 100L, 0);
        Host.setValue(dialog, "sourceorg", 100L, 1);
        Host.setValue(dialog, "sourceorg", 300L, 2);
        Host.setValue(dialog, "handler", 41L, 0);
        // Batch fill copies row 0's handler only to row 1, which shares sourcing org 100. Row 2,
        // under org 300, is left empty.
        Host.batchFill(dialog, "handler", 0);
        assertEquals(41L, id(dialog.getModel().getValue("handler", 1)));
        assertNull(dialog.getModel().getValue("handler", 2));
    }

    /**
     * Returns the primary key of a base-data value, or null when the value is null. The other test
     * classes use it too.
     */
    public static Object id(Object basedata) {
        return basedata == null ? null : ((DynamicObject) basedata).getPkValue();
    }
}
