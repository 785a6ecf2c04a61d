/*
 * Covers the requirement path settings form, which keeps a summary org, a summary method, a scope
 * of orgs or departments, and material rows. Method A shows the org scope fields and B shows the
 * department ones. Switching the method clears dependent data, and switching the summary org
 * clears it only after a confirmation, answered here through Host.answer. Pick lists depend on the
 * chosen org. Saving refuses scope rows equal to the summary org or department, and removes
 * repeated or empty material rows.
 */
package kd.scmc.pm.formplugin.reqapply;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class ReqPathSettingsPluginTest {
    /** Org 100 (总部) with its purchasing department 110 (采购部) and related department 120; groups 71, 72, 73. */
    private static FormView open() {
        ReqRows.load("{'bos_org': [{'id': 120, 'name': '二车间'}], 'bd_materialgroup': [{'id': 71}, {'id': 72}, {'id': 73}]}");
        return Host.open("pm_reqpathsettings", new HashMap<>());
    }

    /**
     * Adds a row to the named entry and sets one field on it, using the row index that addRow
     * returns.
     */
    private static void row(FormView view, String entry, String key, Object value) {
        Host.setValue(view, key, value, Host.addRow(view, entry));
    }

    @Test
    void summaryMethodSwitchesScopeFieldsAndBClearsTheDepartmentScope() {
        FormView view = open();
        // Method A is the initial state: the org scope is visible and required, and the department
        // scope is hidden and optional.
        assertEquals(Arrays.asList(true, false, true, false), Arrays.asList(view.visible.get("bdorg"),
                view.visible.get("deptname"), view.mandatory.get("bdorg"), view.mandatory.get("dept")));
        Host.setValue(view, "sumdept", 110L, 0);
        row(view, "entryentity", "bdorg", 120L);
        // Switching to B flips all four flags and drops both the summary department and the org
        // scope row added above.
        Host.setValue(view, "summarymethod", "B", 0);
        assertEquals(Arrays.asList(false, true, false, true), Arrays.asList(view.visible.get("bdorg"),
                view.visible.get("deptname"), view.mandatory.get("bdorg"), view.mandatory.get("dept")));
        assertNull(view.getModel().getValue("sumdept"));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void switchingTheOrgWithMaterialRowsAsksAndYesClearsThem() {
        FormView view = open();
        Host.setValue(view, "org", 100L, 0);
        row(view, "entry", "material", 61L);
        // A material row exists, so the change waits for an answer and the org still reads 100.
        Host.setValue(view, "org", 110L, 0);
        assertEquals(100L, id(view.getModel().getValue("org")));
        // No keeps the old org and the material row.
        Host.answer(view, MessageBoxResult.No);
        assertEquals(Arrays.asList(100L, 1), Arrays.asList(id(view.getModel().getValue("org")),
                view.getModel().getEntryRowCount("entry")));
        Host.setValue(view, "org", 110L, 0);
        // Yes applies org 110 and empties the material entry.
        Host.answer(view, MessageBoxResult.Yes);
        assertEquals(Arrays.asList(110L, 0), Arrays.asList(id(view.getModel().getValue("org")),
                view.getModel().getEntryRowCount("entry")));
    }

    @Test
    void byDepartmentAnOrgSwitchClearsTheDepartmentsOnlyOnYes() {
        FormView view = open();
        Host.setValue(view, "org", 100L, 0);
        Host.setValue(view, "summarymethod", "B", 0);
        Host.setValue(view, "sumdept", 110L, 0);
        row(view, "entryentity", "dept", 120L);
        row(view, "entry", "material", 61L);
        // Under method B, with a summary department and a department scope row, an org change asks
        // again.
        Host.setValue(view, "org", 110L, 0);
        Host.answer(view, MessageBoxResult.No);
        // No keeps summary department 110 and the one scope row.
        assertEquals(Arrays.asList(110L, 1), Arrays.asList(id(view.getModel().getValue("sumdept")),
                view.getModel().getEntryRowCount("entryentity")));
        Host.setValue(view, "org", 110L, 0);
        Host.answer(view, MessageBoxResult.Yes);
        // Yes clears both.
        assertEquals(Arrays.asList(null, 0), Arrays.asList(view.getModel().getValue("sumdept"),
                view.getModel().getEntryRowCount("entryentity")));
    }

    @Test
    void saveWithoutTheOrgLeavesItToTheMandatoryCheck() {
        FormView view = open();
        row(view, "entryentity", "bdorg", 120L);
        // No org is set, and save adds no tip of its own.
        Host.operate(view, "save");
        assertEquals(Collections.emptyList(), view.notices);
    }

    @Test
    void pickListsNeedTheOrgAndDepartmentsAreItsRelatedOnes() {
        FormView view = open();
        // Without an org, both lists return null and each adds one tip, two in all.
        for (String key : new String[] {"sumdept", "material"}) {
            assertNull(Host.f7(view, key, 0));
        }
        assertEquals(Collections.nCopies(2, "tip: 请先选择汇总组织。"), view.notices);
        Host.setValue(view, "org", 100L, 0);
        // Only department 120, the related department of org 100, is offered.
        assertEquals(Collections.singletonList(120L), Host.f7(view, "sumdept", 0));
        // Material groups are not limited by the org, so all three are offered.
        assertEquals(Arrays.asList(71L, 72L, 73L), Host.f7(view, "materialgroup", 0));
    }

    @Test
    void aMultiPickCopiesTheKindOfTheRowItStartedOn() {
        FormView view = open();
        row(view, "entry", "kind", "B");
        // Starting on row 0 of kind B, the three picked groups fill rows 0 to 2, and the new rows
        // copy that kind.
        Host.pickF7(view, "materialgroup", 0, 71L, 72L, 73L);
        assertEquals(Arrays.asList(73L, "B", "B"), Arrays.asList(id(view.getModel().getValue("materialgroup", 2)),
                view.getModel().getValue("kind", 1), view.getModel().getValue("kind", 2)));
    }

    @Test
    void saveRefusesTheSummaryOrgOrDeptInScopeAndDropsRepeatedOrEmptyMaterials() {
        FormView view = open();
        Host.setValue(view, "org", 100L, 0);
        // Scope org 100 equals the summary org, which the first save refuses.
        row(view, "entryentity", "bdorg", 100L);
        // Four material rows: 61 twice, a group row left empty, and group 71.
        for (Object[] r : new Object[][] {{"A", "material", 61L}, {"A", "material", 61L}, {"B", "materialgroup", null},
                {"B", "materialgroup", 71L}}) {
            row(view, "entry", "kind", r[0]);
            Host.setValue(view, (String) r[1], r[2], view.getModel().getEntryRowCount("entry") - 1);
        }
        // This save removes the second 61 and the empty group row, leaving 2 rows. It still stores
        // nothing because of the org in scope.
        Host.operate(view, "save");
        assertEquals(Arrays.asList(2, 61L, 71L), Arrays.asList(view.getModel().getEntryRowCount("entry"),
                id(view.getModel().getValue("material", 0)), id(view.getModel().getValue("materialgroup", 1))));
        // Switching to B clears the org scope row, so the next refusal comes from department 110
        // repeating the summary department.
        Host.setValue(view, "summarymethod", "B", 0);
        Host.setValue(view, "sumdept", 110L, 0);
        row(view, "entryentity", "dept", 110L);
        Host.operate(view, "save");
        // Notices accumulate across both saves: the org tip from the first, the department tip
        // from the second.
        assertEquals(Arrays.asList("tip: 汇总范围中不能选择汇总组织【总部】，请修改。", "tip: 汇总范围中不能选择汇总部门【采购部】，请修改。"),
                view.notices);
        assertEquals(0, Store.rows("pm_reqpathsettings").size());
        // Department 120 differs from summary department 110, so this save stores one settings
        // row.
        Host.setValue(view, "dept", 120L, 0);
        Host.operate(view, "save");
        assertEquals(1, Store.rows("pm_reqpathsettings").size());
    }
}
