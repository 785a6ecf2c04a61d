/*
 * Pushes requirement entries into purchase applications through BotpHepler.botpGenerateTargetBill
 * with the requirement-to-purchase rule, then reads the saved target back from the store. The
 * tests check which requirement org may push an entry and when an entry gets the mall purchase
 * method.
 */
package kd.scmc.pm.formplugin.botp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.pssc.business.helper.BotpHepler;
import kd.scm.pssc.business.pojo.ReturnResultInfo;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Store;

/** Pushes into purchase applications: screws of org 100 (5011) and of org 120 (6011), which path 81 sums up into 100. */
class ReqApplyToPurApplyConvertPluginTest {
    @BeforeEach
    void load() {
        // ReqRows.purchase supplies the base rows. Bill 601 adds org 120's entry 6011 with bizorg
        // 100, and strategy 91 lets purchase org 100 buy group 51 by the mall method.
        ReqRows.purchase();
        Store.load("{'pm_requirapplybill': [{'id': 601, 'org': 120, 'bizorg': 100, 'billentry': [{'id': 6011,"
                + " 'materialmasterid': 61, 'baseqty': 12}]}], 'bd_materialgroup': [{'id': 51}],"
                + " 'mcm_categorystrategy': [{'id': 91, 'category': 51, 'purorg': 100, 'purmethod': 'mall', 'enable': true}]}");
    }

    /**
     * Maps each entry id to its bill: 6011 to 601, and any other entry to ReqRows.BILL + 501. The
     * LinkedHashMap keeps the order of the arguments.
     */
    private static ReturnResultInfo push(long... entries) {
        Map<Long, Long> rows = new LinkedHashMap<>();
        for (long entry : entries) {
            rows.put(entry, entry == 6011L ? 601L : ReqRows.BILL + 501);
        }
        return BotpHepler.botpGenerateTargetBill(rows, "pm_requirapplybill-pm_purapplybill", "pm_requirapplybill",
                "billentry", "pm_purapplybill", "billentry", "save", null, true);
    }

    private static DynamicObjectCollection entries(ReturnResultInfo result) {
        // Reads the entries of the first successful target from the store.
        return Store.row("pm_purapplybill", result.getSuccessList().get(0)).getDynamicObjectCollection("billentry");
    }

    @Test
    void onlyTheTopSummaryOrgsEntriesArePushed() {
        // Pushing both entries yields a single row, taken from 5011. Pushing 6011 alone gets the
        // top-summary-org refusal.
        DynamicObjectCollection rows = entries(push(5011L, 6011L));
        assertEquals(1, rows.size());
        assertEquals(5011L, rows.get(0).getLong("srcbillentryid"));
        assertEquals("需求组织不是需求汇总路径中该物料的最高汇总组织，无法下推采购申请单。", push(6011L).getMessage());
    }

    @Test
    void materialsTheOrgBuysInTheMallAreMarked() {
        // While material 61 has no group, the entry's purmethod is null. Once the material is in
        // group 51, strategy 91 marks it 'mall', and the entry's requirement org is 100.
        assertEquals(null, entries(push(5011L)).get(0).getString("purmethod"));
        Store.row("bd_material", 61L).set("group_id", 51L);
        DynamicObject row = entries(push(5011L)).get(0);
        assertEquals("mall", row.getString("purmethod"));
        assertEquals(100L, row.getDynamicObject("entryreqorg").getPkValue());
    }
}
