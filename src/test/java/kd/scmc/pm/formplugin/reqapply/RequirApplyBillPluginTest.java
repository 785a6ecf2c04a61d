/*
 * Tests the requirement bill form. It covers the defaults of a new year bill, the confirmations
 * when the business or line type changes, rows filled from picked materials, quantity conversion
 * between units, pick-list prerequisites, and closing or reopening a stored bill. Each test loads
 * the ReqRows data afresh, reads values through the model, and compares reference fields by id.
 * The unit numbers come from ReqRows: box 95 holds 12 pieces and pack 97 holds 6 pieces of
 * material 61.
 */
package kd.scmc.pm.formplugin.reqapply;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class RequirApplyBillPluginTest {
    /**
     * Reads a field of the given row; header fields are read with row 0.
     */
    private static Object value(FormView bill, String key, int row) {
        return bill.getModel().getValue(key, row);
    }

    @Test
    void aNewBillTakesTheVariantsTypesTheOrgAndTheUsersDepartment() {
        ReqRows.load();
        FormView bill = ReqRows.newYearBill();
        // The year bill type sets default business type 21 through its bill type parameter, and 21
        // sets default line type 31. The entry org is the login org 100.
        assertEquals(Arrays.asList(ReqRows.YEAR, 21L, 100L, 31L), Arrays.asList(id(value(bill, "billtype", 0)),
                id(value(bill, "biztype", 0)), id(value(bill, "entryorg", 0)), id(value(bill, "linetype", 0))));
        Host.setValue(bill, "bizuser", 7L, 0);
        // Choosing user 7 fills the department from that user's main org, 110.
        assertEquals(110L, id(value(bill, "dept", 0)));
        Host.addRow(bill, "billentry");
        // A row added later takes the same entry org and line type defaults.
        assertEquals(Arrays.asList(100L, 31L), Arrays.asList(id(value(bill, "entryorg", 1)), id(value(bill, "linetype", 1))));
    }

    @Test
    void changingBusinessOrLineTypeAsksFirstAndNoRestoresIt() {
        ReqRows.load();
        FormView bill = ReqRows.newYearBill();
        Host.setValue(bill, "biztype", 22L, 0);
        // The change stays pending until answered; No puts business type 21 back.
        Host.answer(bill, MessageBoxResult.No);
        assertEquals(21L, id(value(bill, "biztype", 0)));
        Host.setValue(bill, "materialmasterid", 61L, 0);
        Host.setValue(bill, "biztype", 22L, 0);
        // Yes applies type 22 and leaves one row with its material cleared.
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals(Arrays.asList(1, null), Arrays.asList(bill.getModel().getEntryRowCount("billentry"),
                value(bill, "materialmasterid", 0)));

        bill = ReqRows.newYearBill();
        Host.setValue(bill, "materialmasterid", 61L, 0);
        // Same pattern on the line type of a row that already has material 61.
        Host.setValue(bill, "linetype", 32L, 0);
        Host.answer(bill, MessageBoxResult.No);
        assertEquals(Arrays.asList(31L, 61L), Arrays.asList(id(value(bill, "linetype", 0)), id(value(bill, "materialmasterid", 0))));
        Host.setValue(bill, "linetype", 32L, 0);
        Host.answer(bill, MessageBoxResult.Yes);
        assertEquals(Arrays.asList(32L, null), Arrays.asList(id(value(bill, "linetype", 0)), value(bill, "materialmasterid", 0)));
    }

    @Test
    void pickedMaterialsFillNameUnitsAndLineTypeOfFollowingRows() {
        ReqRows.load();
        FormView bill = ReqRows.newYearBill();
        // A multi-pick on row 0 fills row 0 with material 61 and a new row 1 with material 62.
        Host.pickF7(bill, "materialmasterid", 0, 61L, 62L);
        // Unit and base unit take base unit 96, and the auxiliary unit takes 97.
        assertEquals(Arrays.asList("螺丝", 96L, 96L, 97L), Arrays.asList(value(bill, "materialname", 0),
                id(value(bill, "unit", 0)), id(value(bill, "baseunit", 0)), id(value(bill, "auxunit", 0))));
        assertEquals(Arrays.asList(31L, "定制件"), Arrays.asList(id(value(bill, "linetype", 1)), value(bill, "materialname", 1)));
        // The edit on row 0 is not kept, while row 1 (disposable material 62) keeps its new name.
        Host.setValue(bill, "materialname", "别名", 0);
        Host.setValue(bill, "materialname", "自定义", 1);
        assertEquals(Arrays.asList("螺丝", "自定义"), Arrays.asList(value(bill, "materialname", 0), value(bill, "materialname", 1)));
    }

    @Test
    void quantitiesFollowTheUnitsThroughTheMaterialsConversions() {
        ReqRows.load();
        FormView bill = ReqRows.newYearBill();
        Host.setValue(bill, "materialmasterid", 61L, 0);
        Host.setValue(bill, "unit", 95L, 0);
        // 2.4 boxes × 12 = 28.80 pieces, and 28.80 ÷ 6 = 4.80 packs, both at scale 2 from the
        // precision of units 96 and 97.
        Host.setValue(bill, "qty", new BigDecimal("2.4"), 0);
        assertEquals(Arrays.asList(new BigDecimal("28.80"), new BigDecimal("4.80")),
                Arrays.asList(value(bill, "baseqty", 0), value(bill, "auxqty", 0)));
        // The quantity stays 2.4, now counted in packs, so the base becomes 2.4 × 6 = 14.40.
        Host.setValue(bill, "unit", 97L, 0);
        assertEquals(Arrays.asList(new BigDecimal("2.40"), new BigDecimal("14.40")),
                Arrays.asList(value(bill, "qty", 0), value(bill, "baseqty", 0)));
    }

    @Test
    void pickListsNeedTheirPrerequisitesAndFollowThem() {
        ReqRows.load();
        FormView bill = ReqRows.newYearBill();
        // No material is chosen yet, so materialversion gives null and a tip.
        assertNull(Host.f7(bill, "materialversion", 0));
        // The list holds 32 at index 1; index 0 is not checked.
        assertEquals(Arrays.asList(32L), Host.f7(bill, "linetype", 0).subList(1, 2));
        // The year bill type allows business type 21 only.
        assertEquals(Collections.singletonList(21L), Host.f7(bill, "biztype", 0));
        // Only materials of service attribute 41, the attribute of line type 31, are offered;
        // material 63 has attribute 42.
        assertEquals(Arrays.asList(61L, 62L), Host.f7(bill, "materialmasterid", 0));
        Host.setValue(bill, "materialmasterid", 61L, 0);
        // The unit choices are the base unit 96 plus the conversion units 95 and 97 of material
        // 61.
        assertEquals(Arrays.asList(95L, 96L, 97L), Host.f7(bill, "unit", 0));
        Host.setValue(bill, "bizuser", 7L, 0);
        assertEquals(Arrays.asList(100L, 110L), Host.f7(bill, "dept", 0));
        Host.setValue(bill, "biztype", null, 0);
        // Each cleared prerequisite makes its dependent list return null and add a tip, in the
        // order asserted below.
        assertNull(Host.f7(bill, "supplier", 0));
        Host.setValue(bill, "billtype", null, 0);
        assertNull(Host.f7(bill, "biztype", 0));
        Host.setValue(bill, "org", null, 0);
        assertNull(Host.f7(bill, "dept", 0));
        assertEquals(Arrays.asList("tip: 请先选择物料信息", "tip: 请先选择业务类型。", "tip: 请先选择单据类型。",
                "tip: 请先选择需求组织"), bill.notices);
    }

    @Test
    void storedBillsFillBlankNamesAndOfferCloseOrReopen() {
        // A stored bill with closestatus B and a material but no material name.
        ReqRows.load("{'pm_requirapplybill': [{'id': 9, 'org': 100, 'billtype': 1, 'closestatus': 'B',"
                + " 'billentry': [{'id': 91, 'materialmasterid': 61}]}]}");
        FormView bill = Host.openBill("pm_requirapplybill", 9L);
        // Opening fills the blank name from material 61.
        assertEquals("螺丝", value(bill, "materialname", 0));
        assertEquals(Arrays.asList(false, true), Arrays.asList(bill.enabled.get("bar_bizclose"),
                bill.enabled.get("bar_bizunclose")));
        // Reopening writes status A to the store and swaps which button is enabled; closing
        // reverses both.
        Host.operate(bill, "bizunclose");
        assertEquals(Arrays.asList("A", true, false), Arrays.asList(Store.row("pm_requirapplybill", 9L).get("closestatus"),
                bill.enabled.get("bar_bizclose"), bill.enabled.get("bar_bizunclose")));
        Host.operate(bill, "bizclose");
        assertEquals(Arrays.asList("B", false, true), Arrays.asList(Store.row("pm_requirapplybill", 9L).get("closestatus"),
                bill.enabled.get("bar_bizclose"), bill.enabled.get("bar_bizunclose")));
    }
}
