/*
 * Checks that pm_reqsumapply asks for an org before querying or summing, and then for a bill type.
 * Once both are set, return opens a dialog captioned 需求申请驳回.
 */
package kd.scm.pssc.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Host;

class PsscReqApplyQueryTodoPluginTest {
    @Test
    void queryingSummingOrReturningNeedsAnOrgThenABillType() {
        PsscReqApplyReturnEditTest.rows();
        FormView todo = Host.open("pm_reqsumapply", new HashMap<>());
        Host.operate(todo, "query");
        Host.setValue(todo, "org", 100L, -1);
        Host.operate(todo, "sum");
        Host.setValue(todo, "billtype", ReqRows.YEAR, -1);
        Host.operate(todo, "query");
        Host.selectListEntries(todo, "billlistap", 5011L);
        Host.operate(todo, "return");
        // Only two tips appear: one for the query without an org, and one for summing with an org
        // but no bill type. The later query and return raise none.
        assertEquals(Arrays.asList("tip: 请选择汇总组织。", "tip: 请选择单据类型。"), todo.notices);
        assertEquals("需求申请驳回", todo.shownForms.get(0).getCaption());
    }
}
