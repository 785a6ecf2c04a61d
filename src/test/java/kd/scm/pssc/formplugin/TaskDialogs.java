/*
 * Holds the shared data and steps for the task-operation dialog tests. The JSON constants are seed
 * sets that tests pass to load, which resets the host, signs in user 7 at org 100 and registers
 * the pssc app before loading them. open then opens a list and the dialog from it with the task
 * ids and op key. task reads a field back from a stored task. The same usage appears in every
 * dialog test.
 */
package kd.scm.pssc.formplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** Rows and acts shared by the task-operation dialog tests: user 7 with every permission item, two tasks. */
public final class TaskDialogs {
    /**
     * Names users 7, 8 and 9 and gives user 7 seven permission rows of the pssc app, spread over
     * the pssc_mytask and pssc_taskmanage entities.
     */
    public static final String GRANTED = "{'bos_user': [{'id': 7, 'name': '张三'}, {'id': 8, 'name': '李四'},"
            + " {'id': 9, 'name': '王五'}],"
            + " 'standin_permission': ["
            + "{'id': 91, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_mytask', 'permitem': '3GRWCHFHY0F1'},"
            + "{'id': 92, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_mytask', 'permitem': '3GRWULQP9LOA'},"
            + "{'id': 93, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_taskmanage', 'permitem': '3GRWFS70XCU3'},"
            + "{'id': 94, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_mytask', 'permitem': '478QFN/R9LY3'},"
            + "{'id': 95, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_taskmanage', 'permitem': '3GRT/S/FIMNK'},"
            + "{'id': 96, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_mytask', 'permitem': '3GRVZWLZI+9O'},"
            + "{'id': 97, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_mytask', 'permitem': '3GRWQGYEW851'}]}";
    /**
     * Task 1 has status B and priority "1". Task 2 has status C and no priority. Each points to
     * its own application and application row.
     */
    public static final String TASKS = "{'pssc_mytask': ["
            + "{'id': 1, 'number': 'T1', 'srcbillid': '501', 'srcentryid': '5011', 'handlestatus': 'B', 'handleuser': 7,"
            + " 'priority': '1'},"
            + "{'id': 2, 'number': 'T2', 'srcbillid': '502', 'srcentryid': '5021', 'handlestatus': 'C', 'handleuser': 7}],"
            + " 'pm_purapplybill': [{'id': 501, 'billentry': [{'id': 5011}]}, {'id': 502, 'billentry': [{'id': 5021}]}]}";

    /** Orgs, purchase groups (21 and 22 of org 100, 22 disabled; 23 of org 300), their operators, materials of
     * three categories, undertaking groups of operator 41 (71 takes material 61, 72 category 52), three tasks. */
    public static final String POOL = "{'bos_org': [{'id': 100, 'name': '本部'}, {'id': 300}, {'id': 301}],"
            + " 'bd_operatorgroup': [{'id': 21, 'operatorgrouptype': 'CGZ', 'enable': true, 'createorg': 100},"
            + " {'id': 22, 'operatorgrouptype': 'CGZ', 'enable': false, 'createorg': 100},"
            + " {'id': 23, 'operatorgrouptype': 'CGZ', 'enable': true, 'createorg': 300}],"
            + " 'bd_operator': [{'id': 41, 'operatorname': '李四', 'operatorid': 8, 'operatorgrpid': 21},"
            + " {'id': 42, 'operatorname': '王五', 'operatorid': 9, 'operatorgrpid': 22},"
            + " {'id': 43, 'operatorname': '王五', 'operatorid': 9, 'operatorgrpid': 23}],"
            + " 'bd_material': [{'id': 61, 'group': 51}, {'id': 62, 'group': 52}, {'id': 63, 'group': 53}],"
            + " 'pssc_packagegroup': [{'id': 71, 'handler': 41, 'purgroup': 21, 'entryentity': [{'material': 61}]},"
            + " {'id': 72, 'handler': 41, 'purgroup': 21, 'entryentity': [{'category': 52}]}],"
            + " 'pssc_mytask': ["
            + "{'id': 1, 'number': 'T1', 'srcbillid': '501', 'material': 61, 'purorg': 100, 'handlestatus': 'A',"
            + " 'handleuser': 7, 'partners': [7]},"
            + "{'id': 2, 'number': 'T2', 'srcbillid': '501', 'material': 62, 'purorg': 100, 'handlestatus': 'A',"
            + " 'handleuser': 7},"
            + "{'id': 3, 'number': 'T3', 'srcbillid': '501', 'material': 63, 'purorg': 100, 'handlestatus': 'A',"
            + " 'handleuser': 7, 'price': 10}], 'pm_purapplybill': [{'id': 501}]}";
    /**
     * Registers the MCM app and one enabled category strategy that maps category 51 to the mall
     * method.
     */
    public static final String MCM_ON = "{'bos_devportal_bizapp': [{'id': 'MCM', 'number': 'mcm'}],"
            + " 'mcm_categorystrategy': [{'id': 81, 'category': 51, 'purorg': 301, 'purmethod': 'mall', 'enable': true}]}";

    private TaskDialogs() {
    }

    /** A fresh store with the pssc app and the given rows; user 7 signed in to org 100. */
    public static void load(String... rows) {
        // Resetting first clears whatever the previous test stored, so every test starts from the
        // same rows.
        Host.reset();
        Host.login(7L, "张三", 100L);
        // Registers the pssc app under the id the GRANTED permission rows use.
        Store.load("{'bos_devportal_bizapp': [{'id': '1PSSC0APP0ID', 'number': 'pssc'}]}");
        // Rows are loaded in the order given, after the app row.
        for (String json : rows) {
            Store.load(json);
        }
    }

    /** The list opens the operation dialog for the tasks, with the dialog's op key. */
    public static FormView open(String list, String dialog, String opkey, Long... taskIds) {
        // The dialog receives the task ids as a list under handle_ids, together with its op key.
        Map<String, Object> params = new HashMap<>();
        params.put("handle_ids", Arrays.asList(taskIds));
        params.put("opkey", opkey);
        // The list is opened with the list filter plugin, and the dialog is opened from it, so the
        // list is its parent view.
        return Host.openFrom(Host.openList(list, "kd.scm.pssc.formplugin.list.PsscListFilterList"), dialog, params);
    }

    public static Object task(long id, String field) {
        // Reads the field from the stored pssc_mytask row, not from any dialog model.
        return Store.row("pssc_mytask", id).get(field);
    }
}
