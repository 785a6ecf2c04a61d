/*
 * Tests material handling on requirement applications. It covers when material is mandatory, the
 * replacematerial operation's row checks, and the replacement dialog with its log and permission
 * check. It also covers the line-type filter on the replacement form's material pick list. bill()
 * loads ReqRows, BILL and any extra JSON, then opens bill 9. tipAfter selects entry rows, clears
 * notices, runs an operation and returns the first notice with line separators turned into '|', or
 * null if there was none.
 */
package kd.scm.pssc.formplugin.edit;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Host;
import standin.Store;

class PsscReqApplyMaterialEditPluginTest {
    /** The store gives the entry ids, as it does to a bill saved on the form: the replacement reads them back from JSON. */
    private static final String BILL = "{'bos_devportal_bizapp': [{'id': 'PSSC', 'number': 'pssc'}],"
            + " 'pm_requirapplybill': [{'id': 9, 'org': 100, 'billtype': 1, 'biztype': 21, 'billentry': ["
            + "{'linetype': 31, 'rowclosestatus': 'A', 'rowterminatestatus': 'A'},"
            + "{'linetype': 31, 'materialmasterid': 61, 'materialname': '螺丝', 'rowclosestatus': 'A',"
            + " 'rowterminatestatus': 'A'},"
            + "{'linetype': 31, 'rowclosestatus': 'B', 'rowterminatestatus': 'A'},"
            + "{'linetype': 32, 'rowclosestatus': 'A', 'rowterminatestatus': 'A'},"
            + "{'linetype': 31, 'materialname': '旧件', 'rowclosestatus': 'A', 'rowterminatestatus': 'A',"
            + " 'unionsumqty': 3}]}]}";
    /**
     * Grants user 7 the material replacement right on pm_requirapplybill in app PSSC. Tests that
     * leave it out see the refusal.
     */
    private static final String GRANT = "{'standin_permission': [{'id': 1, 'user': 7, 'app': 'PSSC',"
            + " 'entity': 'pm_requirapplybill', 'permitem': '3GRW2BGU3X4X'}]}";

    private static FormView bill(String... more) {
        ReqRows.load(BILL);
        // Extra fixtures load after BILL, on top of it.
        for (String json : more) {
            Store.load(json);
        }
        return Host.openBill("pm_requirapplybill", 9L);
    }

    private static String tipAfter(FormView bill, String operation, int... rows) {
        Host.selectEntryRows(bill, "billentry", rows);
        // Clearing notices first makes the returned notice the one raised by this operation.
        bill.notices.clear();
        Host.operate(bill, operation);
        // A null result means the operation raised no notice, which the tests read as passing.
        return bill.notices.isEmpty() ? null : bill.notices.get(0).replace(System.lineSeparator(), "|");
    }

    @Test
    void materialIsOptionalOnlyWhenTheParameterAllowsRowsWithoutIt() {
        FormView bill = bill();
        assertNotNull(bill.getControl("advconbaritemap"));
        // Without supportunmaterial, material is mandatory, advconbaritemap is hidden and the name
        // field is locked on rows 0 and 1.
        assertEquals(Arrays.asList(true, false, false, false), Arrays.asList(bill.mandatory.get("materialmasterid"),
                bill.visible.get("advconbaritemap"), bill.enabled.get("materialname#0"), bill.enabled.get("materialname#1")));
        bill = bill("{'standin_billparam': [{'id': 1, 'formid': 'pssc', 'name': 'supportunmaterial', 'value': true}]}");
        // With the parameter on, material is optional and advconbaritemap shows. Row 0, which has
        // no material, may have its name typed, while row 1, with material 61, stays locked.
        assertEquals(Arrays.asList(false, true, true, false), Arrays.asList(bill.mandatory.get("materialmasterid"),
                bill.visible.get("advconbaritemap"), bill.enabled.get("materialname#0"), bill.enabled.get("materialname#1")));
        // Giving row 0 material 62 keeps its name unlocked.
        Host.setValue(bill, "materialmasterid", 62L, 0);
        assertEquals(true, bill.enabled.get("materialname#0"));
    }

    @Test
    void replacementTakesOpenRowsWithoutMaterialOfOneLineType() {
        FormView bill = bill();
        // With nothing selected, or only row 1 (which already has material 61), the tip asks for
        // rows lacking material.
        assertEquals("tip: 请选择物料编码为空或需要重新替换的分录行数据。|", tipAfter(bill, "replacematerial"));
        assertEquals("tip: 请选择物料编码为空或需要重新替换的分录行数据。|", tipAfter(bill, "replacematerial", 1));
        // Row 2 is refused because its row close status is B.
        assertEquals("tip: 请选择行关闭状态为正常的数据。|", tipAfter(bill, "replacematerial", 2));
        // Rows 0 and 3 are refused together because their line types differ, 31 against 32.
        assertEquals("tip: 请选择行类型相同的数据进行物料替换。|", tipAfter(bill, "replacematerial", 0, 3));
        // Rows 0 and 4 pass: both are open, lack material and have line type 31. The replacement
        // dialog opens.
        assertEquals(null, tipAfter(bill, "replacematerial", 0, 4));
        assertEquals("pssc_replace_diglog", Host.child(bill).getEntityId());
    }

    @Test
    void aBillMadeOnTheFormOffersItsNewRowsForReplacement() {
        ReqRows.load();
        FormView bill = ReqRows.newYearBill();
        Host.addRow(bill, "billentry");
        // Saving stores the new rows with entry ids, which the replacement reads back, so rows 0
        // and 1 both pass.
        Host.operate(bill, "save");
        assertEquals(null, tipAfter(bill, "replacematerial", 0, 1));
    }

    @Test
    void theChosenMaterialReplacesTheRowsAndIsLogged() {
        FormView bill = bill(GRANT);
        tipAfter(bill, "replacematerial", 0, 4);
        FormView dialog = Host.child(bill);
        // The dialog takes the bill's org 100 and offers materials 61 and 62. Choosing 61 fills in
        // its name.
        assertEquals(100L, id(dialog.getModel().getValue("org")));
        assertEquals(Arrays.asList(61L, 62L), Host.f7(dialog, "material", 0));
        Host.setValue(dialog, "material", 61L, 0);
        assertEquals("螺丝", dialog.getModel().getValue("materialname"));
        Host.operate(dialog, "submit");
        dialog.close();
        // Row 0 is replaced. Row 4, the one carrying unionsumqty 3, fails as linked downstream, so
        // the tip counts one success and one failure.
        assertEquals("tip: 物料替换成功1条、失败1条。旧件已关联下游单据，替换失败。" + System.lineSeparator(), bill.notices.get(0));
        assertEquals(61L, id(bill.getModel().getValue("materialmasterid", 0)));
        DynamicObject row = Store.row("pm_requirapplybill", 9L).getDynamicObjectCollection("billentry").get(0);
        // The stored row takes material 61, its name and units 96 and 97. The log row records this
        // entry's id.
        assertEquals(Arrays.asList(61L, "螺丝", 96L, 97L), Arrays.asList(id(row.get("materialmasterid")),
                row.get("materialname"), id(row.get("unit")), id(row.get("auxunit"))));
        assertEquals(row.getPkValue(), Store.rows("pssc_replace_log").get(0).get("entryid"));

        // replacelog on row 0 lists just that row's log record. The log form opened without a row
        // lists nothing.
        Host.selectEntryRows(bill, "billentry", 0);
        Host.operate(bill, "replacelog");
        BillList log = Host.child(bill).getControl("billlistap");
        assertEquals(Collections.singletonList(Store.rows("pssc_replace_log").get(0).getPkValue()), log.shownPrimaryKeys());
        BillList none = Host.open("pssc_replace_logdilog", Collections.emptyMap()).getControl("billlistap");
        assertEquals(Collections.emptyList(), none.shownPrimaryKeys());
    }

    @Test
    void aDisposableMaterialUnlocksItsRowsNameAfterTheRefresh() {
        FormView bill = bill(GRANT);
        tipAfter(bill, "replacematerial", 0);
        FormView dialog = Host.child(bill);
        Host.setValue(dialog, "material", 62L, 0);
        Host.operate(dialog, "submit");
        dialog.close();
        // After material 62 replaces row 0 and the bill refreshes, row 0's name field is unlocked.
        assertEquals(true, bill.enabled.get("materialname#0"));
    }

    @Test
    void replacementNeedsTheRightAndTheLogOneRow() {
        FormView bill = bill();
        tipAfter(bill, "replacematerial", 0);
        FormView dialog = Host.child(bill);
        // Without GRANT, submitting the dialog is refused with a missing-right error.
        Host.operate(dialog, "submit");
        assertEquals(Collections.singletonList("error: 无“物料替换”权限，请联系管理员。"), dialog.notices);
        // replacelog needs exactly one selected row: selecting none gives one tip and selecting
        // two gives another.
        assertEquals("tip: 请选择分录行。", tipAfter(bill, "replacelog"));
        assertEquals("tip: 有且只能选择一行分录操作。", tipAfter(bill, "replacelog", 0, 1));
    }

    @Test
    void theReplacementFormsMaterialPickListFollowsTheLineTypesServiceAttribute() {
        // Adds service attribute 41 for bd_material; line type 31's material filter then refers to
        // it.
        ReqRows.load("{'bos_entityobject': [{'id': 'bd_material', 'number': 'bd_material'}],"
                + " 'bd_serviceattribute': [{'id': 41, 'entity': 'bd_material'}]}");
        FormView form = Host.open("pssc_materialreplace", Collections.emptyMap());
        // The form sets the page cache key that stops rows being added automatically when data is
        // set by number.
        assertEquals("false", form.getPageCache().get("BOS.setRowDataByNumberAutoAddRow"));
        Host.addRow(form, "entryentity");
        Host.setValue(form, "linetype", 31L, 0);
        Host.f7(form, "material_new", 0);
        kd.bos.list.ListShowParameter list = (kd.bos.list.ListShowParameter) form.shownForms.get(0);
        // For line type 31, the pick list uses the standard material grouping and filters on
        // attribute 41. Line type 32 gets no filter at all.
        assertEquals(kd.scm.common.constant.BillAssistConstant.MATERIAL_STANDARD_ID, list.getCustomParam("groupStandard"));
        assertEquals(true, list.getListFilterParameter().getQFilters().get(0).toString().contains("fbasedataid = 41"));
        Host.setValue(form, "linetype", 32L, 0);
        Host.f7(form, "material_new", 0);
        assertEquals(0, ((kd.bos.list.ListShowParameter) form.shownForms.get(1)).getListFilterParameter().getQFilters().size());
    }
}
