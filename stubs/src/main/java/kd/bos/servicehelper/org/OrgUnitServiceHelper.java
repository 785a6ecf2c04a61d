// Stand-in for the host's org service: org relations are standin_orgrelation rows (fromorg, fromtype, toorg, totype).
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** {"orgId": the orgs of the to-view related to the org of the from-view}. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        QFilter filter = new QFilter("fromorg", "=", param.getOrgId())
                .and(new QFilter("fromtype", "=", param.getFromViewType()))
                .and(new QFilter("totype", "=", param.getToViewType()));
        List<Long> orgIds = QueryServiceHelper.query("standin_orgrelation", "toorg", filter.toArray()).stream()
                .map(row -> row.getLong("toorg")).collect(Collectors.toList());
        Map<String, Object> relation = new HashMap<>();
        relation.put("orgId", orgIds);
        return relation;
    }
}
