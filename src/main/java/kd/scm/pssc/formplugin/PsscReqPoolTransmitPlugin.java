/*
 * Hands purchase tasks over to a new handler. process skips any task that lacks a grid row matched
 * by srcbillid or a chosen handler. For the rest, it adds the handler's user to the partners,
 * copies the opinion, handler, sourcing org and an optional new purchase group, logs the change
 * and collects package-group data. After the package groups are computed and written onto the
 * rows, tasks and logs are saved in one new transaction, followed by "syncdata" and "sendmsg" on
 * success. The handler picker lists only members of enabled operator groups, and batch fill of the
 * handler is limited to rows that share the current row's sourcing org.
 */
package kd.scm.pssc.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pssc.business.helper.PsscPackageGroupHelper;
import kd.scm.pssc.common.PsscOperationContext;
import kd.scm.pssc.common.log.HandleLogEntity;
import kd.scm.pssc.common.log.PsscHandleLogHelper;
import kd.scm.pssc.common.log.PsscHandleLogService;
import kd.scm.pssc.common.log.PsscTransmitLog;
import kd.scm.pssc.common.utils.MultiBasedataUtils;
import kd.scm.pssc.common.utils.PsscCommonUtils;
import kd.scm.pssc.common.utils.PsscPackageGroupUtils;

/**
 * 工作台-采购任务-转交插件
 */
public final class PsscReqPoolTransmitPlugin extends PsscReqPoolHandleCorePlugin implements BeforeF7SelectListener {
    /**
     * Builds and updates one HandleLogEntity per handed-over task; the batch is written in the
     * save transaction.
     */
    private PsscHandleLogService psscHandleLogService = new PsscTransmitLog();
    private static Log logger = LogFactory.getLog(PsscReqPoolTransmitPlugin.class);
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit handler = this.getControl("newhandler");
        if(null != handler){
            handler.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    @Override
    protected void showWithoutPermMessage() {
        this.getView().showErrorNotification(ResManager.loadKDString("无“采购任务”的“转交”权限，请联系管理员。",
            "PsscReqPoolTransmitPlugin_2", "scm-pssc-formplugin", new Object[0]));
    }

    @Override
    protected boolean checkHasPermission() {
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                AppMetadataCache.getAppInfo("pssc").getId(), "pssc_mytask", "3GRVZWLZI+9O");
    }

    @Override
    protected void bindData(List<DynamicObject> targetObjects, PsscOperationContext context) {
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        // Approval entries are matched to grid rows by "tasknumber" against the row's "number";
        // unmatched entries keep their values.
        Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryentity, "number");
        for (DynamicObject targetObject : targetObjects) {
            targetObject.set("biztype", context.getOperationKey());
            DynamicObjectCollection approveEntry = targetObject.getDynamicObjectCollection("entryentity");
            for (DynamicObject entry : approveEntry) {
                DynamicObject newRow = groupEntryMap.get(String.valueOf(entry.getString("tasknumber")));
                if (null != newRow) {
                    entry.set("newhandler_id", newRow.getLong("newhandler.id"));
                    entry.set("newhandler", newRow.get("newhandler"));
                    entry.set("newpurgroup_id", newRow.getLong("newpurgroup.id"));
                    entry.set("newpurgroup", newRow.get("newpurgroup"));
                    entry.set("opinion", newRow.getString("opinion"));
                    // newsourceorg is filled from the grid's "sourceorg" field.
                    entry.set("newsourceorg_id", newRow.getLong("sourceorg.id"));
                    entry.set("newsourceorg", newRow.get("sourceorg"));
                    entry.set("approvetype", context.getOperationKey());
                }
            }
        }
    }

    @Override
    protected void process(PsscOperationContext context) {
        StringBuilder sb = new StringBuilder();
        int count = 0;
        DynamicObjectCollection entryRows = context.getView().getModel().getEntryEntity("entryentity");
        Map<String, DynamicObject> groupEntryMap = DynamicObjectUtil.colsToMap(entryRows, "srcbillid");
        List<HandleLogEntity> logEntityList = new ArrayList<>(entryRows.size());
        // K = 打包明细组ID, V = 打包明细组数据包
        Map<Long, JSONObject> packageGroupInfos = new HashMap<>();
        for (DynamicObject row : context.getRows()) {
            DynamicObject newRow = groupEntryMap.get(String.valueOf(row.getPkValue()));
            if (null != newRow) {
                // A matched row with no new handler is skipped entirely: it is not changed,
                // logged, packaged or counted.
                DynamicObject newHandler = newRow.getDynamicObject("newhandler");
                if (null != newHandler) {
                    // The handler's user id is used both as a new partner and as handleuser_id.
                    Long userId = newHandler.getLong("operatorid.id");
                    DynamicObjectCollection partnerRows = row.getDynamicObjectCollection("partners");
                    // A set keeps partners unique. With partners {10, 20} and new user 20, the
                    // result stays {10, 20}; with new user 30 it becomes {10, 20, 30}.
                    Set<Long> idSet = partnerRows.stream().map(e -> e.getLong("fbasedataid.id"))
                        .collect(Collectors.toSet());
                    idSet.add(userId);
                    MultiBasedataUtils.setMultiBasedataForBillObj(row, idSet, "partners");
                    row.set("opinion", newRow.getString("opinion"));
                    // handler stores the operator object, while handleuser_id stores that
                    // operator's user id.
                    row.set("handler", newHandler);
                    row.set("sourceorg", newRow.get("sourceorg"));
                    row.set("handleuser_id", userId);
                    // purgroup changes only when a new group was picked; otherwise the task keeps
                    // its current group.
                    if (newRow.get("newpurgroup") != null) {
                        row.set("purgroup", newRow.getDynamicObject("newpurgroup").getLong("id"));
                    }
                    //设置执行信息。
                    HandleLogEntity logEntity = psscHandleLogService.getLogInfo(context.getView(), row, newRow);
                    psscHandleLogService.updateLogInfo(logEntity, context.getView(), row);
                    logEntityList.add(logEntity);
                    // 收集待打包的单据数据，下面循环体会对单据中的打包组ID进行处理
                    PsscPackageGroupUtils.dealUnPackageData(row, packageGroupInfos, true);
                    count++;
                }
            }
        }
        // 执行打包组服务
        PsscPackageGroupHelper.packageGroup(packageGroupInfos, 0L);
        // 将打包组ID写入到单据中
        for (DynamicObject row : context.getRows()){
            // Group info is written back to every row in the context, not only the handed-over
            // ones.
            PsscPackageGroupUtils.dealPackageGroupInfo(row, packageGroupInfos, "id");
        }
        // Stays true unless the save or the log write throws; a failure rolls back both and skips
        // the follow-up operations.
        boolean needSync = true;
        if (count > 0) {
            TXHandle tx = TX.requiresNew();
            try {
                PsscCommonUtils.saveDynamicObjects(context.getRows());
                PsscHandleLogHelper.log(logEntityList);
                sb.append(ResManager.loadKDString("转交任务成功。", "PsscReqPoolTransmitPlugin_0", "scm-pssc-formplugin",
                    new Object[0])).append(System.lineSeparator());
            } catch (Exception e) {
                needSync = false;// 异常，不下发更新明细调度
                tx.markRollback();
                logger.error("handle@@@exception：", e);
                sb.append(ResManager.loadKDString("转交任务失败：", "PsscReqPoolTransmitPlugin_3", "scm-pssc-formplugin",
                        new Object[0])).append(e.getMessage());
                context.setSucced(false);
            } finally {
                tx.close();
            }
            if (needSync) {
                // syncdata and then sendmsg run only after the transaction has closed
                // successfully, in that order, on all context rows.
                OperationServiceHelper.executeOperate("syncdata", "pssc_mytask", context.getRows(), null);
                OperationServiceHelper.executeOperate("sendmsg", "pssc_mytask", context.getRows(), null);
            }
        } else {
            // Reached when no row had both a matching grid row and a new handler.
            sb.append(ResManager.loadKDString("没有需要转交的任务。", "PsscReqPoolTransmitPlugin_1", "scm-pssc-formplugin",
                new Object[0]));
        }
        context.setMessage(sb);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        String name = e.getProperty().getName();
        ListShowParameter listShowParameter = (ListShowParameter) e.getFormShowParameter();

        switch (name) {
            case "newhandler":
                // 转交-新采购人员，只显示可用业务组中的成员
                List<QFilter> qfilters = listShowParameter.getListFilterParameter().getQFilters();
                // 可用业务组
                QFilter purGroupFilter = new QFilter("enable", "=", "1");
                // 可用业务组id集合
                Set<Long> opGroupIdSet = new HashSet<>();
                // Collects the ids of all enabled operator groups.
                DynamicObjectCollection cols = QueryServiceHelper.query("bd_operatorgroup", "id",
                    purGroupFilter.toArray());
                for (DynamicObject col : cols) {
                    opGroupIdSet.add(col.getLong("id"));
                }
                // If no group is enabled, no filter is added and the picker lists members without
                // a group restriction.
                if (opGroupIdSet.size() > 0) {
                    // 根据可用业务组id集合，对成员进行过滤
                    qfilters.add(new QFilter("operatorgrpid", "in", opGroupIdSet));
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
        // ANDs with the parent predicate. A newhandler value is filled only into rows whose
        // sourceorg id equals that of the current entry row, and both orgs must be set. With the
        // current row on org 100, rows on 100 accept the handler while rows on 200 or with no org
        // reject it. Other fields always pass.
        e.setPredicate(e.getPredicate().and(rowItem -> {
            IDataEntityProperty selProp = rowItem.getSelProp();
            int row = rowItem.getRow();
            switch (selProp.getName()) {
                case "newhandler":
                    DynamicObject sourceorg = (DynamicObject) model.getValue("sourceorg", row);
                    if (sourceorg == null) {
                        return false;
                    }
                    int currentRow = model.getEntryCurrentRowIndex("entryentity");
                    DynamicObject currentRowCompareValue = (DynamicObject) model.getValue("sourceorg", currentRow);
                    if (currentRowCompareValue == null) {
                        return false;
                    }
                    return sourceorg.getLong("id") == currentRowCompareValue.getLong("id");
                default:
                    return true;
            }
        }));
    }

}
