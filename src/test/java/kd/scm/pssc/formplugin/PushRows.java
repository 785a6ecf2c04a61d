/*
 * Seeds the shared rows for the push tests on a fresh host with user 7 signed in to org 100, then
 * applies any extra JSON each test passes.
 */
package kd.scm.pssc.formplugin;

import standin.Host;
import standin.Store;

/** Rows shared by the push tests: two applications, three tasks of user 7 (two from one system), one contract. */
public final class PushRows {
    private PushRows() {
    }

    public static void load(String... more) {
        Host.reset();
        Host.login(7L, "张三", 100L);
        // Tasks T1 and T2 come from application 501 over channel erp, and T3 comes from 502 over
        // mall. Contract C1 has status C, belongs to org 100 and covers material 62, the material
        // of T2.
        Store.load("{'bos_user': [{'id': 7}], 'bos_org': [{'id': 100}], 'bd_material': [{'id': 61}, {'id': 62}],"
                + " 'pm_purapplybill': [{'id': 501, 'org': 100, 'billentry': [{'id': 5011, 'material': 61, 'qty': 5},"
                + " {'id': 5012, 'material': 62, 'qty': 3}]}, {'id': 502, 'org': 100, 'billentry': [{'id': 5021,"
                + " 'material': 61, 'qty': 1}]}],"
                + " 'pssc_mytask': [{'id': 1, 'number': 'T1', 'srcbillid': '501', 'srcentryid': '5011', 'material': 61,"
                + " 'qty': 5, 'processorg': 100, 'handlestatus': 'B', 'handleuser': 7, 'jointdatachannelid': 'erp'},"
                + " {'id': 2, 'number': 'T2', 'srcbillid': '501', 'srcentryid': '5012', 'material': 62, 'qty': 3,"
                + " 'processorg': 100, 'handlestatus': 'B', 'handleuser': 7, 'jointdatachannelid': 'erp'},"
                + " {'id': 3, 'number': 'T3', 'srcbillid': '502', 'srcentryid': '5021', 'material': 61, 'qty': 1,"
                + " 'processorg': 100, 'handlestatus': 'B', 'handleuser': 7, 'jointdatachannelid': 'mall'}],"
                + " 'conm_purcontract': [{'id': 801, 'billno': 'C1', 'billstatus': 'C', 'org': 100,"
                + " 'validdate': '2026-01-01', 'billentry': [{'id': 8011, 'material': 62}]}]}");
        // The extra JSON is loaded after the shared rows, in the order given.
        for (String json : more) {
            Store.load(json);
        }
    }
}
