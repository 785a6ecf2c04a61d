/*
 * Holds the mutable state passed through one task operation: the handled task ids, the operation
 * key, the view, the loaded tasks and the dialog's grid rows. It also carries a success flag and a
 * message that the steps set. Every field has a plain getter and setter, so the order of filling
 * is left to callers.
 */
package kd.scm.pssc.common;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;

/**
 * 任务操作上下文：一次任务操作的任务、界面、分录和结果
 */
public class PsscOperationContext {

	private Set<Long> handleIds;

	private String operationKey;

	private IFormView view;

	/** The tasks operated on, loaded from pssc_mytask. */
	private DynamicObject[] rows;

	/** The dialog's grid rows, one per task. */
	private DynamicObjectCollection targetObjs;

	/**
	 * Starts true, so an operation counts as successful until a step sets it false.
	 */
	private boolean succed = true;

	/**
	 * Typed as CharSequence, so a StringBuilder can be stored as is.
	 */
	private CharSequence message;

	public Set<Long> getHandleIds() {
		return handleIds;
	}

	public void setHandleIds(Set<Long> handleIds) {
		this.handleIds = handleIds;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public void setOperationKey(String operationKey) {
		this.operationKey = operationKey;
	}

	public IFormView getView() {
		return view;
	}

	public void setView(IFormView view) {
		this.view = view;
	}

	public DynamicObject[] getRows() {
		return rows;
	}

	public void setRows(DynamicObject[] rows) {
		this.rows = rows;
	}

	public DynamicObjectCollection getTargetObjs() {
		return targetObjs;
	}

	public void setTargetObjs(DynamicObjectCollection targetObjs) {
		this.targetObjs = targetObjs;
	}

	public boolean isSucced() {
		return succed;
	}

	public void setSucced(boolean succed) {
		this.succed = succed;
	}

	public CharSequence getMessage() {
		return message;
	}

	public void setMessage(CharSequence message) {
		this.message = message;
	}
}
