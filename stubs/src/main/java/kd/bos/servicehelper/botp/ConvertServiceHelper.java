// Stand-in for the host's conversion service: runs a rule of metadata/botp/ over the selected source bills or entries.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldSumType;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildGroupModeEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import standin.Metadata;
import standin.Store;

/**
 * A rule is metadata/botp/<ruleId>.json, or metadata/botp/<source>-<target>.json when no rule id is given:
 * {"source", "target", "groupBy": [source paths whose equal values share one target; none: one target for all],
 * "fields": {target header field: source path}, "entry": the target entry, "sourceEntry": the source entry whose
 * rows become target entry rows (else one row per source bill), "entryFields": {target entry field: source path, the
 * source entry's fields as "<sourceEntry>.field"}, "plugins": [conversion plug-ins]}. Target entry rows carry the
 * link fields srcbillentity, srcbillid and srcbillentryid, and "links": a row (srcbillid, srcbillentryid) for each
 * source row merged into them; source rows failing a plug-in's row condition are left out
 * (a condition "false", or filters that leave no row, fail the push with its description). A plug-in's group mode may put all rows into one target
 * ("@all") and merge entry rows with equal values of its entry group key (fields of the source entry, else of the source bill); merged rows combine each mapped field by
 * the rule's "sumTypes" ({target field: Sum|Max|Min}), other fields keep the first row's value. Targets get their ids and bill numbers when built; unsaved ones stay in
 * the result's cache. A KDBizException thrown by a plug-in aborts the push with its message.
 */
public class ConvertServiceHelper {
    private static final DynamicObjectType LINK = new DynamicObjectType("links");

    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        try {
            return push(args, result);
        } catch (KDBizException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage());
            return result;
        }
    }

    private static ConvertOperationResult push(PushArgs args, ConvertOperationResult result) {
        String ruleFile = args.getRuleId() != null ? args.getRuleId()
                : args.getSourceEntityNumber() + "-" + args.getTargetEntityNumber();
        JSONObject rule = Metadata.read("metadata/botp/" + ruleFile + ".json");
        if (rule == null || !args.getSourceEntityNumber().equals(rule.getString("source"))) {
            result.setSuccess(false);
            result.setMessage("没有从“" + args.getSourceEntityNumber() + "”到“" + args.getTargetEntityNumber() + "”的转换规则。");
            return result;
        }
        String sourceEntry = rule.getString("sourceEntry");
        MainEntityType targetType = Metadata.type(args.getTargetEntityNumber());
        ConvertRuleElement ruleElement = new ConvertRuleElement(ruleFile, rule);
        List<AbstractConvertPlugIn> plugins = plugins(rule, args, targetType, ruleElement);
        BeforeBuildRowConditionEventArgs condition = new BeforeBuildRowConditionEventArgs();
        condition.getSelectedRows().addAll(args.getSelectedRows());
        plugins.forEach(plugin -> plugin.beforeBuildRowCondition(condition));
        boolean noRow = "false".equals(condition.getCustFilterExpression());
        BeforeBuildGroupModeEventArgs groupMode = new BeforeBuildGroupModeEventArgs();
        plugins.forEach(plugin -> plugin.beforeBuildGroupMode(groupMode));
        String headKey = groupMode.getHeadGroupKey();
        List<Object> groupBy = headKey == null || headKey.isEmpty() ? rule.getJSONArray("groupBy")
                : "@all".equals(headKey) ? new ArrayList<>() : new ArrayList<>(Arrays.asList(headKey.split(",")));
        Map<List<Object>, List<DynamicObject[]>> groups = new LinkedHashMap<>();
        for (ListSelectedRow selected : args.getSelectedRows()) {
            DynamicObject source = BusinessDataServiceHelper.loadSingle(selected.getPrimaryKeyValue(),
                    args.getSourceEntityNumber());
            List<DynamicObject[]> pairs = new ArrayList<>();
            if (sourceEntry == null) {
                pairs.add(new DynamicObject[] {source, null});
            } else {
                for (DynamicObject entryRow : source.getDynamicObjectCollection(sourceEntry)) {
                    Object entryPk = selected.getEntryPrimaryKeyValue();
                    if (entryPk == null || String.valueOf(entryPk).equals(String.valueOf(entryRow.getPkValue()))) {
                        pairs.add(new DynamicObject[] {source, entryRow});
                    }
                }
            }
            for (DynamicObject[] pair : pairs) {
                if (noRow || !condition.getCustQFilters().stream().allMatch(f -> f.test(path -> value(pair, path, sourceEntry)))) {
                    continue;
                }
                groups.computeIfAbsent(key(groupBy, pair, sourceEntry), k -> new ArrayList<>()).add(pair);
            }
        }
        if (groups.isEmpty() && (noRow || condition.getCustFilterDesc() != null && !condition.getCustQFilters().isEmpty())) {
            result.setSuccess(false);
            result.setMessage(condition.getCustFilterDesc());
            return result;
        }
        String entryKey = groupMode.getEntryGroupKey();
        List<Object> entryGroupBy = entryKey == null || entryKey.trim().isEmpty() ? null
                : new ArrayList<>(Arrays.asList(entryKey.split(",")));
        List<DynamicObject> targets = new ArrayList<>();
        for (List<DynamicObject[]> rows : groups.values()) {
            DynamicObject target = new DynamicObject(targetType);
            target.set("id", Store.newId());
            if (targetType.fields().containsKey("billno")) {
                target.set("billno", "NO" + target.getPkValue());
            }
            fill(target, rows.get(0), rule.getJSONObject("fields"), sourceEntry);
            Map<List<Object>, DynamicObject> merged = new LinkedHashMap<>();
            for (DynamicObject[] row : rows) {
                if (rule.getString("entry") != null) {
                    DynamicObject entryRow = new DynamicObject(targetType.entries().get(rule.getString("entry")));
                    fill(entryRow, row, rule.getJSONObject("entryFields"), sourceEntry);
                    entryRow.set("srcbillentity", args.getSourceEntityNumber());
                    entryRow.set("srcbillid", row[0].getPkValue());
                    entryRow.set("srcbillentryid", row[1] == null ? null : row[1].getPkValue());
                    DynamicObjectCollection links = new DynamicObjectCollection(LINK, entryRow);
                    DynamicObject link = links.addNew();
                    link.set("srcbillid", row[0].getPkValue());
                    link.set("srcbillentryid", entryRow.get("srcbillentryid"));
                    List<Object> key = entryGroupBy == null ? Collections.singletonList(entryRow)
                            : key(entryGroupBy, row, sourceEntry);
                    DynamicObject first = merged.get(key);
                    if (first == null) {
                        entryRow.set("id", Store.newId());
                        entryRow.set("links", links);
                        target.getDynamicObjectCollection(rule.getString("entry")).add(entryRow);
                        merged.put(key, entryRow);
                    } else {
                        merge(first, entryRow, ruleElement);
                        first.getDynamicObjectCollection("links").addAll(links);
                    }
                }
            }
            targets.add(target);
        }
        targets = afterConvert(plugins, targetType, targets);
        if (args.isAutoSave()) {
            SaveServiceHelper.save(targets.toArray(new DynamicObject[0]));
            targets.forEach(target -> result.getTargetBillIds().add(target.getPkValue()));
        } else {
            result.getCachedTargets().addAll(targets);
        }
        return result;
    }

    /** The group key of a source row: each path's value (basedata as its id), read on the source entry row when it has the field. */
    private static List<Object> key(List<Object> paths, DynamicObject[] pair, String sourceEntry) {
        List<Object> key = new ArrayList<>();
        for (Object path : paths == null ? new ArrayList<>() : paths) {
            String field = path.toString().trim();
            Object value = pair[1] != null && pair[1].getDynamicObjectType().fields().containsKey(field)
                    ? pair[1].get(field) : value(pair, field, sourceEntry);
            key.add(value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
        }
        return key;
    }

    /** Merges a row into the first of its group by the rule's merge types; unmerged fields keep the first's value. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void merge(DynamicObject first, DynamicObject row, ConvertRuleElement rule) {
        for (FieldMapItem item : rule.getFieldMapPolicy().getFieldMaps()) {
            String field = item.getTargetFieldKey();
            if (!first.getDynamicObjectType().fields().containsKey(field)) {
                continue;
            }
            Object a = first.get(field);
            Object b = row.get(field);
            if (item.getFieldSumType() == FieldSumType.Sum) {
                first.set(field, first.getBigDecimal(field).add(row.getBigDecimal(field)));
            } else if (item.getFieldSumType() == FieldSumType.Max || item.getFieldSumType() == FieldSumType.Min) {
                int order = a == null ? -1 : b == null ? 1 : ((Comparable) a).compareTo(b);
                if (item.getFieldSumType() == FieldSumType.Max ? order < 0 : order > 0) {
                    first.set(field, b);
                }
            }
        }
    }

    private static List<AbstractConvertPlugIn> plugins(JSONObject rule, PushArgs args, MainEntityType targetType,
            ConvertRuleElement ruleElement) {
        List<AbstractConvertPlugIn> plugins = new ArrayList<>();
        JSONArray names = rule.getJSONArray("plugins");
        for (Object name : names == null ? new JSONArray() : names) {
            try {
                AbstractConvertPlugIn plugin = (AbstractConvertPlugIn) Class.forName(name.toString())
                        .getDeclaredConstructor().newInstance();
                plugin.setTgtMainType(targetType);
                plugin.setRule(ruleElement);
                args.getCustomParams().forEach(plugin.getOption()::setVariableValue);
                plugins.add(plugin);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("conversion plug-in " + name, e);
            }
        }
        return plugins;
    }

    /** The rule's plug-ins see the targets after they are built and may replace them. */
    private static List<DynamicObject> afterConvert(List<AbstractConvertPlugIn> plugins, MainEntityType targetType,
            List<DynamicObject> targets) {
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        set.Parse(targets.toArray(new DynamicObject[0]), targetType);
        plugins.forEach(plugin -> plugin.afterConvert(new AfterConvertEventArgs(set)));
        List<DynamicObject> converted = new ArrayList<>();
        for (kd.bos.entity.ExtendedDataEntity entity : set.FindByEntityKey(targetType.getName())) {
            converted.add(entity.getDataEntity());
        }
        return converted;
    }

    private static void fill(DynamicObject target, DynamicObject[] source, JSONObject fields, String sourceEntry) {
        if (fields == null) {
            return;
        }
        fields.forEach((to, from) -> target.set(to, value(source, from.toString(), sourceEntry)));
    }

    /** A source path: "<sourceEntry>.field" on the entry row, any other on the bill. */
    private static Object value(DynamicObject[] source, String path, String sourceEntry) {
        if (sourceEntry != null && path.startsWith(sourceEntry + ".")) {
            return source[1] == null ? null : source[1].get(path.substring(sourceEntry.length() + 1));
        }
        return source[0].get(path);
    }
}
