// Stand-in host's write-back: when a target bill is audited or unaudited, runs the "writeBack" of the rule from its source bills; on save and delete, its quantities.
package standin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.plugin.AbstractWriteBackPlugIn;
import kd.bos.entity.botp.plugin.args.AfterSaveSourceBillEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeReadSourceBillEventArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * A rule metadata/botp/<source>-<target>.json may hold "writeBack": {"plugins": [write-back plug-ins], "<operation>":
 * {source header field: value it takes}}. The source bills are those the link rows of the targets' entry rows name
 * (srcbillentity, srcbillid); they get the operation's values and are saved, then the plug-ins' afterSaveSourceBill
 * sees them.
 */
public final class WriteBack {
    private WriteBack() {
    }

    public static void run(String operateKey, DynamicObject[] targets) {
        Map<String, Set<Object>> sources = new LinkedHashMap<>();
        for (DynamicObject target : targets) {
            DynamicObjectType type = target.getDynamicObjectType();
            for (String entry : type.entries().keySet()) {
                for (DynamicObject row : target.getDynamicObjectCollection(entry)) {
                    for (DynamicObject link : links(row)) {
                        sources.computeIfAbsent(row.getString("srcbillentity"), k -> new LinkedHashSet<>())
                                .add(link.get("srcbillid"));
                    }
                }
            }
        }
        for (Map.Entry<String, Set<Object>> source : sources.entrySet()) {
            JSONObject rule = rule(source.getKey(), targets[0].getDynamicObjectType().getName());
            JSONObject writeBack = rule == null ? null : rule.getJSONObject("writeBack");
            if (writeBack == null || writeBack.getJSONObject(operateKey) == null) {
                continue;
            }
            List<AbstractWriteBackPlugIn> plugins = plugins(writeBack.getJSONArray("plugins"), operateKey);
            BeforeReadSourceBillEventArgs before = new BeforeReadSourceBillEventArgs(Metadata.type(source.getKey()));
            plugins.forEach(plugin -> plugin.beforeReadSourceBill(before));
            DynamicObject[] bills = BusinessDataServiceHelper.load(source.getValue().toArray(),
                    Metadata.type(source.getKey()));
            for (DynamicObject bill : bills) {
                writeBack.getJSONObject(operateKey).forEach(bill::set);
            }
            SaveServiceHelper.save(bills);
            AfterSaveSourceBillEventArgs after = new AfterSaveSourceBillEventArgs(new BillEntityType(source.getKey()), bills);
            plugins.forEach(plugin -> plugin.afterSaveSourceBill(after));
        }
    }

    /**
     * A rule's "writeBack" may also hold "quantity": {source entry field: target entry field}. When targets are saved,
     * what a stored target wrote back is taken back, then each entry row's quantity goes to the source entries of its
     * links in order, each up to what is open of the source's own quantity (the field the rule maps to the target
     * field), the last taking the rest; each link keeps what it got. Deleted targets (saved false) only take it back.
     */
    public static void quantities(DynamicObject[] targets, boolean saved) {
        for (DynamicObject target : targets) {
            DynamicObject stored = Store.row(target.getDynamicObjectType().getName(), target.getPkValue());
            if (stored != null) {
                quantities(stored, -1);
            }
            if (saved) {
                quantities(target, 1);
            }
        }
    }

    private static void quantities(DynamicObject target, int sign) {
        for (String entry : target.getDynamicObjectType().entries().keySet()) {
            for (DynamicObject row : target.getDynamicObjectCollection(entry)) {
                List<DynamicObject> links = links(row);
                String source = row.getString("srcbillentity");
                JSONObject rule = links.isEmpty() ? null : rule(source, target.getDynamicObjectType().getName());
                JSONObject writeBack = rule == null ? null : rule.getJSONObject("writeBack");
                JSONObject quantity = writeBack == null ? null : writeBack.getJSONObject("quantity");
                for (String field : quantity == null ? Collections.<String>emptySet() : quantity.keySet()) {
                    String sourceEntry = rule.getString("sourceEntry");
                    String own = rule.getJSONObject("entryFields").getString(quantity.getString(field))
                            .substring(sourceEntry.length() + 1);
                    BigDecimal left = row.getBigDecimal(quantity.getString(field));
                    for (int i = 0; i < links.size(); i++) {
                        DynamicObject link = links.get(i);
                        DynamicObject bill = BusinessDataServiceHelper.loadSingle(link.get("srcbillid"), source);
                        for (DynamicObject sourceRow : bill.getDynamicObjectCollection(sourceEntry)) {
                            if (!String.valueOf(sourceRow.getPkValue()).equals(link.getString("srcbillentryid"))) {
                                continue;
                            }
                            BigDecimal open = sourceRow.getBigDecimal(own).subtract(sourceRow.getBigDecimal(field));
                            BigDecimal amount = sign < 0 ? link.getBigDecimal(field)
                                    : i == links.size() - 1 ? left : left.min(open);
                            link.set(field, amount);
                            left = left.subtract(amount);
                            sourceRow.set(field, sourceRow.getBigDecimal(field)
                                    .add(amount.multiply(BigDecimal.valueOf(sign))));
                        }
                        SaveServiceHelper.save(new DynamicObject[] {bill});
                    }
                }
            }
        }
    }

    /** The default rule between the two entities, metadata/botp/<source>-<target>.json, or null. */
    private static JSONObject rule(String source, String target) {
        return Metadata.read("metadata/botp/" + source + "-" + target + ".json");
    }

    /** The link rows of a target entry row: one for each source row merged into it. */
    private static List<DynamicObject> links(DynamicObject row) {
        DynamicObjectCollection links = row.getDynamicObjectCollection("links");
        return links == null ? Collections.<DynamicObject>emptyList() : links;
    }

    private static List<AbstractWriteBackPlugIn> plugins(JSONArray names, String operateKey) {
        List<AbstractWriteBackPlugIn> plugins = new ArrayList<>();
        for (Object name : names == null ? new JSONArray() : names) {
            try {
                AbstractWriteBackPlugIn plugin = (AbstractWriteBackPlugIn) Class.forName(name.toString())
                        .getDeclaredConstructor().newInstance();
                plugin.setOpType(operateKey);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("write-back plug-in " + name, e);
            }
        }
        return plugins;
    }
}
