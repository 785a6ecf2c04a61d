// Stand-in for the host's conversion rule: read from metadata/botp/<id>.json (name, enabled, visible, defRule, field maps with sumTypes).
package kd.bos.entity.botp;

import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;

public class ConvertRuleElement {
    private final String id;
    private final JSONObject json;
    private final FieldMapPolicy fieldMapPolicy = new FieldMapPolicy();

    public ConvertRuleElement(String id, JSONObject json) {
        this.id = id;
        this.json = json;
        Map<String, Object> fields = new LinkedHashMap<>();
        for (String key : new String[] {"fields", "entryFields"}) {
            if (json.getJSONObject(key) != null) {
                fields.putAll(json.getJSONObject(key));
            }
        }
        JSONObject sumTypes = json.getJSONObject("sumTypes");
        for (String field : fields.keySet()) {
            String sumType = sumTypes == null ? null : sumTypes.getString(field);
            fieldMapPolicy.getFieldMaps().add(new FieldMapItem(field,
                    sumType == null ? FieldSumType.None : FieldSumType.valueOf(sumType)));
        }
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return new LocaleString(json.getString("name"));
    }

    public boolean isEnabled() {
        return !Boolean.FALSE.equals(json.getBoolean("enabled"));
    }

    public boolean isVisibled() {
        return !Boolean.FALSE.equals(json.getBoolean("visible"));
    }

    public boolean isDefRule() {
        return Boolean.TRUE.equals(json.getBoolean("defRule"));
    }

    public FieldMapPolicy getFieldMapPolicy() {
        return fieldMapPolicy;
    }
}
