/*
 * Checks the push operations of the task list under the PsscTaskPushList plugin, each run over
 * rows loaded by PushRows.load. The order, sourcing-demand, contract-order and mall-purchase
 * operations each check the selected tasks before opening a target form. A failed plain operation
 * reports its messages prefixed by the bill number.
 */
package kd.scm.pssc.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scm.pssc.formplugin.PushRows;
import standin.Host;
import standin.Store;

class PsscTaskPushListTest {
    /**
     * Each call opens a new list view and selects the given task ids on it. Tests reassign their
     * variable, so each assertion reads only that view's notices and forms.
     */
    private ListView list(Long... selected) {
        ListView list = Host.openList("pssc_mytask", "kd.scm.pssc.formplugin.list.PsscTaskPushList");
        Host.selectRows(list, (Object[]) selected);
        return list;
    }

    @Test
    void pushOrderMakesOneDefaultedOrderOfTasksOfOneSystem() {
        PushRows.load();
        // Tasks 1 and 3 are refused with the same-system tip, and no form is shown.
        ListView list = list(1L, 3L);
        Host.operate(list, "pushorder");
        assertEquals(Collections.singletonList("tip: 仅支持选择来源于同一个系统的任务生成订单。"), list.notices);
        assertTrue(list.shownForms.isEmpty());

        list = list(1L, 2L);
        Host.operate(list, "pushorder");
        // Tasks 1 and 2 give one pm_purorderbill with two entries, billstatus 'A' and a filled
        // biztime. The store holds no saved order, so the shown order is still unsaved.
        DynamicObject order = Host.child(list).getModel().getDataEntity();
        assertEquals("pm_purorderbill", order.getDynamicObjectType().getName());
        assertEquals(2, order.getDynamicObjectCollection("billentry").size());
        assertEquals("A", order.get("billstatus"));
        assertNotNull(order.get("biztime"));
        assertTrue(Store.rows("pm_purorderbill").isEmpty());
    }

    @Test
    void pushToSourcingDemandShowsTheDemand() {
        PushRows.load();
        ListView list = list(1L);
        Host.operate(list, "pushsrcdemand");
        FormView demand = Host.child(list);
        // Task 1 becomes a src_demand whose first entry has srcbillid 1.
        assertEquals(Arrays.asList("src_demand", 1L), Arrays.asList(demand.getEntityId(),
                demand.getModel().getDataEntity().getDynamicObjectCollection("entryentity").get(0).get("srcbillid")));
    }

    @Test
    void contractOrderNeedsAMatchingContract() {
        PushRows.load();
        ListView list = list(1L);
        // Task 1 alone matches no valid contract and tips. Tasks 1 and 2 together leave no notice.
        Host.operate(list, "contactorder");
        assertEquals(Collections.singletonList("tip: 未匹配到有效合同。"), list.notices);
        list = list(1L, 2L);
        Host.operate(list, "contactorder");
        assertTrue(list.notices.isEmpty());
    }

    @Test
    void mallPurchaseTakesTasksOfOneUnchangedApplication() {
        // Application 502 is marked as changing (changestatus 'B'). The tips below show that task
        // 3 belongs to it and task 1 does not.
        PushRows.load("{'pm_purapplybill': [{'id': 502, 'changestatus': 'B'}]}");
        ListView list = list(1L, 3L);
        Host.operate(list, "malpurchase");
        assertEquals(Collections.singletonList("tip: 仅支持选择来源于同一张申请单的任务进行商品选购。"), list.notices);
        list = list(3L);
        Host.operate(list, "malpurchase");
        assertEquals(Collections.singletonList("tip: 任务关联的采购申请正在变更中，不允许操作。"), list.notices);
        // Task 2 is reloaded under application 501 with handlestatus 'G', which the tip reports as
        // suspended by its number T2. Note that the tip ends with the platform line separator.
        Store.load("{'pssc_mytask': [{'id': 2, 'number': 'T2', 'srcbillid': '501', 'srcentryid': '5012',"
                + " 'handlestatus': 'G', 'handleuser': 7}]}");
        list = list(1L, 2L);
        Host.operate(list, "malpurchase");
        assertEquals(Collections.singletonList("tip: 任务T2已暂挂，不允许操作。" + System.lineSeparator()), list.notices);

        // With handlestatus 'B' the same pair passes. The mall form then receives selectedRows as
        // JSON mapping application 501 to entries 5011 and 5012.
        Store.load("{'pssc_mytask': [{'id': 2, 'number': 'T2', 'srcbillid': '501', 'srcentryid': '5012',"
                + " 'handlestatus': 'B', 'handleuser': 7}]}");
        list = list(1L, 2L);
        Host.operate(list, "malpurchase");
        FormView mall = Host.child(list);
        assertEquals(Arrays.asList("pssc_malpurchase", "{\"501\":[\"5011\",\"5012\"]}"),
                Arrays.asList(mall.getEntityId(), mall.getFormShowParameter().getCustomParam("selectedRows")));
    }

    @Test
    void aFailedOperationShowsItsMessagesByBill() {
        // Task 1 with billstatus 'B' fails submit, and the error is prefixed with its number, T1.
        PushRows.load("{'pssc_mytask': [{'id': 1, 'number': 'T1', 'billstatus': 'B'}]}");
        ListView list = list(1L);
        Host.operate(list, "submit");
        assertEquals(Collections.singletonList("error: T1：单据不是暂存状态，不能提交。"), list.notices);
    }
}
