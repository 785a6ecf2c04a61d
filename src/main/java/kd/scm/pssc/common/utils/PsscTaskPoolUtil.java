package kd.scm.pssc.common.utils;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.scm.pssc.common.enums.HandleStatusEnums;

/**
 * 需求池任务的处理规则
 */
public class PsscTaskPoolUtil {

	/** 执行方式：寻源 */
	private static final String PURMETHOD_SOURCING = "sourc";

	/** 执行方式：直接下单 */
	private static final String PURMETHOD_ORDER = "order";

	/**
	 * An allocated task waiting for allocation (or with no status yet) goes on to 待处理; a task taken back waits for
	 * allocation again.
	 */
	public static void setHandleStatus(DynamicObject task, boolean allocated) {
		String status = task.getString("handlestatus");
		// Taking a task back always returns it to waiting for allocation, whatever its status was.
		if (!allocated) {
			task.set("handlestatus", HandleStatusEnums.TOALLOCATE.getValue());
		} else if (StringUtils.isEmpty(status) || HandleStatusEnums.TOALLOCATE.getValue().equals(status)) {
			task.set("handlestatus", HandleStatusEnums.PENDPROCESS.getValue());
		}
	}

	/**
	 * Sets each task's purchase method from the enabled category strategy of its material's category; with onlyEmpty,
	 * tasks that already have a method keep it.
	 */
	public static void setValByCategoryStrategy(List<DynamicObject> tasks, boolean onlyEmpty) {
		// Strategies are keyed by material category id; a task whose category has none is left
		// unchanged.
		Map<Long, DynamicObject> strategies = PsscCommonUtils.getCategoryStrategies(tasks);
		for (DynamicObject task : tasks) {
			DynamicObject strategy = strategies.get(task.getLong("material.group.id"));
			// A strategy without a method changes nothing. With onlyEmpty, only tasks lacking a
			// method are set.
			if (strategy != null && StringUtils.isNotEmpty(strategy.getString("purmethod"))
					&& !(onlyEmpty && StringUtils.isNotEmpty(task.getString("purmethod")))) {
				task.set("purmethod", strategy.getString("purmethod"));
			}
		}
	}

	/**
	 * Sets each task's purchase method from its price: a task with a price can be ordered directly, one without must
	 * be sourced first; with onlyEmpty, tasks that already have a method keep it.
	 */
	public static void setTargetValByPrice(List<DynamicObject> tasks, boolean onlyEmpty) {
		for (DynamicObject task : tasks) {
			if (onlyEmpty && StringUtils.isNotEmpty(task.getString("purmethod"))) {
				continue;
			}
			BigDecimal price = task.getBigDecimal("price");
			// A zero, negative or missing price means sourcing: price 0 gives "sourc", price 5
			// gives "order".
			task.set("purmethod", price != null && price.signum() > 0 ? PURMETHOD_ORDER : PURMETHOD_SOURCING);
		}
	}

	/**
	 * Puts into each row the ids of the purchaser (handler) and purchase group of the undertaking group that takes the
	 * row's material or its category; without cover, rows that have a handler keep it. Rows no group takes are left.
	 */
	public static void setBizPersonOrBizGroup(DynamicObjectCollection rows, boolean cover) {
		for (DynamicObject row : rows) {
			// With cover, every row is looked up again, even if it already has a handler.
			if (!cover && row.get("handler") != null) {
				continue;
			}
			// Handler 0 searches the undertaking groups of every handler.
			DynamicObject group = PsscPackageGroupUtils.findPackageGroup(0L, row.getLong("material.id"),
					row.getLong("material.group.id"));
			// A row that no group takes keeps its handler and purchase group, even with cover.
			if (group != null) {
				row.set("handler", group.getLong("handler"));
				row.set("purgroup", group.getLong("purgroup"));
			}
		}
	}
}
