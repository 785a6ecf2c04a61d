/*
 * Tests the task approval bill, whose layout, pick lists, batch fill and field clearing depend on
 * its business type and on each row's orgs and sourcing fields. allocation() loads the granted,
 * pool and approval fixtures and opens allocate bill 601. Most tests work on its three rows. Row 0
 * (T1) and row 1 (T2) source in org 100. Row 1 is cancelled. Row 2 (T3) sources in org 300 and has
 * no purchase method.
 */
package kd.scm.pssc.formplugin.edit;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static kd.scm.pssc.formplugin.TaskDialogs.GRANTED;
import static kd.scm.pssc.formplugin.TaskDialogs.MCM_ON;
import static kd.scm.pssc.formplugin.TaskDialogs.POOL;
import static kd.scm.pssc.formplugin.TaskDialogs.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Metadata;
import standin.Store;

class PsscTaskApproveEditTest {
    /**
     * Source types 91 and 92 each own one sourcing type: 93 belongs to 91 and 94 belongs to 92.
     * Org relation 85 links org 100 to org 300. Bills 601, 602 and 603 cover the allocate,
     * priority and target business types. In bill 601, entry 612 is stored as cancelled ('1') with
     * result '0'. Entry 613 differs from the others by its sourcing org 300, its material 61 and
     * the lack of a 'sourc' purchase method.
     */
    static final String APPROVALS = "{'src_sourcetype': [{'id': 91}, {'id': 92}],"
            + " 'src_srctype': [{'id': 93, 'sourcetype': 91}, {'id': 94, 'sourcetype': 92}],"
            + " 'standin_orgrelation': [{'id': 85, 'fromorg': 100, 'fromtype': '02', 'toorg': 300, 'totype': '01'}],"
            + " 'pssc_task_approve': ["
            + "{'id': 601, 'biztype': 'allocate', 'entryentity': ["
            + " {'id': 611, 'tasknumber': 'T1', 'srcbillid': '1', 'purorg': 100, 'newsourceorg': 100, 'purmethod': 'sourc'},"
            + " {'id': 612, 'tasknumber': 'T2', 'srcbillid': '2', 'purorg': 100, 'newsourceorg': 100, 'purmethod': 'sourc',"
            + " 'cancelstatus': '1', 'entryresult': '0'},"
            + " {'id': 613, 'tasknumber': 'T3', 'srcbillid': '3', 'purorg': 100, 'newsourceorg': 300, 'material': 61}]},"
            + "{'id': 602, 'biztype': 'priority', 'entryentity': [{'id': 621, 'tasknumber': 'T1', 'srcbillid': '1'}]},"
            + "{'id': 603, 'biztype': 'target', 'entryentity': [{'id': 631, 'tasknumber': 'T1', 'srcbillid': '1'}]}]}";

    private FormView allocation() {
        load(GRANTED, POOL, APPROVALS);
        return Host.openBill("pssc_task_approve", 601L);
    }

    @Test
    void layoutAndMandatoryFieldsFollowTheBusinessType() {
        FormView allocate = allocation();
        // The allocate type shows the new sourcing org and makes it and the new handler mandatory.
        assertEquals(Boolean.TRUE, allocate.visible.get("newsourceorg"));
        assertEquals(Arrays.asList(true, true), Arrays.asList(allocate.mandatory.get("newsourceorg"),
                allocate.mandatory.get("newhandler")));
        // The priority type requires the priority and hides all three reassignment fields.
        FormView priority = Host.openBill("pssc_task_approve", 602L);
        assertEquals(Boolean.TRUE, priority.mandatory.get("priority"));
        assertEquals(Arrays.asList(false, false, false), Arrays.asList(priority.visible.get("newsourceorg"),
                priority.visible.get("newhandler"), priority.visible.get("newpurgroup")));
        // The target type requires only the purchase method among the fields checked here.
        assertEquals(Boolean.TRUE, Host.openBill("pssc_task_approve", 603L).mandatory.get("purmethod"));
    }

    @Test
    void cancelledRowsAreGreyed() {
        EntryGrid grid = allocation().getControl("entryentity");
        // Only row index 1, the cancelled entry 612, gets cell styles. Data columns such as model
        // are styled, but the seq column is left alone.
        assertEquals(Collections.singleton(1), grid.getCellStyles().stream().map(CellStyle::getRow)
                .collect(Collectors.toSet()));
        assertTrue(grid.getCellStyles().stream().anyMatch(s -> "model".equals(s.getFieldKey())));
        assertTrue(grid.getCellStyles().stream().noneMatch(s -> "seq".equals(s.getFieldKey())));
    }

    @Test
    void storedCancelledRowsStayCancelledOnSubmit() {
        FormView bill = allocation();
        // Row 1 is changed in the form to look not cancelled. After submit, the stored row still
        // holds "1" and "0", so the stored cancellation wins over the edited values.
        Host.setValue(bill, "cancelstatus", "0", 1);
        Host.setValue(bill, "entryresult", "1", 1);
        Host.operate(bill, "submit");
        Object row = Store.row("pssc_task_approve", 601L).getDynamicObjectCollection("entryentity").get(1);
        assertEquals(Arrays.asList("1", "0"), Arrays.asList(((kd.bos.dataentity.entity.DynamicObject) row)
                .get("cancelstatus"), ((kd.bos.dataentity.entity.DynamicObject) row).get("entryresult")));
        assertEquals("B", Store.row("pssc_task_approve", 601L).get("billstatus"));
    }

    @Test
    void taskLinkOpensTheSourceTaskForViewing() {
        FormView bill = allocation();
        // Row 1's srcbillid is the string '2'. The opened task has the Long key 2 and opens
        // read-only.
        Host.hyperlink(bill, "entryentity", "tasknumber", 1);
        FormView task = Host.child(bill);
        assertEquals(Arrays.asList("pssc_mytask", 2L, BillOperationStatus.VIEW), Arrays.asList(task.getEntityId(),
                task.getModel().getDataEntity().getPkValue(),
                ((BillShowParameter) task.getFormShowParameter()).getBillStatus()));
    }

    @Test
    void handlerPickListOffersOperatorsOfTheRowsOrgs() {
        FormView bill = allocation();
        // Row 0, with both orgs at 100, offers operator 41. Row 2, whose sourcing org 300 differs
        // from its purchasing org 100, offers 41 and 43.
        assertEquals(Collections.singletonList(41L), Host.f7(bill, "newhandler", 0));
        assertEquals(Arrays.asList(41L, 43L), Host.f7(bill, "newhandler", 2));
    }

    @Test
    void sourcingOrgPickListJoinsRelatedOrgsAndTheCategorysOrg() {
        FormView bill = allocation();
        // The F7 setup for newsourceorg is removed so the unrestricted list can be checked: 100,
        // 300 and 301. The finally block puts it back, so a failed assertion cannot leak changed
        // metadata into other tests.
        JSONObject relation = Metadata.get("pssc_task_approve").f7.remove("newsourceorg");
        try {
            assertEquals(Arrays.asList(100L, 300L, 301L), Host.f7(bill, "newsourceorg", 2));
        } finally {
            Metadata.get("pssc_task_approve").f7.put("newsourceorg", relation);
        }
        // With the setup restored, row 2 is offered only its own sourcing org 300.
        assertEquals(Collections.singletonList(300L), Host.f7(bill, "newsourceorg", 2));
        Store.load(MCM_ON);
        // Loading MCM_ON adds 301 next to 300.
        assertEquals(Arrays.asList(300L, 301L), Host.f7(bill, "newsourceorg", 2));
    }

    @Test
    void sourcingTypePickListNeedsASourcingMethod() {
        FormView bill = allocation();
        // With no source type on the row, the sourcing type pick list does not open and a tip asks
        // for a sourcing method.
        assertNull(Host.f7(bill, "srctype", 0));
        assertEquals(Collections.singletonList("tip: 请选择建议寻源方式。"), bill.notices);
        Host.setValue(bill, "sourcetype", 91L, 0);
        // Source type 91 narrows the list to 93, the only sourcing type that belongs to 91.
        assertEquals(Collections.singletonList(93L), Host.f7(bill, "srctype", 0));
    }

    @Test
    void batchFillKeepsToRowsOfTheSameSourcingOrgAndSourcingRows() {
        FormView bill = allocation();
        Host.setValue(bill, "newhandler", 41L, 0);
        // Filling the handler from row 0 reaches row 1, which has the same sourcing org 100. It
        // skips row 2, whose sourcing org is 300.
        Host.batchFill(bill, "newhandler", 0);
        assertEquals(Arrays.asList(41L, null), Arrays.asList(id(bill.getModel().getValue("newhandler", 1)),
                bill.getModel().getValue("newhandler", 2)));
        Host.setValue(bill, "sourcetype", 91L, 0);
        // The source type reaches row 1 but not row 2. Of the two, only row 1 has the 'sourc'
        // purchase method.
        Host.batchFill(bill, "sourcetype", 0);
        assertEquals(Arrays.asList(91L, null), Arrays.asList(id(bill.getModel().getValue("sourcetype", 1)),
                bill.getModel().getValue("sourcetype", 2)));
        // Row 1 now holds source type 92, so sourcing type 93, which belongs to 91, is not copied
        // into it.
        Host.setValue(bill, "sourcetype", 92L, 1);
        Host.setValue(bill, "srctype", 93L, 0);
        Host.batchFill(bill, "srctype", 0);
        assertNull(bill.getModel().getValue("srctype", 1));
    }

    @Test
    void dependentFieldsAreCleared() {
        // Sets the whole chain on row 0, then changes the source type at the end. By the
        // assertion, the handler, the purchase group and the sourcing type have all been cleared.
        FormView bill = allocation();
        Host.setValue(bill, "newhandler", 41L, 0);
        Host.setValue(bill, "newpurgroup", 21L, 0);
        Host.setValue(bill, "newsourceorg", 300L, 0);
        Host.setValue(bill, "sourcetype", 91L, 0);
        Host.setValue(bill, "srctype", 93L, 0);
        Host.setValue(bill, "sourcetype", 92L, 0);
        assertEquals(Arrays.asList(null, null, null), Arrays.asList(bill.getModel().getValue("newhandler", 0),
                bill.getModel().getValue("newpurgroup", 0), bill.getModel().getValue("srctype", 0)));
        Host.setValue(bill, "srctype", 94L, 0);
        // Choosing the 'order' purchase method clears both the source type and the sourcing type.
        Host.setValue(bill, "purmethod", "order", 0);
        assertEquals(Arrays.asList(null, null), Arrays.asList(bill.getModel().getValue("sourcetype", 0),
                bill.getModel().getValue("srctype", 0)));
    }
}
