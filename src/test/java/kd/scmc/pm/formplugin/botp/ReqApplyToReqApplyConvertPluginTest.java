/*
 * Runs the requirement-to-requirement summary through BotpHepler.botpGenerateTargetBill with the
 * parameters the summary dialog sends, then reads the resulting plan from the store. bills() is
 * package-visible so that the purchase-application summary test can load the same two bills.
 */
package kd.scmc.pm.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pssc.business.helper.BotpHepler;
import kd.scm.pssc.business.pojo.ReturnResultInfo;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Store;

/** Summary through the req→req rule, as the summary dialog pushes: two bills of screws (1 and 2 boxes) into one plan. */
class ReqApplyToReqApplyConvertPluginTest {
    /**
     * Rule id for the normal summary. The refusal test passes a different id to summarise.
     */
    static final String RULE = "pm_requirapplybill-pm_requirapplybill";

    @BeforeEach
    void load() {
        ReqRows.load(bills());
    }

    static String bills() {
        // Bill 501 holds one box with the later request date, and bill 502 holds two boxes with
        // the earlier one.
        return "{'pm_requirapplybill': [" + bill(501, 1, "2026-12-20") + ", " + bill(502, 2, "2026-12-15") + "]}";
    }

    /**
     * Entry ids are id * 10 + 1, so 501 gives 5011 and 502 gives 5021. baseqty is 12 per box and
     * auxqty 2 per box, so 2 boxes give baseqty 24 and auxqty 4.
     */
    private static String bill(long id, int boxes, String date) {
        return "{'id': " + id + ", 'org': 100, 'dept': 110, 'billstatus': 'C', 'closestatus': 'A', 'billentry': [{'id': "
                + (id * 10 + 1) + ", 'materialmasterid': 61, 'materialname': '螺丝', 'unit': 95, 'baseunit': 96,"
                + " 'auxunit': 97, 'qty': " + boxes + ", 'baseqty': " + boxes * 12 + ", 'auxqty': " + boxes * 2
                + ", 'reqdate': '" + date + "'}]}";
    }

    static ReturnResultInfo summarise(String rule) {
        Map<Long, Long> entries = new LinkedHashMap<>();
        entries.put(5011L, 501L);
        entries.put(5021L, 502L);
        Map<String, String> params = new HashMap<>();
        // summaryschema names the grouping fields. entryresult overrides baseqty, auxqty and
        // reqdate for entry 5021, the key the merged row keeps.
        params.put("summaryschema", "materialmasterid,unmaterialtag");
        params.put("entryresult", "{'5021': {'baseqty': 30, 'auxqty': 5, 'reqdate': '2026-12-15 00:00:00'}}");
        params.put("org", "100");
        return BotpHepler.botpGenerateTargetBill(entries, rule, "pm_requirapplybill", "billentry",
                "pm_requirapplybill", "billentry", "save", params, true);
    }

    @Test
    void summaryMergesTheEntriesIntoOnePlanWithTheConfirmedQuantities() {
        ReturnResultInfo result = summarise(RULE);
        assertEquals(1, result.getSuccessList().size());
        DynamicObject plan = Store.row("pm_requirapplybill", result.getSuccessList().get(0));
        // The plan gets type "3" and org 100, the value of the org parameter.
        assertEquals("3", plan.getString("type"));
        assertEquals(100L, plan.getDynamicObject("org").getPkValue());
        assertEquals(1, plan.getDynamicObjectCollection("billentry").size());
        DynamicObject row = plan.getDynamicObjectCollection("billentry").get(0);
        // The merged row keeps the larger source entry id, 5021. Its baseqty is the confirmed 30
        // rather than the 36 sum of 12 and 24, and its qty is 3.
        assertEquals(5021L, row.getLong("srcbillentryid"));
        assertEquals(0, new BigDecimal(30).compareTo(row.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal(3).compareTo(row.getBigDecimal("qty")));
        // classtype is "1", and reqdate is the earlier date confirmed in entryresult.
        assertEquals("1", row.getString("classtype"));
        assertEquals("2026-12-15", new SimpleDateFormat("yyyy-MM-dd").format(row.getDate("reqdate")));
    }

    @Test
    void aRuleThatDoesNotKeepTheMaxSourceEntryIdIsRefused() {
        // Under reqsum-sumentryid the push fails, with a message naming the target's
        // source-entry-id mapping, whose merge must be maximum.
        ReturnResultInfo result = summarise("reqsum-sumentryid");
        assertFalse(result.isSuccess());
        assertEquals("需求申请汇总用到的【需求申请单_需求申请单】的转换规则，字段映射中目标单字段为【物料明细.来源单据行ID】的合并方式应改为【最大】",
                result.getMessage());
    }
}
