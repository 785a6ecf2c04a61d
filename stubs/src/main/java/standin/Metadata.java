// Stand-in host's metadata loader: reads metadata/<id>.json (plug-ins, fields, entries, controls, operations) from the classpath.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;

public final class Metadata {
    private static final Map<String, Metadata> CACHE = new HashMap<>();

    public final String id;
    public final List<String> plugins = new ArrayList<>();
    public final List<String> listPlugins = new ArrayList<>();
    /** control key -> "kind" or "kind:argument", e.g. "billlist:pssc_mytask". */
    public final Map<String, String> controls = new LinkedHashMap<>();
    /** The main org field: a new data entity takes the current org there. */
    public String mainOrg;
    /** For a tree list: the group entity whose rows are the tree's nodes. */
    public String tree;
    /** For a list form of another entity's bills: that entity, whose rows it lists. */
    public String lists;
    /** header field -> the value a new data entity starts with. */
    public final Map<String, Object> defaults = new LinkedHashMap<>();
    /** operation key -> its type (save, submit, audit, refresh, close, donothing, …), as the form declares them. */
    public final Map<String, String> operations = new LinkedHashMap<>();
    /** field key -> custom params its pick list (F7) opens with, e.g. {"orgRelation": {"fromtype": …}}. */
    public final Map<String, JSONObject> f7 = new LinkedHashMap<>();
    private final MainEntityType type;

    private Metadata(String id, JSONObject json) {
        this.id = id;
        this.type = new MainEntityType(id);
        if (json == null) {
            return;
        }
        addAll(plugins, json.getJSONArray("plugins"));
        addAll(listPlugins, json.getJSONArray("listPlugins"));
        putAll(controls, json.getJSONObject("controls"));
        putAll(type.fields(), json.getJSONObject("fields"));
        putAll(operations, json.getJSONObject("operations"));
        tree = json.getString("tree");
        lists = json.getString("lists");
        mainOrg = json.getString("mainOrg");
        JSONObject defaultValues = json.getJSONObject("defaults");
        if (defaultValues != null) {
            defaults.putAll(defaultValues);
        }
        JSONObject f7Params = json.getJSONObject("f7");
        for (String key : f7Params == null ? Collections.<String>emptySet() : f7Params.keySet()) {
            f7.put(key, f7Params.getJSONObject(key));
        }
        JSONObject entries = json.getJSONObject("entries");
        for (String entry : entries == null ? Collections.<String>emptySet() : entries.keySet()) {
            DynamicObjectType entryType = new DynamicObjectType(entry);
            putAll(entryType.fields(), entries.getJSONObject(entry).getJSONObject("fields"));
            type.defaultRows().put(entry, entries.getJSONObject(entry).getIntValue("defaultRows"));
            JSONObject rowDefaults = entries.getJSONObject(entry).getJSONObject("defaults");
            if (rowDefaults != null) {
                entryType.defaults().putAll(rowDefaults);
            }
            type.entries().put(entry, entryType);
        }
    }

    /** The metadata of a form or entity; one with nothing declared when no file names it. */
    public static synchronized Metadata get(String id) {
        return CACHE.computeIfAbsent(id, key -> new Metadata(key, read("metadata/" + key + ".json")));
    }

    public static MainEntityType type(String id) {
        return get(id).type;
    }

    /** A JSON file of the classpath, or null. */
    public static JSONObject read(String path) {
        try (InputStream in = Metadata.class.getClassLoader().getResourceAsStream(path)) {
            return in == null ? null : JSON.parseObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }

    private static void addAll(List<String> to, List<Object> from) {
        if (from != null) {
            from.forEach(o -> to.add(o.toString()));
        }
    }

    private static void putAll(Map<String, String> to, JSONObject from) {
        if (from != null) {
            from.forEach((k, v) -> to.put(k, v.toString()));
        }
    }
}
