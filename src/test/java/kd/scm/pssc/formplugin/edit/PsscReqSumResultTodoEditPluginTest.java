/*
 * Tests the results step of the summary to-do form, where audited year requirement bills are
 * listed and worked on. Every test starts from the opener in PsscReqSumToDoEditPluginTest. shown()
 * reads the primary keys of the rows the sumbilllistap list displays. operate() selects bills in
 * that list before running an operation, so audit, delete and submit act on the list selection and
 * not on the form's own record.
 */
package kd.scm.pssc.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Host;
import standin.Store;

/** The results step of the summary to-do: year bills BILL + 501 and BILL + 502 of org 100, both audited. */
class PsscReqSumResultTodoEditPluginTest {
    private static final long FIRST = ReqRows.BILL + 501;
    private static final long SECOND = ReqRows.BILL + 502;
    private FormView view;

    @BeforeEach
    void open() {
        // The shared opener loads the summary rows and the org 100 permissions, then opens
        // pm_reqsumapply as the year bill form.
        view = PsscReqSumToDoEditPluginTest.open();
    }

    private List<Object> shown() {
        // Keys come back in display order, so comparing with Arrays.asList also checks the order
        // of the rows.
        return ((BillList) view.getControl("sumbilllistap")).shownRows().stream().map(row -> row.getPrimaryKeyValue())
                .collect(Collectors.toList());
    }

    private void operate(String key, Object... bills) {
        // When no bills are passed, the operation sees an empty selection; the second test relies
        // on this to get the tip asking for data.
        Host.selectListBills(view, "sumbilllistap", bills);
        Host.operate(view, key);
    }

    @Test
    void sumqueryNeedsAnOrgAndFiltersByTheFields() {
        // Opening the form leaves the results list empty until a query runs.
        assertEquals(Collections.emptyList(), shown());
        // Index -1 addresses a header field. Clearing the org makes sumquery stop with a tip
        // instead of querying.
        Host.setValue(view, "sumrequireorg", null, -1);
        Host.operate(view, "sumquery");
        assertEquals("[tip: 请选择需求组织。]", view.notices.toString());
        Host.setValue(view, "sumrequireorg", new Long[] {100L}, -1);
        Host.setValue(view, "sumbillstatus", "C", -1);
        Host.operate(view, "sumquery");
        // Org 100 with status C matches both audited bills, listed 501 before 502.
        assertEquals(Arrays.asList(FIRST, SECOND), shown());
        // Summary type 3 matches neither bill, so the type field is part of the filter too.
        Host.setValue(view, "sumtype", "3", -1);
        Host.operate(view, "sumquery");
        assertEquals(Collections.emptyList(), shown());
    }

    @Test
    void billOperationsReportSuccessOneMessageOrTheResultForm() {
        Host.operate(view, "sumquery");
        // Traced notices: the empty selection gives a tip, and the first unaudit of FIRST
        // succeeds. The second unaudit of FIRST fails because the bill is no longer audited, and a
        // single failure shows as one tip. The two-bill audit passes FIRST and fails SECOND, which
        // is already audited, so it opens a result form instead of adding a notice.
        operate("audit");
        operate("unaudit", FIRST);
        operate("unaudit", FIRST);
        operate("audit", FIRST, SECOND);
        assertEquals("[tip: 请选择要执行的数据。, success: 反审核成功。, tip: 单据不是已审核状态，不能反审核。]", view.notices.toString());
        FormShowParameter result = view.shownForms.get(view.shownForms.size() - 1);
        assertEquals("bos_operationresult", result.getFormId());
        assertEquals("共2条单据，审核成功1条，失败1条。", result.getCustomParam("title"));
        // FIRST went C, then unaudited, then audited again, so it ends at C.
        assertEquals("C", Store.row("pm_requirapplybill", FIRST).getString("billstatus"));
    }

    @Test
    void deleteAndSubmitActOnTheSelectedBillsAndNotOnTheForm() {
        // The suffix gives each draft org 100, the year bill type, status A and today's date as
        // biztime, so the rows join the query results.
        String draft = ", 'org': 100, 'billtype': " + ReqRows.YEAR + ", 'billstatus': 'A', 'biztime': '"
                + java.time.LocalDate.now() + "'}";
        Store.load("{'pm_requirapplybill': [{'id': 9001" + draft + ", {'id': 9002" + draft + ", {'id': 9003" + draft + "]}");
        Host.operate(view, "sumquery");
        operate("delete", 9001L, 9002L);
        operate("submit", 9003L);
        // No query runs after the operations, so the list must refresh by itself. 9001 and 9002
        // are gone, and 9003 is listed ahead of the two audited bills.
        assertEquals(Arrays.asList(9003L, FIRST, SECOND), shown());
        assertEquals("B", Store.row("pm_requirapplybill", 9003L).getString("billstatus"));
        // No pm_reqsumapply row is saved, so the operations never touched the form's own record.
        assertEquals(Collections.emptyList(), Store.rows("pm_reqsumapply"));
    }

    @Test
    void theBillNumberOpensTheBillAndTheOrgPickListHasThePermittedOrgs() {
        Host.listHyperlink(view, "sumbilllistap", "billno", FIRST);
        assertEquals(FIRST, ((BillShowParameter) view.shownForms.get(view.shownForms.size() - 1)).getPkId());
        // The org pick list offers only 100, the one org the loaded permissions grant for this
        // form.
        assertEquals(Collections.singletonList(100L), Host.f7(view, "sumrequireorg", -1));
    }
}
