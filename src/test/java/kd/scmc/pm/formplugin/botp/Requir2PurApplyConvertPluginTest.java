/*
 * Pushes the two screw bills of the req-to-req test into one purchase application through ReqPush,
 * with the summary dialog's parameters. It checks the merged row and the header defaults, and the
 * refusal under a rule that does not keep the maximum source entry id.
 */
package kd.scmc.pm.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.scmc.pm.formplugin.reqapply.ReqRows;

/** Summary of two screw bills (1 and 2 boxes) into one purchase application, as the summary dialog pushes it. */
class Requir2PurApplyConvertPluginTest {
    @BeforeEach
    void load() {
        ReqRows.load(ReqApplyToReqApplyConvertPluginTest.bills());
    }

    /**
     * Groups by materialmasterid only and confirms entry 5021 at baseqty 48 and auxqty 8. A null
     * rule leaves the rule id unset in the push args.
     */
    private static ConvertOperationResult summarise(String rule) {
        Map<String, String> params = new HashMap<>();
        params.put("summaryschema", "materialmasterid");
        params.put("entryresult", "{'5021': {'baseqty': 48, 'auxqty': 8}}");
        return ReqPush.push(rule, "pm_purapplybill", params, 501, 502);
    }

    @Test
    void summaryMergesIntoOneApplicationWithTheConfirmedQuantitiesAndDefaults() {
        List<DynamicObject> bills = summarise(null).getCachedTargets();
        assertEquals(1, bills.size());
        DynamicObject bill = bills.get(0);
        // The header gets billstatus 'A', bizuser 7, and dept 110, the dept of both source bills.
        assertEquals("A", bill.getString("billstatus"));
        assertEquals(7L, bill.getLong("bizuser"));
        assertEquals(110L, bill.getLong("dept"));
        assertEquals(1, bill.getDynamicObjectCollection("billentry").size());
        DynamicObject row = bill.getDynamicObjectCollection("billentry").get(0);
        // The single row keeps source entry 5021 with the confirmed 48 and 8. applyqty is 4, which
        // equals 48 divided by the 12 base units per box used in the source data.
        assertEquals(5021L, row.getLong("srcbillentryid"));
        assertEquals(0, new BigDecimal(48).compareTo(row.getBigDecimal("baseqty")));
        assertEquals(0, new BigDecimal(8).compareTo(row.getBigDecimal("auxqty")));
        assertEquals(0, new BigDecimal(4).compareTo(row.getBigDecimal("applyqty")));
    }

    @Test
    void aRuleThatDoesNotKeepTheMaxSourceEntryIdIsRefused() {
        // Under reqpurapply-sumentryid the push fails, with the message naming the source-entry-id
        // mapping of the purchase-application rule.
        ConvertOperationResult result = summarise("reqpurapply-sumentryid");
        assertFalse(result.isSuccess());
        assertEquals("需求申请汇总用到的【需求申请单_采购申请单】的转换规则，字段映射中目标单字段为【物料明细.来源单据行ID】的合并方式应改为【最大】",
                result.getMessage());
    }
}
