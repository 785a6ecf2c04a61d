// Replacement for the supply-chain base module's business-type helper: bill types' business types from the bill-type parameter rows, business types' line types from bd_biztype.
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Store;

public class BizTypeHelper {
    /** The bill type's default business type (paramEntity rows: billtype, defaultbiztype), or null. */
    public static Long getDefaultBizType(String formId, Long billTypeId, String paramEntity) {
        DynamicObject param = QueryServiceHelper.queryOne(paramEntity, "defaultbiztype",
                new QFilter("billtype", "=", billTypeId).toArray());
        return param == null || param.get("defaultbiztype") == null ? null : param.getLong("defaultbiztype");
    }

    /** The business types the bill type allows (paramEntity rows: billtype, biztypes), or null with no row. */
    public static List<Long> getAllBizTypes(String formId, Long billTypeId, String paramEntity) {
        DynamicObject param = QueryServiceHelper.queryOne(paramEntity, "id", new QFilter("billtype", "=", billTypeId)
                .toArray());
        return param == null ? null : ids(Store.row(paramEntity, param.getPkValue()), "biztypes");
    }

    /** The business type's default line type, or null. */
    public static Long getDefaultLineType(Long bizTypeId) {
        DynamicObject bizType = Store.row("bd_biztype", bizTypeId);
        return bizType == null || bizType.get("defaultlinetype") == null ? null : bizType.getLong("defaultlinetype");
    }

    /** The line types the business type allows, or null when it is unknown. */
    public static List<Long> getAllLineTypes(Long bizTypeId) {
        DynamicObject bizType = Store.row("bd_biztype", bizTypeId);
        return bizType == null ? null : ids(bizType, "linetypes");
    }

    private static List<Long> ids(DynamicObject row, String multiField) {
        List<Long> ids = new ArrayList<>();
        row.getDynamicObjectCollection(multiField).forEach(item -> ids.add(item.getLong("fbasedataid_id")));
        return ids;
    }
}
