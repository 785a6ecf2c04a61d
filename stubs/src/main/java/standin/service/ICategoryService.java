// Replacement for the base-data module's ICategoryService: purchase strategies matched from the store's category strategies (mcm_categorystrategy).
package standin.service;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ICategoryService {
    /**
     * For each {baseDataType, orgId, baseDataId} (type "2": a material), the enabled strategy of the material's
     * category for the org: {success: true, data: {"org-material-type": {isMal: "true" when it buys in the mall}}};
     * a material without one has no data.
     */
    public static Map<String, Object> matchPurChaseStrategy(List<Map<String, Object>> params, String entity) {
        Map<String, Object> data = new HashMap<>();
        for (Map<String, Object> param : params) {
            DynamicObject material = QueryServiceHelper.queryOne("bd_material", "group",
                    new QFilter("id", "=", param.get("baseDataId")).toArray());
            QFilter filter = new QFilter("category", "=", material == null ? 0L : material.getLong("group"))
                    .and(new QFilter("purorg", "=", param.get("orgId"))).and(new QFilter("enable", "=", true));
            DynamicObject strategy = QueryServiceHelper.queryOne("mcm_categorystrategy", "purmethod", filter.toArray());
            if (strategy != null) {
                Map<String, Object> match = new HashMap<>();
                match.put("isMal", String.valueOf("mall".equals(strategy.getString("purmethod"))));
                data.put(param.get("orgId") + "-" + param.get("baseDataId") + "-" + param.get("baseDataType"), match);
            }
        }
        Map<String, Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE);
        result.put("data", data);
        return result;
    }
}
