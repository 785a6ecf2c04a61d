/*
 * Suspends chosen purchase tasks or lifts their suspension. The choice depends on whether the
 * operation key, or for permissions and refusal messages the form's opkey parameter, equals
 * "suspend". Suspending stores the current handling status in statusbeforeend and then sets
 * SUSPEND. Lifting restores that stored status, or sets TERMINATED when the source
 * purchase-request entry has rowterminatestatus "B". Each matched row gets the dialog's values,
 * opinion and a log entity, then all rows are saved and the logs written in one new transaction;
 * bindData does nothing here.
 */
package kd.scm.pssc.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pssc.common.PsscOperationContext;
import kd.scm.pssc.common.enums.HandleStatusEnums;
import kd.scm.pssc.common.log.HandleLogEntity;
import kd.scm.pssc.common.log.PsscHandleLogHelper;
import kd.scm.pssc.common.log.PsscHandleLogService;
import kd.scm.pssc.common.log.PsscSuspendLog;
import kd.scm.pssc.common.log.PsscUnsuspendLog;
import kd.scm.pssc.common.utils.PsscCommonUtils;

/**
 * 暂挂、取消暂挂
 */
public final class PsscReqPoolSuspendPlugin extends PsscReqPoolHandleCorePlugin {

    /**
     * Starts as the suspend log service; process replaces it with an unsuspend one when lifting a
     * suspension.
     */
    private PsscHandleLogService psscHandleLogService = new PsscSuspendLog();

    private static Log logger = LogFactory.getLog(PsscReqPoolSuspendPlugin.class);

    /**
     * 显示无权限提示
     */
    @Override
    protected void showWithoutPermMessage() {

        String opKey = getView().getFormShowParameter().getCustomParam("opkey");
        // Any opkey other than "suspend", including a missing one, selects the lift-suspension
        // message.
        if (StringUtils.equals(opKey, "suspend")) {
            // 无“采购任务”的“暂挂”权限，请联系管理员。
            getView().showErrorNotification(ResManager.loadKDString("无“采购任务”的“暂挂”权限，请联系管理员。",
                    "PsscReqPoolSuspendPlugin_0", "scm-pssc-formplugin",
                    new Object[0]));
        } else {
            // 无“采购任务”的“取消暂挂”权限，请联系管理员。
            getView().showErrorNotification(ResManager.loadKDString("无“采购任务”的“取消暂挂”权限，请联系管理员。",
                    "PsscReqPoolSuspendPlugin_1", "scm-pssc-formplugin",
                    new Object[0]));
        }
    }

    @Override
    protected boolean checkHasPermission(){
        String opKey = getView().getFormShowParameter().getCustomParam("opkey");
        // The same opkey test picks which of the two permission items is checked.
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                AppMetadataCache.getAppInfo("pssc").getId(), "pssc_mytask",
                (StringUtils.equals(opKey, "suspend")?"3GRWCHFHY0F1":"3GRWULQP9LOA"));
    }

    /**
     * @param targetObjects 目标单据
     * @param context       当前操作上下文
     */
    @Override
    protected void bindData(List<DynamicObject> targetObjects,PsscOperationContext context) {

        //不需要批量修改
    }

    @Override
    protected void process(PsscOperationContext context) {
        StringBuilder sb = new StringBuilder();
        String opKey = context.getOperationKey();
        int count = 0;

        List<String> properties = PsscCommonUtils.getEntryProperties(context);
        Set<String> excludedFields = new HashSet<>(1);
        excludedFields.add("srcbillid");
        excludedFields.add("material");
        boolean isSuspend = StringUtils.equals(opKey, "suspend");

        DynamicObjectCollection entryRows = context.getView().getModel().getEntryEntity("entryentity");
        Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryRows, "srcbillid");

        //判断该明细是否变更终止, 获取终止的明细ids
        QFilter filter = isSuspend?null:new QFilter("billentry.id", "in",
                DynamicObjectUtil.getProVal2List(context.getRows(), "srcentryid").stream()
                        .map(Long::parseLong)
                        .collect(Collectors.toList())).and(new QFilter("billentry.rowterminatestatus","=","B"));
        // Used only when lifting: it holds the ids among the rows' srcentryid values whose
        // purchase-request entry has rowterminatestatus "B". Each srcentryid must parse as a long,
        // or parseLong throws before any row changes. When suspending, the filter and this list
        // stay null and no query runs.
        List<Long> terminatedEntryIds = isSuspend?null:DynamicObjectUtil.col2ListId(QueryServiceHelper.query("pm_purapplybill",
                "billentry.id", new QFilter[]{filter}),
                "billentry.id");
        //日志对象集合
        List<HandleLogEntity> logEntityList = new ArrayList<>(entryRows.size());
        for (DynamicObject row : context.getRows()) {
            DynamicObject newRow = groupEntryMap.get(String.valueOf(row.getPkValue()));
            if (null != newRow) {
                // Copies the dialog row except srcbillid and material, then sets opinion
                // explicitly.
                PsscCommonUtils.copyDynamicObjectValue(newRow, row, properties, excludedFields, -1);
                String opinion = newRow.getString("opinion");
                row.set("opinion", opinion);//原因

                if(isSuspend){

                    // The status is recorded only when the row is not already suspended. So a row
                    // in status X that is suspended twice still has statusbeforeend X, not
                    // SUSPEND.
                    if(!StringUtils.equals(HandleStatusEnums.SUSPEND.getValue(),
                            row.getString("handlestatus"))){
                        row.set("statusbeforeend", row.getString("handlestatus"));
                    }
                    row.set("handlestatus",HandleStatusEnums.SUSPEND.getValue());//暂挂
                }else{
                    // Each lifted row rebinds the field to a new unsuspend log service, which this
                    // instance keeps from then on.
                    psscHandleLogService = new PsscUnsuspendLog();

                    // A terminated source entry overrides the stored status. For example, a row
                    // suspended from X whose entry is now terminated ends as TERMINATED, not X.
                    if(terminatedEntryIds.contains(Long.parseLong(row.getString("srcentryid")))){
                        row.set("handlestatus",HandleStatusEnums.TERMINATED.getValue());
                    }else{
                        // Restores the status recorded when the row was suspended.
                        String newStatus = row.getString("statusbeforeend");
                        row.set("handlestatus", newStatus);//恢复暂挂前状态
                    }
                }
                //保存操作日志
                HandleLogEntity logEntity = psscHandleLogService.getLogInfo(context.getView(), row, newRow);
                psscHandleLogService.updateLogInfo(logEntity,context.getView(),row);
                logEntityList.add(logEntity);

                count++;
            }
        }
        // Save and log commit or roll back together; on failure the message tells why instead of
        // the success text.
        if (count > 0) {
            TXHandle tx = TX.requiresNew();
            try {
                PsscCommonUtils.saveDynamicObjects(context.getRows());
                // 记录操作日志
                PsscHandleLogHelper.log(logEntityList);
                // opKey and isSuspend test the same value, so this text and the failure text below
                // always refer to the same action.
                sb.append((StringUtils.equals(opKey, "suspend") ?
                        ResManager.loadKDString("暂挂成功。",
                        "PsscReqPoolSuspendPlugin_2", "scm-pssc-formplugin", new Object[0]) :
                        ResManager.loadKDString("取消暂挂成功。",
                                "PsscReqPoolSuspendPlugin_3", "scm-pssc-formplugin", new Object[0])))
                        .append(System.lineSeparator());
            } catch (Exception e) {
                tx.markRollback();
                logger.error("handle@@@exception：", e);
                sb.append(isSuspend ?
                        ResManager.loadKDString("暂挂失败：", "PsscReqPoolSuspendPlugin_4", "scm-pssc-formplugin",
                                new Object[0]) :
                        ResManager.loadKDString("取消暂挂失败：", "PsscReqPoolSuspendPlugin_5", "scm-pssc-formplugin",
                                new Object[0])).append(e.getMessage());
                context.setSucced(false);
            } finally {
                tx.close();
            }
        } else {
            // With no matched row nothing is saved or logged.
            sb.append(ResManager.loadKDString("没有需要处理的任务。", "PsscReqPoolTargetPlugin_4",
                    "scm-pssc-formplugin", new Object[0]));
        }
        context.setMessage(sb);
    }

}
