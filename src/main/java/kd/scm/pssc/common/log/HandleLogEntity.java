/*
 * Plain carrier for one handle-log row. PsscHandleLogHelper.getLogInfo fills the remark and
 * detail, PsscHandleLogService.updateLogInfo fills the bill id, user and date, and
 * PsscHandleLogHelper.log copies all five into a saved row.
 */
package kd.scm.pssc.common.log;

import java.util.Date;

/**
 * 任务处理日志：一行 pssc_handlelog
 */
public class HandleLogEntity {

	/**
	 * The task id; 0 until updateLogInfo sets it.
	 */
	private long billId;

	private String remark;

	private String detail;

	private Date handleDate;

	private long handleUser;

	public long getBillId() {
		return billId;
	}

	public void setBillId(long billId) {
		this.billId = billId;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getDetail() {
		return detail;
	}

	public void setDetail(String detail) {
		this.detail = detail;
	}

	public Date getHandleDate() {
		return handleDate;
	}

	public void setHandleDate(Date handleDate) {
		this.handleDate = handleDate;
	}

	public long getHandleUser() {
		return handleUser;
	}

	public void setHandleUser(long handleUser) {
		this.handleUser = handleUser;
	}
}
