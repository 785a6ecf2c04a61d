package kd.scmc.pm.formplugin.wb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Store;

class ReqApplyToReqApplyWriteBackPluginTest {
    private static void operate(String key, Object plan) {
        OperationServiceHelper.executeOperate(key, "pm_requirapplybill",
                new DynamicObject[] {BusinessDataServiceHelper.loadSingle(plan, "pm_requirapplybill")}, OperateOption.create());
    }

    @Test
    void auditingThePlanStampsTheClosedSourcesAndUnauditingClearsThem() {
        ReqRows.load("{'pm_requirapplybill': [{'id': 501, 'closestatus': 'A', 'billentry': [{'id': 5011}]},"
                + " {'id': 502, 'closestatus': 'A', 'closer': 7, 'billentry': [{'id': 5021}]},"
                + " {'id': 503, 'billstatus': 'B', 'billentry': [{'id': 5031, 'srcbillentity': 'pm_requirapplybill',"
                + " 'srcbillid': 501}, {'id': 5032, 'srcbillentity': 'pm_requirapplybill', 'srcbillid': 502}]}]}");
        operate("audit", 503L);
        DynamicObject stamped = Store.row("pm_requirapplybill", 501L);
        assertEquals("B", stamped.getString("closestatus"));
        assertEquals(1L, stamped.getLong("closer"));
        assertNotNull(stamped.get("closedate"));
        assertNull(Store.row("pm_requirapplybill", 502L).get("closedate"));
        operate("unaudit", 503L);
        assertEquals("A", Store.row("pm_requirapplybill", 501L).getString("closestatus"));
        assertNull(Store.row("pm_requirapplybill", 501L).get("closer"));
        assertNull(Store.row("pm_requirapplybill", 501L).get("closedate"));
        assertEquals(7L, Store.row("pm_requirapplybill", 502L).getLong("closer"));
    }
}
