package kd.scm.pssc.formplugin.edit;

import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pssc.common.utils.PsscCommonUtils;

/**
 * 审批记录插件
 */

public class PsscApproveLogEdit extends AbstractFormPlugin {

    /**
     * 操作后事件
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The list is shown only when the approvelog operation succeeded.
        super.afterDoOperation(args);
        // 判断是 approvelog 动作
        if ("approvelog".equals(args.getOperateKey())
                && args.getOperationResult().isSuccess()) {
            // The cast assumes the primary key is a Long; the filter compares it as a string
            // against the source bill id.
            Long pkValue = (Long) getModel().getDataEntity().getPkValue();
            // 拼接 对应审批记录单据的 过滤条件
            QFilter filter = new QFilter("entryentity.srcbillid", "=", pkValue.toString());
            // 调用工具类 弹出 审批记录列表
            PsscCommonUtils.showApproveBill(filter,getView());
        }
    }


}
