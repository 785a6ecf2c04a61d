/*
 * Runs a summed requirement plan through submit, audit and unaudit, and checks how each step
 * changes the close fields of both source bills in the shared store. The order matters:
 * ReqRows.summary seeds the bills before bill 502 is altered, and the first shown key both selects
 * the list row and later opens the plan's own bill.
 */
package kd.scmc.pm.formplugin.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Host;
import standin.Store;

/**
 * A plan summed from 5011 (bill 501) and 5021 (bill 502, already closed by user 7) into one row, audited on the list the
 * summary opens and unaudited on its bill.
 */
class ReqApplyToReqApplyWriteBackPluginTest {
    private static DynamicObject bill(long id) {
        return Store.row("pm_requirapplybill", ReqRows.BILL + id);
    }

    @Test
    void auditingThePlanStampsTheClosedSourcesAndUnauditingClearsThem() {
        ReqRows.summary();
        // Bill 502 gets a closer before the plan exists; the assertions below expect this closer
        // to survive audit and unaudit while its close date stays empty.
        bill(502).set("closer_id", 7L);
        FormView query = Host.open("pm_reqforsumofneeds", Collections.singletonMap("billTypeForm", "pssc_requirapplyyearbill"));
        ListView plans = ReqRows.sum(query, 5011L, 5021L);
        Host.selectRows(plans, plans.shownPrimaryKeys().get(0));
        Host.operate(plans, "submit");
        Host.operate(plans, "audit");
        assertEquals(Collections.emptyList(), plans.notices);
        assertEquals("B", bill(501).getString("closestatus"));
        assertEquals(1L, bill(501).getLong("closer"));
        assertNotNull(bill(501).get("closedate"));
        assertEquals("B", bill(502).getString("closestatus"));
        assertNull(bill(502).get("closedate"));
        // Unaudit runs on the plan's bill form rather than on the list, opened with the same key
        // that was selected before submit.
        Host.operate(Host.openBill("pm_requirapplybill", plans.shownPrimaryKeys().get(0)), "unaudit");
        assertEquals("A", bill(501).getString("closestatus"));
        assertNull(bill(501).get("closer"));
        assertNull(bill(501).get("closedate"));
        assertEquals("A", bill(502).getString("closestatus"));
        assertEquals(7L, bill(502).getLong("closer"));
    }
}
