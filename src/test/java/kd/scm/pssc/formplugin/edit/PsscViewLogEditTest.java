/*
 * Tests the log query on a task bill, which opens its handling log in a slide panel or tips when
 * there is none.
 */
package kd.scm.pssc.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class PsscViewLogEditTest {
    @BeforeEach
    void rows() {
        Host.reset();
        // Task 1 has one log row and task 2 has none.
        Store.load("{'pssc_mytask': [{'id': 1}, {'id': 2}],"
                + " 'pssc_handlelog': [{'id': 11, 'billid': 1, 'remark': 'r', 'handledate': '2026-12-01'}]}");
    }

    @Test
    void logQueryOpensTheSlidePanelWithTheBillId() {
        FormView bill = Host.openBill("pssc_mytask", 1L);
        // Opening the bill already sets pssc_log as the slide form, before any query runs.
        assertEquals("pssc_log", ((Map<?, ?>) bill.actions.get("setSlideBillFormId").get(0)).get("formId"));
        Host.operate(bill, "logquery");
        Map<?, ?> action = (Map<?, ?>) bill.actions.get("showSlideBill").get(0);
        assertEquals("pssc_log", action.get("formId"));
        // The bill id goes into the parameters as the string "1", not as a number.
        assertEquals(Collections.singletonMap("pkId", "1"), action.get("params"));
    }

    @Test
    void logQueryWithoutLogRowsOnlyTips() {
        FormView bill = Host.openBill("pssc_mytask", 2L);
        Host.operate(bill, "logquery");
        assertEquals(Collections.singletonList("tip: 暂无操作记录。"), bill.notices);
        // With no log rows, no slide panel opens.
        assertNull(bill.actions.get("showSlideBill"));
    }
}
