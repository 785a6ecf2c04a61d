package kd.scm.pssc.common.utils;

import kd.scm.common.util.ParamUtil;

/**
 * 采购共享服务的应用参数
 */
public class PsscParamUtil {

	/**
	 * Whether requirement rows may go without a material (the pssc parameter "supportunmaterial").
	 */
	public static boolean isSupportUnMaterial() {
		// A missing or non-Boolean parameter value counts as false.
		return Boolean.TRUE.equals(ParamUtil.getBillParam("pssc", "supportunmaterial"));
	}
}
