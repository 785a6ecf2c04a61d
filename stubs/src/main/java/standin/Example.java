// Stand-in host's example run: loads a task and its handle log, opens the task bill, runs "logquery" and shows the log panel.
package standin;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;

public class Example {
    public static void main(String[] args) {
        Store.load("{'pssc_mytask': [{'id': 1, 'number': 'TASK-0001'}],"
                + " 'pssc_handlelog': ["
                + "  {'id': 11, 'billid': 1, 'remark': '分配', 'detail': '张三 分配给 李四', 'handledate': '2026-12-01 09:00:00'},"
                + "  {'id': 12, 'billid': 1, 'remark': '转交', 'detail': '李四 转交给 王五', 'handledate': '2026-12-02 10:30:00'}]}");
        FormView task = Host.openBill("pssc_mytask", 1L);
        Host.operate(task, "logquery");
        System.out.println("task bill, client actions: " + JSON.toJSONString(task.actions));
        System.out.println("task bill, notices: " + task.notices);

        // The client follows showSlideBill: it opens the panel's form and sends it afterShowSlideBill with the params.
        List<Object> shown = task.actions.get("showSlideBill");
        @SuppressWarnings("unchecked")
        Map<String, Object> action = (Map<String, Object>) shown.get(shown.size() - 1);
        FormView log = Host.open((String) action.get("formId"), new HashMap<>());
        Host.customEvent(log, "afterShowSlideBill", JSON.toJSONString(action));
        System.out.println("pssc_log rows:");
        for (DynamicObject row : log.getModel().getEntryEntity("entryentity")) {
            System.out.println("  " + row.get("handledate") + " | " + row.get("remark") + " | " + row.get("detail"));
        }
    }
}
