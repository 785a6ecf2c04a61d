/*
 * Applies a priority change, with a reason, to the tasks chosen in a dialog and records each
 * change in the handling log. bindData copies the dialog's priority and opinion onto the entries
 * of the target bills, matching them by task number. process matches the context rows to dialog
 * rows by source bill id, builds a log entity for each match, then sets the new priority and
 * opinion. It then saves all rows and writes the logs in one new transaction, and puts a success,
 * failure or no-task message on the context.
 */
package kd.scm.pssc.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pssc.common.PsscOperationContext;
import kd.scm.pssc.common.log.HandleLogEntity;
import kd.scm.pssc.common.log.PsscHandleLogHelper;
import kd.scm.pssc.common.log.PsscHandleLogService;
import kd.scm.pssc.common.log.PsscPriorityLog;
import kd.scm.pssc.common.utils.PsscCommonUtils;

/**
 * 调优先级
 */
public final class PsscReqPoolPriorityPlugin extends PsscReqPoolHandleCorePlugin {

    /**
     * Builds and completes one log entity for each matched row in process.
     */
    private PsscHandleLogService priorityLog = new PsscPriorityLog();

    private static Log logger = LogFactory.getLog(PsscReqPoolPriorityPlugin.class);

    /**
     * 显示无权限调优消息
     */
    @Override
    protected void showWithoutPermMessage() {
        // 无“任务管理”的“调优先级”权限，请联系管理员。
        getView().showErrorNotification(ResManager.loadKDString("无“任务管理”的“调优先级”权限，请联系管理员。",
                "PsscReqPoolPriorityPlugin_2", "scm-pssc-formplugin",
                new Object[0]));
    }

    @Override
    protected boolean checkHasPermission(){
        // True only when the current user holds this fixed permission item on the pssc_taskmanage
        // form of the pssc app; showWithoutPermMessage holds the text for a refusal.
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                AppMetadataCache.getAppInfo("pssc").getId(), "pssc_taskmanage","3GRWFS70XCU3");
    }

    /**
     * @param targetObjects 目标单据
     * @param context       当前操作上下文
     */
    @Override
    protected void bindData(List<DynamicObject> targetObjects,PsscOperationContext context) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Dialog rows keyed by their number field, so each target entry finds its edited row by
        // task number in one lookup.
        Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryentity, "number");
        DynamicObjectCollection approveEntry;
        for (DynamicObject targetObject : targetObjects) {
            // Every target bill gets the operation key as biztype, even when none of its entries
            // match a dialog row.
            targetObject.set("biztype", context.getOperationKey());
            approveEntry = targetObject.getDynamicObjectCollection("entryentity");
            for(DynamicObject entry:approveEntry){
                ///代办编号
                DynamicObject newRow = groupEntryMap.get(String.valueOf(entry.getString("tasknumber")));
                // Entries with no matching dialog row keep their old priority, opinion and
                // approvetype.
                if (null != newRow) {
                    entry.set("priority", newRow.getString("priority"));//优先级
                    entry.set("opinion", newRow.getString("opinion"));//原因
                    //操作类型 设值
                    entry.set("approvetype", context.getOperationKey());
                }
            }
        }

    }

    @Override
    protected void process(PsscOperationContext context) {

        StringBuilder sb = new StringBuilder();
        int count = 0;
        DynamicObject[] rows = context.getRows();

        //日志对象集合
        List<HandleLogEntity> logEntityList = new ArrayList<>(rows.length);

        DynamicObjectCollection entryRows = context.getView().getModel().getEntryEntity("entryentity");
        // Keyed by srcbillid, so a row's primary key turned to text finds the dialog row edited
        // for it.
        Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryRows, "srcbillid");
        for (DynamicObject row : rows) {
            DynamicObject newRow = groupEntryMap.get(String.valueOf(row.getPkValue()));
            if(null!=newRow) {
                // The log entity is built before row's priority and opinion are overwritten below,
                // so whatever it reads from row is the value before the change.
                HandleLogEntity logEntity = priorityLog.getLogInfo(context.getView(), row, newRow);
                priorityLog.updateLogInfo(logEntity,context.getView(),row);
                logEntityList.add(logEntity);

                row.set("priority", newRow.getString("priority"));//优先级
                row.set("opinion", newRow.getString("opinion"));//原因
                // Only matched rows are counted. For example, three rows with two dialog matches
                // give count 2 and two log entities, yet all three rows are saved below.
                count++;
            }
        }
        // With no matched row nothing is saved or logged, and only the no-task message is set.
        if (count > 0) {
            // requiresNew makes saving and logging commit or roll back as one unit, apart from any
            // outer transaction. On failure the message tells why and the context fails.
            TXHandle tx = TX.requiresNew();
            try {
                PsscCommonUtils.saveDynamicObjects(context.getRows());
                PsscHandleLogHelper.log(logEntityList);
                sb.append(ResManager.loadKDString("调整优先级成功。", "PsscReqPoolPriorityPlugin_0",
                        "scm-pssc-formplugin", new Object[0]))
                .append(System.lineSeparator());
            } catch (Exception e){
                // Marked before close, so closing undoes the save and the log writes together.
                tx.markRollback();
                logger.error("handle@@@exception：", e);
                sb.append(ResManager.loadKDString("调整优先级失败：", "PsscReqPoolPriorityPlugin_3", "scm-pssc-formplugin",
                        new Object[0])).append(e.getMessage());
                context.setSucced(false);
            } finally {
                tx.close();
            }
        } else {
            sb.append(ResManager.loadKDString("没有需要处理的任务。", "PsscReqPoolPriorityPlugin_1",
                    "scm-pssc-formplugin", new Object[0]));
        }
        // Set on both branches; the success text ends with a line separator.
        context.setMessage(sb);
    }

}
