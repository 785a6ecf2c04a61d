/*
 * Tests the return action of the pm_reqforsumofneeds query over year-plan bills, using the data
 * from PsscReqApplyReturnEditTest.rows(). open() loads that data, opens the query and runs it
 * before each test. Each test selects entries 5011 and 5021 from the list and then returns them.
 */
package kd.scm.pssc.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import standin.Host;

class PsscReqApplyQueryPluginTest {
    private FormView query;

    @BeforeEach
    void open() {
        PsscReqApplyReturnEditTest.rows();
        query = Host.open("pm_reqforsumofneeds", Collections.singletonMap("billTypeForm", "pssc_requirapplyyearbill"));
        Host.operate(query, "query");
    }

    @Test
    void returnNeedsASelectionAndRefusesBillsWithSummedEntries() {
        // The first return has no selection and only gives a tip. Entry 5021 of R502 then gets
        // unionsumqty 1, so the second return is refused with an error naming R502 and opens no
        // dialog.
        Host.operate(query, "return");
        Host.selectListEntries(query, "billlistap", 5011L, 5021L);
        PsscReqApplyReturnEditTest.entry(5021).set("unionsumqty", BigDecimal.ONE);
        Host.operate(query, "return");
        assertEquals(Arrays.asList("tip: 请选择需要进行驳回的数据行。",
                "error: 单据:R502存在分录行关联汇总数量大于0，不允许驳回。" + System.lineSeparator()), query.notices);
        assertTrue(query.shownForms.isEmpty());
    }

    @Test
    void returnOpensTheDialogWithTheEntriesAndTheListRefreshesWhenItCloses() {
        Host.selectListEntries(query, "billlistap", 5011L, 5021L);
        Host.operate(query, "return");
        FormShowParameter shown = query.shownForms.get(0);
        // The dialog receives the selected entry ids as selectentryline, and the query sets no
        // caption on it.
        assertEquals(Arrays.asList("pssc_regsum_return", Arrays.asList(5011L, 5021L)),
                Arrays.asList(shown.getFormId(), (Object) shown.getCustomParam("selectentryline")));
        assertNull(shown.getCaption());
        FormView dialog = Host.child(query);
        Host.operate(dialog, "return");
        dialog.close();
        BillList list = query.getControl("billlistap");
        // After the dialog returns and closes, the refreshed list shows no rows and has nothing
        // selected.
        assertTrue(list.getSelectedRows().isEmpty());
        assertTrue(list.shownRows().isEmpty());
    }
}
