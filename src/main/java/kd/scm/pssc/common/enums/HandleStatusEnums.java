/*
 * Maps task handling states to the one-letter codes stored in the task's status field; getValue
 * gives the code to compare or store.
 */
package kd.scm.pssc.common.enums;

/**
 * 任务处理状态（pssc_mytask.handlestatus）
 */
public enum HandleStatusEnums {

	/** 待分配 */
	TOALLOCATE("A"),

	/** 待处理 */
	PENDPROCESS("B"),

	/** 已终止 */
	TERMINATED("F"),

	/** 暂挂 */
	SUSPEND("G");

	private final String value;

	HandleStatusEnums(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}
}
