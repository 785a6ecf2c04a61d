/*
 * Checks that pushing a requirement application to a purchase application keeps the quantity in
 * the entry's own unit. The source row holds qty 2 in unit 95 and baseqty 24 in base unit 96.
 */
package kd.scm.pssc.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.formplugin.botp.ReqPush;
import kd.scmc.pm.formplugin.reqapply.ReqRows;

class PmBill2PurApplyUnitConvertPluginTest {
    @Test
    void theAppliedQuantityIsTheQuantityConvertedIntoTheUnit() {
        ReqRows.load("{'pm_requirapplybill': [{'id': 502, 'org': 100, 'billentry': [{'materialmasterid': 61, 'unit': 95,"
                + " 'baseunit': 96, 'qty': 2, 'baseqty': 24}]}]}");
        DynamicObject row = ReqPush.push(null, "pm_purapplybill", null, 502).getCachedTargets().get(0)
                .getDynamicObjectCollection("billentry").get(0);
        // The target must carry 2 in both qty and applyqty, not the base 24. compareTo ignores
        // scale, so 2 and 2.00 both pass.
        assertEquals(0, new BigDecimal(2).compareTo(row.getBigDecimal("qty")));
        assertEquals(0, new BigDecimal(2).compareTo(row.getBigDecimal("applyqty")));
    }
}
