package kd.scm.pssc.business.helper;

import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pssc.common.utils.PsscPackageGroupUtils;

/**
 * 打包服务
 */
public class PsscPackageGroupHelper {

	/**
	 * Works out each collected task's package group: the handler's undertaking group that takes the task's material
	 * or its category, so tasks of one handler in one group form one package. Tasks no group takes get the default.
	 */
	public static void packageGroup(Map<Long, JSONObject> packageInfos, long defaultPackageGroup) {
		for (JSONObject info : packageInfos.values()) {
			long handler = info.getLongValue("handler");
			// A task without a handler (0) gets the default group without a lookup.
			DynamicObject group = handler == 0L ? null
					: PsscPackageGroupUtils.findPackageGroup(handler, info.getLongValue("material"),
							info.getLongValue("category"));
			// The result is written into the same JSON object, so callers read it from
			// packageInfos.
			info.put("packagegroup", group == null ? defaultPackageGroup : group.getLong("id"));
		}
	}
}
