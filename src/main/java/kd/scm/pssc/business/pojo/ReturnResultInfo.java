/*
 * Holds the outcome of making bills: a success flag and a message, both set by callers, and the
 * ids of the bills made.
 */
package kd.scm.pssc.business.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 生成单据的结果：成功与否、提示信息、生成的单据
 */
public class ReturnResultInfo {

	private boolean success;

	private String message;

	/**
	 * Created once and never replaced, so callers add ids to the list the getter returns.
	 */
	private final List<Object> successList = new ArrayList<>();

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/** The ids of the bills made. */
	public List<Object> getSuccessList() {
		return successList;
	}
}
