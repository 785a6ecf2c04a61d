/*
 * Customises the requirement application list so each view stays on one requirement bill type. It
 * flags pushes and resubmits that involve several bills, and passes the "billTypeForm" custom
 * parameter to the forms it opens. setFilter and the F7 filter for billtype fields both take the
 * type from ReqApplyBillHelper using the list's bill form id. setFilter falls back to billTypeForm
 * when that id gives none. After a successful "resubmit", BotpHepler generates new
 * pm_requirapplybill bills from the selected ones, and the result is shown with billTypeForm
 * attached.
 */
package kd.scm.pssc.formplugin.list;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.botp.Push;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.scm.pssc.business.helper.BotpHepler;
import kd.scm.pssc.business.helper.ReqApplyBillHelper;
import kd.scm.pssc.business.pojo.ReturnResultInfo;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description: 需求申请单
 **/
public class PsscReqApplyBillList extends AbstractTreeListPlugin {
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        //选择多张单据下推时设置 multiBill 变量
        Object source = args.getSource();
        // Only Push operations with key "push" are examined; everything else goes straight to
        // super.
        if (source instanceof Push) {
            String operateKey = ((Push) source).getOperateKey();
            if (StringUtils.equals(operateKey, "push")) {
                ListSelectedRowCollection listSelectedData = args.getListSelectedData();
                // Rows that share a primary key count once, so multiBill is set only for distinct
                // bills; for example, three rows from two bills give a set size of 2, which sets
                // the flag.
                Set<Object> ids = new HashSet<>(listSelectedData.size());
                for (Iterator<ListSelectedRow> iterator = listSelectedData.iterator(); iterator.hasNext(); ) {
                    ListSelectedRow next = iterator.next();
                    ids.add(next.getPrimaryKeyValue());
                }
                if (ids.size() > 1) {
                    ((Push) source).getOption().setVariableValue("multiBill", "1");
                }
            }
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        String fieldName = args.getFieldName();
        // Applies only to fields whose name contains "billtype."; the helper adds its bill-type
        // conditions to the F7's filter list.
        if (StringUtils.isNotBlank(fieldName) && fieldName.contains("billtype.")) {
            String billFormId = ((ListView) this.getView()).getBillFormId();
            List<QFilter> qfilters = args.getQfilters();
            ReqApplyBillHelper.addBillTypeFilter(billFormId, qfilters);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        //从业务追踪打开时不加单据类型过滤
        String parentFormId = this.getView().getFormShowParameter().getParentFormId();
        // From the business tracker, the list gets no billtype filter at all.
        if ("pbd_businesstracker".equals(parentFormId)) {
            return;
        }
        IFormView view = this.getView();
        // Views that are not a ListView get no billtype filter.
        if (view instanceof ListView) {
            String billFormId = ((ListView) view).getBillFormId();
            FormShowParameter formShowParameter = view.getFormShowParameter();
            Map<String, Object> customParams = formShowParameter.getCustomParams();
            Object billTypeForm = customParams.get("billTypeForm");
            long reqBillType = ReqApplyBillHelper.getReqBillType(billFormId);
            // 0 means the helper found no type for the form id. The billTypeForm parameter is then
            // cast to String and tried instead.
            if (reqBillType == 0 && billTypeForm != null) {
                reqBillType = ReqApplyBillHelper.getReqBillType((String) billTypeForm);
            }
            if (reqBillType != 0) {
                e.getQFilters().add(new QFilter("billtype", QCP.equals, reqBillType));
            } else {
                e.getQFilters().add(new QFilter("billtype", QCP.not_in, new Long[]{1868906308766414848L, 1868906708617803776L}));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs arg) {
        super.afterDoOperation(arg);
        String operateKey = arg.getOperateKey();
        switch (operateKey) {
            case "resubmit":
                IListView listView = (IListView) this.getView();
                Object[] primaryKeyValues = listView.getSelectedRows().getPrimaryKeyValues();
                OperationResult operationResult = arg.getOperationResult();
                boolean success = operationResult.isSuccess();
                // A failed operation does nothing more; an empty selection only shows the error
                // notification.
                if (success) {
                    if (primaryKeyValues.length > 0) {
                        Map<String, String> param = new HashMap<>(1);
                        // "multiBill" is added only when more than one bill is selected, while
                        // "resubmit" is always "1". Both are passed with the source and target
                        // form pm_requirapplybill and the "save" operation.
                        if (primaryKeyValues.length > 1) {
                            param.put("multiBill", "1");
                        }
                        param.put("resubmit", "1");
                        ReturnResultInfo resultInfo = BotpHepler.botpGenerateTargetBillByBillIds(primaryKeyValues, "pm_requirapplybill", "pm_requirapplybill", "save", param);
                        Map<String, Object> customParams = new HashMap<>(1);
                        // The list's billTypeForm is forwarded to the shown result, and it is null
                        // when the list was opened without one.
                        customParams.put("billTypeForm",this.getView().getFormShowParameter().getCustomParam("billTypeForm"));
                        BotpHepler.showFormByOpResult(resultInfo, this.getView(), "pm_requirapplybill",customParams );
                    } else {
                        this.getView().showErrorNotification(ResManager.loadKDString("请选择需要重新提交的需求申请单。", "PsscReqApplyBillList_0", "scm-pssc-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }
    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        IFormView view = this.getView();
        if (view instanceof ListView) {
            // The list's billTypeForm is copied to any bill form opened from it, and it is null
            // when the list has none.
            e.getParameter().getCustomParams().put("billTypeForm",view.getFormShowParameter().getCustomParam("billTypeForm"));
        }
    }
}
