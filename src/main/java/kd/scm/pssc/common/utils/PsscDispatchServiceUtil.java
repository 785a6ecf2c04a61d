package kd.scm.pssc.common.utils;

import kd.bos.entity.AppMetadataCache;

/**
 * 其他应用服务的可用性
 */
public class PsscDispatchServiceUtil {

	/**
	 * Whether the category management app (mcm), which holds the category strategies, is deployed.
	 */
	public static boolean isMcmServiceOn() {
		// An app that is absent from the metadata cache counts as not deployed.
		return AppMetadataCache.getAppInfo("mcm") != null;
	}
}
