/*
 * Checks that the approvelog operation on task 1 opens a pssc_task_approve list. The list must
 * show only the approval records that have an entry whose srcbillid is '1'.
 */
package kd.scm.pssc.formplugin.edit;

import static kd.scm.pssc.formplugin.TaskDialogs.POOL;
import static kd.scm.pssc.formplugin.TaskDialogs.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;

class PsscApproveLogEditTest {
    @Test
    void approvalLogListsTheApprovalsOfTheTask() {
        load(POOL, "{'pssc_task_approve': [{'id': 601, 'entryentity': [{'srcbillid': '1'}, {'srcbillid': '2'}]},"
                + " {'id': 602, 'entryentity': [{'srcbillid': '2'}]}, {'id': 603, 'entryentity': [{'srcbillid': '1'}]}]}");
        FormView task = Host.openBill("pssc_mytask", 1L);
        Host.operate(task, "approvelog");
        ListView approvals = (ListView) Host.child(task);
        assertEquals("pssc_task_approve", approvals.getBillFormId());
        // Records 601 and 603 each hold an entry with srcbillid '1', while 602 holds only '2' and
        // is left out. The list equality also fixes the order as 601, then 603.
        assertEquals(Arrays.asList(601L, 603L), approvals.shownPrimaryKeys());
    }
}
