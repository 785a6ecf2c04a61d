// Stand-in for the host's base-data control: base data is visible to the orgs that created it.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg", "in", orgIds);
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, java.util.Collections.singletonList(orgId), true);
    }

    /** The units a material may use beside the given one: the unit itself and those its conversion rows reach. */
    public static List<Long> getAssistMUListResult(Long materialId, long unitId, String kind) {
        List<Long> units = new ArrayList<>();
        units.add(unitId);
        QFilter filter = new QFilter("materialid", "=", materialId);
        for (DynamicObject row : QueryServiceHelper.query("bd_multimeasureunit", "measureunitid,desmuid", filter.toArray())) {
            if (row.getLong("desmuid") == unitId && !units.contains(row.getLong("measureunitid"))) {
                units.add(row.getLong("measureunitid"));
            } else if (row.getLong("measureunitid") == unitId && !units.contains(row.getLong("desmuid"))) {
                units.add(row.getLong("desmuid"));
            }
        }
        return units;
    }
}
