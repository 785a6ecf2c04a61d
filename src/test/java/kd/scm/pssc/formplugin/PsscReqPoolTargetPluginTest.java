/*
 * Tests the execution-mode dialog. Confirming writes the method, sourcing method and sourcing type
 * onto the task. Auto-processing suggests a method per row. The sourcing-type pick list depends on
 * the chosen sourcing method, and changing that method clears the type. Batch fill copies sourcing
 * fields only into rows that fit. Values go through Host.setValue so the dialog's change handling
 * runs.
 */
package kd.scm.pssc.formplugin;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static kd.scm.pssc.formplugin.TaskDialogs.GRANTED;
import static kd.scm.pssc.formplugin.TaskDialogs.MCM_ON;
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

class PsscReqPoolTargetPluginTest {
    /**
     * There are two sourcing methods, each with one sourcing type: 93 belongs to 91 and 94 belongs
     * to 92.
     */
    private static final String SOURCE_TYPES = "{'src_sourcetype': [{'id': 91}, {'id': 92}],"
            + " 'src_srctype': [{'id': 93, 'sourcetype': 91}, {'id': 94, 'sourcetype': 92}]}";

    @Test
    void confirmedExecutionModeIsWrittenToTheTask() {
        load(GRANTED, POOL, SOURCE_TYPES);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_target", "target", 1L);
        Host.setValue(dialog, "purmethod", "sourc", 0);
        Host.setValue(dialog, "sourcetype", 91L, 0);
        Host.setValue(dialog, "srctype", 93L, 0);
        Host.operate(dialog, "confirm");
        assertEquals("确认执行方式成功。" + System.lineSeparator(), dialog.getModel().getValue("result", 0));
        assertEquals(Arrays.asList("sourc", 91L, 93L), Arrays.asList(task(1, "purmethod"), id(task(1, "sourcetype")),
                id(task(1, "srctype"))));
        // The detail records the method key followed by an empty reason, since no opinion was
        // entered.
        assertEquals("执行方式：sourc；原因：", Store.rows("pssc_handlelog").get(0).get("detail"));
    }

    @Test
    void autoProcessSuggestsTheMethodByCategoryStrategyThenPrice() {
        // MCM_ON registers the MCM app and a category strategy that maps category 51 to mall.
        load(GRANTED, POOL, SOURCE_TYPES, MCM_ON);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_target", "target", 1L, 2L, 3L);
        Host.setValue(dialog, "sourcetype", 91L, 0);
        Host.operate(dialog, "autoprocess");
        // T1's material 61 is in category 51 and gets mall from the strategy. T2 has no price and
        // gets sourc. T3 has price 10 and gets order.
        assertEquals(Arrays.asList("mall", "sourc", "order"), Arrays.asList(dialog.getModel().getValue("purmethod", 0),
                dialog.getModel().getValue("purmethod", 1), dialog.getModel().getValue("purmethod", 2)));
        // The sourcing method chosen in row 0 is cleared once that row is suggested mall.
        assertNull(dialog.getModel().getValue("sourcetype", 0));
        assertEquals(Collections.singletonList("success: 处理成功。"), dialog.notices);
    }

    @Test
    void sourcingTypePickListNeedsASourcingMethodAndFollowsIt() {
        load(GRANTED, POOL, SOURCE_TYPES);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_target", "target", 1L);
        // With no sourcing method chosen, the pick list returns null and a tip asks for the method
        // first.
        assertNull(Host.f7(dialog, "srctype", 0));
        assertEquals(Collections.singletonList("tip: 请选择建议寻源方式。"), dialog.notices);
        Host.setValue(dialog, "sourcetype", 92L, 0);
        // After choosing method 92, the pick list offers only type 94, the one linked to 92.
        assertEquals(Collections.singletonList(94L), Host.f7(dialog, "srctype", 0));
    }

    @Test
    void changingTheSourcingMethodClearsTheSourcingType() {
        load(GRANTED, POOL, SOURCE_TYPES);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_target", "target", 1L);
        Host.setValue(dialog, "sourcetype", 91L, 0);
        Host.setValue(dialog, "srctype", 93L, 0);
        Host.setValue(dialog, "sourcetype", 92L, 0);
        // Switching the method from 91 to 92 drops type 93, which belongs to 91.
        assertNull(dialog.getModel().getValue("srctype", 0));
    }

    @Test
    void sourcingFieldsAreBatchFilledOnlyIntoSourcingRowsOfTheSameMethod() {
        load(GRANTED, POOL, SOURCE_TYPES);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_target", "target", 1L, 2L, 3L);
        Host.setValue(dialog, "purmethod", "sourc", 0);
        Host.setValue(dialog, "purmethod", "sourc", 1);
        Host.setValue(dialog, "sourcetype", 91L, 0);
        // Rows 0 and 1 are sourc but row 2 is not, so method 91 reaches row 1 only.
        Host.batchFill(dialog, "sourcetype", 0);
        assertEquals(Arrays.asList(91L, null), Arrays.asList(id(dialog.getModel().getValue("sourcetype", 1)),
                dialog.getModel().getValue("sourcetype", 2)));
        Host.setValue(dialog, "sourcetype", 92L, 1);
        Host.setValue(dialog, "srctype", 93L, 0);
        Host.batchFill(dialog, "srctype", 0);
        // Row 1 now has method 92, so type 93, which belongs to row 0's method 91, is not copied
        // into it.
        assertNull(dialog.getModel().getValue("srctype", 1));
    }
}
