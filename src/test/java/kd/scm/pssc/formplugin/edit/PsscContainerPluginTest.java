/*
 * Checks that opening task T1 embeds, in its billcontainer, the purchase application named by the
 * task's srcbillid. The application is shown read-only, with the entry named by srcentryid
 * selected.
 */
package kd.scm.pssc.formplugin.edit;

import static kd.scm.pssc.formplugin.TaskDialogs.load;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

import kd.bos.bill.OperationStatus;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.mvc.form.FormView;
import standin.Host;

class PsscContainerPluginTest {
    @Test
    void taskBillEmbedsItsPurchaseApplicationOnItsRow() {
        load("{'pm_purapplybill': [{'id': 501, 'billentry': [{'id': 5011}, {'id': 5012}]}],"
                + " 'pssc_mytask': [{'id': 1, 'number': 'T1', 'srcbillid': '501', 'srcentryid': '5012'}]}");
        FormView task = Host.openBill("pssc_mytask", 1L);
        FormView apply = Host.child(task);
        FormShowParameter shown = apply.getFormShowParameter();
        // One list comparison covers form id, primary key, show type, target container key and
        // view status. A failure therefore shows all five values at once.
        assertEquals(Arrays.asList("pm_purapplybill", 501L, ShowType.InContainer, "billcontainer", OperationStatus.VIEW),
                Arrays.asList(apply.getEntityId(), apply.getModel().getDataEntity().getPkValue(),
                        shown.getOpenStyle().getShowType(), shown.getOpenStyle().getTargetKey(), shown.getStatus()));
        // Entry 5012 is the second of bill 501's two entries, so its zero-based row index is 1.
        assertArrayEquals(new int[] {1}, ((EntryGrid) apply.getControl("billentry")).getSelectRows());
    }
}
