/*
 * Loads the rows the contract tests share into Store after clearing Host and logging in user 7
 * under org 100. The permission grant and any extra JSON go in only after the base rows, so a
 * caller can add rows such as a third task on top of the common set.
 */
package kd.scm.pssc.formplugin;

import standin.Host;
import standin.Store;

/**
 * Rows shared by the contract tests: user 7 (with the contract-order grant when asked), material 61 ordered in boxes
 * of 12 pieces, material 62 in pieces, one application, tasks T1 (61, 10 boxes, 4 ordered) and T2 (62), contract C1
 * (both materials, supplier 901) and the newer C2 (61, supplier 902).
 */
public final class ContractRows {
    private ContractRows() {
    }

    public static void load(boolean granted, String... more) {
        Host.reset();
        Host.login(7L, "张三", 100L);
        // Unit 95 has precision 0 and units 96 and 98 have precision 2. Conversion 97 turns one
        // unit 95 of material 61 into 12 of unit 96, so T1's 10 boxes are 120 pieces. Application
        // entry 5011 has qty 10 with joinqty 4. Contract entry 8011 has qty 100 with joinorderqty
        // 30, which leaves 70 to order. C2 has the later validdate, and both tasks start in
        // handlestatus B.
        Store.load("{'bos_devportal_bizapp': [{'id': '1PSSC0APP0ID', 'number': 'pssc'}], 'bos_user': [{'id': 7}],"
                + " 'bos_org': [{'id': 100}], 'bd_measureunits': [{'id': 95, 'precision': 0}, {'id': 96, 'precision': 2},"
                + " {'id': 98, 'precision': 2}],"
                + " 'bd_material': [{'id': 61, 'name': '螺丝', 'masterid': 61, 'baseunit': 96},"
                + " {'id': 62, 'name': '螺母', 'masterid': 62, 'baseunit': 96}],"
                + " 'bd_multimeasureunit': [{'id': 97, 'materialid': 61, 'measureunitid': 95, 'desmuid': 96,"
                + " 'numerator': 12, 'denominator': 1}],"
                + " 'pm_purapplybill': [{'id': 501, 'org': 100, 'billentry': [{'id': 5011, 'material': 61, 'qty': 10,"
                + " 'joinqty': 4}, {'id': 5012, 'material': 62, 'qty': 3}]}],"
                + " 'pssc_mytask': [{'id': 1, 'number': 'T1', 'srcbillid': '501', 'srcentryid': '5011', 'material': 61,"
                + " 'qty': 10, 'unit': 95, 'processorg': 100, 'handlestatus': 'B', 'handleuser': 7},"
                + " {'id': 2, 'number': 'T2', 'srcbillid': '501', 'srcentryid': '5012', 'material': 62, 'qty': 3,"
                + " 'unit': 96, 'processorg': 100, 'handlestatus': 'B', 'handleuser': 7}],"
                + " 'conm_purcontract': [{'id': 801, 'billno': 'C1', 'number': 'C1', 'billstatus': 'C', 'org': 100,"
                + " 'supplier': 901, 'validdate': '2026-01-01', 'billentry': [{'id': 8011, 'material': 61, 'price': 5,"
                + " 'qty': 100, 'joinorderqty': 30}, {'id': 8012, 'material': 62, 'price': 3, 'qty': 50}]},"
                + " {'id': 802, 'billno': 'C2', 'number': 'C2', 'billstatus': 'C', 'org': 100, 'supplier': 902,"
                + " 'validdate': '2026-06-01', 'billentry': [{'id': 8021, 'material': 61, 'price': 4, 'qty': 20}]}]}");
        // The grant ties user 7, the pssc app row loaded above and entity pssc_mytask to the
        // permission item, and it exists only when granted is true.
        if (granted) {
            Store.load("{'standin_permission': [{'id': 91, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pssc_mytask',"
                    + " 'permitem': '441FVZ6+SFJ6'}]}");
        }
        // Extra JSON strings are loaded in argument order, each after the grant.
        for (String json : more) {
            Store.load(json);
        }
    }
}
