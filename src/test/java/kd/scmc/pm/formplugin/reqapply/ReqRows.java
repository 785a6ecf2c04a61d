package kd.scmc.pm.formplugin.reqapply;

import java.util.HashMap;
import java.util.Map;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

/**
 * Rows shared by the requirement bill tests: org 100 with department 110 (user 7's main org), bill types (1, the year
 * and month variants), business types 21 (line types 31, 32; default 31) and 22 (line type 32), line type 31 taking
 * materials of service attribute 41, units box 95 (12 pieces of material 61), piece 96, pack 97 (6 pieces), materials
 * 61 (screw, aux unit pack), 62 (a disposable one) and 63 (another attribute).
 */
public final class ReqRows {
    /**
     * Id of the year variant of pm_requirapplybill, passed where a bill type id is expected.
     */
    public static final long YEAR = 1868906308766414848L;
    /**
     * Bill ids are BILL + 501 and so on. 5_000_000_000 is above Integer.MAX_VALUE, so the ids
     * cannot pass as int.
     */
    public static final long BILL = 5_000_000_000L;
    public static final long SCHEME = 6_000_000_001L;
    /** Washers 64: pieces, 10 in a box, bought in boxes by org 100. */
    public static final String WASHERS = "{'bd_material': [{'id': 64, 'name': '垫圈', 'masterid': 64, 'auxptyunit': 97,"
            + " 'baseunit': 96, 'createorg': 100}], 'bd_multimeasureunit': [{'id': 3,"
            + " 'materialid': 64, 'measureunitid': 95, 'desmuid': 96, 'numerator': 10, 'denominator': 1}],"
            + " 'bd_materialpurchaseinfo': [{'id': 72, 'masterid': 64, 'purchaseunit': 95, 'createorg': 100}]}";

    private ReqRows() {
    }

    /**
     * Resets the host and logs in user 7 under org 100 before any rows are loaded.
     */
    public static void load(String... more) {
        Host.reset();
        Host.login(7L, "张三", 100L);
        // Conversions for 61: 1 box (95) = 12 pieces (96), 1 pack (97) = 6 pieces. Box takes 0
        // decimals, piece and pack take 2.
        Store.load("{'bos_org': [{'id': 100, 'name': '总部'}, {'id': 110, 'name': '采购部'}],"
                + " 'bos_user': [{'id': 7, 'mainorg': 110}],"
                + " 'standin_orgrelation': [{'id': 9, 'fromorg': 100, 'fromtype': '15', 'toorg': 120, 'totype': '01'}],"
                + " 'bos_billtype': [{'id': 1, 'billformid': 'pm_requirapplybill'}, {'id': " + YEAR + ","
                + " 'billformid': 'pm_requirapplybill'}, {'id': 1868906708617803776, 'billformid': 'pm_requirapplybill'},"
                + " {'id': 5, 'billformid': 'pm_purapplybill'}],"
                + " 'bd_serviceattribute': [{'id': 41}, {'id': 42}],"
                + " 'bd_linetype': [{'id': 31, 'serviceattribute': 41}, {'id': 32}],"
                + " 'bd_biztype': [{'id': 21, 'defaultlinetype': 31, 'linetypes': [31, 32]}, {'id': 22, 'linetypes': [32]}],"
                + " 'pm_billtypeparameter': [{'id': 1, 'billtype': 1, 'defaultbiztype': 21, 'biztypes': [21, 22]},"
                + " {'id': 2, 'billtype': " + YEAR + ", 'defaultbiztype': 21, 'biztypes': [21]}],"
                + " 'bd_measureunits': [{'id': 95, 'precision': 0}, {'id': 96, 'precision': 2}, {'id': 97, 'precision': 2}],"
                + " 'bd_material': [{'id': 61, 'name': '螺丝', 'masterid': 61, 'baseunit': 96, 'auxptyunit': 97,"
                + " 'unitconvertdir': 'A', 'serviceattribute': 41, 'createorg': 100}, {'id': 62, 'name': '定制件', 'masterid': 62,"
                + " 'baseunit': 96, 'isdisposable': true, 'serviceattribute': 41}, {'id': 63, 'serviceattribute': 42}],"
                + " 'bd_multimeasureunit': [{'id': 1, 'materialid': 61, 'measureunitid': 95, 'desmuid': 96, 'numerator': 12,"
                + " 'denominator': 1}, {'id': 2, 'materialid': 61, 'measureunitid': 97, 'desmuid': 96, 'numerator': 6,"
                + " 'denominator': 1}]}");
        // Each extra JSON is loaded after the base rows. Store.load adds to tables already
        // present, which purchase() relies on.
        for (String json : more) {
            Store.load(json);
        }
    }

    /**
     * The summary setup: user 7 may view the summary form in org 100, whose one path 81 (scheme SCHEME by material, scope
     * org 120) sums; the req→req rule is listed; year bills BILL + 501 (1 box of screws) and BILL + 502 (2 boxes, and
     * a summed row 5022) of org 100, BILL + 503 of org 130. Bill and scheme ids pass through custom params as JSON, so
     * they are long.
     */
    public static void summary() {
        // Every bill is dated today, which the query's default end date covers.
        String today = java.time.LocalDate.now().toString();
        // Bill 501 holds 12 pieces as 2 packs, and 5021 holds 24 as 4 packs. 5022 carries a summed
        // base quantity of 12.
        load("{'bos_devportal_bizapp': [{'id': '1PSSC0APP0ID', 'number': 'pssc'}], 'standin_permission': [{'id': 1,"
                + " 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pm_reqforsumofneeds', 'permitem': '47150e89000000ac',"
                + " 'org': 100}],"
                + " 'botp_crlist': [{'id': 'pm_requirapplybill-pm_requirapplybill', 'source': 'pm_requirapplybill',"
                + " 'target': 'pm_requirapplybill'}],"
                + " 'pm_reqsumscheme': [{'id': " + SCHEME + ", 'isdefault': true, 'enable': true, 'entryentity': [{'id': 11,"
                + " 'sumcode': 'billentry.materialmasterid'}]}],"
                + " 'pm_reqpathsettings': [{'id': 81, 'org': 100, 'summarymethod': 'A', 'sumscheme': " + SCHEME + ", 'enable': true,"
                + " 'entryentity': [{'id': 811, 'bdorg': 120}]}],"
                + " 'pm_requirapplybill': [" + summaryBill(501, 100, today, "{'id': 5011, 'qty': 1, 'baseqty': 12,"
                + " 'auxqty': 2, 'reqdate': '2026-12-20'") + ", " + summaryBill(502, 100, today, "{'id': 5021, 'qty': 2,"
                + " 'baseqty': 24, 'auxqty': 4, 'reqdate': '2026-12-15'}, {'id': 5022, 'qty': 1, 'baseqty': 12,"
                + " 'unionsumbaseqty': 12") + ", " + summaryBill(503, 130, today, "{'id': 5031, 'qty': 1, 'baseqty': 12")
                + "]}");
    }

    /**
     * The purchase summary setup on summary()'s: user 7 may view the purchase requirement query in org 100, the
     * req→purchase-application rule is listed, org 100 buys screws in boxes, every bill's purchase org is 100, and
     * BILL + 504 adds 5 parts 62 (M62, no purchase info) and an entry already applied in full.
     */
    public static void purchase() {
        summary();
        // The 61 → 62 swap makes bill 504 use material 62. 5042 has its full 12 applied, and 5041
        // needs 5.
        Store.load("{'standin_permission': [{'id': 2, 'user': 7, 'app': '1PSSC0APP0ID', 'entity': 'pm_needsummary',"
                + " 'permitem': '47150e89000000ac', 'org': 100}], 'botp_crlist': [{'id': 'pm_requirapplybill-pm_purapplybill',"
                + " 'source': 'pm_requirapplybill', 'target': 'pm_purapplybill'}],"
                + " 'bd_materialpurchaseinfo': [{'id': 71, 'masterid': 61, 'purchaseunit': 95, 'createorg': 100}],"
                + " 'pm_requirapplybill': [" + summaryBill(504, 100, java.time.LocalDate.now().toString(), "{'id': 5041,"
                + " 'baseqty': 5, 'reqdate': '2026-12-18'}, {'id': 5042, 'baseqty': 12, 'applybaseqty': 12").replace("61", "62")
                + "]}");
        // This number is what the warning about missing purchase info names.
        Store.row("bd_material", 62L).set("number", "M62");
        // Sets org 100 as the purchase org on every bill loaded so far.
        Store.rows("pm_requirapplybill").forEach(bill -> bill.set("bizorg_id", 100L));
    }

    /**
     * The given entries must leave off their last closing brace. Each "}, {" inside rows must
     * separate two entries.
     */
    static String summaryBill(long id, long org, String day, String rows) {
        // These fields are appended to every entry: material 61, units box, piece and pack, and
        // open row statuses.
        String open = ", 'materialmasterid': 61, 'unit': 95, 'baseunit': 96, 'auxunit': 97, 'rowclosestatus': 'A',"
                + " 'rowterminatestatus': 'A', 'balancestatus': 'C', 'classtype': '1'}";
        // For example, rows "{'id': 1}, {'id': 2" become two entries, each with the shared fields
        // and its closing brace.
        return "{'id': " + (BILL + id) + ", 'org': " + org + ", 'billtype': " + YEAR + ", 'billstatus': 'C', 'closestatus': 'A',"
                + " 'biztime': '" + day + "', 'billentry': [" + rows.replace("}, {", open + ", {") + open + "]}";
    }

    /** On the summary query: query, select these entries, sum them and generate; returns the list of the new plans. */
    public static ListView sum(FormView query, Object... entryIds) {
        Host.operate(query, "query");
        Host.selectListEntries(query, "billlistap", entryIds);
        Host.operate(query, "sum");
        // After generation, the query's child is the list of the new plans, not the dialog.
        Host.operate(Host.child(query), "botpreq");
        return (ListView) Host.child(query);
    }

    /** A new bill of the year variant. */
    public static FormView newYearBill() {
        Map<String, Object> params = new HashMap<>();
        // This param picks the year variant, so the new bill's type is YEAR.
        params.put("billTypeForm", "pssc_requirapplyyearbill");
        return Host.open("pm_requirapplybill", params);
    }
}
