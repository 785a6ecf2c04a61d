/*
 * Handles the attach operation on the task list and ignores other operation keys. Each selected
 * task's source bill id is read, and the attachment panel of that purchase application bill is
 * fetched. If any attachments exist, a modal pssc_reqpool_attach form opens with the set of
 * application ids; otherwise a no-attachments tip is shown.
 */
package kd.scm.pssc.formplugin.list;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 我的任务查看附件功能
 * 
 *
 */
public final class PsscTaskAttachViewList extends AbstractListPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        AbstractOperate formOperate = (AbstractOperate) afterDoOperationEventArgs.getSource();
        String opkey = formOperate.getOperateKey();
        switch (opkey) {
        case "attach":
            BillList billList = this.getControl("billlistap");
            Object[] ids = billList.getSelectedRows().getPrimaryKeyValues();
            QFilter filter = new QFilter("id", "in", ids);
            DynamicObjectCollection tasks =  QueryServiceHelper.query("pssc_mytask", "srcbillid", filter.toArray());
            HashSet<Long> srcbillidSet = new HashSet<Long>();
            List<Map<String, Object>> atts = null;
            for(DynamicObject task: tasks) {
                // srcbillid is stored as text and parsed to a long; the set drops duplicates, so
                // tasks sharing an application pass its id once.
                long srcbillid = Long.parseLong(task.getString("srcbillid"));
                srcbillidSet.add(Long.parseLong(task.getString("srcbillid")));
                List<Map<String, Object>> attachments = AttachmentServiceHelper.getAttachments("pm_purapplybill", srcbillid, "attachmentpanel");
                // The first task's list becomes the accumulator and later lists are appended to
                // it; the combined list only decides whether any attachment exists.
                if(atts == null) {
                    atts=attachments;
                } else {
                    atts.addAll(attachments);
                }
            }
            // atts stays null when no tasks were selected or found, which counts as no
            // attachments.
            if(atts == null || atts.size() == 0) {
                getView().showTipNotification(ResManager.loadKDString("暂无附件。", "PsscTaskAttachViewList_0", "scm-pssc-formplugin", new Object[0]));
                return;
            }
            showAttachForm(srcbillidSet);
            break;
        default:
            break;
        }
    }

    /**
     * The modal form receives the application ids through the applyids custom parameter, not the
     * attachment lists themselves.
     */
    private void showAttachForm(Set<Long> applyIds) {
        FormShowParameter formShowParameter = new FormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        customParams.put("applyids", applyIds);
        formShowParameter.setFormId("pssc_reqpool_attach");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(formShowParameter);
    }
}
