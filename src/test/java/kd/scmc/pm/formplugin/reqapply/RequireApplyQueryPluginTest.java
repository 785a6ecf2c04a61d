/*
 * Tests the purchase requirement query. It covers the defaults and the permission check on open,
 * and the pick-list prerequisites that clear dependent fields. It also covers the list that
 * queryneeds builds and the summary operation, which opens the summing dialog and, through
 * generateneeds, a purchase application list. The setup opens the query with the year bill type
 * over the purchase data of ReqRows. Selected entries, or a whole bill row, feed the summary, and
 * fully applied entries drop out of later queries.
 */
package kd.scmc.pm.formplugin.reqapply;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** The purchase requirement query over summary()'s bills, all bought by org 100, and BILL + 504 (parts without purchase info). */
class RequireApplyQueryPluginTest {
    /**
     * Opened fresh for each test by the setup.
     */
    private FormView query;

    @BeforeEach
    void open() {
        ReqRows.purchase();
        query = Host.open("pm_needsummary", Collections.emptyMap());
        Host.setValue(query, "billtype", ReqRows.YEAR, -1);
    }

    /**
     * Entry ids in the order the list shows them.
     */
    private List<Object> shownEntries() {
        return ((BillList) query.getControl("billlistap")).shownRows().stream()
                .map(row -> row.getEntryPrimaryKeyValue()).collect(Collectors.toList());
    }

    /**
     * Id of a header reference field, or null when the field is empty.
     */
    private Object value(String key) {
        DynamicObject value = (DynamicObject) query.getModel().getValue(key);
        return value == null ? null : value.getPkValue();
    }

    @Test
    void openingDefaultsThePermittedPurchaseOrgWithAnEmptyListOrSaysThereIsNone() {
        // Org 100 is the purchase org permitted to user 7, and the end date defaults to today at
        // midnight.
        assertEquals(100L, value("org"));
        assertEquals(java.time.LocalDate.now().atStartOfDay(), ((java.util.Date) query.getModel().getValue("applydate_enddate"))
                .toInstant().atZone(java.time.ZoneId.systemDefault()).toLocalDateTime());
        // Nothing is listed until queryneeds runs.
        assertEquals(Collections.emptyList(), ((BillList) query.getControl("billlistap")).shownRows());
        // Replacing permission row 2 with one for user 8 leaves user 7 no purchase org, so opening
        // again gives an error.
        Store.load("{'standin_permission': [{'id': 2, 'user': 8}]}");
        assertEquals("[error: 没有有权限的采购组织]", Host.open("pm_needsummary", Collections.emptyMap()).notices.toString());
    }

    @Test
    void pickListsNeedTheirPrerequisiteAndChangesClearTheDependents() {
        // Only the permitted org 100 is offered.
        assertEquals(Collections.singletonList(100L), Host.f7(query, "org", -1));
        // No requiring org is set yet, so the department list is null and adds a tip.
        assertNull(Host.f7(query, "querydept", -1));
        Host.setValue(query, "requireorg", 100L, -1);
        Host.setValue(query, "querydept", 110L, -1);
        // Changing the requiring org clears the department.
        Host.setValue(query, "requireorg", 130L, -1);
        assertNull(value("querydept"));
        // Clearing the purchase org clears the requiring org, after which the material list also
        // needs an org.
        Host.setValue(query, "org", null, -1);
        assertNull(value("requireorg"));
        assertNull(Host.f7(query, "querymaterial", -1));
        assertEquals("[tip: 请选择需求组织。, tip: 请选择采购组织。]", query.notices.toString());
    }

    @Test
    void queryneedsListsTheOpenEntriesTheConditionsSelect() {
        Host.operate(query, "queryneeds");
        // 5042 is absent because its 12 pieces are fully applied. 5031 of org 130 is listed
        // because every bill is bought by org 100.
        assertEquals(Arrays.asList(5011L, 5021L, 5022L, 5031L, 5041L), shownEntries());
        Host.setValue(query, "requireorg", 130L, -1);
        Host.operate(query, "queryneeds");
        assertEquals(Collections.singletonList(5031L), shownEntries());
        ((BillList) query.getControl("billlistap")).clickHyperLink(ReqRows.BILL + 503, "billno");
        assertEquals(ReqRows.BILL + 503, ((BillShowParameter) query.shownForms.get(0)).getPkId());
    }

    @Test
    void summaryMakesALineForEachMaterialTakesTheAppliedEntriesOffAndOpensTheApplication() {
        // Adds washers 64, 10 pieces to a box, and a category strategy that gives category 51 the
        // purchase method mall.
        Store.load(ReqRows.WASHERS);
        Store.load("{'mcm_categorystrategy': [{'id': 1, 'category': 51, 'purorg': 100, 'purmethod': 'mall', 'enable': true}],"
                + " 'pm_requirapplybill': [" + ReqRows.summaryBill(505, 100, java.time.LocalDate.now().toString(),
                "{'id': 5051, 'qty': 2, 'baseqty': 20").replace("': 61", "': 64") + "]}");
        Store.row("pm_requirapplybill", ReqRows.BILL + 505).set("bizorg_id", 100L);
        // Puts screws 61 in category 51, so their line takes the strategy.
        Store.row("bd_material", 61L).set("group_id", 51L);
        Host.operate(query, "queryneeds");
        Host.selectListEntries(query, "billlistap", 5021L, 5051L);
        Host.operate(query, "summary");
        Host.operate(Host.child(query), "generateneeds");
        ListView list = (ListView) Host.child(query);
        assertEquals("pm_summaryapplybill", list.getBillFormId());
        DynamicObject apply = Store.row("pm_purapplybill", list.shownPrimaryKeys().get(0));
        assertEquals(100L, apply.getDynamicObject("org").getPkValue());
        // Screws: 24 pieces, 24 ÷ 12 = 2 boxes, method mall. Washers: 20 pieces, 20 ÷ 10 = 2
        // boxes, no method.
        assertEquals(Arrays.asList(61L, 24, 2, "mall", 64L, 20, 2, null), apply.getDynamicObjectCollection("billentry")
                .stream().flatMap(row -> Stream.of(row.getLong("material"), row.getBigDecimal("baseqty").intValue(),
                        row.getBigDecimal("applyqty").intValue(), row.get("purmethod"))).collect(Collectors.toList()));
        // 5021 and 5051 are now fully applied and leave the list.
        assertEquals(Arrays.asList(5011L, 5022L, 5031L, 5041L), shownEntries());
    }

    @Test
    void summaryChecksTheSelectionAndWarnsOfMaterialsWithoutPurchaseInfo() {
        // Nothing is selected yet, so summary gives a tip.
        Host.operate(query, "summary");
        assertEquals("[tip: 请选择需要进行汇总的数据行]", query.notices.toString());
        Host.operate(query, "queryneeds");
        Host.selectListEntries(query, "billlistap", 5011L, 5041L);
        Host.operate(query, "summary");
        // 5041 is material 62, which has no purchase info, so the confirmation names its number
        // M62.
        assertEquals("物料：【M62】\n", query.confirms.get(0)[3]);
        Host.answer(query, MessageBoxResult.Yes);
        FormView dialog = Host.child(query);
        // Yes continues with 5011 only, passed on as selectentryline.
        assertEquals("[5011]", dialog.getFormShowParameter().getCustomParam("selectentryline").toString());
        assertEquals(1, dialog.getModel().getEntryEntity("resultentryentity").size());
    }

    @Test
    void summaryOfAWholeBillTakesItsOpenEntriesAndNeedsThePurchaseOrg() {
        Host.operate(query, "queryneeds");
        ListSelectedRow bill = new ListSelectedRow();
        bill.setPrimaryKeyValue(ReqRows.BILL + 501);
        ((BillList) query.getControl("billlistap")).getSelectedRows().add(bill);
        Host.setValue(query, "org", null, -1);
        Host.operate(query, "summary");
        // Without a purchase org, the summary refuses with a tip.
        assertEquals("[tip: 请选择采购组织。]", query.notices.toString());
        Host.setValue(query, "org", 100L, -1);
        Host.operate(query, "summary");
        // The bill row expands to its open entry 5011.
        assertEquals("[5011]", Host.child(query).getFormShowParameter().getCustomParam("selectentryline").toString());
    }

    @Test
    void summaryNeedsTheRuleAndTheScheme() {
        Host.operate(query, "queryneeds");
        Host.selectListEntries(query, "billlistap", 5011L);
        // Scheme SCHEME reloaded with only its id gives the scheme tip.
        Store.load("{'pm_reqsumscheme': [{'id': " + ReqRows.SCHEME + "}]}");
        Host.operate(query, "summary");
        // With the store empty, both the scheme and the rule are missing, and the combined tip
        // follows.
        Store.clear();
        Host.operate(query, "summary");
        assertEquals("[tip: 请维护需求汇总方案。, tip: 请维护需求汇总方案、转换规则。]", query.notices.toString());
    }
}
