// Stand-in for the host's conversion rule metadata service: the rules listed in botp_crlist between two entities.
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Metadata;

public class ConvertMetaServiceHelper {
    /** The rules botp_crlist lists from source to target (its rows: id = the rule file's id, source, target). */
    public static List<ConvertRuleElement> loadRules(String source, String target) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        QFilter filter = new QFilter("source", "=", source).and("target", "=", target);
        for (DynamicObject row : QueryServiceHelper.query("botp_crlist", "id", filter.toArray())) {
            String id = row.getString("id");
            rules.add(new ConvertRuleElement(id, Metadata.read("metadata/botp/" + id + ".json")));
        }
        return rules;
    }
}
