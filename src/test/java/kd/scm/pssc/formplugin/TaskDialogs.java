package kd.scm.pssc.formplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

/** Rows and acts shared by the task-operation dialog tests: user 7 with every permission item, two tasks. */
final class TaskDialogs {
    static final String GRANTED = "{'bos_user': [{'id': 7, 'name': '张三'}, {'id': 8, 'name': '李四'}],"
            + " 'standin_permission': ["
            + "{'id': 91, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_mytask', 'permitem': '3GRWCHFHY0F1'},"
            + "{'id': 92, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_mytask', 'permitem': '3GRWULQP9LOA'},"
            + "{'id': 93, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_taskmanage', 'permitem': '3GRWFS70XCU3'},"
            + "{'id': 94, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_mytask', 'permitem': '478QFN/R9LY3'}]}";
    static final String TASKS = "{'pssc_mytask': ["
            + "{'id': 1, 'number': 'T1', 'srcbillid': '501', 'srcentryid': '5011', 'handlestatus': 'B', 'handleuser': 7,"
            + " 'priority': '1'},"
            + "{'id': 2, 'number': 'T2', 'srcbillid': '502', 'srcentryid': '5021', 'handlestatus': 'C', 'handleuser': 7}],"
            + " 'pm_purapplybill': [{'id': 501, 'billentry': [{'id': 5011}]}, {'id': 502, 'billentry': [{'id': 5021}]}]}";

    private TaskDialogs() {
    }

    /** A fresh store with the given rows; user 7 signed in. */
    static void load(String... rows) {
        Host.reset();
        Host.login(7L, "张三");
        for (String json : rows) {
            Store.load(json);
        }
    }

    /** The list opens the operation dialog for the tasks, with the dialog's op key. */
    static FormView open(String list, String dialog, String opkey, Long... taskIds) {
        Map<String, Object> params = new HashMap<>();
        params.put("handle_ids", Arrays.asList(taskIds));
        params.put("opkey", opkey);
        return Host.openFrom(Host.openList(list), dialog, params);
    }

    static Object task(long id, String field) {
        return Store.row("pssc_mytask", id).get(field);
    }
}
