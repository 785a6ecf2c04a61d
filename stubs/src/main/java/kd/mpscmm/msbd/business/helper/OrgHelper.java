// Replacement for the supply-chain base module's org helper: the org related to an org in a view (standin_orgrelation), or the org itself; the company of an org.
package kd.mpscmm.msbd.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import standin.Store;

public class OrgHelper {
    /** The first org of the view related to the org, or the org itself when it has none. */
    @SuppressWarnings("unchecked")
    public static DynamicObject getOrgForFormDefObjValue(Long orgId, String formId, String viewType, String direction) {
        OrgRelationParam param = new OrgRelationParam();
        param.setOrgId(orgId);
        param.setFromViewType("01");
        param.setToViewType(viewType);
        List<Long> related = (List<Long>) OrgUnitServiceHelper.getOrgRelation(param).get("orgId");
        return Store.row("bos_org", related.isEmpty() ? orgId : related.get(0));
    }

    /** {"id": the company of the org}, as the org service finds it; empty when there is none. */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean flag1, Boolean flag2) {
        return OrgUnitServiceHelper.getCompanyByOrg(orgId, flag1, flag2);
    }
}
