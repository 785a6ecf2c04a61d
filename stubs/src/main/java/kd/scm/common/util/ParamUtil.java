// Replacement for the common module's parameter helper: bill parameters are standin_billparam rows (formid, name, value).
package kd.scm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ParamUtil {
    public static Object getBillParam(String formId, String name) {
        DynamicObject param = QueryServiceHelper.queryOne("standin_billparam", "value",
                new QFilter("formid", "=", formId).and(new QFilter("name", "=", name)).toArray());
        return param == null ? null : param.get("value");
    }
}
