/*
 * Checks the unit conversion applied when requirement applications are pushed to other bills
 * through ReqPush. Bill 701 goes to a purchase inbound bill in a new unit, which rescales quantity
 * and prices. Bill 702 goes to a transfer application, which keeps the price and sets quantity and
 * audit quantity per material.
 */
package kd.scm.pssc.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scmc.pm.formplugin.botp.ReqPush;
import kd.scmc.pm.formplugin.reqapply.ReqRows;

/**
 * Bill 701: 2 boxes (24 pieces) of screws at 120 a box, which the test rule pushes in packs of 6 pieces; bill 702: 12
 * screws (aux unit pack) and 20 washers, in boxes.
 */
class InvUnitConvertBotpPluginTest {
    @BeforeEach
    void load() {
        ReqRows.load(ReqRows.WASHERS, "{'pm_requirapplybill': [{'id': 701, 'org': 100, 'bizorg': 100, 'billentry':"
                + " [{'materialmasterid': 61, 'unit': 95, 'baseunit': 96, 'auxunit': 97, 'qty': 2, 'baseqty': 24,"
                + " 'price': 120, 'priceandtax': 135.6}]}, {'id': 702, 'org': 100, 'billentry': [{'materialmasterid': 61,"
                + " 'unit': 95, 'auxunit': 97, 'baseunit': 96, 'baseqty': 12, 'price': 120}, {'materialmasterid': 64,"
                + " 'unit': 95, 'baseunit': 96, 'baseqty': 20}]}]}");
    }

    private static DynamicObject pushed(String target) {
        // Pushes bill 701 to the given target and returns the first entry row of the first cached
        // target bill.
        return ReqPush.push(null, target, null, 701).getCachedTargets().get(0).getDynamicObjectCollection("billentry")
                .get(0);
    }

    private static void assertDecimal(String expected, DynamicObject row, String field) {
        // compareTo ignores scale, so an expected "60" matches a stored 60.00; the field name
        // serves as the failure message.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field);
    }

    @Test
    void purchaseInboundBillsTakeTheirPricesPerTheNewUnit() {
        DynamicObject row = pushed("im_purinbill");
        // 24 pieces in packs of 6 gives 4. The price of 2 boxes at 120 (240) spread over 4 packs
        // is 60, and the tax-inclusive 135.6 × 2 / 4 is 67.8.
        assertDecimal("4", row, "qty");
        assertDecimal("60", row, "price");
        assertDecimal("67.8", row, "priceandtax");
    }

    @Test
    void transferApplicationsKeepTheirPriceAndAuditEachMaterialsQuantityInBoxes() {
        List<DynamicObject> rows = ReqPush.push(null, "im_transapply", null, 702).getCachedTargets().get(0)
                .getDynamicObjectCollection("billentry");
        // The transfer application keeps the source price of 120.
        assertDecimal("120", rows.get(0), "price");
        // The values are qty then auditqty per row: 1 and 1 for the screws, and 2 and 2 for the
        // washers.
        assertEquals(Arrays.asList(1, 1, 2, 2), rows.stream().flatMap(row -> Stream.of(row.getBigDecimal("qty").intValue(),
                row.getBigDecimal("auditqty").intValue())).collect(Collectors.toList()));
    }
}
