/*
 * Tests the pssc_regsum_return dialog that rejects chosen requirement entries, and supplies rows()
 * and entry() to the query tests. rows() names ReqRows' summary bills R501 to R503, copies each
 * org reference's key into org_id and grants user 7 the return right for org 100. entry() finds a
 * stored entry row by id across all requirement bills. dialog() opens the form with the given
 * entry ids as selectentryline.
 */
package kd.scm.pssc.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Host;
import standin.Store;

class PsscReqApplyReturnEditTest {
    /** ReqRows' summary bills numbered R501, R502, R503 (org 130 "分部"); user 7 may return in org 100 only. */
    static void rows() {
        ReqRows.summary();
        Store.load("{'bos_org': [{'id': 130, 'name': '分部'}], 'standin_permission': [{'id': 2, 'user': 7, 'app': 'pssc',"
                + " 'entity': 'pm_reqsumapply', 'permitem': '3YL5AH01UW90', 'org': 100}]}");
        for (long id : new long[] {501, 502, 503}) {
            DynamicObject bill = Store.row("pm_requirapplybill", ReqRows.BILL + id);
            bill.set("billno", "R" + id);
            bill.set("org_id", bill.getDynamicObject("org").getPkValue());
        }
    }

    /** The stored entry row of a requirement bill. */
    static DynamicObject entry(long id) {
        // Throws NoSuchElementException when no entry has the id, since get() is called on an
        // empty Optional.
        return Store.rows("pm_requirapplybill").stream().flatMap(b -> b.getDynamicObjectCollection("billentry").stream())
                .filter(e -> e.getLong("id") == id).findFirst().get();
    }

    private static FormView dialog(Long... entries) {
        return Host.open("pssc_regsum_return", Collections.singletonMap("selectentryline", Arrays.asList(entries)));
    }

    @Test
    void rowsComeFromTheChosenEntriesAndReturnMarksThemWithTheReason() {
        rows();
        FormView dialog = dialog(5011L, 5021L);
        List<Object> billnos = dialog.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("billno"))
                .collect(Collectors.toList());
        // Rows come out as R502 before R501, though entry 5011 was passed first.
        assertEquals(Arrays.asList("R502", "R501"), billnos);
        Host.setValue(dialog, "option", "不再需要", 0);
        Host.operate(dialog, "return");
        assertEquals(Collections.emptyList(), dialog.notices);
        // Both chosen entries get auditoption '2'. The reason typed on row 0 (R502's entry 5021)
        // is stored only there, entry 5011 gets an empty reason and the unchosen entry 5022 stays
        // null.
        assertEquals(Arrays.asList("2", "不再需要", "2", "", null), Arrays.asList(entry(5021).get("auditoption"),
                entry(5021).get("option"), entry(5011).get("auditoption"), entry(5011).get("option"),
                entry(5022).get("auditoption")));
    }

    @Test
    void theBillNumberLinkOpensTheBill() {
        rows();
        FormView dialog = dialog(5011L);
        Host.hyperlink(dialog, "entryentity", "billno", 0);
        BillShowParameter shown = (BillShowParameter) dialog.shownForms.get(0);
        // The link opens bill R501 read-only, by primary key ReqRows.BILL + 501.
        assertEquals(Arrays.asList("pm_requirapplybill", ReqRows.BILL + 501, BillOperationStatus.VIEW),
                Arrays.asList(shown.getFormId(), shown.getPkId(), shown.getBillStatus()));
    }

    @Test
    void returnChecksEveryRowShowsEveryProblemAtOnceAndSavesNothing() {
        rows();
        // Entry 5011 is terminated and 5021 gets unionsumqty 1. R503 lies in org 130, where user 7
        // has no right.
        FormView dialog = dialog(5011L, 5021L, 5031L);
        entry(5011).set("rowterminatestatus", "B");
        entry(5021).set("unionsumqty", BigDecimal.ONE);
        Host.operate(dialog, "return");
        // One error joins a changed-data message, a linked-quantity message and a missing-right
        // message for org 分部.
        assertEquals(Collections.singletonList("error: 第3行所选择的数据已发生变更，请重新选择。第2行分录行关联数量大于0，不允许驳回。"
                + "没有需求组织:分部 驳回权限。" + System.lineSeparator()), dialog.notices);
        // Entry 5031 stays unmarked, so the failed return saved nothing.
        assertNull(entry(5031).get("auditoption"));
    }

    @Test
    void returnRefusesWhenTheChosenRowsChangedSinceTheDialogOpened() {
        rows();
        FormView dialog = dialog(5011L);
        // Changing the bill's billstatus after the dialog opened makes return refuse the now-stale
        // row.
        Store.row("pm_requirapplybill", ReqRows.BILL + 501).set("billstatus", "B");
        Host.operate(dialog, "return");
        assertEquals(Collections.singletonList("error: 所选择的数据已发生变更，请重新选择。"), dialog.notices);
    }
}
