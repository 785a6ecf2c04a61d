// Stand-in for the host's base-data control: base data is visible to the orgs that created it; a company's accounting info.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    /**
     * The entity and includeSelf are ignored here; the host applies the entity's own base-data
     * control rules instead.
     */
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg", "in", orgIds);
    }

    public static QFilter getBaseDataFilter(String entity, Long orgId) {
        return getBaseDataFilter(entity, java.util.Collections.singletonList(orgId), true);
    }

    /** {"baseCurrencyID": the base currency} of the company's accounting info (standin_accountinginfo); empty without one. */
    public static Map<String, Long> getBaseAccountingInfo(Long companyId) {
        Map<String, Long> info = new HashMap<>();
        DynamicObject row = QueryServiceHelper.queryOne("standin_accountinginfo", "basecurrency",
                new QFilter("org", "=", companyId).toArray());
        if (row != null) {
            info.put("baseCurrencyID", row.getLong("basecurrency"));
        }
        return info;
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
