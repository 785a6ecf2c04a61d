/*
 * Checks the logquery operation of the task list under PsscViewLogList. Before each test, two
 * tasks are loaded with a handle-log row for task 2 only, and a fresh list is opened into the
 * shared field.
 */
package kd.scm.pssc.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

class PsscViewLogListTest {
    private ListView list;

    @BeforeEach
    void rows() {
        Host.reset();
        Store.load("{'pssc_mytask': [{'id': 1}, {'id': 2}],"
                + " 'pssc_handlelog': [{'id': 11, 'billid': 2, 'remark': 'r', 'handledate': '2026-12-01'}]}");
        list = Host.openList("pssc_mytask", "kd.scm.pssc.formplugin.list.PsscViewLogList");
    }

    @Test
    void logQueryOnTheSelectedTaskOpensTheSlidePanel() {
        // One selected task that has log rows queues a showSlideBill action, whose params carry
        // the task key as the string "2".
        Host.selectRows(list, 2L);
        Host.operate(list, "logquery");
        Map<?, ?> action = (Map<?, ?>) list.actions.get("showSlideBill").get(0);
        assertEquals(Collections.singletonMap("pkId", "2"), action.get("params"));
    }

    @Test
    void logQueryNeedsOneSelectedTaskWithLogRows() {
        // Three refusals run in turn: nothing selected, then two tasks selected, then task 1,
        // which has no log row. The first two give the same select-one tip.
        Host.operate(list, "logquery");
        Host.selectRows(list, 1L, 2L);
        Host.operate(list, "logquery");
        Host.selectRows(list, 1L);
        Host.operate(list, "logquery");
        assertEquals(java.util.Arrays.asList("tip: 请选择一条数据查看操作记录。", "tip: 请选择一条数据查看操作记录。", "tip: 暂无操作记录。"),
                list.notices);
        // None of the refusals queues the slide-panel action.
        assertNull(list.actions.get("showSlideBill"));
    }
}
