/*
 * Drives an embedded list of requirement application bills (form pm_requirapplybill, control
 * sumbilllistap) from the header fields of this form. The user builds query conditions in the
 * header. sumquery turns them into a list filter through getViewQFilter and refreshList. Submit,
 * unsubmit, audit, unaudit and delete are first checked in beforeDoOperation, then run in
 * afterDoOperation through doOperateOption against the primary keys of the selected rows. The
 * outcome is reported either as a notification or through the platform operation-result dialog.
 * The list's filter and selection are the state shared between these steps, and refreshList resets
 * both after a change.
 */
package kd.scm.pssc.formplugin.edit;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.scm.pssc.common.utils.DateUtil;

/**
 * 需求汇总结果处理
 */

public class PsscReqSumResultTodoEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, BeforeBindDataListener, HyperLinkClickListener {
    /**
     * Wires the list's bind and hyperlink events and the F7 events of the two header fields. The
     * list is null-checked but the two field controls are dereferenced directly, so both must
     * exist on the form.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BillList billList = this.getControl("sumbilllistap");

        if (billList != null) {
            billList.addBeforeBindDataListener(this);
            billList.addHyperClickListener(this);
        }

        MulBasedataEdit sumrequireorg = this.getControl("sumrequireorg");
        BasedataEdit sumquerymaterial = this.getControl("sumquerymaterial");
        sumrequireorg.addBeforeF7SelectListener(this);
        sumquerymaterial.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //默认显示为空

        QFilter qFilter = new QFilter("id", "=", 0L);
        // An id = 0 condition matches no bill, so the list opens empty until a later refreshList
        // replaces this filter with the header conditions.
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(qFilter);

        BillList billList = this.getControl("sumbilllistap");
        //将列表中日期字段进行过滤,默认当前时间减去一个月
        LocalDateTime applyDateStart = LocalDateTime.of(LocalDate.now().minusMonths(1), LocalTime.MIN);
        //默认当前时间
        LocalDateTime applyDateEnd = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
        // Both bounds are set at midnight. getViewQFilter later widens the end to the end of its
        // day, so the default range runs from the start of the day one month ago through all of
        // today.
        this.getView().getModel().setValue("sumapplydate_startdate", applyDateStart);
        this.getView().getModel().setValue("sumapplydate_enddate", applyDateEnd);
        // Only the empty placeholder filter is applied here; the default dates affect the list
        // only once refreshList rebuilds the filter.
        billList.setFilterParameter(filterParameter);
        billList.refresh();
    }

    @Override
    public void beforeBindData(BeforeBindDataEvent evt) {
    }

    /**
     * Only the billno column is handled. It opens the bill of the list's current selected row in
     * view status in a new main tab, using that row's primary key.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        String fieldName = evt.getFieldName();
        switch (fieldName) {
            case "billno": {
                Control control = (Control) evt.getSource();
                ListSelectedRow selectedRow = ((BillList) control).getCurrentSelectedRowInfo();
                Object id = selectedRow.getPrimaryKeyValue();
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setFormId("pm_requirapplybill");
                showParameter.setPkId(id);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setStatus(OperationStatus.VIEW);
                control.getView().showForm(showParameter);
            }
            break;
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        IDataEntityProperty property = evt.getProperty();
        String name = property.getName();

        switch (name) {
            case "sumrequireorg": {
                // Narrows the orgs offered for sumrequireorg to those the permission service
                // returns for the current user on pm_requirapplybill in the pssc app. With all-org
                // permission nothing is added. With a non-empty limited list the condition is id
                // in that list. With no permitted org, 1!=1 makes the picker empty.
                List<QFilter> customQFilters = evt.getCustomQFilters();
                HasPermOrgResult result = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15",
                        BizAppServiceHelp.getAppIdByAppNumber("pssc"), "pm_requirapplybill", "47150e89000000ac");
                List<Long> orgIds = result.getHasPermOrgs();
                if (!result.hasAllOrgPerm() && orgIds != null && orgIds.size() > 0) {
                    customQFilters.add(new QFilter("id", "in", orgIds));
                } else if (!result.hasAllOrgPerm()) {
                    customQFilters.add(QFilter.of("1!=1"));
                }
            }
            break;
        }

    }

    /**
     * Cancels an operation before it runs. The five bill operations are cancelled when no list row
     * is selected. sumquery is cancelled when no requirement org is chosen, because getViewQFilter
     * would otherwise add no org condition at all.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String opKey = operate.getOperateKey();
        switch (opKey) {
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete": {
                ListSelectedRowCollection selectedRows = getSelectedRows("sumbilllistap");
                int size = selectedRows.getPrimaryKeyValues().length;
                if (size == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "PsscReqSumResultTodoEditPlugin_11", "scm-pssc-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            }
            break;

            case "sumquery": {
                DynamicObjectCollection sumRequireOrg = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("sumrequireorg");
                if (sumRequireOrg.size() == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择需求组织。", "PsscReqSumResultTodoEditPlugin_10", "scm-pssc-formplugin", new Object[0]));
                    args.setCancel(true);
                }

            }
            break;
        }
    }

    /**
     * Every operation key is handed to doOperateOption after the operation; keys other than the
     * five bill operations and sumquery do nothing there.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        this.doOperateOption(operateKey);
    }

    /**
     * Maps the five bill operation keys to localized names. Any other key yields null, which
     * buildSuccessTipInfo turns into a generic success text.
     */
    private String getOpName(String opKey) {
        String opName = null;
        switch (opKey) {
            case "delete":
                opName = ResManager.loadKDString("删除", "PsscReqSumResultTodoEditPlugin_0", "scm-pssc-formplugin", new Object[0]);
                break;
            case "submit":
                opName = ResManager.loadKDString("提交", "PsscReqSumResultTodoEditPlugin_1", "scm-pssc-formplugin", new Object[0]);
                break;
            case "unsubmit":
                opName = ResManager.loadKDString("撤销", "PsscReqSumResultTodoEditPlugin_2", "scm-pssc-formplugin", new Object[0]);
                break;
            case "audit":
                opName = ResManager.loadKDString("审核", "PsscReqSumResultTodoEditPlugin_3", "scm-pssc-formplugin", new Object[0]);
                break;
            case "unaudit":
                opName = ResManager.loadKDString("反审核", "PsscReqSumResultTodoEditPlugin_4", "scm-pssc-formplugin", new Object[0]);
                break;
            default:
                break;
        }
        return opName;
    }

    /**
     * 获取界面的查询条件QFilter
     *
     * @return
     */
    private QFilter getViewQFilter() {
        // Starts from 1=1 so that each optional condition can be ANDed on. A blank field adds
        // nothing, so with every field blank the filter matches all bills.
        IDataModel model = this.getModel();
        QFilter qFilter = QFilter.of("1=1");
        List<Object> reqOrgList = this.getMulBaseDataIdList(this.getModel(), "sumrequireorg");
        if (reqOrgList.size() > 0) {
            qFilter.and(new QFilter("org", QCP.in, reqOrgList));
        }
        //需求申请日期
        Date startdate = (Date) model.getValue("sumapplydate_startdate");
        if (startdate != null) {
            qFilter.and(new QFilter("biztime", QCP.large_equals, startdate));
        }
        Date enddate = (Date) model.getValue("sumapplydate_enddate");
        if (enddate != null) {
            // 申请日期增加结束时间
            Date endOfDay = DateUtil.getEndOfDay(enddate);
            qFilter.and(new QFilter("biztime", QCP.less_equals, endOfDay));
        }
        //单据类型
        DynamicObject billtype = (DynamicObject) model.getValue("sumbilltype");
        if (billtype != null) {
            qFilter.and(new QFilter("billtype", QCP.equals, billtype.getPkValue()));
        }
        //需求物料
        List<Object> querymaterialIds = this.getMulBaseDataIdList(this.getModel(), "sumquerymaterial");
        if (querymaterialIds.size() > 0) {
            qFilter.and(new QFilter("billentry.materialmasterid", QCP.in, querymaterialIds));
        }
        //单据状态
        String sumbillstatus = this.getView().getModel().getDataEntity(true).getString("sumbillstatus");
        //汇总状态
        String sumtype = this.getView().getModel().getDataEntity(true).getString("sumtype");
        if (StringUtils.isNotBlank(sumbillstatus)) {
            qFilter.and(new QFilter("billstatus", QCP.equals, sumbillstatus));
        }
        if (StringUtils.isNotBlank(sumtype)) {
            qFilter.and(new QFilter("type", QCP.equals, sumtype));
        }
        return qFilter;
    }

    /**
     * Each row of a multi-basedata collection holds the referenced record under fbasedataid. Rows
     * whose reference is null are skipped, and the primary keys are returned in row order. An
     * empty field gives an empty list.
     */
    private List<Object> getMulBaseDataIdList(IDataModel model, String fieldKey) {
        DynamicObjectCollection baseDataCol = (DynamicObjectCollection) model.getValue(fieldKey);
        List<Object> idList = new ArrayList<>(16);
        for(DynamicObject row : baseDataCol) {
            DynamicObject baseData = row.getDynamicObject("fbasedataid");
            if (baseData != null) {
                idList.add(baseData.getPkValue());
            }
        }
        return idList;
    }

    /**
     * Runs the operation on all selected keys in a single executeOperate call and returns whether
     * the list was refreshed.
     */
    private boolean doOperateOption(String opKey) {
        ListSelectedRowCollection selectedRows = getSelectedRows("sumbilllistap");
        boolean needFresh = false;
        int total = selectedRows.getPrimaryKeyValues().length;
        switch (opKey) {
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
            case "delete": {
                OperationResult operationResult = OperationServiceHelper.executeOperate(opKey, "pm_requirapplybill",
                        selectedRows.getPrimaryKeyValues(), OperateOption.create());
                // On success it shows a notice and refreshes the list. If the failure carries no
                // message at all, a generic error is shown. A single bill with exactly one message
                // shows that message as a tip, with no refresh. Otherwise the result dialog opens,
                // and the list is refreshed only if some bills succeeded. For example, with 5
                // selected and 3 success keys the dialog reports 3 succeeded and 2 failed, and the
                // list refreshes.
                if (operationResult.isSuccess()) {
                    this.getView().showSuccessNotification(this.buildSuccessTipInfo(opKey));
                    //操作成功需要刷新列表
                    needFresh = true;
                } else {
                    List<String> errorMsg = getBillOperateErrorMsg(operationResult);
                    if (errorMsg.isEmpty()) {
                        this.getView().showErrorNotification(ResManager.loadKDString("发生未知错误，请联系管理员。", "PsscReqSumResultTodoEditPlugin_5", "scm-pssc-formplugin", new Object[0]));
                    } else {
                        if (total == 1 && errorMsg.size() == 1) {
                            // 1个单据的情况下如果只有一条错误信息就直接携带
                            this.getView().showTipNotification(errorMsg.get(0));
                        } else {
                            int success = operationResult.getSuccessPkIds().size();
                            this.showErrorForm(total, success, operationResult.getBillNos(), getOpName(opKey), errorMsg);
                            needFresh = (success > 0);
                        }
                    }
                }
                if (needFresh) {
                    this.refreshList();
                }
            }
            break;
            // Reapplies the current header conditions to the list; an empty org selection was
            // already stopped in beforeDoOperation.
            case "sumquery": {
                this.refreshList();
            }
            break;
        }
        return needFresh;
    }

    /**
     * 得到选中的行
     *
     * @param listApKey 单据列表Key
     * @return 行集合
     */
    private ListSelectedRowCollection getSelectedRows(String listApKey) {
        // Returns an empty collection when the list control is absent, so callers can read the key
        // count without a null check.
        BillList billList = this.getControl(listApKey);
        if (billList != null) {
            return billList.getSelectedRows();
        }
        return new ListSelectedRowCollection();
    }

    private String buildSuccessTipInfo(String opKey) {
        String opName = this.getOpName(opKey);
        // A null name, meaning an unrecognized key, falls back to the generic operation-succeeded
        // text.
        if (opName == null || StringUtils.isEmpty(opName)) {
            return ResManager.loadKDString("操作成功。", "PsscReqSumResultTodoEditPlugin_6", "scm-pssc-formplugin", new Object[0]);
        }
        return opName.concat(ResManager.loadKDString("成功。", "PsscReqSumResultTodoEditPlugin_7", "scm-pssc-formplugin", new Object[0]));
    }

    /**
     * 获取单据操作返回的错误信息
     *
     * @param operateResult 返回结果
     * @return 错误信息
     */
    private List<String> getBillOperateErrorMsg(OperationResult operateResult) {
        List<String> errorMsg = new ArrayList<>(16);
        // Collects the message of every error or validation entry. The overall result message is
        // used only when there are none. The list can still come back empty, which doOperateOption
        // reports as an unknown error.
        List<IOperateInfo> allErrorOrValidateInfo = operateResult.getAllErrorOrValidateInfo();
        // 校验错误
        if (allErrorOrValidateInfo != null && !allErrorOrValidateInfo.isEmpty()) {
            for (IOperateInfo operateInfo : allErrorOrValidateInfo) {
                errorMsg.add(operateInfo.getMessage());
            }
        }
        if (errorMsg.isEmpty() && StringUtils.isNotEmpty(operateResult.getMessage())) {
            // 操作体错误
            errorMsg.add(operateResult.getMessage());
        }
        return errorMsg;
    }

    /**
     * 显示错误信息表单。包含错误信息整体提示标题和错误单据列表。
     *
     * @param total      操作传递的单据总数
     * @param success    操作成功的单据数
     * @param billNos    单据编号列表
     * @param opName     操作名称
     * @param errorMsg   错误信息
     */
    private void showErrorForm(int total, int success, Map<Object, String> billNos, String opName, List<String> errorMsg) {
        // Opens the platform's bos_operationresult form as a modal in app im. The title and the
        // message list are passed as custom parameters, and hasMore is false.
        String title = this.buildTitle(total, success, errorMsg.size(), billNos, opName);
        Map<String, Object> msgInfo = new HashMap<>(4);
        msgInfo.put("hasMore", false);
        msgInfo.put("title", title);
        msgInfo.put("errorMsg", errorMsg);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        showParameter.setShowTitle(false);
        showParameter.setAppId("im");
        showParameter.setFormId("bos_operationresult");
        showParameter.setCustomParams(msgInfo);
        this.getView().showForm(showParameter);
    }

    /**
     * doOperateOption sends a single bill with exactly one message elsewhere, so every call here
     * with total 1 has several messages and takes the first branch. That branch names the bill by
     * the first value of billNos. Otherwise the title counts results: total 4 and success 1 gives
     * 4 bills, operation succeeded 1, failed 3.
     */
    private String buildTitle(int total, int success, int errorInfoSize, Map<Object, String> billNos, String opName) {
        // 单个的操作，直接提示“\"xxxxxx\"操作失败"
        if (total == 1 && errorInfoSize > 1) {
            String billNo = billNos.values().stream().findFirst().get();
            return "“" + billNo + "”" + opName + ResManager.loadKDString("失败", "PsscReqSumResultTodoEditPlugin_8", "scm-pssc-formplugin", new Object[0]);
        }
        // 多个操作的整体提示
        return ResManager.loadKDString("共{0}条单据，{1}成功{2}条，失败{3}条。", "PsscReqSumResultTodoEditPlugin_9", "scm-pssc-formplugin", total,
                opName, success, (total - success));
    }

    /**
     * 刷新单据列表数据
     */
    private void refreshList() {
        // Rebuilds the filter from the header, reloads the list and clears the selection, so the
        // next operation cannot reuse keys selected before the reload.
        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(getViewQFilter());
        BillList billList = this.getControl("sumbilllistap");
        billList.setFilterParameter(filterParameter);
        billList.refresh();
        billList.clearSelection();
    }

}
