package kd.scm.pssc.business.helper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.scm.common.util.ParamUtil;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;

/**
 * 需求申请单及其年度计划、月度需求变体
 */
public class ReqApplyBillHelper {

	/** 需求申请单 */
	private static final String REQ_BILL = "pm_requirapplybill";

	/** 需求申请年度计划 */
	private static final String YEAR_BILL = "pssc_requirapplyyearbill";

	/** 需求申请月度需求 */
	private static final String MONTH_BILL = "pssc_requirapplymonthbill";

	/**
	 * The bill type of pssc_requirapplyyearbill.
	 */
	private static final long YEAR_BILL_TYPE = 1868906308766414848L;

	/**
	 * The bill type of pssc_requirapplymonthbill.
	 */
	private static final long MONTH_BILL_TYPE = 1868906708617803776L;

	/**
	 * The caption of a variant of the requirement bill, or null for any other form.
	 */
	public static String getReqBillName(String billTypeForm) {
		if (YEAR_BILL.equals(billTypeForm)) {
			return ResManager.loadKDString("需求申请年度计划", "ReqApplyBillHelper_0", "scm-pssc-business");
		}
		if (MONTH_BILL.equals(billTypeForm)) {
			return ResManager.loadKDString("需求申请月度需求", "ReqApplyBillHelper_1", "scm-pssc-business");
		}
		return null;
	}

	/**
	 * The bill type of a variant of the requirement bill, or 0 for any other form.
	 */
	public static long getReqBillType(String billTypeForm) {
		// 0 means the form is not a variant.
		return YEAR_BILL.equals(billTypeForm) ? YEAR_BILL_TYPE : MONTH_BILL.equals(billTypeForm) ? MONTH_BILL_TYPE : 0L;
	}

	/**
	 * The variant form of a bill type; the requirement bill itself for any other type.
	 */
	public static String getReqBillTypeEntity(long billTypeId) {
		// Unknown ids, 0 included, map to pm_requirapplybill.
		return billTypeId == YEAR_BILL_TYPE ? YEAR_BILL : billTypeId == MONTH_BILL_TYPE ? MONTH_BILL : REQ_BILL;
	}

	/**
	 * Limits bill types (bos_billtype) to the requirement bill's: a variant's own type, or for the bill itself every
	 * type but the variants'.
	 */
	public static void addBillTypeFilter(String billTypeForm, List<QFilter> filters) {
		long billType = getReqBillType(billTypeForm);
		// Variants share pm_requirapplybill's bill types, so every filter starts from that form.
		filters.add(new QFilter("billformid", "=", REQ_BILL));
		// The base bill may use any of its types except the two variant types.
		filters.add(billType != 0L ? new QFilter("id", "=", billType)
				: new QFilter("id", "not in", Arrays.asList(YEAR_BILL_TYPE, MONTH_BILL_TYPE)));
	}

	/**
	 * Whether a requirement row's kind (reqkind) decides its purchase org (the pssc parameter "reqkind").
	 */
	public static boolean getKindParameter() {
		return Boolean.TRUE.equals(ParamUtil.getBillParam("pssc", "reqkind"));
	}

	/**
	 * For each (org, material, business type) asked, the org that takes that business for the org: the first org
	 * the org is related to in the view "0" + business type (02 purchase, 03 …). Keyed "org_material_biztype", each
	 * as {"orgId": id}; asks without a business type are skipped.
	 */
	@SuppressWarnings("unchecked")
	public static Map<String, Map<String, Object>> getEBPurOrgData(List<Map<String, Object>> asks, String formId) {
		Map<String, Map<String, Object>> orgs = new HashMap<>();
		for (Map<String, Object> ask : asks) {
			Object bizType = ask.get("bizType");
			// An ask without bizType is skipped and gets no entry, so getEBPurOrg returns null for
			// it.
			if (bizType == null) {
				continue;
			}
			OrgRelationParam param = new OrgRelationParam();
			// orgId must be a Long in the ask map, or the cast fails.
			param.setOrgId((Long) ask.get("orgId"));
			param.setFromViewType("01");
			// A bizType of 2 gives the view "02", and 3 gives "03".
			param.setToViewType("0" + bizType);
			List<Long> related = (List<Long>) OrgUnitServiceHelper.getOrgRelation(param).get("orgId");
			// With no related org no key is added, which getEBPurOrg also reads as null.
			if (!related.isEmpty()) {
				Map<String, Object> org = new HashMap<>();
				org.put("orgId", related.get(0));
				// Key is org_baseDataId_bizType, for example "100_200_2"; getEBPurOrg must build
				// the same key from the material id.
				orgs.put(ask.get("orgId") + "_" + ask.get("baseDataId") + "_" + bizType, org);
			}
		}
		return orgs;
	}

	/**
	 * The org found for the row's kind (A: business type 2, B: 3), or null.
	 */
	public static DynamicObject getEBPurOrg(Map<String, Map<String, Object>> orgs, Long orgId, String reqKind,
			long materialId, DynamicObject row) {
		// Kinds other than A and B have no business type and find nothing.
		String bizType = "A".equals(reqKind) ? "2" : "B".equals(reqKind) ? "3" : null;
		// A null map or a kind without a business type returns null without a lookup.
		Map<String, Object> org = orgs == null || bizType == null ? null : orgs.get(orgId + "_" + materialId + "_" + bizType);
		return org == null ? null : BusinessDataServiceHelper.loadSingleFromCache(org.get("orgId"), "bos_org");
	}

	/**
	 * The logical fields of bills made by summary: each row's quantity in its unit follows its base quantity (the
	 * summary sets the base quantity).
	 */
	public static void calSumReqApplyLogical(List<DynamicObject> bills) {
		convertQty(bills, "baseunit", "baseqty", "unit", "qty");
	}

	/**
	 * The logical fields of bills made one for one: each row's base quantity follows its quantity in its unit.
	 */
	public static void calDefaultReqApplyLogical(List<DynamicObject> bills) {
		convertQty(bills, "unit", "qty", "baseunit", "baseqty");
	}

	/**
	 * Sets each row's quantity in one unit from its quantity in another, through the row's material.
	 */
	private static void convertQty(List<DynamicObject> bills, String unit, String qty, String desUnit, String desQty) {
		for (DynamicObject bill : bills) {
			for (DynamicObject row : bill.getDynamicObjectCollection("billentry")) {
				// A missing conversion writes null into the target quantity.
				row.set(desQty, BillQtyAndUnitHelper.getDesQtyConv(materialId(row), row.getDynamicObject(unit),
						row.getBigDecimal(qty), row.getDynamicObject(desUnit)));
			}
		}
	}

	private static Long materialId(DynamicObject row) {
		DynamicObject material = row.getDynamicObject("materialmasterid");
		// A row without a material passes 0 as the material id.
		return material == null ? 0L : (Long) material.getPkValue();
	}
}
