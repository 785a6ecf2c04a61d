/*
 * Drives the requirement-application bill list in two variants: the plain list, and one opened
 * with the billTypeForm custom parameter set to the year-bill form. Each test reloads the BILLS
 * rows through ReqRows.load and then opens its lists through the list helper. The assertions cover
 * which bills and bill types each variant shows, the flag a multi-bill push carries, the variant
 * passed on to new bills, and which entries a resubmit or a plain push copies.
 */
package kd.scm.pssc.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.scm.pssc.business.helper.BotpHepler;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Host;
import standin.Store;

class PsscReqApplyBillListTest {
    /**
     * Bill 8 has bill type 1 and one entry, 81, with auditoption '2'. Bill 9 has the ReqRows.YEAR
     * type and two entries: 91 with auditoption '2' and 92 without it. Both bills are in org 100
     * with closestatus 'A'.
     */
    private static final String BILLS = "{'pm_requirapplybill': [{'id': 8, 'org': 100, 'billtype': 1, 'closestatus': 'A',"
            + " 'billentry': [{'id': 81, 'materialmasterid': 61, 'auditoption': '2'}]},"
            + " {'id': 9, 'org': 100, 'billtype': " + ReqRows.YEAR + ", 'closestatus': 'A',"
            + " 'billentry': [{'id': 91, 'materialmasterid': 61, 'auditoption': '2'}, {'id': 92, 'materialmasterid': 62}]}]}";

    /**
     * Builds a bos_list show parameter over pm_requirapplybill. billTypeForm is set only when the
     * argument is non-null, so null opens the plain list.
     */
    private static ListView list(String billTypeForm) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId("pm_requirapplybill");
        if (billTypeForm != null) {
            parameter.setCustomParam("billTypeForm", billTypeForm);
        }
        return (ListView) Host.open(parameter);
    }

    @Test
    void theListShowsTheVariantsBillsAndItsBillTypes() {
        ReqRows.load(BILLS);
        ListView list = list(null);
        // The plain list shows only bill 8 and offers only bill type 1 in the filter panel, while
        // the year variant shows only bill 9: the variant limits both the rows and the bill types
        // offered.
        assertEquals(Collections.singletonList(8L), list.shownPrimaryKeys());
        assertEquals(Collections.singletonList(1L), Host.filterPanelF7(list, "billtype.name", "bos_billtype"));
        assertEquals(Collections.singletonList(9L), list("pssc_requirapplyyearbill").shownPrimaryKeys());
    }

    @Test
    void pushingSeveralBillsMarksThePushAndNewBillsCarryTheVariant() {
        ReqRows.load(BILLS);
        ListView list = list(null);
        // Two selected bills make the push operation carry multiBill as "1", which is read from
        // the list's last operation.
        Host.selectRows(list, 8L, 9L);
        Host.operate(list, "push");
        assertEquals("1", list.lastOperate.getOption().getVariableValue("multiBill"));
        list = list("pssc_requirapplyyearbill");
        // A new bill opened from the year variant's toolbar must receive that variant's
        // billTypeForm value.
        Host.clickItem(list, "tblnew");
        assertEquals("pssc_requirapplyyearbill", Host.child(list).getFormShowParameter().getCustomParam("billTypeForm"));
    }

    @Test
    void resubmitNeedsSelectedBillsAndTakesTheirRejectedRows() {
        ReqRows.load(BILLS);
        ListView list = list(null);
        // With nothing selected, resubmit only posts the error notice.
        Host.operate(list, "resubmit");
        assertEquals(Collections.singletonList("error: 请选择需要重新提交的需求申请单。"), list.notices);
        Host.selectRows(list, 8L, 9L);
        Host.operate(list, "resubmit");
        // Store rows 2 and 3 are the bills created after 8 and 9, and each holds one entry. Bill 9
        // therefore contributes only entry 91, matching a take of the entries whose auditoption is
        // '2'.
        assertEquals(Arrays.asList(1, 1), Arrays.asList(Store.rows("pm_requirapplybill").get(2)
                .getDynamicObjectCollection("billentry").size(), Store.rows("pm_requirapplybill").get(3)
                .getDynamicObjectCollection("billentry").size()));
    }

    @Test
    void anOrdinaryPushLeavesTheRejectedRowsOut() {
        ReqRows.load(BILLS);
        // A plain push of bill 9 copies only entry 92, the one without auditoption '2', so the new
        // bill's first entry points back to 92.
        BotpHepler.botpGenerateTargetBillByBillId(9L, "pm_requirapplybill", "pm_requirapplybill", "save", null);
        assertEquals(92L, Store.rows("pm_requirapplybill").get(2).getDynamicObjectCollection("billentry").get(0)
                .get("srcbillentryid"));
    }
}
