/*
 * Tests the tabs of the task lists: my tasks under the MINE filter and task management without it.
 * It also checks how a user filter or an opening form overrides the tabs. Each test logs in user 7
 * with org 100 and loads tasks in several handling statuses.
 */
package kd.scm.pssc.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import standin.Host;
import standin.Store;

class PsscMytaskBosListPluginTest {
    private static final String TABS = "kd.scm.pssc.formplugin.list.PsscMytaskBosListPlugin";
    private static final String MINE = "kd.scm.pssc.formplugin.list.PsscListFilterList";

    @BeforeEach
    void rows() {
        Host.reset();
        Host.login(7L, "张三", 100L);
        // User 7 has tasks in statuses A, B, C and G. Task 5 is in B but belongs to user 8. The
        // management rows are 11 in A and 12 in B.
        Store.load("{'bos_user': [{'id': 7}, {'id': 8}], 'pssc_mytask': [{'id': 1, 'handlestatus': 'A', 'handleuser': 7},"
                + " {'id': 2, 'handlestatus': 'B', 'handleuser': 7}, {'id': 3, 'handlestatus': 'C', 'handleuser': 7},"
                + " {'id': 4, 'handlestatus': 'G', 'handleuser': 7}, {'id': 5, 'handlestatus': 'B', 'handleuser': 8}],"
                + " 'pssc_taskmanage': [{'id': 11, 'handlestatus': 'A'}, {'id': 12, 'handlestatus': 'B'}]}");
    }

    @Test
    void myTasksShowMyRowsOfTheSelectedTab() {
        // The allocation tab is hidden on my tasks. The default tab shows only task 2, the one row
        // of mine in status B.
        ListView list = Host.openList("pssc_mytask", TABS, MINE);
        assertEquals(Boolean.FALSE, list.visible.get("toallocate"));
        assertEquals(Collections.singletonList(2L), list.shownPrimaryKeys());
        Host.selectRows(list, 2L);
        Host.selectTab(list, "tabap", "all");
        // The all tab shows 2, 3 and 4. Task 1 in status A and task 5 of user 8 stay out.
        assertEquals(Arrays.asList(2L, 3L, 4L), list.shownPrimaryKeys());
        // The selection made on the previous tab is cleared by the switch.
        assertEquals(0, list.getSelectedRows().size());
        Host.selectTab(list, "tabap", "suspend");
        // The suspend tab shows status G only.
        assertEquals(Collections.singletonList(4L), list.shownPrimaryKeys());
    }

    @Test
    void taskManagementShowsTheAllocationTabAndEveryRowUnderAll() {
        ListView list = Host.openList("pssc_taskmanage", TABS);
        assertEquals(Boolean.TRUE, list.visible.get("toallocate"));
        Host.selectTab(list, "tabap", "toallocate");
        // Task management shows the allocation tab, which lists the status A row.
        assertEquals(Collections.singletonList(11L), list.shownPrimaryKeys());
        Host.selectTab(list, "tabap", "all");
        // Under all, the management list keeps every row of either status.
        assertEquals(Arrays.asList(11L, 12L), list.shownPrimaryKeys());
    }

    @Test
    void aStatusFilterOfTheUserHidesTheTabs() {
        ListView list = Host.openList("pssc_mytask", TABS, MINE);
        // A status filter set by the user hides the tabs and alone decides the rows.
        Host.filterList(list, new QFilter("handlestatus", "=", "C"));
        assertEquals(Boolean.FALSE, list.visible.get("tabap"));
        assertEquals(Collections.singletonList(3L), list.shownPrimaryKeys());
    }

    @Test
    void relatedTasksFromATrackerShowUnderAllWithoutReloadingOnTabs() {
        FormView tracker = Host.open("botp_lookuptracker", Collections.emptyMap());
        // Opening from the tracker with an id filter shows tasks 1 and 3, status A included, and
        // hides the tabs.
        ListView list = Host.openListFrom(tracker, "pssc_mytask", new QFilter("id", "in", Arrays.asList(1L, 3L)), TABS);
        assertEquals(Arrays.asList(1L, 3L), list.shownPrimaryKeys());
        assertEquals(Boolean.FALSE, list.visible.get("tabap"));
        // Picking a tab afterwards does not reload, so the tracker's rows stay.
        Host.selectTab(list, "tabap", "pendprocess");
        assertEquals(Arrays.asList(1L, 3L), list.shownPrimaryKeys());

        FormView home = Host.open("pssc_apphome", Collections.emptyMap());
        // The app home opener gets the same treatment as the tracker.
        list = Host.openListFrom(home, "pssc_mytask", new QFilter("id", "in", Arrays.asList(1L, 3L)), TABS);
        Host.selectTab(list, "tabap", "pendprocess");
        assertEquals(Arrays.asList(1L, 3L), list.shownPrimaryKeys());
        assertEquals(Boolean.FALSE, list.visible.get("tabap"));
    }
}
