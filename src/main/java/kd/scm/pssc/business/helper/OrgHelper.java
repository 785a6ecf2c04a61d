package kd.scm.pssc.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织关系
 */
public class OrgHelper {

	/**
	 * The orgs of the to-view that the org of the from-view is related to, and the org itself when asked.
	 */
	@SuppressWarnings("unchecked")
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setFromViewType(fromViewType);
		param.setToViewType(toViewType);
		List<Long> orgs = new ArrayList<>((List<Long>) OrgUnitServiceHelper.getOrgRelation(param).get("orgId"));
		if (includeSelf && !orgs.contains(orgId)) {
			orgs.add(0, orgId);
		}
		return orgs;
	}
}
