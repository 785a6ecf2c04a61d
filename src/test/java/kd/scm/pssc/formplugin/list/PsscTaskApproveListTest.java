/*
 * Checks the task-number hyperlink of the pssc_task_approve list over the pool loaded by
 * TaskDialogs.load. Entry 611 refers to task number T1, which has a pssc_mytask row, while entry
 * 612 refers to T9, which has none.
 */
package kd.scm.pssc.formplugin.list;

import static kd.scm.pssc.formplugin.TaskDialogs.POOL;
import static kd.scm.pssc.formplugin.TaskDialogs.load;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;

class PsscTaskApproveListTest {
    @Test
    void taskNumberLinkOpensTheTaskOrTipsWhenItIsGone() {
        load(POOL, "{'pssc_mytask': [{'id': 1, 'number': 'T1', 'srcbillid': '501', 'srcentryid': '5011',"
                + " 'srcbilltype': 'pm_purapplybill'}], 'pssc_task_approve': [{'id': 601, 'entryentity': ["
                + "{'id': 611, 'tasknumber': 'T1', 'srcbillid': '1'}, {'id': 612, 'tasknumber': 'T9', 'srcbillid': '9'}]}]}");
        ListView list = Host.openList("pssc_task_approve");
        // The link is addressed by bill 601 and entry 611. The opened form must hold task 1 and
        // receive the task's srcbillid, srcentryid and srcbilltype as billID, billEntryID and
        // billtype.
        Host.listHyperlink(list, "tasknumber", 601L, 611L);
        FormView task = Host.child(list);
        assertEquals(Arrays.asList(1L, "501", "5011", "pm_purapplybill"), Arrays.asList(
                task.getModel().getDataEntity().getPkValue(), task.getFormShowParameter().getCustomParam("billID"),
                task.getFormShowParameter().getCustomParam("billEntryID"),
                task.getFormShowParameter().getCustomParam("billtype")));

        // T9 matches no task, so the click leaves only a tip on the list and opens nothing.
        Host.listHyperlink(list, "tasknumber", 601L, 612L);
        assertEquals(Collections.singletonList("tip: 采购任务不存在"), list.notices);
    }
}
