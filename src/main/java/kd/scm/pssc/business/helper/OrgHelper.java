package kd.scm.pssc.business.helper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 组织关系
 */
public class OrgHelper {

	/** 查看 */
	private static final String VIEW_PERMISSION = "47150e89000000ac";

	/**
	 * The orgs of the to-view that the org of the from-view is related to, and the org itself when asked.
	 */
	@SuppressWarnings("unchecked")
	public static List<Long> getAllToOrg(String fromViewType, String toViewType, Long orgId, boolean includeSelf) {
		OrgRelationParam param = new OrgRelationParam();
		param.setOrgId(orgId);
		param.setFromViewType(fromViewType);
		param.setToViewType(toViewType);
		// Copied so adding the org itself below does not change the list the service returned.
		List<Long> orgs = new ArrayList<>((List<Long>) OrgUnitServiceHelper.getOrgRelation(param).get("orgId"));
		// The org is put first, and only when the relation does not already include it.
		if (includeSelf && !orgs.contains(orgId)) {
			orgs.add(0, orgId);
		}
		return orgs;
	}

	/**
	 * The orgs of the view where the current user may view the form (its pssc app's permission item 47150e89000000ac):
	 * every org of the view when a grant covers them all.
	 */
	public static List<Long> getHasPermissionOrg(String formId, String viewType, IFormView view) {
		HasPermOrgResult result = permOrgs(formId, viewType);
		// Without an all-org grant, the permitted orgs are returned as given.
		if (!result.hasAllOrgPerm()) {
			return result.getHasPermOrgs();
		}
		List<Long> orgs = new ArrayList<>();
		// With an all-org grant, every bos_org id is listed, unfiltered.
		QueryServiceHelper.query("bos_org", "id", null).forEach(org -> orgs.add(org.getLong("id")));
		return orgs;
	}

	/**
	 * The orgs the current user may view the form in, as a filter on org ids; null when every org is allowed.
	 */
	public static QFilter getHasPermissionOrgFilter(String formId, String viewType, IFormView view) {
		HasPermOrgResult result = permOrgs(formId, viewType);
		// A null filter means no restriction; callers must not add it as a condition.
		return result.hasAllOrgPerm() ? null : new QFilter("id", "in", result.getHasPermOrgs());
	}

	/**
	 * The org of the view a form opens in: the current org when the user may view the form there, else the first org
	 * permitted; null when none is.
	 */
	public static Long getDefaultOrg(String formId, String viewType, IFormView view) {
		List<Long> orgs = getHasPermissionOrg(formId, viewType, view);
		Long current = RequestContext.get().getOrgId();
		// The current org is preferred when permitted; otherwise the first permitted org is used.
		if (orgs.contains(current)) {
			return current;
		}
		return orgs.isEmpty() ? null : orgs.get(0);
	}

	/**
	 * Permission is checked against the pssc app and the view permission item, for the current
	 * user.
	 */
	private static HasPermOrgResult permOrgs(String formId, String viewType) {
		return PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), viewType,
				AppMetadataCache.getAppInfo("pssc").getId(), formId, VIEW_PERMISSION);
	}
}
