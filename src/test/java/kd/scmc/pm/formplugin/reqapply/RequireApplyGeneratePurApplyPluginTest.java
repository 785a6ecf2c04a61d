/*
 * Tests the dialog that sums requirement entries for purchase, opened from the purchase
 * requirement query for entries 5011 and 5021. The dialog shows the quantities still unapplied.
 * Its confirmed quantity is in the purchase unit, box 95 of 12 pieces, and changing it recomputes
 * the base quantity. generateneeds checks for the rule and for a row with a nonzero confirmed
 * quantity. The setup prepares data and the dialog, and each test edits the dialog or reruns the
 * summary.
 */
package kd.scmc.pm.formplugin.reqapply;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** The dialog as the purchase requirement query opens it for 5011 (12 screws) and 5021 (24, 12 of them applied). */
class RequireApplyGeneratePurApplyPluginTest {
    private FormView dialog;

    @BeforeEach
    void open() {
        ReqRows.purchase();
        // Scheme 2 groups by material and date and is used only when chosen in the dialog.
        Store.load("{'pm_reqsumscheme': [{'id': 2, 'entryentity': [{'id': 21, 'sumcode': 'billentry.materialmasterid'},"
                + " {'id': 22, 'sumcode': 'billentry.reqdate'}]}]}");
        // Marks 12 of entry 5021's 24 pieces as applied, leaving 12.
        Store.row("pm_requirapplybill", ReqRows.BILL + 502).getDynamicObjectCollection("billentry").get(0)
                .set("applybaseqty", new BigDecimal(12));
        FormView query = Host.open("pm_needsummary", Collections.emptyMap());
        // Row -1 sets the bill type on the header, so queryneeds lists bills of the year type.
        Host.setValue(query, "billtype", ReqRows.YEAR, -1);
        Host.operate(query, "queryneeds");
        Host.selectListEntries(query, "billlistap", 5011L, 5021L);
        Host.operate(query, "summary");
        dialog = Host.child(query);
    }

    private int value(String field) {
        return ((BigDecimal) dialog.getModel().getValue(field, 0)).intValue();
    }

    @Test
    void theEntriesAreGroupedByTheSchemeWithTheRemainingQuantityInPurchaseUnits() {
        assertEquals(1, dialog.getModel().getEntryEntity("resultentryentity").size());
        // 12 from 5011 plus 24 − 12 from 5021 gives 24 base pieces, which is 4 packs of 6.
        assertEquals(24, value("baseqty"));
        assertEquals(4, value("auxqty"));
        // 24 pieces ÷ 12 per box = 2 boxes, which is also the initial confirmed quantity.
        assertEquals(2, value("surplusbasenum"));
        assertEquals(2, value("checkneedsnum"));
        assertEquals(95L, ((DynamicObject) dialog.getModel().getValue("purchaseunit", 0)).getPkValue());
        assertEquals("按照需求汇总方案计算，2张（共2行）需求申请单被汇总为1行", ((Label) dialog.getControl("sumlab")).getText());
        assertArrayEquals(new int[] {0}, ((EntryGrid) dialog.getControl("resultentryentity")).getSelectRows());
        assertEquals("pm_requirapplybill-pm_purapplybill", dialog.getModel().getValue("botprule"));
    }

    @Test
    void aLineWithoutPurchaseInfoAppliedSinceItWasListedStillOpens() {
        FormView query = (FormView) dialog.getParentView();
        // Entry 5041 is material 62, which has no purchase info; it is marked fully applied only
        // after it was listed.
        Host.selectListEntries(query, "billlistap", 5011L, 5041L);
        Store.row("pm_requirapplybill", ReqRows.BILL + 504).getDynamicObjectCollection("billentry").get(0)
                .set("applybaseqty", new BigDecimal(5));
        Host.operate(query, "summary");
        // The dialog still opens, with one row per material.
        assertEquals(2, Host.child(query).getModel().getEntryEntity("resultentryentity").size());
    }

    @Test
    void aSchemeByDateKeepsTheDatesApart() {
        Host.setValue(dialog, "requirsumscheme", 2L, -1);
        assertEquals(2, dialog.getModel().getEntryEntity("resultentryentity").size());
    }

    @Test
    void theConfirmedQuantityIsCappedAndConvertedToBaseUnits() {
        // 5 boxes exceed the 2 available, so the base stays 24; 1 box then gives 12 pieces.
        Host.setValue(dialog, "checkneedsnum", new BigDecimal(5), 0);
        assertEquals(24, value("baseqty"));
        Host.setValue(dialog, "checkneedsnum", BigDecimal.ONE, 0);
        assertEquals(12, value("baseqty"));
        // A zero confirmed quantity leaves no row to generate.
        Host.setValue(dialog, "checkneedsnum", BigDecimal.ZERO, 0);
        Host.operate(dialog, "generateneeds");
        assertEquals("[tip: 请至少选择一条 “确认需求数量” 不为0的数据行。]", dialog.notices.toString());
    }

    @Test
    void generateneedsStopsWhenTheRuleIsGone() {
        // Empties the store, which removes the conversion rule.
        Store.clear();
        Host.operate(dialog, "generateneeds");
        assertEquals("[tip: 转换规则被删除，请退出重新汇总。]", dialog.notices.toString());
    }

    @Test
    void withoutRuleOrSchemeItSaysWhatToMaintain() {
        // Reloads scheme SCHEME with only its id; opening the result form then asks for a scheme.
        Store.load("{'pm_reqsumscheme': [{'id': " + ReqRows.SCHEME + "}]}");
        assertEquals("[tip: 请维护需求汇总方案。]", Host.open("pm_needsummaryresult", Collections.emptyMap()).notices.toString());
        // After a reset, the rule tip is the one shown.
        Host.reset();
        assertEquals("[tip: 请维护需求申请单生成采购申请单的转换规则。]",
                Host.open("pm_needsummaryresult", Collections.emptyMap()).notices.toString());
    }
}
