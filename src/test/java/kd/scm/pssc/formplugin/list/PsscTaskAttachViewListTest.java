/*
 * Checks the attach operation of the task list under the PsscTaskAttachViewList plugin.
 * Attachments of the applications behind the selected tasks are gathered into one attachment
 * panel, and a tip replaces the panel when those applications have none.
 */
package kd.scm.pssc.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Host;
import standin.Store;

class PsscTaskAttachViewListTest {
    @Test
    void attachmentsOfTheTasksApplicationsAreShownOrTheirAbsenceTipped() {
        Host.reset();
        // The application is saved first so that its generated key can be written into task 1's
        // srcbillid and into attachment 71's billid. Tasks 2 and 3 use literal keys, and only task
        // 2's key has an attachment (72).
        DynamicObject saved = BusinessDataServiceHelper.newDynamicObject("pm_purapplybill");
        SaveServiceHelper.save(new DynamicObject[] {saved});
        Store.load("{'pssc_mytask': [{'id': 1, 'srcbillid': '" + saved.getPkValue() + "'}, {'id': 2, 'srcbillid': '1000000000002'},"
                + " {'id': 3, 'srcbillid': '1000000000003'}], 'standin_attachment': ["
                + "{'id': 71, 'formid': 'pm_purapplybill', 'billid': " + saved.getPkValue() + ", 'attachkey': 'attachmentpanel', 'name': 'a.pdf'},"
                + "{'id': 72, 'formid': 'pm_purapplybill', 'billid': 1000000000002, 'attachkey': 'attachmentpanel', 'name': 'b.pdf'}]}");
        ListView list = Host.openList("pssc_mytask", "kd.scm.pssc.formplugin.list.PsscTaskAttachViewList");
        Host.selectRows(list, 1L, 2L);
        Host.operate(list, "attach");
        FormView attach = Host.child(list);
        assertEquals("pssc_reqpool_attach", attach.getEntityId());
        // Files of both tasks land in the panel of the pssc_reqpool_attach form. The names are
        // sorted, so the assertion does not depend on the order in which they are read.
        assertEquals(Arrays.asList("a.pdf", "b.pdf"), ((AttachmentPanel) attach.getControl("attachmentpanel"))
                .getAttachments().stream().map(a -> a.get("name")).sorted().collect(Collectors.toList()));

        // Task 3's application has no attachment row, so the operation tips instead of opening a
        // form.
        Host.selectRows(list, 3L);
        Host.operate(list, "attach");
        assertEquals(Collections.singletonList("tip: 暂无附件。"), list.notices);
    }
}
