package kd.scm.pssc.business.helper;

import kd.scm.common.util.ParamUtil;

/**
 * 采购共享服务的应用参数
 */
public class AppParameterHelper {

	/**
	 * Whether requirement planning is under report control, so new requirement bills show the planning notice (the
	 * pssc parameter "reportcontrol").
	 */
	public static boolean isReportControl() {
		// Boolean.TRUE.equals makes a missing or non-Boolean parameter read as false rather than
		// fail on unboxing.
		return Boolean.TRUE.equals(ParamUtil.getBillParam("pssc", "reportcontrol"));
	}
}
