package kd.scm.pssc.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.formplugin.botp.ReqPush;
import kd.scmc.pm.formplugin.reqapply.ReqRows;

/** 2 boxes (24 pieces) of screws at 120 a box; the test rules push them in packs of 6 pieces. */
class InvUnitConvertBotpPluginTest {
    @BeforeEach
    void load() {
        ReqRows.load("{'pm_requirapplybill': [{'id': 701, 'org': 100, 'bizorg': 100, 'billentry': [{'materialmasterid': 61,"
                + " 'unit': 95, 'baseunit': 96, 'auxunit': 97, 'qty': 2, 'baseqty': 24, 'price': 120,"
                + " 'priceandtax': 135.6}]}]}");
    }

    private static DynamicObject pushed(String target) {
        return ReqPush.push(null, target, null, 701).getCachedTargets().get(0).getDynamicObjectCollection("billentry")
                .get(0);
    }

    private static void assertDecimal(String expected, DynamicObject row, String field) {
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }

    @Test
    void purchaseInboundBillsTakeTheirPricesPerTheNewUnit() {
        DynamicObject row = pushed("im_purinbill");
        assertDecimal("4", row, "qty");
        assertDecimal("60", row, "price");
        assertDecimal("67.8", row, "priceandtax");
    }

    @Test
    void transferApplicationsKeepTheirPriceAndAuditTheConvertedQuantity() {
        DynamicObject row = pushed("im_transapply");
        assertDecimal("4", row, "qty");
        assertDecimal("120", row, "price");
        assertDecimal("4", row, "auditqty");
    }
}
