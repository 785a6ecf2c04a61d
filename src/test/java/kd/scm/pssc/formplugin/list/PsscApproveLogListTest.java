/*
 * Tests that the approval log of the selected tasks lists the approval bills whose entries point
 * at them.
 */
package kd.scm.pssc.formplugin.list;

import static kd.scm.pssc.formplugin.TaskDialogs.POOL;
import static kd.scm.pssc.formplugin.TaskDialogs.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import standin.Host;

class PsscApproveLogListTest {
    @Test
    void approvalLogListsTheApprovalsOfTheSelectedTasks() {
        load(POOL, "{'pssc_task_approve': [{'id': 601, 'entryentity': [{'srcbillid': '1'}, {'srcbillid': '2'}]},"
                + " {'id': 602, 'entryentity': [{'srcbillid': '3'}]}, {'id': 603, 'entryentity': [{'srcbillid': '2'}]}]}");
        ListView tasks = Host.openList("pssc_mytask", "kd.scm.pssc.formplugin.list.PsscApproveLogList");
        Host.selectRows(tasks, 1L, 2L);
        Host.operate(tasks, "approvelog");
        // Tasks 1 and 2 match bills with srcbillid '1' or '2': 601 has both and 603 has '2'. 602
        // points only at '3', so it is left out.
        assertEquals(Arrays.asList(601L, 603L), ((ListView) Host.child(tasks)).shownPrimaryKeys());
    }
}
