/*
 * Lets the user confirm how purchase tasks are executed by choosing, per row of "entryentity", a
 * purchase method, a "sourcetype" and a "srctype". process copies those choices onto the matched
 * task rows, then saves the tasks and their handle logs in one new transaction, and runs
 * "syncdata" on "pssc_mytask" only if the save succeeded. bindData puts the same choices on
 * approval entries that match by task number. The F7 hook, the batch-fill predicate and
 * propertyChanged keep "srctype" tied to the row's "sourcetype". The "autoprocess" operation
 * reloads the tasks, recomputes purchase methods from category strategy and price, and writes them
 * back into the grid only.
 */
package kd.scm.pssc.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pssc.common.PsscOperationContext;
import kd.scm.pssc.common.log.HandleLogEntity;
import kd.scm.pssc.common.log.PsscHandleLogHelper;
import kd.scm.pssc.common.log.PsscHandleLogService;
import kd.scm.pssc.common.log.PsscTargetLog;
import kd.scm.pssc.common.utils.PsscCommonUtils;
import kd.scm.pssc.common.utils.PsscDispatchServiceUtil;
import kd.scm.pssc.common.utils.PsscTaskPoolUtil;

/**
 * 确认执行方式
 */
public final class PsscReqPoolTargetPlugin extends PsscReqPoolHandleCorePlugin implements BeforeF7SelectListener {
    /**
     * Builds and updates one HandleLogEntity per processed task in process; the collected entities
     * are written by PsscHandleLogHelper inside the same transaction as the task save.
     */
    private PsscHandleLogService psscTargetLogService = new PsscTargetLog();
    private static Log logger = LogFactory.getLog(PsscReqPoolTargetPlugin.class);
    @Override
    protected void showWithoutPermMessage() {
        this.getView().showErrorNotification(ResManager.loadKDString("无“采购任务”的“确认执行方式”权限，请联系管理员。",
            "PsscReqPoolTargetPlugin_5", "scm-pssc-formplugin", new Object[0]));
    }

    @Override
    protected boolean checkHasPermission() {
        // The result depends only on the current user and a fixed permission item on "pssc_mytask"
        // in the "pssc" app; no row data is consulted.
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                AppMetadataCache.getAppInfo("pssc").getId(), "pssc_mytask", "3GRWQGYEW851");
    }

    @Override
    protected void bindData(List<DynamicObject> targetObjects, PsscOperationContext context) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Grid rows are keyed by "number" and approval entries are looked up by "tasknumber", so
        // an entry whose task number has no grid row keeps its old values.
        Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryentity, "number");
        for (DynamicObject targetObject : targetObjects) {
            // The header's biztype and every matched entry's approvetype both receive the same
            // operation key.
            targetObject.set("biztype", context.getOperationKey());
            DynamicObjectCollection approveEntry = targetObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : approveEntry) {
                DynamicObject newRow = groupEntryMap.get(String.valueOf(entry.getString("tasknumber")));
                if (null != newRow) {
                    entry.set("purmethod", newRow.getString("purmethod"));
                    // Each base-data reference gets both its id field and its object. The
                    // sourcetype id is read as a long, but the srctype id is read as a string.
                    entry.set("sourcetype_id", newRow.getLong("sourcetype.id"));
                    entry.set("sourcetype", newRow.get("sourcetype"));
                    entry.set("srctype_id", newRow.getString("srctype.id"));
                    entry.set("srctype", newRow.get("srctype"));
                    entry.set("opinion", newRow.getString("opinion"));
                    entry.set("approvetype", context.getOperationKey());
                }
            }
        }
    }

    @Override
    protected void process(PsscOperationContext context) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        // These entry properties are copied from the grid row onto the task, except srcbillid and
        // material, which keep their loaded values.
        List<String> properties = PsscCommonUtils.getEntryProperties(context);
        Set<String> excludedFields = new HashSet<>(1);
        excludedFields.add("srcbillid");
        excludedFields.add("material");
        DynamicObjectCollection entryRows = context.getView().getModel().getEntryEntity("entryentity");
        // Grid rows are keyed by srcbillid, and each task is looked up by its primary key as a
        // string. For example, a task with pk 1001 matches the row whose srcbillid is "1001". An
        // unmatched task is not copied, logged or counted.
        Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryRows, "srcbillid");
        List<HandleLogEntity> logEntityList = new ArrayList<>(entryRows.size());
        for (DynamicObject row : context.getRows()) {
            DynamicObject newRow = groupEntryMap.get(String.valueOf(row.getPkValue()));
            if (null != newRow) {
                PsscCommonUtils.copyDynamicObjectValue(newRow, row, properties, excludedFields, -1);
                //设置执行信息。
                HandleLogEntity logEntity = psscTargetLogService.getLogInfo(context.getView(), row, newRow);
                // getLogInfo runs after the copy, so it sees the task with its new values.
                // updateLogInfo then completes the entity from the task before it joins the list.
                psscTargetLogService.updateLogInfo(logEntity, context.getView(), row);
                logEntityList.add(logEntity);
                count++;
            }
        }
        // Stays true unless the save or the log write throws.
        boolean needSync = true;
        // count is the number of matched tasks; with zero nothing is saved or synced and only the
        // nothing-to-handle message is returned.
        if (count > 0) {
            // The save and the log write share this new transaction, so markRollback undoes both
            // together.
            TXHandle tx = TX.requiresNew();
            try {
                // Saves every row in the context, including those that had no matching grid row
                // and so were not changed.
                PsscCommonUtils.saveDynamicObjects(context.getRows());
                PsscHandleLogHelper.log(logEntityList);
                sb.append(ResManager.loadKDString("确认执行方式成功。", "PsscReqPoolTargetPlugin_3",
                    "scm-pssc-formplugin", new Object[0])).append(System.lineSeparator());
            } catch (Exception e) {
                // A failed save suppresses the syncdata operation below, so the detail schedule
                // never receives values that were rolled back. The message tells why.
                needSync = false;// 异常，不下发更新明细调度
                tx.markRollback();
                logger.error("handle@@@exception：", e);
                sb.append(ResManager.loadKDString("确认执行方式失败：", "PsscReqPoolTargetPlugin_6", "scm-pssc-formplugin",
                        new Object[0])).append(e.getMessage());
                // The exception is not rethrown: its message is added to the user text and the
                // context is marked as failed instead.
                context.setSucced(false);
            } finally {
                // Closing in finally ends the transaction on both paths; the sync below runs only
                // after it, outside the transaction.
                tx.close();
            }
            if (needSync) {
                OperationServiceHelper.executeOperate("syncdata", "pssc_mytask", context.getRows(), null);
            }
        } else {
            sb.append(ResManager.loadKDString("没有需要处理的任务。", "PsscReqPoolTargetPlugin_4",
                "scm-pssc-formplugin", new Object[0]));
        }
        // The message is the success line, the failure line with the exception text, or the
        // nothing-to-handle text.
        context.setMessage(sb);
    }
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Each control is null-checked, so the form may lack any of them. Only "srctype" gets a
        // filter in beforeF7Select; picks on the other two fall through to the default branch
        // unchanged.
        BasedataEdit sourceType = this.getControl("sourcetype");
        if(sourceType != null){
            sourceType.addBeforeF7SelectListener(this::beforeF7Select);
        }
        BasedataEdit srcType = this.getControl("srctype");
        if(srcType != null){
            srcType.addBeforeF7SelectListener(this::beforeF7Select);
        }
        BasedataEdit srcorg = this.getControl("sourceorg");
        if(srcorg != null){
            srcorg.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 设置建议寻源方式，则建议寻源类型只能是该方式，若没设置则按设置按钮，未设置时提示:请选择建议寻源方式
        String name = beforeF7SelectEvent.getProperty().getName();
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        String sourceMethod = beforeF7SelectEvent.getSourceMethod();
        String sourceMethodVal = "setItemByNumber";
        switch (name) {
            case "srctype":
                //寻源类型
                DynamicObject sourceType = (DynamicObject) this.getModel()
                        .getValue("sourcetype", beforeF7SelectEvent.getRow());
                // The srctype list is limited to records whose sourcetype equals this row's
                // sourcetype pk.
                if(sourceType != null){
                    QFilter sourceTypeFilter = new QFilter("sourcetype", "=", sourceType.getPkValue());
                    showParameter.getListFilterParameter().getQFilters().add(sourceTypeFilter);
                }else{
                    // Without a sourcetype the picker is always cancelled, but the tip appears
                    // only for setItemByNumber or a click; any other source cancels without a
                    // message.
                    beforeF7SelectEvent.setCancel(true);
                    if(Objects.equals(sourceMethod, sourceMethodVal) || "click".equals(sourceMethod)){
                        this.getView().showTipNotification(ResManager.loadKDString("请选择建议寻源方式。",
                            "PsscReqPoolTargetPlugin_0", "scm-pssc-formplugin", new Object[0]));
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        super.beforeBatchFillEntry(e);
        IDataModel model = this.getModel();
        // ANDs with the parent predicate, so a row is filled only if both accept. sourcetype and
        // srctype are filled only on rows whose purmethod is "sourc". srctype also needs the row's
        // sourcetype id to equal the value's sourcetype.id: with row sourcetype 5, a srctype under
        // 5 passes and one under 6 is rejected. Other fields always pass here.
        e.setPredicate(e.getPredicate().and(rowItem -> {
            IDataEntityProperty selProp = rowItem.getSelProp();
            int row = rowItem.getRow();
            switch (selProp.getName()) {
                case "sourcetype":
                case "srctype":
                    String purmethod = (String) model.getValue("purmethod", row);
                    if ("sourc".equals(purmethod)) {
                        if ("srctype".equals(selProp.getName())) {
                            Object sourceType = model.getValue("sourcetype", row);
                            // A row with no sourcetype rejects every srctype.
                            if (null == sourceType) {
                                return false;
                            }
                            Long originSourceId = ((DynamicObject) sourceType).getLong("id");
                            Long sourceId = ((DynamicObject) rowItem.getValue()).getLong("sourcetype.id");
                            return originSourceId.compareTo(sourceId) == 0;
                        }
                        return true;
                    } else {
                        return false;
                    }
                default:
                    return true;
            }
        }));
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pro = e.getProperty().getName();
        ChangeData[] changeSet = e.getChangeSet();
        IDataModel model = this.getModel();
        switch (pro) {
            case "sourcetype":
                // Clears srctype on every changed row, because a srctype picked under the old
                // sourcetype may not belong to the new one. updateView then redraws the grid.
                this.getModel().beginInit();
                for (ChangeData data : changeSet) {
                    model.setValue("srctype", null, data.getRowIndex());
                }
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                break;
            default:
                break;
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String opkey = ((AbstractOperate) args.getSource()).getOperateKey();
        switch (opkey) {
            case "autoprocess":
                // Tasks are loaded by the numbers in the grid rows. They are recalculated in
                // memory and never saved here; only the grid values change.
                DynamicObjectCollection cols = this.getModel().getEntryEntity("entryentity");
                ArrayList<String> billnoList = new ArrayList<>();
                for (DynamicObject col : cols) {
                    billnoList.add(col.getString("number"));
                }
                QFilter filter = new QFilter("number", "in", billnoList);
                String selected = DynamicObjectUtil.getSelectfields("pssc_mytask", false);
                DynamicObject[] tasks = BusinessDataServiceHelper.load("pssc_mytask", selected, filter.toArray());
                for (DynamicObject task : tasks) {
                    // purmethod is cleared first, so a task that both calculation steps leave
                    // empty is recognised below and does not overwrite the grid row.
                    task.set("purmethod", "");
                }
                List<DynamicObject> tasklist = Arrays.asList(tasks);
                // Category strategy runs only when that service is on; the price step always runs
                // afterwards on the same task objects.
                boolean mcmServiceOn = PsscDispatchServiceUtil.isMcmServiceOn();// 品类策略是否部署启用
                if (mcmServiceOn) {
                    PsscTaskPoolUtil.setValByCategoryStrategy(tasklist, true);
                }
                PsscTaskPoolUtil.setTargetValByPrice(tasklist, true);
                this.getModel().beginInit();
                // Maps each recalculated task by number so each grid row can find its result.
                HashMap<String, DynamicObject> priceResMap = new HashMap<>();
                for (DynamicObject task : tasklist) {
                    priceResMap.put(task.getString("number"), task);
                }
                for (int i = 0; i < cols.size(); i++) {
                    DynamicObject col = cols.get(i);
                    String number = col.getString("number");
                    DynamicObject taskobj = priceResMap.get(number);
                    Object proVal = taskobj.get("purmethod");
                    // Only a non-empty string result replaces the row's purmethod. When the new
                    // method is not "sourc", sourcetype and srctype are cleared, matching the
                    // batch-fill rule that those fields belong only on sourcing rows.
                    if (proVal instanceof String && !((String) proVal).isEmpty()) {
                        this.getModel().setValue("purmethod", proVal, i);
                        if (!"sourc".equals(this.getModel().getValue("purmethod", i))) {
                            this.getModel().setValue("sourcetype", null, i);
                            this.getModel().setValue("srctype", null, i);
                        }
                    }
                }
                // The grid is redrawn and the success notice shown after all rows are written.
                this.getModel().endInit();
                this.getView().updateView("entryentity");
                this.getView().showSuccessNotification(ResManager.loadKDString("处理成功。",
                    "PsscReqPoolTargetPlugin_1", "scm-pssc-formplugin", new Object[0]));
                break;
            default:
                break;
        }
    }

}
