/*
 * Handles operations on a purchasing task form whose record points to a source purchase-request
 * line (srcbillid, srcentryid). Before the "contactorder" and "malpurchase" operations it runs
 * checks and cancels the operation with a tip if they fail. For "malpurchase" it also hands the
 * selected source line to the operation as a JSON variable. After a successful operation it pushes
 * the source line to a demand or purchase-order bill, dispatches a project push, or opens a
 * follow-up form. All paths read the same three fields of the current data entity: id, srcbillid
 * and srcentryid.
 */
package kd.scm.pssc.formplugin.edit;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.scm.pssc.business.helper.PsscMalHelper;
import kd.scm.pssc.business.pojo.ContactOrderWrapper;
import kd.scm.pssc.common.utils.PsscCommonUtils;
import kd.scm.pssc.common.utils.TaskBotpDispatchUtils;

public class PsscTaskPushEdit extends AbstractFormPlugin {
    private static final String SRCDEMAND = "src_demand";
    private static final String PMPURORDER = "pm_purorderbill";
    private static final Log logger = LogFactory.getLog(PsscTaskPushEdit.class);

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast straight to AbstractOperate, so this plugin expects only operations
        // of that type.
        String operateKey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (operateKey){
            case "contactorder":
                // The set holds only the current task's id, so the count below covers just this
                // task.
                Set<Long> taskIds = new HashSet<>(1);
                taskIds.add(getModel().getDataEntity(true).getLong("id"));
                ContactOrderWrapper wrapper = new ContactOrderWrapper();
                DataSet contactDataSet = wrapper.getContactDataSet(taskIds);
                // A count of zero means no contract matched the task, and the operation is
                // cancelled. The DataSet is closed right after counting so it is not left open on
                // either branch.
                int matchedTaskCount = contactDataSet.count("tasknumber_repeat", true);
                contactDataSet.close();
                if (matchedTaskCount == 0){
                    args.setCancel(true);
                    getView().showTipNotification(ResManager.loadKDString("未匹配到有效合同。",
                            "PsscTaskPushList_1", "scm-pssc-formplugin",new Object[0]));
                }
                break;
            case "malpurchase":
                DynamicObject dataEntity = getModel().getDataEntity();
                long currUserId = RequestContext.get().getCurrUserId();
                StringBuilder stringBuilder = new StringBuilder();
                // Both this check and the change-status check below write into the same
                // stringBuilder. The operation goes ahead only if nothing was appended.
                PsscCommonUtils.businessCheck(new DynamicObject[]{dataEntity}, new ArrayList<>(), currUserId, stringBuilder);
                // srcbillid must hold a numeric id, because validateIfIsChanging passes it to
                // Long.parseLong, which throws on null or non-numeric text.
                String srcbillid = dataEntity.getString("srcbillid");
                //采购申请是否在变更中
                validateIfIsChanging(srcbillid, stringBuilder, dataEntity.getString("number"));
                if (stringBuilder.length() == 0){
                    // The break skips the cancel below, so a passing check lets the operation run
                    // with the selected row attached.
                    setCustomParam(args, dataEntity, srcbillid);
                    break;
                }
                args.setCancel(true);
                getView().showTipNotification(stringBuilder.toString());
                break;
            default:
                break;
        }

    }

    /**
     * 给操作设置上下文参数：选中的源单及分录
     */
    private void setCustomParam(BeforeDoOperationEventArgs args, DynamicObject dataEntity, String srcbillid) {
        Object source = args.getSource();
        // Builds a map from the source bill id to a list holding its one entry id, for example
        // {"100": ["200"]}. It is stored as JSON under the operation variable "selectedRows". It
        // is set only when the source is a FormOperate.
        Map<String, List<String>> selectedIdMap = new HashMap<>(16);
        ArrayList<String> srcentryidList = new ArrayList<>(16);
        srcentryidList.add(dataEntity.getString("srcentryid"));
        selectedIdMap.put(srcbillid, srcentryidList);
        if (source instanceof FormOperate){
            ((FormOperate)source).getOption().setVariableValue("selectedRows", SerializationUtils.toJsonString(selectedIdMap));
        }
    }

    /**
     * 采购申请在变更中不让执行
     */
    private void validateIfIsChanging(String srcbillid, StringBuilder stringBuilder, String taskNumber) {
        Set<Long> srcidSet = new HashSet<>(16);
        srcidSet.add(Long.parseLong(srcbillid));
        // Asks the "pm" service in "scmc" for the change status of the source request. Only a Map
        // result is read, and any other result adds no message.
        Object result = DispatchServiceHelper.invokeBizService("scmc", "pm",
                "PurApplyService", "getPurApplyChangeStatus", new Object[]{srcidSet});
        if (result instanceof Map){
            Map<Long,Boolean> resultMap = (Map<Long,Boolean>) result;
            long applybillId = Long.parseLong(srcbillid);
            Boolean isChanging = resultMap.get(applybillId);
            // A missing entry or a false value counts as not changing, so only an explicit true
            // blocks the task.
            if (isChanging != null && isChanging){
                stringBuilder.append(String.format(ResManager.loadKDString("任务%s关联的采购申请正在变更中，不允许操作。",
                                "PsscTaskPushEdit_6", "scm-pssc-formplugin",new Object[0]), taskNumber))
                        .append(System.lineSeparator());
            }

        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // A failed operation result is shown and the method returns, so no push or form follows a
        // failure.
        if (afterDoOperationEventArgs.getOperationResult() != null
                && !afterDoOperationEventArgs.getOperationResult().isSuccess()){
            PsscCommonUtils.dealOperationResult(afterDoOperationEventArgs.getOperationResult(), true);
            return;
        }
        String key = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        switch (key){
            case "pushsrcdemand": push(SRCDEMAND);  break;
            case "pushorder": push(PMPURORDER); break;
            case "pushsrcproject":
                // The project push goes through TaskBotpDispatchUtils with only this task's id,
                // not through the local push method.
                long id = this.getView().getModel().getDataEntity(true).getLong("id");
                Long[] ids = {id};
                TaskBotpDispatchUtils.doPush(this.getView(), ids, "pushsrcproject");
                break;
            case "malpurchase":
                showMalPurchase(afterDoOperationEventArgs);
                break;
            default:
        }
    }

    private Map<String, Object> getRequestMap() {
        Map<String, Object> datamap = new HashMap<>(1);
        Map<String, Object> param = new HashMap<>(1);
        ArrayList<String> entryidandidList = new ArrayList<>(1);
        // Joins entry id and bill id with an underscore, for example srcentryid 200 and srcbillid
        // 100 give "200_100".
        entryidandidList.add(getModel().getDataEntity().getString("srcentryid") + "_" + getModel().getDataEntity().getString("srcbillid"));
        param.put("entryidandid", entryidandidList);
        datamap.put("data", param);
        return datamap;
    }

    /**
     * 打开动态表单
     */
    private void showMalPurchase(AfterDoOperationEventArgs e) {
        FormShowParameter showParameter = PsscMalHelper.getMalPurchaseShowParameter(e);
        // A null parameter from the helper means no form is opened.
        if (showParameter != null){
            getView().showForm(showParameter);
        }
    }


    /**
     * 下推
     */
    private void push(String tarBill){
        PushArgs args = getPushArgs(tarBill);
        ListSelectedRow selectedRow = new ListSelectedRow();
        // Selects the source purchase request by its head id and the single row srcentryid in its
        // "billentry" entry.
        selectedRow.setPrimaryKeyValue(getModel().getDataEntity().getLong("srcbillid"));
        selectedRow.setEntryEntityKey("billentry");
        selectedRow.setEntryPrimaryKeyValue(getModel().getDataEntity().getLong("srcentryid"));
        List<ListSelectedRow> selectedRowList = new ArrayList<>();
        selectedRowList.add(selectedRow);
        args.setSelectedRows(selectedRowList);
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        MainEntityType mainType = EntityMetadataCache.getDataEntityType(tarBill);
        // The report is shown on failure, and also when the push succeeds but produces no cached
        // pages and no target ids (0 + 0 = 0). The target bill is opened only when at least one of
        // these exists.
        if (!result.isSuccess() || (result.getCachePageIds().size() + result.getTargetBillIds().size())  == 0){
            Push.showReport(getView(), args, result);
        } else {
            // Only purchase-order targets have their generated objects loaded and passed to
            // saveRelation. Demand targets skip this step.
            if(PMPURORDER.equals(tarBill)){
                List<DynamicObject> targetObjects = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, mainType);
                PsscCommonUtils.saveRelation(targetObjects);
            }
            Push.showTargetBill(getView(), args, result,false);
        }
    }



    /**
     * 填充参数
     */
    private PushArgs getPushArgs(String tarBill) {
        PushArgs args = new PushArgs();
        args.setSourceEntityNumber("pm_purapplybill");
        args.setTargetEntityNumber(tarBill);
        args.setHasRight(false);
        // The custom parameter is passed as the string "true", not as a Boolean.
        args.addCustomParam("botp_requiredatamutex", String.valueOf(true));
        // With autosave off the push does not save the target bills, and the conversion report is
        // built so that showReport has content.
        args.setAutoSave(false);
        args.setBuildConvReport(true);
        // Demand pushes use a fixed conversion rule id and pass "pssc_mytask" as formId. Order
        // pushes use neither.
        if (SRCDEMAND.equals(tarBill)) {
            args.setRuleId("1873292497963603968");
            args.getCustomParams().put("formId", "pssc_mytask");
        }
        Map<String,Object> propertyInfos = new HashMap<>();
        DynamicObject entity = getModel().getDataEntity();
        // Maps the source entry id to this task's id, for example {"200": 55}, and sends it as
        // JSON under the "data" custom parameter.
        propertyInfos.put(entity.getString("srcentryid"),entity.getLong("id"));
        args.getCustomParams().put("data", SerializationUtils.toJsonString(propertyInfos));
        return args;
    }
}
