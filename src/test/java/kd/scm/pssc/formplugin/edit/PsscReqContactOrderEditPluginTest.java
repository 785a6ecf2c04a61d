/*
 * Tests the pssc_reqcontactorder dialog, which orders against contracts for the purchase tasks
 * listed in handle_ids. ContractRows.load sets up the tasks and contracts; with false, submitting
 * is refused for lack of the ordering right. dialog() opens the form for the given task ids and
 * cell() reads one entry field. The tests cover how rows pair tasks with contracts, base-unit
 * conversion, deleting a task's first row, the submit checks, how orders are grouped and the task
 * link.
 */
package kd.scm.pssc.formplugin.edit;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import kd.scm.pssc.formplugin.ContractRows;
import standin.Host;
import standin.Store;

class PsscReqContactOrderEditPluginTest {
    private static FormView dialog(Long... tasks) {
        Map<String, Object> params = new HashMap<>();
        // Without handle_ids the dialog shows no rows.
        params.put("handle_ids", Arrays.asList(tasks));
        return Host.open("pssc_reqcontactorder", params);
    }

    private static Object cell(FormView dialog, String field, int row) {
        return dialog.getModel().getValue(field, row);
    }

    @Test
    void rowsPairEachTaskWithItsContractsAndShowTheTaskOnce() {
        ContractRows.load(true);
        FormView dialog = dialog(1L, 2L);
        // Task 1 pairs with contracts C2 and C1, and task 2 with C1, giving three rows.
        // tasknumber_repeat shows the number only on each task's first row, while tasknumber keeps
        // it on every row.
        assertEquals(Arrays.asList("C2", "C1", "C1"), dialog.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get("contractbillno")).collect(Collectors.toList()));
        assertEquals(Arrays.asList("T1", null, "T2", "T1"), Arrays.asList(cell(dialog, "tasknumber_repeat", 0),
                cell(dialog, "tasknumber_repeat", 1), cell(dialog, "tasknumber_repeat", 2), cell(dialog, "tasknumber", 1)));
        // Row 0 still has 6 to order.
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) cell(dialog, "toorderqty", 0)));
        // Focus lands on row 0's orderqty, whose metadata sets fc to red.
        assertArrayEquals(new Object[] {0, "orderqty"}, ((EntryGrid) dialog.getControl("entryentity")).getFocus());
        assertEquals(Collections.singletonMap("fc", "red"), dialog.controlMetadata.get("orderqty"));

        // With contract 802 back in billstatus A, refreshing drops its row, leaving two rows.
        Store.load("{'conm_purcontract': [{'id': 802, 'billstatus': 'A'}]}");
        Host.operate(dialog, "refresh");
        assertEquals(2, dialog.getModel().getEntryEntity("entryentity").size());
    }

    @Test
    void withoutTasksTheDialogShowsNoRows() {
        ContractRows.load(true);
        assertEquals(0, Host.open("pssc_reqcontactorder", Collections.emptyMap()).getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void orderQuantityIsConvertedToTheBaseUnit() {
        ContractRows.load(true);
        FormView dialog = dialog(1L);
        Host.setValue(dialog, "orderqty", new BigDecimal(2), 0);
        // Ordering 2 gives 24.00 in task base unit 96, a factor of 12. With unit 98 on row 1, the
        // base quantity comes out as zero.
        assertEquals(Arrays.asList(new BigDecimal("24.00"), 96L), Arrays.asList(cell(dialog, "baseorderqty", 0),
                id(cell(dialog, "taskbaseunit", 0))));
        Host.setValue(dialog, "taskunit", 98L, 1);
        Host.setValue(dialog, "orderqty", new BigDecimal(2), 1);
        assertEquals(BigDecimal.ZERO, cell(dialog, "baseorderqty", 1));
    }

    @Test
    void deletingATasksFirstRowHandsItsTaskDataOn() {
        ContractRows.load(true);
        FormView dialog = dialog(1L, 2L);
        // Deleting row 0, task 1's first row, moves T1 and its material name onto task 1's C1 row.
        // The to-order quantity of 6 carries over.
        Host.deleteRows(dialog, "entryentity", 0);
        assertEquals(Arrays.asList("T1", "螺丝", "C1"), Arrays.asList(cell(dialog, "tasknumber_repeat", 0),
                cell(dialog, "taskmaterialname_repeat", 0), cell(dialog, "contractbillno", 0)));
        assertEquals(0, new BigDecimal(6).compareTo((BigDecimal) cell(dialog, "toorderqty", 0)));
    }

    @Test
    void submitChecksRightsQuantitiesAndChangingApplications() {
        ContractRows.load(false);
        FormView dialog = dialog(1L, 2L);
        Host.operate(dialog, "submit");
        // Without the right, submit is refused before any quantity is checked.
        assertEquals(Collections.singletonList("error: 无“采购任务”的“合同下单”权限，请联系管理员。"), dialog.notices);

        // Application 501 now has changestatus B.
        ContractRows.load(true, "{'pm_purapplybill': [{'id': 501, 'changestatus': 'B', 'billentry': [{'id': 5011},"
                + " {'id': 5012}]}]}");
        dialog = dialog(1L, 2L);
        Host.setValue(dialog, "orderqty", BigDecimal.ONE, 0);
        Host.operate(dialog, "submit");
        // Only row 0, a T1 row, has a quantity, so T2, whose single row is empty, is reported.
        assertEquals(Collections.singletonList("tip: T2:请填写本次下单数量。" + System.lineSeparator()), dialog.notices);
        Host.setValue(dialog, "orderqty", BigDecimal.ONE, 2);
        Host.operate(dialog, "submit");
        // With T2 filled, the application with changestatus B blocks the submit, and no order is
        // saved.
        assertTrue(dialog.notices.get(1).startsWith("tip: 任务") && dialog.notices.get(1).endsWith("关联的采购申请正在变更中，不允许操作。"));
        assertTrue(Store.rows("pm_purorderbill").isEmpty());
    }

    @Test
    void submitOrdersEachContractOnceAndAnEntryTwiceOnlyInLaterOrders() {
        ContractRows.load(true);
        FormView dialog = dialog(1L, 2L);
        Host.setValue(dialog, "orderqty", new BigDecimal(2), 1);
        Host.setValue(dialog, "orderqty", new BigDecimal(3), 2);
        Host.operate(dialog, "submit");
        // Rows 1 and 2 share contract C1, so one order for supplier 901 gets two entries. Row 1's
        // 2 becomes 24 in the base unit, and two task relation rows are written.
        assertEquals(1, Store.rows("pm_purorderbill").size());
        DynamicObject order = Store.rows("pm_purorderbill").get(0);
        assertEquals(Arrays.asList(901L, 2), Arrays.asList(id(order.get("supplier")),
                order.getDynamicObjectCollection("billentry").size()));
        assertEquals(0, new BigDecimal(24).compareTo(order.getDynamicObjectCollection("billentry").get(0).getBigDecimal("qty")));
        assertEquals(2, Store.rows("pssc_taskrelation").size());
        assertEquals("success: 已生成单据：" + order.get("billno"), dialog.notices.get(0));

        ContractRows.load(true);
        dialog = dialog(1L, 2L);
        // All three rows are filled, putting task 1's entry under both C2 and C1. The test expects
        // three orders, so the same entry never sits twice in one order.
        for (int row = 0; row < 3; row++) {
            Host.setValue(dialog, "orderqty", BigDecimal.ONE, row);
        }
        Host.operate(dialog, "submit");
        assertEquals(3, Store.rows("pm_purorderbill").size());
    }

    @Test
    void submitWithNothingInTheBaseUnitOrdersNothing() {
        ContractRows.load(true);
        FormView dialog = dialog(1L);
        Host.setValue(dialog, "taskunit", 98L, 0);
        Host.setValue(dialog, "orderqty", BigDecimal.ONE, 0);
        Host.operate(dialog, "submit");
        // Unit 98 gives a zero base quantity, so nothing is left to order.
        assertEquals(Collections.singletonList("tip: 无可下单数据。"), dialog.notices);
    }

    @Test
    void taskLinkOpensTheSelectedRowsTask() {
        ContractRows.load(true);
        FormView dialog = dialog(1L, 2L);
        Host.selectEntryRows(dialog, "entryentity", 2);
        // The link clicked on row 0 opens task 2, the task of the selected row 2.
        Host.hyperlink(dialog, "entryentity", "tasknumber_repeat", 0);
        assertEquals(2L, Host.child(dialog).getModel().getDataEntity().getPkValue());
    }
}
