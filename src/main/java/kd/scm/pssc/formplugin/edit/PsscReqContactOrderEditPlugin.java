/*
 * Builds and submits a contract-based ordering page for purchase tasks. On creation or refresh it
 * loads task and contract rows into the entryentity grid, and only the first row of each task
 * carries the _repeat display fields. Editing orderqty recalculates the base-unit quantity. Submit
 * first checks the permission, then that every task number has a positive quantity, then that no
 * linked purchase request is being changed; after a successful submit the rows are grouped and
 * converted from purchase request to purchase order, and the created orders are linked back.
 * Deleting a row hands its displayed task values to the following row of the same task.
 */
package kd.scm.pssc.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.botp.jobtask.BackgroundTaskManager;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pssc.business.helper.BillQtyAndUnitHelper;
import kd.scm.pssc.business.helper.BotpHepler;
import kd.scm.pssc.business.pojo.ContactOrderWrapper;
import kd.scm.pssc.common.utils.PsscCommonUtils;

/**
 * 采购申请，采购任务合同下单
 */
public class PsscReqContactOrderEditPlugin extends AbstractFormPlugin implements HyperLinkClickListener {

    /**
     * Shared logger, used by the failure paths of the change-status query and of the push after
     * submit.
     */
    private static final Log logger = LogFactory.getLog(PsscReqContactOrderEditPlugin.class);

    /**
     * Subscribes this plugin to hyperlink clicks on the entryentity grid, which routes those
     * clicks to hyperLinkClick below; without it the task number link would do nothing.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    /**
     * Shows the error used when checkHasPermission fails; beforeDoOperation calls it just before
     * cancelling a submit.
     */
    protected void showWithoutPermMessage() {
        getView().showErrorNotification(ResManager.loadKDString("无“采购任务”的“合同下单”权限，请联系管理员。", "PsscReqContactOrderEditPlugin_0", "scm-pssc-formplugin",
                new Object[0]));
    }

    /**
     * 校验当前用户是否有“采购任务”的“合同下单”权限。
     *
     * @return boolean
     */
    protected boolean checkHasPermission() {
        // Checks the current user against the pssc_mytask entity of the pssc application with the
        // fixed permission item code; the result alone decides whether submit may continue.
        return PermissionServiceHelper.checkPermission(UserServiceHelper.getCurrentUserId(),
                AppMetadataCache.getAppInfo("pssc").getId(), "pssc_mytask", "441FVZ6+SFJ6");
    }

    /**
     * Runs before rows leave the grid, so the indices in e refer to the rows as they are now, and
     * row rowIndex + 1 is still the row that will move up into the deleted row's place.
     */
    @Override
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        // 删除行时，把被删行的字段值带到下一行
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        if ("entryentity".equals(name)) {
            int[] rowIndexs = e.getRowIndexs();
            DynamicObjectCollection entryentity =
                    this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
            DataEntityPropertyCollection properties = entryentity.getDynamicObjectType().getProperties();
            int size = entryentity.size();
            for (int rowIndex : rowIndexs) {
                // The last row has no follower to receive values, so it is skipped; size is read
                // once, before any change.
                if (rowIndex < size - 1) {
                    DynamicObject row = entryentity.get(rowIndex);
                    String tasksrcentryid = row.getString("tasksrcentryid_repeat");
                    String tasknumber = row.getString("tasknumber");
                    // 下一行无来源分录且任务编号相同时才处理
                    if (StringUtils.isNotBlank(tasksrcentryid)) {
                        // After initPage only the first row of a task carries
                        // tasksrcentryid_repeat and the other _repeat values, and later rows leave
                        // them blank. Example: rows 0 and 1 both have tasknumber T1 and only row 0
                        // shows the task fields; deleting row 0 makes row 1 the new head of T1, so
                        // the values are copied onto it.
                        DynamicObject rowNew = entryentity.get(rowIndex + 1);
                        String tasksrcentryidnew = rowNew.getString("tasksrcentryid_repeat");
                        String tasknumberNew = rowNew.getString("tasknumber");
                        if (!StringUtils.isNotBlank(tasksrcentryidnew) && StringUtils.equals(tasknumberNew, tasknumber)) {
                            for (IDataEntityProperty property : properties) {
                                String propName = property.getName();
                                // 物料名称、申请数量、待下单数量直接带到下一行
                                if ("taskmaterialname_repeat".equals(propName) || "taskapplyqty_repeat".equals(propName)
                                        || "toorderqty".equals(propName)) {
                                    // These three values exist only on the head row, so they are
                                    // copied from the deleted row rather than rebuilt from the
                                    // next row.
                                    getModel().setValue(propName, row.get(propName), rowIndex + 1);
                                }
                                // 只处理有对应_repeat字段的普通字段
                                if (propName.contains("_repeat") || !properties.containsKey(propName + "_repeat")) {
                                    continue;
                                }
                                // Fills the next row's display copy from that row's own plain
                                // value, so the new head row shows its full task data.
                                getModel().setValue(propName + "_repeat", rowNew.get(propName), rowIndex + 1);
                            }
                        }
                    }
                }
            }
        }
        // Refreshes the grid once after all copies so the client shows the moved values; this runs
        // for every entry deletion, even when nothing was copied.
        this.getView().updateView("entryentity");
    }

    /**
     * Only orderqty edits are handled. Each changed row in the change set is recalculated on its
     * own, and other fields fall through to the default branch.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        ChangeData[] changeSet = e.getChangeSet();
        for (ChangeData changeData : changeSet) {
            switch (name) {
                case "orderqty":
                    changeQty(changeData.getNewValue(), changeData.getRowIndex());
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 修改数量的时候重新计算基本单位数量。
     *
     * @param newValue 新数量
     * @param rowIndex 行号
     */
    private void changeQty(Object newValue, int rowIndex) {
        // A value that is not a BigDecimal, such as null from a cleared cell, is ignored and
        // leaves baseorderqty as it was.
        if (newValue instanceof BigDecimal) {
            IDataModel model = getModel();
            BigDecimal qty = (BigDecimal) newValue;
            // Without a material, its master record or a task unit there is nothing to convert
            // from, so the method leaves the row untouched.
            DynamicObject purMaterial = (DynamicObject) model.getValue("taskmaterial", rowIndex);
            if (purMaterial != null) {
                DynamicObject materialMaster = purMaterial.getDynamicObject("masterid");
                DynamicObject unit = (DynamicObject) model.getValue("taskunit", rowIndex);
                if (materialMaster == null || unit == null) {
                    return;
                }
                // The base unit comes from the row. When it is missing it is taken from the
                // material master's baseunit and written back, so later edits reuse it.
                DynamicObject baseUnit = (DynamicObject) model.getValue("taskbaseunit", rowIndex);
                // The writes happen between beginInit and endInit so that setting taskbaseunit and
                // baseorderqty does not itself fire propertyChanged; the updateView calls after
                // endInit then refresh just those two cells.
                model.beginInit();
                if (baseUnit == null) {
                    baseUnit = materialMaster.getDynamicObject("baseunit");
                    if (baseUnit != null) {
                        model.setValue("taskbaseunit", baseUnit.getPkValue(), rowIndex);
                    }
                }
                if (baseUnit != null) {
                    Long materialMasterId = (Long) materialMaster.getPkValue();
                    // Converts the quantity from the task unit to the base unit of this material.
                    // doPushOrder later reads the result as baseorderqty and does not push rows
                    // where it is zero or empty.
                    BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, unit, qty, baseUnit);
                    model.setValue("baseorderqty", baseQty, rowIndex);
                }
                model.endInit();
                IFormView view = getView();
                view.updateView("taskbaseunit", rowIndex);
                view.updateView("baseorderqty", rowIndex);
            }
        }
    }

    /**
     * Guards submit in a fixed order: permission, then quantities, then the change status of the
     * linked purchase requests. Each failure cancels the operation and returns, so the later
     * checks and the push in afterDoOperation do not run.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate formOperation = (AbstractOperate) (args.getSource());
        if ("submit".equals(formOperation.getOperateKey())) {
            if (!checkHasPermission()) {
                showWithoutPermMessage();
                args.setCancel(true);
                return;
            }

            // 校验合同下单数量
            if (!validateQty()) {
                args.setCancel(true);
                return;
            }

            // 关联的采购申请正在变更中时不允许合同下单
            DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
            // applyIdSet is what is sent to the service. taskNumberApplyIdMap maps each task
            // number to one request id; when a task number appears on several rows, the last row
            // seen wins.
            Set<Long> applyIdSet = new HashSet<>(16);
            Map<String, Long> taskNumberApplyIdMap = new HashMap<>(16);
            for (DynamicObject dynamicObject : entryentity) {
                String applyid = dynamicObject.getString("tasksrcbillid");
                applyIdSet.add(Long.parseLong(applyid));
                taskNumberApplyIdMap.put(dynamicObject.getString("tasknumber"), Long.parseLong(applyid));
            }
            try {
                // Asks the scmc pm PurApplyService for the change status of every linked request;
                // the reply is read as a map from request id to a flag.
                Object result = DispatchServiceHelper.invokeBizService("scmc", "pm", "PurApplyService",
                        "getPurApplyChangeStatus", new Object[] {applyIdSet});
                // A reply that is not a Map is ignored and the submit goes on.
                if (result instanceof Map) {
                    Map<Long, Boolean> resultMap = (Map)result;
                    Iterator<Map.Entry<String, Long>> iterator = taskNumberApplyIdMap.entrySet().iterator();
                    List<String> tasknumberlist = new ArrayList<>(taskNumberApplyIdMap.size());
                    while (iterator.hasNext()) {
                        Map.Entry<String, Long> taskEntry = iterator.next();
                        Long applyId = taskEntry.getValue();
                        Boolean isChanging = resultMap.get(applyId);
                        // A missing or false flag counts as not changing; only a true flag adds
                        // the task number to the message.
                        if (isChanging != null && isChanging) {
                            tasknumberlist.add(taskEntry.getKey());
                        }
                    }
                    // Lists every blocked task number in one tip, joined by 、, and cancels the
                    // whole submit rather than only those rows.
                    if (!tasknumberlist.isEmpty()) {
                        args.setCancel(true);
                        StringBuilder message = new StringBuilder();
                        message.append(ResManager.loadKDString("任务", "PsscReqPoolHandleCorePlugin_3", "scm-pssc-formplugin", new Object[0]))
                                .append(StringUtils.join(tasknumberlist.toArray(), "、"))
                                .append(ResManager.loadKDString("关联的采购申请正在变更中，不允许操作。", "PsscReqPoolHandleCorePlugin_4", "scm-pssc-formplugin", new Object[0]));
                        getView().showTipNotification(message.toString());
                    }
                }
            }
            catch (Exception e) {
                // Any exception inside the try shows an error and cancels the submit, so a failed
                // status check never lets the order go ahead.
                String msg = ResManager.loadKDString("查询申请单变更状态失败", "PsscReqPoolHandleCorePlugin_5", "scm-pssc-formplugin", new Object[0]);
                getView().showErrorNotification(msg);
                logger.error("query purrequirebill change status fail:" + e.getMessage());
                args.setCancel(true);
            }
        }
    }

    /**
     * 合同下单校验数量。
     *
     * @return boolean
     */
    private boolean validateQty() {
        // Works per task number rather than per row: a task passes when at least one of its rows
        // has a positive orderqty. Example: T1 with rows of 0 and 5 passes, while T2 whose rows
        // are all empty or 0 adds a T2 line to the message and makes the method return false.
        DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
        Set<String> taskNumber = new HashSet<>();
        Map<String, BigDecimal> taskMapQty = new HashMap<>();
        for (DynamicObject task : entryentity) {
            taskNumber.add(task.getString("tasknumber"));
            BigDecimal orderQty = task.getBigDecimal("orderqty");
            // Zero, negative and empty quantities are not recorded, so they count as missing.
            if (orderQty != null && orderQty.compareTo(BigDecimal.ZERO) > 0) {
                taskMapQty.put(task.getString("tasknumber"), orderQty);
            }
        }
        StringBuilder sb = new StringBuilder();
        boolean flag = true;
        for (String number : taskNumber) {
            BigDecimal qty = taskMapQty.get(number);
            if (qty == null) {
                sb.append(
                        String.format(ResManager.loadKDString("%1$s:请填写本次下单数量。", "PsscReqContactOrderEditPlugin_2", "scm-pssc-formplugin", new Object[0]), number))
                        .append(System.lineSeparator());
                flag = false;
            }
        }
        if (!flag) {
            // All failing task numbers are shown together, one per line; the caller then cancels
            // the submit.
            getView().showTipNotification(sb.toString());
        }
        return flag;
    }

    /**
     * 处理提交、刷新操作完成后的动作。
     * 
     * @param args args
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = ((AbstractOperate)args.getSource()).getOperateKey();
        switch (operateKey) {
            case "submit":
                // Orders are pushed only when the submit operation itself succeeded. An
                // IOException from building the push parameters is shown and logged instead of
                // being thrown.
                if (args.getOperationResult().isSuccess()) {
                    try {
                        pushorder();
                    }
                    catch (IOException e) {
                        getView().showErrorNotification(
                                ResManager.loadKDString("按合同下单参数构造失败。", "PsscReqContactOrderEditPlugin_1", "scm-pssc-formplugin", new Object[0]));
                        logger.error("contact to order fail:" + e.getMessage());
                    }
                }
                break;
            case "refresh":
                // Refresh rebuilds the grid from the same handle ids used on creation; when data
                // is found, all current rows and their edits are replaced.
                initPage();
                break;
        }
    }

    /**
     * 根据合同下单下推采购订单。
     */
    private void pushorder() throws IOException {
        // Reads the grid rows and pushes them through doPushOrder, then splits the results. Each
        // successful conversion has its target purchase orders loaded and passed to
        // PsscCommonUtils.saveRelation, while failed ones are only collected.
        DynamicObjectCollection tasks = this.getView().getModel().getDataEntity(true)
                .getDynamicObjectCollection("entryentity"); // 分录上的任务数据
        List<ConvertOperationResult> allResults = doPushOrder(tasks);
        // 参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber("pm_purapplybill");
        pushArgs.setTargetEntityNumber("pm_purorderbill");
        pushArgs.setBuildConvReport(false);
        pushArgs.setAutoSave(true);
        pushArgs.setHasRight(false);
        pushArgs.setShowReport(true);
        pushArgs.setBuildConvReport(true);
        List<ConvertOperationResult> successResult = new ArrayList<>();
        List<ConvertOperationResult> failResults = new ArrayList<>();
        for (ConvertOperationResult result : allResults) {
            if (result.isSuccess()) {
                MainEntityType mainType = EntityMetadataCache.getDataEntityType("pm_purorderbill");
                List<DynamicObject> targetObjects = result.loadTargetDataObjects(BusinessDataServiceHelper::loadRefence, mainType);
                PsscCommonUtils.saveRelation(targetObjects);
                successResult.add(result);
            } else {
                // 失败的结果单独收集
                failResults.add(result);
            }
        }
        // An empty list means no row was pushed synchronously, either because every base quantity
        // was empty or zero or because every group went to a background task; a tip is shown
        // instead of a result report.
        if (allResults.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("无可下单数据。", "PsscReqContactOrderEditPlugin_3", "scm-pssc-formplugin", new Object[0]));
            return;
        }
        // 处理下推结果
        BotpHepler.dealResult(successResult, failResults, pushArgs, this.getView());
    }

    /**
     * Pushes rows in rounds. Within one round a purchase request entry appears at most once, and
     * rows with an already used tasksrcentryid are deferred to a recursive call. Rows sharing a
     * makeOrderRowKey group go into one push. Example: rows A (entry 100, key K), B (entry 100,
     * key K) and C (entry 200, key K) give one push of A and C for K, then a second round that
     * pushes B alone.
     */
    private List<ConvertOperationResult> doPushOrder(List<DynamicObject> tasks) throws IOException {
        List<ConvertOperationResult> pushResults = new ArrayList<>(tasks.size());
        Map<String, List<ListSelectedRow>> contactGroupMap = new HashMap<>(1);
        Map<String, Map<String, String>> paramMaps = new HashMap<>(1);
        ContactOrderWrapper wrapper = new ContactOrderWrapper();

        List<DynamicObject> nextToPushInfo = new ArrayList<>(tasks.size());
        Set<Long> pushedEntryIds = new HashSet<>(tasks.size());

        // 按 合同下单条件 分组
        for (DynamicObject task : tasks) {
            BigDecimal baseorderqty = task.getBigDecimal("baseorderqty");
            // Rows whose base quantity is empty or zero are never pushed, in this round or any
            // later one.
            if (baseorderqty == null || baseorderqty.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            String groupKey = wrapper.makeOrderRowKey(task); // 合同下单条件的分组判断对象
            // 同一申请分录不放在同一次下推中，重复的留到下一轮递归下推
            String reqEntryId = task.getString("tasksrcentryid");
            // The first deferred row cannot clash in the next round because pushedEntryIds starts
            // empty there, so each round pushes at least one row and the recursion ends.
            if (pushedEntryIds.contains(Long.valueOf(reqEntryId))) {
                nextToPushInfo.add(task);
                continue;
            }
            List<ListSelectedRow> listSelectedRows = contactGroupMap.get(groupKey);
            if (listSelectedRows == null) {
                listSelectedRows = new ArrayList<>(8);
                contactGroupMap.put(groupKey, listSelectedRows);
            }
            pushedEntryIds.add(Long.valueOf(reqEntryId));
            ListSelectedRow row = new ListSelectedRow();
            // Each selected row points at the purchase request header and its billentry line,
            // which the conversion from pm_purapplybill reads.
            row.setPrimaryKeyValue(Long.parseLong(task.getString("tasksrcbillid")));
            row.setEntryEntityKey("billentry");
            row.setEntryPrimaryKeyValue(Long.parseLong(task.getString("tasksrcentryid")));
            listSelectedRows.add(row);
            // Stores this group's conversion parameters in paramMaps under the same key, so the
            // push below attaches them to the matching rows.
            wrapper.wrapBotpParam(task, paramMaps, groupKey);
        }

        // 循环下推采购订单
        Set<Map.Entry<String, List<ListSelectedRow>>> entries = contactGroupMap.entrySet();
        Iterator<Map.Entry<String, List<ListSelectedRow>>> ites = entries.iterator();
        while (ites.hasNext()) {
            Map.Entry<String, List<ListSelectedRow>> next = ites.next();
            Map<String, String> param = paramMaps.get(next.getKey());
            List<ListSelectedRow> value = next.getValue();

            PushArgs pushArgs = new PushArgs();
            pushArgs.setSourceEntityNumber("pm_purapplybill");
            pushArgs.setTargetEntityNumber("pm_purorderbill");
            pushArgs.setBuildConvReport(false);
            pushArgs.setAutoSave(true);
            pushArgs.setHasRight(false);
            pushArgs.setShowReport(true);
            pushArgs.setBuildConvReport(true);
            pushArgs.setSelectedRows(value);
            // Adds the group's parameters and the pssccontact flag to the custom parameters handed
            // to the conversion.
            pushArgs.getCustomParams().putAll(param);
            pushArgs.getCustomParams().put("pssccontact", "contact");
            // Groups of up to 20000 rows are converted synchronously and their results returned.
            // Larger groups go to a background task and add nothing to pushResults, so pushorder
            // neither reports nor links them.
            if (value.size() <= 20000) {
                ConvertOperationResult result = ConvertServiceHelper.push(pushArgs);
                pushResults.add(result);
            } else {
                // 大于两万调用后台任务
                pushArgs.setShowReport(true);
                pushAndSaveBackGround(pushArgs);
            }
        }
        if (nextToPushInfo.size() > 0) {
            // Deferred rows go through this same method, and their results are appended after this
            // round's.
            pushResults.addAll(doPushOrder(nextToPushInfo));
        }
        return pushResults;
    }

    /**
     * 转后台任务执行下推
     */
    private void pushAndSaveBackGround(PushArgs args) {
        // Hands the push arguments to a background job tied to this view and tells the user the
        // work continues there.
        BackgroundTaskManager pushAndSaveJob = BackgroundTaskManager.newInstance(getView());
        pushAndSaveJob.dispatchBackgroundTask(args);
        getView().showTipNotification(
                ResManager.loadKDString("下推数量超过20000条, 已转后台执行。", "PsscTaskPushList_0", "scm-pssc-formplugin", new Object[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // A new page loads its rows straight away from the handle ids passed to the view.
        initPage();
    }

    /**
     * 查询所有的合同下单的任务数据，过滤后存入 entryentity。
     */
    private void initPage() {
        // The handle ids come from the view's handle_ids parameter; a null data set means nothing
        // to show and leaves the grid untouched.
        Set<Long> handleIds = PsscCommonUtils.getHandleIdsFromView(getView(), "handle_ids");
        ContactOrderWrapper wrapper = new ContactOrderWrapper();
        try (DataSet contactDataSet = wrapper.getContactDataSet(handleIds)) {
            if (contactDataSet == null) {
                return;
            }
            Set<String> contactProps = getContactProps(wrapper);
            Set<String> uniProps = getTaskProps(wrapper);
            DynamicObjectCollection entity = this.getView().getModel().getEntryEntity("entryentity");
            DataEntityPropertyCollection properties = entity.getDynamicObjectType().getProperties();
            Set<String> prname = new HashSet<>();
            for (IDataEntityProperty property : properties) {
                prname.add(property.getName());
            }
            AbstractFormDataModel model = (AbstractFormDataModel)getModel();
            // Values are first collected into a TableValueSetter under a running row index i, then
            // written in one batch after the old rows are deleted.
            TableValueSetter setter = new TableValueSetter();
            int i = 0;
            RowMeta rowMeta = contactDataSet.getRowMeta();
            Set<String> uniKeys = new HashSet<>(16);
            for (Row row : contactDataSet) {
                // A row's key joins its task field values with the quantity still open; for
                // example, an apply quantity of 10 with 4 already joined makes the key end in 6.
                // Only fields present both in the grid and in the data set take part, so rows of
                // the same task with the same open quantity share a key.
                StringBuilder sb = new StringBuilder();
                // 用任务字段拼出去重key，已出现过的key不再写入任务字段
                for (String uniProp : uniProps) {
                    if (prname.contains(uniProp) && rowMeta.getField(uniProp, false) != null) {
                        sb.append(row.getString(uniProp));
                    }
                }

                // key再拼上申请数量减已关联数量
                BigDecimal taskapplyqty = row.getBigDecimal("taskapplyqty_repeat");
                BigDecimal reqjoinqty = row.getBigDecimal("reqjoinqty");
                if (taskapplyqty != null && reqjoinqty != null) {
                    sb.append(taskapplyqty.subtract(reqjoinqty));
                } else {
                    sb.append(taskapplyqty);
                }
                // A key seen before marks a further contract line of a task already shown. Its
                // _repeat fields and toorderqty stay empty, which is the layout beforeDeleteRow
                // depends on.
                boolean contains = uniKeys.contains(sb.toString());
                for (String uniProp : uniProps) {
                    if (prname.contains(uniProp) && rowMeta.getField(uniProp, false) != null) {
                        // 新key才写入_repeat字段，去掉_repeat后缀的字段每行都写
                        if (!contains) {
                            setter.set(uniProp, row.get(uniProp), i);
                        }
                        // The field without the _repeat suffix is written on every row, so each
                        // row keeps the task values in its plain fields while only the first row
                        // of a key shows the _repeat copies.
                        String baseProp = uniProp.replace("_repeat", "");
                        if (prname.contains(baseProp)) {
                            setter.set(baseProp, row.get(uniProp), i);
                        }
                    }
                }
                // 新key时设置待下单数量
                if (!contains) {
                    // 待下单数量=申请数量-已关联数量
                    if (taskapplyqty != null && reqjoinqty != null) {
                        // Example: an apply quantity of 10 with 4 joined gives toorderqty 6. If
                        // either value is missing, the apply quantity alone is used, and that may
                        // itself be null.
                        setter.set("toorderqty", taskapplyqty.subtract(reqjoinqty), i);
                    } else {
                        setter.set("toorderqty", taskapplyqty, i);
                    }
                    uniKeys.add(sb.toString());
                }

                // Contract and request fields are written on every row, because each row stands
                // for one contract line.
                for (String contactProp : contactProps) {
                    if (prname.contains(contactProp) && rowMeta.getField(contactProp, false) != null) {
                        sb.append(row.getString(contactProp));
                        setter.set(contactProp, row.get(contactProp), i);
                    }
                }
                i++;
            }
            // Existing rows are removed and the new ones created between beginInit and endInit, so
            // the batch raises no per-cell change events; updateView then redraws the grid.
            model.deleteEntryData("entryentity");
            getModel().beginInit();
            model.batchCreateNewEntryRow("entryentity", setter);
            getModel().endInit();
            this.getView().updateView("entryentity");

            EntryGrid grid = this.getView().getControl("entryentity");
            // Places the cursor on the first row's order quantity, the field the user fills before
            // submitting.
            grid.focusCell(0, "orderqty");
        }
    }

    /**
     * Returns the values of the wrapper's task property map; initPage uses these field names to
     * build the row key and to fill the _repeat fields.
     */
    private Set<String> getTaskProps(ContactOrderWrapper wrapper) {
        Map<String, String> taskProperties = wrapper.getTaskProperties();
        Set<String> uniProps = new HashSet<>(taskProperties.size());
        for (String value : taskProperties.values()) {
            uniProps.add(value);
        }
        return uniProps;
    }

    /**
     * Collects the contract and request field names that initPage copies onto every row; the set
     * merges any names the two maps share.
     */
    private Set<String> getContactProps(ContactOrderWrapper wrapper) {
        Map<String, String> contactProperties = wrapper.getContactProperties();
        Set<String> contactProps = new HashSet<>(contactProperties.size());
        for (String value : contactProperties.values()) {
            contactProps.add(value);
        }
        contactProps.addAll(wrapper.getReqProperties().values());
        return contactProps;
    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets the fc metadata attribute of the orderqty control to red each time data is bound.
        super.afterBindData(e);
        Map<String, Object> map = new HashMap<>();
        map.put("fc", "red");
        this.getView().updateControlMetadata("orderqty", map);
    }

    /**
     * Only clicks on tasknumber_repeat are handled. The task id is taken from the first selected
     * row, with guards against an empty selection or an index beyond the rows, and the pssc_mytask
     * bill opens read-only in a new main tab.
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        String fieldName = e.getFieldName();
        if (StringUtils.equals("tasknumber_repeat", fieldName)) {
            EntryGrid entryGrid = this.getControl("entryentity");
            int[] selectRows = entryGrid.getSelectRows();
            if (selectRows != null && selectRows.length > 0) {
                int selectRow = selectRows[0];
                DynamicObjectCollection rows =
                        this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                if (rows.size() > selectRow) {
                    DynamicObject row = rows.get(selectRow);
                    long taskid = row.getLong("taskid");
                    OpenFormUtil.openBillPage(this.getView(), "pssc_mytask", taskid, BillOperationStatus.VIEW,
                            ShowType.MainNewTabPage, null, null);
                }
            }
        }
    }
}
