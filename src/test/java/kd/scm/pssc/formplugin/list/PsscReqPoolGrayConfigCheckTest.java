/*
 * Checks that both task lists, pssc_mytask and pssc_taskmanage, refuse to open without the gray
 * licence. After a reset and one loaded row per list, each view must be closed, hold a single
 * error notice naming that list, and show no keys.
 */
package kd.scm.pssc.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

class PsscReqPoolGrayConfigCheckTest {
    @Test
    void taskListsDoNotOpenWithoutTheGrayLicence() {
        Host.reset();
        Store.load("{'pssc_mytask': [{'id': 1, 'handlestatus': 'B'}], 'pssc_taskmanage': [{'id': 1, 'handlestatus': 'B'}]}");
        for (String list : new String[] {"pssc_mytask", "pssc_taskmanage"}) {
            ListView view = Host.openList(list);
            assertTrue(view.closed);
            assertEquals(Collections.singletonList("error: 未获得“" + list + "”的灰度许可，无法打开。"), view.notices);
            assertTrue(view.shownPrimaryKeys().isEmpty());
        }
    }
}
