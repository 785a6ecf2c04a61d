/*
 * Immutable holder of one notice string, set once in the constructor and only read afterwards.
 */
package kd.scm.pssc.business.pojo;

/**
 * 时间设置中单据类型与组织的提示信息
 */
public class TimeSettingBillTypeInfo {

	private final String notice;

	public TimeSettingBillTypeInfo(String notice) {
		this.notice = notice;
	}

	public String getNotice() {
		return notice;
	}
}
