/*
 * Opens the suspend dialog with two empty rows and picks opinions through the opinion select form.
 * It checks which opinions are offered and that only the clicked row receives the choice.
 */
package kd.scm.pssc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class PsscOpinionSelectPluginTest {
    private FormView dialog;

    @BeforeEach
    void openDialog() {
        Host.reset();
        // There are four opinions in three groups, and C2 is disabled. Only C1 and S1 are offered,
        // so both C2 and A1 are left out.
        Store.load("{'pssc_opinion': ["
                + "{'id': 1, 'number': 'C1', 'name': '同意', 'enable': true, 'group': 1672607338785482752},"
                + "{'id': 2, 'number': 'S1', 'name': '暂不采购', 'enable': true, 'group': 1672608593612187648},"
                + "{'id': 3, 'number': 'A1', 'name': '分配意见', 'enable': true, 'group': 1672608296017803264},"
                + "{'id': 4, 'number': 'C2', 'name': '停用', 'enable': false, 'group': 1672607338785482752}]}");
        // Two rows are added so the tests can show that the choice lands on the clicked row and
        // not on row 0.
        dialog = Host.open("pssc_reqpool_suspend", new HashMap<>());
        Host.addRow(dialog, "entryentity");
        Host.addRow(dialog, "entryentity");
    }

    @Test
    void chosenOpinionFillsTheClickedRow() {
        Host.click(dialog, "opinion", 1);
        FormView select = Host.child(dialog);
        assertEquals("pssc_opinion_select", select.getEntityId());
        assertEquals(Arrays.asList("C1", "S1"), select.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get("number")).collect(Collectors.toList()));
        // Selecting row 1 (S1) and confirming writes its name into row 1 of the suspend dialog.
        Host.selectEntryRows(select, "entryentity", 1);
        Host.operate(select, "confirm");
        assertEquals("暂不采购", dialog.getModel().getValue("opinion", 1));
        assertNull(dialog.getModel().getValue("opinion", 0));
    }

    @Test
    void confirmWithoutSelectionReturnsNothing() {
        Host.click(dialog, "opinion", 0);
        FormView select = Host.child(dialog);
        // Confirming with no row selected returns null data and leaves the field empty.
        Host.operate(select, "confirm");
        assertNull(select.returnedData);
        assertNull(dialog.getModel().getValue("opinion", 0));
    }
}
