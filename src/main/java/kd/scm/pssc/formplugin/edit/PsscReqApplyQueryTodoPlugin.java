/*
 * Puts a guard in front of the query, sum and return operations of the inherited list form. The
 * form's own data must hold both an org and a billtype; if either is missing, a tip is shown and
 * the operation is cancelled before any inherited handling of return runs.
 */
package kd.scm.pssc.formplugin.edit;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;

public class PsscReqApplyQueryTodoPlugin extends PsscReqApplyQueryPlugin {

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		FormOperate operate = (FormOperate) args.getSource();
		String operateKey = operate.getOperateKey();
		switch (operateKey) {
			case "query":
			case "sum":
			case "return":
				DynamicObject dataEntity = this.getModel().getDataEntity(true);
				DynamicObject org = dataEntity.getDynamicObject("org");
				Object billtype = dataEntity.get("billtype");
				// Org is checked first, so when both values are missing only the org tip appears.
				if (org == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择汇总组织。", "PsscReqApplyQueryTodoPlugin_0", "scm-pssc-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				if (billtype == null) {
					this.getView().showTipNotification(ResManager.loadKDString("请选择单据类型。", "PsscReqApplyQueryTodoPlugin_1", "scm-pssc-formplugin", new Object[0]));
					args.setCancel(true);
					return;
				}
				break;
		}
	}

}
