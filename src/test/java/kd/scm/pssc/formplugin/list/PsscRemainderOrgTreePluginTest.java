/*
 * Tests the org tree beside the plan reminder list: which orgs it shows, how a node filters the
 * list, what a new reminder takes from the chosen node and how an import names a reminder. list()
 * reloads the orgs and reminders with the given permission rows before opening the list, so each
 * scenario starts fresh.
 */
package kd.scm.pssc.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

class PsscRemainderOrgTreePluginTest {
    /** Orgs 100 (top) > 200 > 201 and 100 > 300; reminders of 200, 201 and 300; user 7 may see 100, 200, 201. */
    private static ListView list(String grants) {
        Host.reset();
        Host.login(7L, "张三", 100L);
        Store.load("{'bos_org': [{'id': 100, 'number': 'ORG1', 'name': '总部'}, {'id': 200, 'parent': 100},"
                + " {'id': 201, 'parent': 200}, {'id': 300, 'parent': 100}],"
                + " 'pssc_planreminder': [{'id': 1, 'createorg': 200}, {'id': 2, 'createorg': 201}, {'id': 3, 'createorg': 300}],"
                + " 'standin_permission': [" + grants + "]}");
        return Host.openList("pssc_planreminder");
    }

    private static String grant(long id, String org) {
        // A null org leaves the org key out of the permission row; the test uses this form to
        // grant every org.
        return "{'id': " + id + ", 'user': 7, 'app': '31XT84JCMC=K', 'entity': 'pssc_planreminder',"
                + " 'permitem': '47150e89000000ac'" + (org == null ? "" : ", 'org': " + org) + "}";
    }

    private static String ids(ListView list) {
        // Joins the ids of the root's direct children, for example "200,300".
        return list.getTreeModel().getRoot().getChildren().stream().map(TreeNode::getId).collect(Collectors.joining(","));
    }

    @Test
    void theTreeShowsTheOrgsTheUserMaySeeAndFiltersTheList() {
        ListView list = list(grant(91, "100") + "," + grant(92, "200") + "," + grant(93, "201"));
        assertEquals("100", list.getTreeModel().getRoot().getId());
        // Orgs 100, 200 and 201 are granted, so 300 is left out under root 100.
        assertEquals("200", ids(list));
        Host.clickNode(list, "200");
        // Node 200 alone matches reminder 1. Including children adds reminder 2 of org 201.
        assertEquals(Collections.singletonList(1L), list.shownPrimaryKeys());
        Host.setValue(list, "chkincludechild", true, 0);
        assertEquals(Arrays.asList(1L, 2L), list.shownPrimaryKeys());
        // Expanding a node returns only its own direct children: 200 under 100 and 201 under 200.
        assertEquals(Collections.singletonList("200"), Host.expandNode(list, "100").stream().map(TreeNode::getId)
                .collect(Collectors.toList()));
        assertEquals(Collections.singletonList("201"), Host.expandNode(list, "200").stream().map(TreeNode::getId)
                .collect(Collectors.toList()));

        // A grant without an org shows both children of the root.
        assertEquals("200,300", ids(list(grant(94, null))));
    }

    @Test
    void aNewReminderTakesTheChosenOrgAndAnImportedOneItsName() {
        ListView list = list(grant(94, null));
        Host.clickNode(list, "200");
        Host.clickItem(list, "tblnew");
        FormView bill = Host.child(list);
        // A new reminder opened while node 200 is chosen gets 200 as its creating org.
        assertEquals(200L, ((DynamicObject) bill.getModel().getValue("createorg")).getPkValue());

        Map<String, Object> row = new HashMap<>();
        row.put("createorg", Collections.singletonMap("number", "ORG1"));
        // The imported row names its org only by number ORG1.
        Host.importBills("pssc_planreminder", Collections.singletonList(row));
        // The import is the fourth row, index 3. Its name is the org's name 总部 followed by the
        // fixed suffix.
        assertEquals("总部计划提醒设置", Store.rows("pssc_planreminder").get(3).get("name"));
    }
}
