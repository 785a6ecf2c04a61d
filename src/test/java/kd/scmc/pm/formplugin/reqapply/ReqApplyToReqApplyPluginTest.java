/*
 * Exercises the requirement summary result dialog that the summary query opens, where selected
 * requirement entries are merged by a summary scheme and a confirmed quantity is turned into new
 * requirement bills through the req→req conversion rule. The setup builds a fresh dialog before
 * every test. Each test then reads values from the dialog's model, edits its fields, reruns the
 * sum on the parent query, or operates the dialog itself. ReqRows supplies the shared org, unit,
 * material and bill rows, so every asserted number derives from its quantities and conversions.
 */
package kd.scmc.pm.formplugin.reqapply;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** The summary dialog as the summary query opens it for entries 5011 (1 box, due 12-20) and 5021 (2 boxes, due 12-15). */
class ReqApplyToReqApplyPluginTest {
    /**
     * Rebuilt before every test, so edits made in one test never reach another.
     */
    private FormView dialog;

    @BeforeEach
    void open() {
        // ReqRows.summary resets Host and Store first, so the scheme loaded next sits beside the
        // default scheme SCHEME, which groups by material only.
        ReqRows.summary();
        // Scheme 2 groups by material and requirement date; it is not the default, so it applies
        // only once a test picks it.
        Store.load("{'pm_reqsumscheme': [{'id': 2, 'enable': true, 'entryentity': [{'id': 21, 'sumcode':"
                + " 'billentry.materialmasterid'}, {'id': 22, 'sumcode': 'billentry.reqdate'}]}]}");
        // The billTypeForm parameter opens the query for the year bill variant, which matches the
        // bill type of the summary bills.
        FormView query = Host.open("pm_reqforsumofneeds", Collections.singletonMap("billTypeForm", "pssc_requirapplyyearbill"));
        Host.operate(query, "query");
        // Picks one entry of bill BILL + 501 and one of BILL + 502; entry 5022 is left out.
        Host.selectListEntries(query, "billlistap", 5011L, 5021L);
        // The sum operation opens the result dialog as a child of the query, which Host.child then
        // returns.
        Host.operate(query, "sum");
        dialog = Host.child(query);
    }

    /**
     * Casts to BigDecimal, so it suits quantity fields only.
     */
    private BigDecimal value(String field, int row) {
        return (BigDecimal) dialog.getModel().getValue(field, row);
    }

    @Test
    void theEntriesAreSummedByTheSchemeIntoOneSelectedRow() {
        assertEquals(1, dialog.getModel().getEntryEntity("resultentryentity").size());
        // 12 + 24 = 36 base pieces; compareTo ignores scale, unlike equals.
        assertEquals(0, new BigDecimal(36).compareTo(value("baseqty", 0)));
        // 2 + 4 = 6 packs, with scale 2 because pack unit 97 has precision 2; equals checks that
        // scale as well.
        assertEquals(new BigDecimal("6.00"), value("auxqty", 0));
        // The confirmed quantity starts at the full base total.
        assertEquals(0, new BigDecimal(36).compareTo(value("checkneedsnum", 0)));
        // The summed row keeps the earliest requirement date: 12-15 from entry 5021 rather than
        // 12-20 from 5011.
        assertEquals("2026-12-15", new SimpleDateFormat("yyyy-MM-dd").format(dialog.getModel().getValue("reqdateid", 0)));
        assertEquals("按照需求汇总方案计算，2张（共2行）需求申请单被汇总为1行", ((Label) dialog.getControl("sumlab")).getText());
        // The single result row comes preselected.
        assertArrayEquals(new int[] {0}, ((EntryGrid) dialog.getControl("resultentryentity")).getSelectRows());
        assertEquals("pm_requirapplybill-pm_requirapplybill", dialog.getModel().getValue("botprule"));
    }

    @Test
    void aMaterialWithoutAuxiliaryUnitKeepsTheAuxiliaryQuantityUnrounded() {
        // With the auxiliary unit of material 61 cleared, summing again yields 6 with no scale, so
        // the value is rounded to unit 97's precision only when the material names that unit.
        Store.row("bd_material", 61L).set("auxptyunit", null);
        // Summing again from the parent query replaces the dialog field with the new child view.
        FormView query = (FormView) dialog.getParentView();
        Host.operate(query, "sum");
        dialog = Host.child(query);
        assertEquals(new BigDecimal(6), value("auxqty", 0));
    }

    @Test
    void aSchemeByDateKeepsTheDatesApart() {
        // Row -1 sets a header field. Grouping by material and date, 12-15 and 12-20 fall into
        // separate rows.
        Host.setValue(dialog, "requirsumscheme", 2L, -1);
        assertEquals(2, dialog.getModel().getEntryEntity("resultentryentity").size());
    }

    @Test
    void theConfirmedQuantityIsCappedAndThePlanTakesIt() {
        // A confirmed 40 exceeds the 36 summed, and the base quantity stays at 36.
        Host.setValue(dialog, "checkneedsnum", new BigDecimal(40), 0);
        assertEquals(0, new BigDecimal(36).compareTo(value("baseqty", 0)));
        // A confirmed 30 is within range, so the generated plan takes 30 base pieces.
        Host.setValue(dialog, "checkneedsnum", new BigDecimal(30), 0);
        Host.operate(dialog, "botpreq");
        // returnedData holds the ids of the new bills; the first one is read back from Store.
        DynamicObject plan = Store.row("pm_requirapplybill", ((List<?>) dialog.returnedData).get(0));
        assertEquals(0, new BigDecimal(30).compareTo(plan.getDynamicObjectCollection("billentry").get(0).getBigDecimal("baseqty")));
        // Generating also closes the dialog.
        assertEquals(true, dialog.closed);
    }

    @Test
    void aZeroQuantityLeavesNothingToGenerate() {
        // With the only row at zero, botpreq finds nothing to generate and answers with a tip.
        Host.setValue(dialog, "checkneedsnum", BigDecimal.ZERO, 0);
        Host.operate(dialog, "botpreq");
        assertEquals("[tip: 请至少选择一条 “确认需求数量” 不为0的数据行。]", dialog.notices.toString());
    }

    @Test
    void aLineWithoutMaterialIsSummedAndItsAuxQuantityFollowsTheBase() {
        // Bill 505 has one entry with material 0, unit and base unit 96, and auxiliary unit 97. It
        // carries the year bill type, so the query can list it.
        Store.load("{'pm_requirapplybill': [{'id': 505, 'org': 100, 'billtype': " + ReqRows.YEAR + ", 'billstatus': 'C',"
                + " 'closestatus': 'A', 'biztime': '" + java.time.LocalDate.now() + "', 'billentry': [{'id': 5051,"
                + " 'materialmasterid': 0, 'unit': 96, 'baseunit': 96, 'auxunit': 97, 'qty': 3, 'baseqty': 3, 'auxqty': 3,"
                + " 'rowclosestatus': 'A', 'rowterminatestatus': 'A', 'balancestatus': 'C', 'classtype': '1'}]}]}");
        // Reuses the parent query of the setup dialog to list and sum this bill alone.
        FormView query = (FormView) dialog.getParentView();
        Host.operate(query, "query");
        Host.selectListEntries(query, "billlistap", 5051L);
        Host.operate(query, "sum");
        FormView lineDialog = Host.child(query);
        // With no material there is no conversion, so a confirmed 2 sets both the base and the
        // auxiliary quantity to 2.
        Host.setValue(lineDialog, "checkneedsnum", new BigDecimal(2), 0);
        assertEquals(Arrays.asList(2, 2), Arrays.asList(((BigDecimal) lineDialog.getModel().getValue("baseqty", 0)).intValue(),
                ((BigDecimal) lineDialog.getModel().getValue("auxqty", 0)).intValue()));
        // The purchase unit takes the base unit 96, while the auxiliary unit 97 is kept.
        assertEquals(Arrays.asList(96L, 96L, 97L), Stream.of("baseunit", "purchaseunit", "auxunit")
                .map(key -> ((DynamicObject) lineDialog.getModel().getValue(key, 0)).getPkValue()).collect(Collectors.toList()));
    }

    @Test
    void withoutRuleOrSchemeItSaysWhatToMaintain() {
        // Host.reset empties the store, so neither a scheme nor the conversion rule exists when
        // the result form opens directly.
        Host.reset();
        FormView bare = Host.open("pm_reqsumresult", Collections.emptyMap());
        assertEquals("[tip: 请维护需求汇总方案、转换规则。]", bare.notices.toString());
    }
}
