/*
 * Pushes requirement bills into im_materialreqbill through ReqPush, with no rule or parameters,
 * and inspects the cached targets. The tests cover the settlement org, currency and supply owner
 * derived from the org data, and the abort when a bill has no inventory org.
 */
package kd.scmc.pm.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.scmc.pm.formplugin.reqapply.ReqRows;

/**
 * Company 100 (base currency 1) over the purchase dept 110 and the inventory org 120, whose accounting org is 130;
 * bills of dept 110 drawing from org 120 (601), from org 110 (602, no accounting org) and with no inventory org (603).
 */
class Requir2MatApplyConvertPluginTest {
    @BeforeEach
    void load() {
        // Org 100 is a company whose accounting info gives base currency 1, numbered CNY. Relation
        // 10 links company 130 (type '10') to org 120 (type '05').
        ReqRows.load("{'bos_org': [{'id': 100, 'iscompany': true}, {'id': 110, 'parent': 100}, {'id': 120, 'parent': 100},"
                + " {'id': 130, 'iscompany': true}], 'standin_orgrelation': [{'id': 10, 'fromorg': 130, 'fromtype': '10',"
                + " 'toorg': 120, 'totype': '05'}], 'standin_accountinginfo': [{'id': 1, 'org': 100, 'basecurrency': 1}],"
                + " 'bd_currency': [{'id': 1, 'number': 'CNY'}], 'pm_requirapplybill': [" + bill(601, "120") + ", "
                + bill(602, "110") + ", " + bill(603, "null") + "]}");
    }

    /**
     * Every bill is in org 110 with 24 base units of material 61. bizorg is spliced in as raw
     * text, so passing "null" leaves it empty, as for bill 603.
     */
    private static String bill(long id, String bizorg) {
        return "{'id': " + id + ", 'org': 110, 'bizorg': " + bizorg + ", 'billentry': [{'materialmasterid': 61, 'unit': 95,"
                + " 'baseunit': 96, 'baseqty': 24}]}";
    }

    @Test
    void fillsSettlementOrgCurrencyAndSupplyOwner() {
        // Both bills settle in company 100 with CNY. Bill 601 draws from org 120, whose relation
        // gives supply owner 130, while bill 602 draws from org 110 and gets owner 100.
        List<DynamicObject> bills = ReqPush.push(null, "im_materialreqbill", null, 601, 602).getCachedTargets();
        assertEquals(2, bills.size());
        for (DynamicObject bill : bills) {
            assertEquals(100L, bill.getLong("settleorg"));
            assertEquals("CNY", bill.getDynamicObject("settlecurrency").getString("number"));
        }
        assertEquals(130L, bills.get(0).getLong("supplyowner"));
        assertEquals(100L, bills.get(1).getLong("supplyowner"));
    }

    @Test
    void aBillWithoutAnInventoryOrgAbortsThePush() {
        // Bill 603's missing inventory org fails the whole push: no target is cached, not even
        // bill 601's.
        ConvertOperationResult result = ReqPush.push(null, "im_materialreqbill", null, 601, 603);
        assertFalse(result.isSuccess());
        assertTrue(result.getMessage().startsWith("【领料申请单】【库存组织】取值失败"));
        assertTrue(result.getCachedTargets().isEmpty());
    }
}
