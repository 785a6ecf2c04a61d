/*
 * Sends chosen purchase tasks back for reassignment: their purchase group, handler and handling
 * user are cleared, and their handling status is set to "A". bindData writes the dialog's opinion
 * and the operation key onto matching target-bill entries and clears their new handler and new
 * purchase group. process copies each matched dialog row onto its task row, resets the row, and
 * builds a log entity. It then saves all rows and writes the logs in one new transaction. The
 * "syncdata" operation on pssc_mytask runs on the rows only if that transaction threw nothing.
 */
package kd.scm.pssc.formplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pssc.common.PsscOperationContext;
import kd.scm.pssc.common.log.HandleLogEntity;
import kd.scm.pssc.common.log.PsscHandleLogHelper;
import kd.scm.pssc.common.log.PsscHandleLogService;
import kd.scm.pssc.common.log.PsscReBackLog;
import kd.scm.pssc.common.utils.PsscCommonUtils;

public final class PsscReqPoolReBackPlugin extends PsscReqPoolHandleCorePlugin {

    /**
     * Builds and completes one log entity for each matched row in process.
     */
    private PsscHandleLogService psscReBackLogService = new PsscReBackLog();

    private static Log logger = LogFactory.getLog(PsscReqPoolReBackPlugin.class);

    /**
     * 显示无权限提示
     */
    @Override
    protected void showWithoutPermMessage() {
        // 无“采购任务”的“退回重分配”权限，请联系管理员。
        getView().showErrorNotification(ResManager.loadKDString("无“采购任务”的“退回重分配”权限，请联系管理员。",
                "PsscReqPoolReBackPlugin_0", "scm-pssc-formplugin",
                new Object[0]));
    }

    @Override
    protected boolean checkHasPermission(){
        // True only when the current user holds this fixed permission item on the pssc_mytask form
        // of the pssc app.
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                AppMetadataCache.getAppInfo("pssc").getId(), "pssc_mytask","478QFN/R9LY3");
    }

    /**
     * @param targetObjects 目标单据
     * @param context       当前操作上下文
     */
    @Override
    protected void bindData(List<DynamicObject> targetObjects,PsscOperationContext context) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Dialog rows keyed by number, looked up by each target entry's task number.
        Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryentity, "number");
        DynamicObjectCollection approveEntry;
        for (DynamicObject targetObject : targetObjects) {
            targetObject.set("biztype", context.getOperationKey());
            approveEntry = targetObject.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry:approveEntry){
                ///代办编号
                DynamicObject newRow = groupEntryMap.get(String.valueOf(entry.getString("tasknumber")));
                if (null != newRow) {
                    entry.set("opinion", newRow.getString("opinion"));//原因
                    //操作类型 设值
                    entry.set("approvetype", context.getOperationKey());
                    // Nulled on each matched entry, in step with the handler and purchase group
                    // that process clears on the task rows.
                    entry.set("newhandler", null);// 清空新处理人
                    entry.set("newpurgroup", null);// 清空新采购组
                }
            }
        }
    }

    @Override
    protected void process(PsscOperationContext context) {

        StringBuilder sb = new StringBuilder();
        int count = 0;

        // properties lists the entry fields to copy. srcbillid and material are excluded, so the
        // dialog row never overwrites them on the task row.
        List<String> properties = PsscCommonUtils.getEntryProperties(context);
        Set<String> excludedFields = new HashSet<>(1);
        excludedFields.add("srcbillid");
        excludedFields.add("material");

        DynamicObjectCollection entryRows = context.getView().getModel().getEntryEntity("entryentity");
        // A task row pairs with the dialog row whose srcbillid equals the row's primary key as
        // text.
        Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryRows, "srcbillid");
        //日志对象集合
        List<HandleLogEntity> logEntityList = new ArrayList<>(entryRows.size());
        for (DynamicObject row : context.getRows()) {
            DynamicObject newRow = groupEntryMap.get(String.valueOf(row.getPkValue()));
            if (null != newRow) {
                // The copy runs first, so the four values set next win over anything copied into
                // those same fields.
                PsscCommonUtils.copyDynamicObjectValue(newRow, row, properties, excludedFields, -1);
                row.set("purgroup", null);
                row.set("handler", null);
                row.set("handleuser", null);
                row.set("handlestatus","A");//待分配
                // Built after the reset, so whatever the log reads from row is already the
                // returned, unassigned state.
                HandleLogEntity logEntity = psscReBackLogService.getLogInfo(context.getView(), row,
                        newRow);
                psscReBackLogService.updateLogInfo(logEntity,context.getView(),row);
                logEntityList.add(logEntity);
                count++;
            }
        }
        // Stays true unless the save or the log write throws; it gates the sync below.
        boolean needSync = true;
        if (count > 0) {
            TXHandle tx = TX.requiresNew();
            try {
                PsscCommonUtils.saveDynamicObjects(context.getRows());
                // 记录操作日志
                PsscHandleLogHelper.log(logEntityList);
                sb.append(ResManager.loadKDString("退回重分配成功。", "PsscReqPoolReBackPlugin_1",
                        "scm-pssc-formplugin", new Object[0]))
                        .append(System.lineSeparator());
            } catch (Exception e) {
                needSync = false;
                tx.markRollback();
                logger.error("handle@@@exception：", e);
                sb.append(ResManager.loadKDString("退回重分配失败：", "PsscReqPoolReBackPlugin_2", "scm-pssc-formplugin",
                        new Object[0])).append(e.getMessage());
                context.setSucced(false);
            } finally {
                tx.close();
            }
            // Runs after tx is closed, so the sync is not part of the save transaction, and its
            // result is not checked.
            if (needSync) {
                // 同步任务数据
                OperationServiceHelper.executeOperate("syncdata", "pssc_mytask", context.getRows(), null);
            }
        } else {
            // With no matched row nothing is saved, logged or synced.
            sb.append(ResManager.loadKDString("没有需要处理的任务。", "PsscReqPoolTargetPlugin_4",
                    "scm-pssc-formplugin", new Object[0]));
        }
        context.setMessage(sb);
    }

}
