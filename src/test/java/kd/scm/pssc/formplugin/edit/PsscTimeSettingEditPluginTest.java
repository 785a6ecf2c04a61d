/*
 * Tests the time-setting form: the bill type list depends on the chosen bill, and each new row's
 * org list leaves out orgs already used.
 */
package kd.scm.pssc.formplugin.edit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class PsscTimeSettingEditPluginTest {
    @Test
    void pickListsFollowTheChosenBillAndLeaveOutUsedOrgs() {
        Host.reset();
        Store.load("{'bos_entityobject': [{'id': 'pm_requirapplybill'}, {'id': 'pm_purapplybill'}],"
                + " 'bos_billtype': [{'id': 1, 'billformid': 'pm_requirapplybill'}, {'id': 2, 'billformid': 'pm_purapplybill'}],"
                + " 'bos_org': [{'id': 100}, {'id': 200}]}");
        FormView setting = Host.open("pssc_timesetting", Collections.emptyMap());
        // With no value given, the bill field defaults to pm_requirapplybill.
        assertEquals("pm_requirapplybill", ((DynamicObject) setting.getModel().getValue("billformid")).getPkValue());
        // Only bill type 1 belongs to that bill.
        assertEquals(Collections.singletonList(1L), Host.f7(setting, "billtype", 0));
        Host.addRow(setting, "entryentity");
        Host.setValue(setting, "controlorgid", 100L, 0);
        Host.addRow(setting, "entryentity");
        // Row 0 already uses org 100, so row 1 is offered only 200.
        assertEquals(Collections.singletonList(200L), Host.f7(setting, "controlorgid", 1));

        // With the bill cleared, the bill type pick list does not open and an error asks for a
        // bill first.
        Host.setValue(setting, "billformid", null, 0);
        assertNull(Host.f7(setting, "billtype", 0));
        assertEquals(Arrays.asList("error: 请先选择单据。"), setting.notices);
    }
}
