/*
 * Tests the requirement application form on ReqRows' fixture. It covers the year-plan variant's
 * caption and bill type choices, and when the self inventory field qinvacc shows. It also covers
 * the planning notice label under the reportcontrol parameter, resubmitting rejected rows into a
 * new bill, and a bill opened with a passed billtype.
 */
package kd.scm.pssc.formplugin.edit;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.scmc.pm.formplugin.reqapply.ReqRows;
import standin.Host;
import standin.Store;

class PsscReqApplyBillEditTest {
    /**
     * Turns on the pssc bill parameter reportcontrol; the notice test loads it midway.
     */
    private static final String REPORT_CONTROL = "{'standin_billparam': [{'id': 1, 'formid': 'pssc', 'name': 'reportcontrol',"
            + " 'value': true}]}";

    @Test
    void theVariantNamesTheBillAndItsBillTypes() {
        ReqRows.load();
        FormView bill = ReqRows.newYearBill();
        assertEquals("需求申请年度计划", bill.getFormShowParameter().getCaption());
        // The year variant offers only ReqRows.YEAR as bill type. A plain bill whose type is set
        // to 1 offers only 1.
        assertEquals(Collections.singletonList(ReqRows.YEAR), Host.f7(bill, "billtype", 0));
        bill = Host.open("pm_requirapplybill", Collections.emptyMap());
        Host.setValue(bill, "billtype", 1L, 0);
        assertEquals(Collections.singletonList(1L), Host.f7(bill, "billtype", 0));
    }

    @Test
    void selfInventoryShowsOnlyWithTheSelfChannel() {
        ReqRows.load();
        FormView bill = ReqRows.newYearBill();
        assertNotNull(bill.getControl("qinvacc"));
        // Without a joint channel listing self, qinvacc is hidden. Once the default channel lists
        // erp,self, the visible map holds no entry for it.
        assertEquals(Boolean.FALSE, bill.visible.get("qinvacc"));
        Store.load("{'scm_jointchannel': [{'id': 1, 'isdefault': true, 'channels': 'erp,self'}]}");
        assertNull(ReqRows.newYearBill().visible.get("qinvacc"));
    }

    @Test
    void onlyANewBillUnderReportControlShowsThePlanningNotice() {
        ReqRows.load();
        // Without reportcontrol, the notice label is hidden on a new bill.
        assertEquals(Boolean.FALSE, ReqRows.newYearBill().visible.get("labelap"));
        Store.load(REPORT_CONTROL);
        FormView bill = ReqRows.newYearBill();
        assertEquals(Boolean.TRUE, bill.visible.get("labelap"));
        // With no time setting for the bill, the label holds a fixed text.
        assertEquals("请按公司管理要求，填写需求计划内容。", ((Label) bill.getControl("labelap")).getText());
        // A time setting for pm_requirapplybill of type YEAR, with control org 100, makes the
        // label show its own notice instead.
        Store.load("{'bos_entityobject': [{'id': 'pm_requirapplybill'}], 'pssc_timesetting': [{'id': 1,"
                + " 'billformid': 'pm_requirapplybill', 'billtype': " + ReqRows.YEAR + ", 'notice': '年度计划请于月底前提交',"
                + " 'entryentity': [{'controlorgid': 100}]}]}");
        assertEquals("年度计划请于月底前提交", ((Label) ReqRows.newYearBill().getControl("labelap")).getText());
        Store.load("{'pm_requirapplybill': [{'id': 9, 'org': 100, 'billtype': " + ReqRows.YEAR + "}]}");
        // Bill 9 is stored and opened, not new, so the label stays hidden even under
        // reportcontrol.
        assertEquals(Boolean.FALSE, Host.openBill("pm_requirapplybill", 9L).visible.get("labelap"));
    }

    @Test
    void resubmitMakesAndOpensANewBillOfTheRejectedOpenRows() {
        // Entry 91 has auditoption '2' and entry 92 has '1'. The bill's closestatus is A.
        ReqRows.load("{'pm_requirapplybill': [{'id': 9, 'org': 100, 'billtype': 1, 'biztype': 21, 'closestatus': 'A',"
                + " 'billentry': [{'id': 91, 'materialmasterid': 61, 'auditoption': '2'}, {'id': 92, 'materialmasterid': 62,"
                + " 'auditoption': '1'}]}]}");
        FormView bill = Host.openBill("pm_requirapplybill", 9L);
        Host.operate(bill, "resubmit");
        FormView opened = Host.child(bill);
        DynamicObject made = opened.getModel().getDataEntity();
        // Only the row with auditoption '2', material 61, is carried into the new bill. The store
        // then holds bill 9 plus the new bill.
        assertEquals(Arrays.asList(61L), made.getDynamicObjectCollection("billentry").stream()
                .map(r -> id(r.get("materialmasterid"))).collect(Collectors.toList()));
        assertEquals(2, Store.rows("pm_requirapplybill").size());
    }

    @Test
    void anOffCatalogBillTakesAndLocksThePassedBillTypeAndItsBusinessType() {
        // Bill type 12's parameter defaults to business type 302. Line type 43 is both that
        // business type's default and its only allowed line type.
        ReqRows.load("{'bos_billtype': [{'id': 12, 'billformid': 'pm_requirapplybill'}], 'bd_linetype': [{'id': 43}],"
                + " 'bd_biztype': [{'id': 302, 'defaultlinetype': 43, 'linetypes': [43]}],"
                + " 'pm_billtypeparameter': [{'id': 3, 'billtype': 12, 'defaultbiztype': 302, 'biztypes': [302]}]}");
        FormView bill = Host.open("pm_requirapplybill", Collections.singletonMap("billtype", 12L));
        assertEquals(Arrays.asList(12L, 302L, 43L), Arrays.asList(id(bill.getModel().getValue("billtype")),
                id(bill.getModel().getValue("biztype")), id(bill.getModel().getValue("linetype", 0))));
        // Once billtype and biztype are taken from the passed parameter, both are locked.
        assertEquals(Arrays.asList(false, false), Arrays.asList(bill.enabled.get("billtype"), bill.enabled.get("biztype")));
        // The line type pick list holds only 43, the single line type allowed by business type
        // 302.
        assertEquals(Collections.singletonList(43L), Host.f7(bill, "linetype", 0));
    }
}
