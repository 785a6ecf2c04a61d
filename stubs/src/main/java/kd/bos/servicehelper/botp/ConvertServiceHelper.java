// Stand-in for the host's conversion service: runs a rule of metadata/botp/<ruleId>.json over the selected source bills.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Metadata;

/**
 * Rule format: {"source", "target", "groupBy": [source fields whose equal values share one target; none: one target
 * for all], "fields": {target header field: source path}, "entry": target entry with one row per source bill,
 * "entryFields": {target entry field: source path}}.
 */
public class ConvertServiceHelper {
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        JSONObject rule = Metadata.read("metadata/botp/" + args.getRuleId() + ".json");
        if (rule == null || !args.getSourceEntityNumber().equals(rule.getString("source"))) {
            result.setSuccess(false);
            result.setMessage("no conversion rule " + args.getRuleId() + " from " + args.getSourceEntityNumber());
            return result;
        }
        Map<List<Object>, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(selected.getPrimaryKeyValue(),
                    args.getSourceEntityNumber());
            List<Object> key = new ArrayList<>();
            JSONArray groupBy = rule.getJSONArray("groupBy");
            for (Object field : groupBy == null ? new JSONArray() : groupBy) {
                key.add(value(source, field.toString()));
            }
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(source);
        }
        List<DynamicObject> targets = new ArrayList<>();
        for (List<DynamicObject> sources : groups.values()) {
            DynamicObject target = new DynamicObject(Metadata.type(args.getTargetEntityNumber()));
            fill(target, sources.get(0), rule.getJSONObject("fields"));
            for (DynamicObject source : sources) {
                if (rule.getString("entry") != null) {
                    fill(target.getDynamicObjectCollection(rule.getString("entry")).addNew(), source,
                            rule.getJSONObject("entryFields"));
                }
            }
            targets.add(target);
        }
        if (args.isAutoSave()) {
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
            targets.forEach(target -> result.getTargetBillIds().add(target.getPkValue()));
        }
        return result;
    }

    private static void fill(DynamicObject target, DynamicObject source, JSONObject fields) {
        if (fields != null) {
            fields.forEach((to, from) -> target.set(to, value(source, from.toString())));
        }
    }

    /** A source path such as "org.number"; "id" is the primary key. */
    private static Object value(DynamicObject source, String path) {
        return source.get(path);
    }
}
