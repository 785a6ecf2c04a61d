/*
 * Drives the requirement summary form pm_reqforsumofneeds, opened as the year variant, from its
 * defaults through query, sum and plan deletion. Each test starts from ReqRows.summary and a fresh
 * form in the shared field, and reads the listed entries as entry keys from the billlistap
 * control. Query runs before entries are selected, and sum runs after selection with an org and an
 * enabled path. A missing piece yields a tip instead of a result.
 */
package kd.scmc.pm.formplugin.reqapply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

class ReqApplyQueryPluginTest {
    /**
     * Opened before each test. Some tests reopen it after changing the stored rows.
     */
    private FormView query;

    @BeforeEach
    void open() {
        ReqRows.summary();
        query = Host.open("pm_reqforsumofneeds", Collections.singletonMap("billTypeForm", "pssc_requirapplyyearbill"));
    }

    /**
     * Entry primary keys of the rows the bill list currently shows, in list order.
     */
    private List<Object> shownEntries() {
        return ((BillList) query.getControl("billlistap")).shownRows().stream()
                .map(row -> row.getEntryPrimaryKeyValue()).collect(Collectors.toList());
    }

    @Test
    void openingDefaultsTheOrgItsOnlyPathAndTheVariantsBillTypeWithAnEmptyList() {
        // On open, org is 100, path 81 is the only path for it, and the bill type is YEAR. The
        // list stays empty until query runs.
        assertEquals(100L, ((DynamicObject) query.getModel().getValue("org")).getPkValue());
        assertEquals(81L, ((DynamicObject) query.getModel().getValue("reqpathsum")).getPkValue());
        assertEquals(ReqRows.YEAR, ((DynamicObject) query.getModel().getValue("billtype")).getPkValue());
        assertEquals(Collections.emptyList(), shownEntries());
    }

    @Test
    void queryListsTheOpenUnsummedEntriesOfThePathsOrgs() {
        Host.operate(query, "query");
        // Query lists entries 5011 and 5021. Setting classtype to "2" and rebinding the list
        // empties it.
        assertEquals(java.util.Arrays.asList(5011L, 5021L), shownEntries());
        Host.setValue(query, "classtype", "2", -1);
        ((BillList) query.getControl("billlistap")).bindPage();
        assertEquals(Collections.emptyList(), shownEntries());
    }

    @Test
    void aPathByMaterialGroupListsTheGroupsMaterials() {
        // A kind 'B' row for group 51 is added to path 81, with material 61 placed in that group,
        // and both entries are still listed.
        Store.load("{'bd_materialgroup': [{'id': 51, 'longnumber': '01'}], 'bd_materialgroupdetail': [{'id': 1,"
                + " 'material': 61, 'group': 51}]}");
        DynamicObject groupRow = Store.row("pm_reqpathsettings", 81L).getDynamicObjectCollection("entry").addNew();
        groupRow.set("kind", "B");
        groupRow.set("materialgroup_id", 51L);
        Host.operate(query, "query");
        assertEquals(java.util.Arrays.asList(5011L, 5021L), shownEntries());
    }

    @Test
    void sumRunsEndToEndIntoAPlanAndOpensIt() {
        // ReqRows.sum ends on the pm_sumreqapplybill list showing one plan. The plan's single row
        // sums 12 and 24 into baseqty 36.
        ListView plans = ReqRows.sum(query, 5011L, 5021L);
        assertEquals("pm_sumreqapplybill", plans.getBillFormId());
        assertEquals(1, plans.shownPrimaryKeys().size());
        DynamicObject plan = Store.row("pm_requirapplybill", plans.shownPrimaryKeys().get(0));
        assertEquals(1, plan.getDynamicObjectCollection("billentry").size());
        assertEquals(36, plan.getDynamicObjectCollection("billentry").get(0).getBigDecimal("baseqty").intValue());
    }

    @Test
    void aSummaryByDepartmentMakesAPlanOfTheSummaryDepartment() {
        // Path 81 is switched to summarymethod 'B' with summary dept 110, and every bill is moved
        // to dept 110. After the form is reopened, the summed plan takes dept 110.
        Store.load("{'pm_reqpathsettings': [{'id': 81, 'org': 100, 'summarymethod': 'B', 'sumdept': 110, 'sumscheme': "
                + ReqRows.SCHEME + ", 'enable': true, 'entryentity': [{'id': 811, 'dept': 110}]}]}");
        Store.rows("pm_requirapplybill").forEach(bill -> bill.set("dept_id", 110L));
        query = Host.open("pm_reqforsumofneeds", Collections.singletonMap("billTypeForm", "pssc_requirapplyyearbill"));
        Object plan = ReqRows.sum(query, 5011L, 5021L).shownPrimaryKeys().get(0);
        assertEquals(110L, Store.row("pm_requirapplybill", plan).getDynamicObject("dept").getPkValue());
    }

    @Test
    void summedEntriesLeaveTheQueryUntilTheirPlanIsDeleted() {
        // Summed entries vanish from the list. Deleting their plan and querying again brings both
        // back.
        Object plan = ReqRows.sum(query, 5011L, 5021L).shownPrimaryKeys().get(0);
        assertEquals(Collections.emptyList(), shownEntries());
        Host.operate(Host.openBill("pm_requirapplybill", plan), "delete");
        Host.operate(query, "query");
        assertEquals(java.util.Arrays.asList(5011L, 5021L), shownEntries());
    }

    @Test
    void eachStepRefusesWhatItLacks() {
        // Three refusals come in order: the path F7 with the org cleared tips for the org, sum
        // with no selected rows tips, and query on the disabled path 81 tips.
        Host.setValue(query, "org", null, -1);
        Host.f7(query, "reqpathsum", -1);
        Host.operate(query, "sum");
        Store.load("{'pm_reqpathsettings': [{'id': 81, 'org': 100, 'summarymethod': 'A', 'enable': false}]}");
        Host.setValue(query, "org", 100L, -1);
        Host.operate(query, "query");
        assertEquals("[tip: 请先选择汇总组织。, tip: 请选择需要进行汇总的数据行。, tip: 需求汇总路径不是可用状态，请修改。]",
                query.notices.toString());
    }

    @Test
    void sumAfterTheOrgWasClearedAsksForIt() {
        // Clearing the org after selecting an entry still stops sum at the org check.
        Host.operate(query, "query");
        Host.selectListEntries(query, "billlistap", 5011L);
        Host.setValue(query, "org", null, -1);
        Host.operate(query, "sum");
        assertEquals("[tip: 请先选择汇总组织。]", query.notices.toString());
    }

    @Test
    void sumNeedsTheRuleTheSchemeAndTheMaterialsOfTheSummaryOrg() {
        Host.operate(query, "query");
        Host.selectListEntries(query, "billlistap", 5011L);
        // Without the rule and the scheme, sum tips for both. Once they are restored, material 61,
        // created by org 130, is refused by name for lacking the summary org's permission.
        Store.delete("botp_crlist", "pm_requirapplybill-pm_requirapplybill");
        Store.delete("pm_reqsumscheme", ReqRows.SCHEME);
        Host.operate(query, "sum");
        Store.load("{'botp_crlist': [{'id': 'pm_requirapplybill-pm_requirapplybill', 'source': 'pm_requirapplybill',"
                + " 'target': 'pm_requirapplybill'}], 'pm_reqsumscheme': [{'id': 3, 'isdefault': true}],"
                + " 'bd_material': [{'id': 61, 'name': '螺丝', 'createorg': 130}]}");
        Host.operate(query, "sum");
        assertEquals("[tip: 请维护需求汇总方案、转换规则。, tip: 汇总组织没有物料【螺丝】的权限，无法汇总。]", query.notices.toString());
    }
}
