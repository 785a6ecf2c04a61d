/*
 * Tests the summary to-do form as a two-step wizard. Step one sums requirements and step two lists
 * the resulting bills. open() loads the summary rows and permission rows for user 7 on org 100,
 * then opens pm_reqsumapply. The result-step tests reuse open(). orgs() and step() turn the form
 * state into plain values so that one assertion can check the chosen orgs or the wizard position.
 */
package kd.scm.pssc.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.container.Tab;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Host;
import standin.Store;

/** The summary to-do wizard: step 1 sums (the summary query), step 2 handles the results. */
class PsscReqSumToDoEditPluginTest {
    /**
     * Package-private and static so that PsscReqSumResultTodoEditPluginTest can open the same form
     * on the same data.
     */
    static FormView open() {
        ReqRows.summary();
        Store.load("{'standin_permission': [{'id': 2, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pm_requirapplybill',"
                + " 'permitem': '47150e89000000ac', 'org': 100}, {'id': 3, 'user': 7, 'app': '1PSSC0APP0ID', 'entity':"
                + " 'pm_reqsumapply', 'permitem': '47150e89000000ac', 'org': 100}]}");
        return Host.open("pm_reqsumapply", Collections.singletonMap("billTypeForm", "pssc_requirapplyyearbill"));
    }

    static List<Object> orgs(FormView view) {
        // sumrequireorg is a multi-select field; each of its rows holds the chosen org under
        // fbasedataid.
        return ((DynamicObjectCollection) view.getModel().getValue("sumrequireorg")).stream()
                .map(row -> ((DynamicObject) row.get("fbasedataid")).getPkValue()).collect(Collectors.toList());
    }

    private static String step(FormView view) {
        // Produces "tab prebutton nextbutton". For example, "reqsumapplyap false true" means step
        // one, with only Next visible.
        return ((Tab) view.getControl("tabap")).getCurrentTab() + " " + view.visible.get("prebutton") + " "
                + view.visible.get("nextbutton");
    }

    @Test
    void opensOnStepOneWithTheCurrentOrgOrTheFirstPermittedOne() {
        FormView view = open();
        assertEquals("reqsumapplyap false true", step(view));
        // The current org 100 is permitted, so it is preselected.
        assertEquals(Collections.singletonList(100L), orgs(view));
        // New fixture: orgs 110 (number 02) and 120 (number 01), both permitted for requirement
        // bills.
        Store.load("{'bos_org': [{'id': 110, 'number': '02'}, {'id': 120, 'number': '01'}],"
                + " 'standin_permission': [{'id': 2, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pm_requirapplybill',"
                + " 'permitem': '47150e89000000ac', 'org': 110}, {'id': 4, 'user': 7, 'app': '1PSSC0APP0ID', 'entity':"
                + " 'pm_requirapplybill', 'permitem': '47150e89000000ac', 'org': 120}]}");
        // The current org 130 has no permission, so the form must fall back to a permitted org. It
        // picks 120, whose number 01 sorts before 110's 02.
        Host.login(7L, "张三", 130L);
        assertEquals(Collections.singletonList(120L), orgs(Host.open("pm_reqsumapply", Collections.emptyMap())));
    }

    @Test
    void nextQueriesTheResultsOfTheOrgAndPreviousGoesBack() {
        FormView view = open();
        Host.operate(view, "next");
        assertEquals("sumreqapplybillap true false", step(view));
        // Moving to step two queries on its own, listing both audited bills without a sumquery.
        assertEquals(Arrays.asList(ReqRows.BILL + 501, ReqRows.BILL + 502), ((BillList) view.getControl("sumbilllistap"))
                .shownRows().stream().map(row -> row.getPrimaryKeyValue()).collect(Collectors.toList()));
        Host.operate(view, "prebutton");
        assertEquals("reqsumapplyap false true", step(view));
        // Picking the tab directly updates the buttons the same way as Next does.
        Host.selectTab(view, "tabap", "sumreqapplybillap");
        assertEquals("sumreqapplybillap true false", step(view));
    }

    @Test
    void aFinishedSummaryMovesTheWizardOn() {
        FormView view = open();
        // Runs the step-one query and selects entry rows 5011 and 5021 in billlistap. sum then
        // opens a child form.
        Host.operate(view, "query");
        Host.selectListEntries(view, "billlistap", 5011L, 5021L);
        Host.operate(view, "sum");
        // Finishing the child's botpreq operation is what moves the parent wizard to step two.
        Host.operate(Host.child(view), "botpreq");
        assertEquals("sumreqapplybillap true false", step(view));
    }
}
