// Stand-in host's write-back: when a target bill is audited or unaudited, runs the "writeBack" of the rule from its source bills.
package standin;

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
            JSONObject rule = Metadata.read("metadata/botp/" + source.getKey() + "-"
                    + targets[0].getDynamicObjectType().getName() + ".json");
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
