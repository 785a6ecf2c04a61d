package kd.scm.pssc.business.helper;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.pssc.business.pojo.BillTypeOrgPair;
import kd.scm.pssc.business.pojo.TimeSettingBillTypeInfo;
import kd.scm.pssc.business.pojo.TimeSettingParam;

/**
 * 需求时间设置（pssc_timesetting）
 */
public class ReqTimeSettingHelper {

	/**
	 * For each bill type and org, the time setting of the bill that names that bill type and lists that org among
	 * its control orgs, as its notice.
	 */
	public static Map<BillTypeOrgPair, TimeSettingBillTypeInfo> matchNoticeInfo(TimeSettingParam param) {
		Map<BillTypeOrgPair, TimeSettingBillTypeInfo> notices = new LinkedHashMap<>();
		for (BillTypeOrgPair pair : param.getBillTypeOrgInfoSet()) {
			// One query per pair; the control org must appear in the setting's entry rows.
			QFilter filter = new QFilter("billformid", "=", param.getBillFormId())
					.and(new QFilter("billtype", "=", pair.getBillTypeId()))
					.and(new QFilter("entryentity.controlorgid", "=", pair.getOrgId()));
			DynamicObject setting = QueryServiceHelper.queryOne("pssc_timesetting", "notice", filter.toArray());
			// Pairs without a setting are left out, so later lookups return null.
			if (setting != null) {
				notices.put(pair, new TimeSettingBillTypeInfo(setting.getString("notice")));
			}
		}
		return notices;
	}

	/**
	 * The notice matched for the bill type and org, or null.
	 */
	public static String getNoticeByBillTypeAndOrgId(Map<BillTypeOrgPair, TimeSettingBillTypeInfo> notices,
			Long billTypeId, Long orgId) {
		// The lookup uses a new pair, so it depends on BillTypeOrgPair's value equality.
		TimeSettingBillTypeInfo info = notices.get(new BillTypeOrgPair(billTypeId, orgId));
		return info == null ? null : info.getNotice();
	}
}
