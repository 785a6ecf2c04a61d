/*
 * After a successful "approvelog" operation, reads the primary keys of the rows selected in the
 * "billlistap" list. It builds an "in" filter on entryentity.srcbillid from them and passes it
 * with the current view to PsscCommonUtils.showApproveBill, which shows the matching approval
 * records.
 */
package kd.scm.pssc.formplugin.list;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.scm.pssc.common.utils.PsscCommonUtils;

/**
 * @Description: 采购审批日志列表
 **/
public class PsscApproveLogList extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // Any other operation key, or a failed operation, leaves the view unchanged.
        if("approvelog".equals(args.getOperateKey())&&args.getOperationResult().isSuccess()){
            BillList list = this.getView().getControl("billlistap");
            // 选中的数据行集合
            ListSelectedRowCollection selectedRows = list.getSelectedRows();
            Object[] objects = selectedRows.getPrimaryKeyValues();
            // Keys are turned into strings before the "in" filter is built; an empty selection
            // gives an empty list.
            List<String> srcidlist = Arrays.stream(objects).map(Object::toString).collect(Collectors.toList());
            QFilter filter=new QFilter("entryentity.srcbillid", "in", srcidlist);
            PsscCommonUtils.showApproveBill(filter,getView());
        }
    }
}
