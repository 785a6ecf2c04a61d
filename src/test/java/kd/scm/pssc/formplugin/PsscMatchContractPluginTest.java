/*
 * Opens the contract-match dialog from the task list with the chosen task ids. It checks that the
 * dialog lists the contract entries matching each task, then orders the chosen lines into purchase
 * orders and records each match on its task. Lines that were already ordered are not ordered
 * again.
 */
package kd.scm.pssc.formplugin;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

class PsscMatchContractPluginTest {
    /**
     * The ids travel as the handle_ids parameter. Opening from the list lets the tests see the
     * refresh the dialog sends back to it.
     */
    private static FormView dialog(ListView parent, Long... tasks) {
        Map<String, Object> params = new HashMap<>();
        params.put("handle_ids", Arrays.asList(tasks));
        return Host.openFrom(parent, "pssc_matchcontract", params);
    }

    @Test
    void rowsListTheContractsMatchingEachTask() {
        // T3 uses material 62 under org 300, where no contract exists, so its row has no contract.
        ContractRows.load(true, "{'pssc_mytask': [{'id': 3, 'number': 'T3', 'material': 62, 'processorg': 300}]}");
        FormView dialog = dialog(Host.openList("pssc_mytask", "kd.scm.pssc.formplugin.list.PsscListFilterList"), 1L, 3L);
        // T1 gets the newer C2 first and then C1, and a task's number appears only on its first
        // row.
        assertEquals(Arrays.asList(802L, 801L, null), dialog.getModel().getEntryEntity("entryentity").stream()
                .map(r -> id(r.get("conm_id"))).collect(Collectors.toList()));
        assertEquals(Arrays.asList("T1", null, "T3"), dialog.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get("number")).collect(Collectors.toList()));
        // Row 1 is C1 entry 8011: qty 100 minus the 30 already ordered leaves 70.
        assertEquals(0, new BigDecimal(70).compareTo((BigDecimal) dialog.getModel().getValue("unexecuteqty", 1)));

        // Refresh rebuilds the rows, so the 1 typed into row 0 goes back to 0.
        Host.setValue(dialog, "restofqty", BigDecimal.ONE, 0);
        Host.operate(dialog, "refresh");
        assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) dialog.getModel().getValue("restofqty", 0)));
        assertEquals(Collections.singletonList("success: 刷新成功。"), dialog.notices);
    }

    @Test
    void pushOrderOrdersTheChosenContractLines() {
        ContractRows.load(true);
        ListView tasks = Host.openList("pssc_mytask", "kd.scm.pssc.formplugin.list.PsscListFilterList");
        FormView dialog = dialog(tasks, 1L, 2L);
        Host.setValue(dialog, "restofqty", new BigDecimal(5), 1);
        Host.setValue(dialog, "remark", "急用", 1);
        Host.operate(dialog, "pushorder");
        // Row 1 is T1's C1 line, so task 1 records contract 801, entry 8011 and supplier 901.
        DynamicObject match = Store.row("pssc_mytask", 1L).getDynamicObjectCollection("entryentity").get(0);
        assertEquals(Arrays.asList(801L, 8011L, 901L), Arrays.asList(id(match.get("contractid")),
                match.get("contractentryid"), id(match.get("contractsup"))));
        DynamicObject order = Store.rows("pm_purorderbill").get(0);
        DynamicObject line = order.getDynamicObjectCollection("billentry").get(0);
        assertEquals(Arrays.asList("C1", "急用", 8011L), Arrays.asList(line.get("conbillnumber"),
                line.get("entrycomment"), line.get("conbillentryid")));
        assertEquals(Collections.singletonList("message: 下单成功,单据编号：" + order.get("billno")), dialog.notices);
        assertEquals(Collections.singletonList("refresh"), tasks.operations);
        assertTrue(dialog.closed);
    }

    @Test
    void aTaskWithNothingLeftToOrderIsNotOrderedAgainAndAnOrderOfNothingFails() {
        ContractRows.load(true);
        ListView tasks = Host.openList("pssc_mytask", "kd.scm.pssc.formplugin.list.PsscListFilterList");
        FormView dialog = dialog(tasks, 2L);
        // The first order uses up T2 through C1 entry 8012 with all 3 pieces.
        Host.setValue(dialog, "restofqty", new BigDecimal(3), 0);
        Host.operate(dialog, "pushorder");
        dialog = dialog(tasks, 1L, 2L);
        Host.setValue(dialog, "restofqty", new BigDecimal(5), 1);
        Host.operate(dialog, "pushorder");
        // Across both orders there are just two lines, so the second dialog ordered only T1's line
        // and skipped T2.
        assertEquals(Arrays.asList(8012L, 8011L), Store.rows("pm_purorderbill").stream()
                .flatMap(o -> o.getDynamicObjectCollection("billentry").stream())
                .map(l -> l.get("conbillentryid")).collect(Collectors.toList()));

        dialog = dialog(tasks, 2L);
        // T2 has nothing left to order, so the dialog reports the failure and stays open.
        Host.operate(dialog, "pushorder");
        assertEquals(Collections.singletonList("error: 下单失败，未生成采购订单。"), dialog.notices);
        assertFalse(dialog.closed);
    }
}
