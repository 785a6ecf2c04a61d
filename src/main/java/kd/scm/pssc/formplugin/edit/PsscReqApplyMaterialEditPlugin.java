/*
 * Controls the material fields on the requisition bill form and runs material replacement on its
 * "billentry" rows. The "materialname" cell of each row is locked or unlocked by
 * setMaterialNameEnable whenever rows are bound, changed, added or saved. A system parameter
 * decides whether "materialmasterid" is required and whether the "advconbaritemap" item is shown.
 * Replacement runs in three steps: beforeDoOperation checks the selected rows against the
 * database, afterDoOperation opens a modal dialog with the selection, and closedCallBack reloads
 * the bill, checks it again, swaps material, units and business org, writes "pssc_replace_log"
 * records, saves and refreshes.
 */
package kd.scm.pssc.formplugin.edit;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.business.helper.OrgHelper;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.pssc.business.helper.BillQtyAndUnitHelper;
import kd.scm.pssc.business.helper.ReqApplyBillHelper;
import kd.scm.pssc.common.utils.PsscParamUtil;

/**
 * 物料操作插件
 *
 */
public class PsscReqApplyMaterialEditPlugin extends AbstractFormPlugin {

    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A new bill gets the same required-field and visibility setup that afterBindData applies
        // to loaded bills.
        setMaterialVisible();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String name = property.getName();
        // 修改了物料字段
        if (StringUtils.equals("materialmasterid", name)) {
            // The parameter is read once per change event and shared by every changed row.
            boolean supportUnMaterial = PsscParamUtil.isSupportUnMaterial();
            // 批量赋值每条记录
            ChangeData[] changeSet = e.getChangeSet();
            // Each ChangeData carries its own row index, so a value set on several rows at once
            // updates the lock state of each of those rows.
            for (ChangeData changeData : changeSet) {
                setMaterialNameEnable(supportUnMaterial, changeData.getNewValue(), changeData.getRowIndex());
            }
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        // 分录默认锁物料名称字段
        boolean supportUnMaterial = PsscParamUtil.isSupportUnMaterial();
        // The entries are read from the model's data entity, and the loop index is used as the
        // grid row index for each row's lock state.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("billentry");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject material = rows.get(i).getDynamicObject("materialmasterid");
            setMaterialNameEnable(supportUnMaterial, material, i);
        }
    }

    /**
     * 设置物料名称字段的可编辑性
     */
    private void setMaterialNameEnable(boolean supportUnMaterial, Object material, int index) {
        // The name cell is editable when the material is empty and the parameter allows rows
        // without material, or when the material has "isdisposable" set. For example, with the
        // parameter off and no material, the outer test fails and the cell is locked. With the
        // parameter on and no material, it is unlocked. A normal material with isdisposable false
        // is locked either way.
        if (supportUnMaterial || (material instanceof DynamicObject)) {
            if (material == null || ((DynamicObject) material).getBoolean("isdisposable")) {
                this.getView().setEnable(true, index, "materialname");
                return;
            }
        }
        this.getView().setEnable(false, index, "materialname");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Both operations act on the grid selection, so the selection is checked before the
        // operation runs.
        if ("replacematerial".equals(operateKey) || "replacelog".equals(operateKey)) {
            DynamicObjectCollection billentry = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
            EntryGrid billentryGrid = this.getControl("billentry");
            int[] selectRows = billentryGrid.getSelectRows();
            // The log view needs exactly one selected row, and no database check is made for it.
            if ("replacelog".equals(operateKey)) {
                if (selectRows.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择分录行。", "PsscReqApplyMaterialEditPlugin_6", "scm-pssc-formplugin", new Object[0]));
                    args.setCancel(true);
                } else if (selectRows.length > 1) {
                    this.getView().showTipNotification(ResManager.loadKDString("有且只能选择一行分录操作。", "PsscReqApplyMaterialEditPlugin_7", "scm-pssc-formplugin", new Object[0]));
                    args.setCancel(true);
                }
            } else {
                // 重新获取选中行
                Set<Long> entryIds = new HashSet<>();
                for (int selectRow : selectRows) {
                    // Indexes past the end of the in-memory collection are skipped instead of
                    // raising an error.
                    if (billentry.size() > selectRow) {
                        DynamicObject row = billentry.get(selectRow);
                        if (row != null) {
                            entryIds.add(row.getLong("id"));
                        }
                    }
                }
                // 从数据库查询选中分录
                DynamicObjectCollection billentryFromDb = QueryServiceHelper.query("pm_requirapplybill",
                        "billentry.id id,billentry.linetype linetype_id,billentry.materialmasterid materialmasterid_id,billentry.rowclosestatus rowclosestatus,billentry.rowterminatestatus rowterminatestatus,billentry.unmaterialtag unmaterialtag",
                        new QFilter[]{new QFilter("billentry.id", "in", entryIds)}, null);
                // 校验
                String message = validate(billentryFromDb, entryIds);
                // validate returns an empty string when every check passes, and anything else
                // cancels the operation.
                if (StringUtils.isNotBlank(message)) {
                    this.getView().showTipNotification(message);
                    args.setCancel(true);
                }
            }
        }

    }

    /**
     * 设置物料字段可见性
     *
     */
    private void setMaterialVisible() {
        boolean supportUnMaterial = PsscParamUtil.isSupportUnMaterial();
        BasedataEdit materialmasterid = this.getControl("materialmasterid");
        // When material-less rows are allowed, the material is optional and the extra toolbar item
        // is shown. Otherwise the material is required and the item is hidden.
        if(supportUnMaterial){
            materialmasterid.setMustInput(false);
            this.getView().setVisible(true,"advconbaritemap");
        }else{
            materialmasterid.setMustInput(true);
            this.getView().setVisible(false,"advconbaritemap");
        }
    }

    /**
     * 校验操作是否满足要求
     * @param billentry 需要校验的分录
     * @param entryIds 需要校验的id
     */
    private String validate(DynamicObjectCollection billentry, Set<Long> entryIds) {
        // The grid selection is read here too, so the empty-selection message is added even when
        // the call comes from closedCallBack.
        EntryGrid billentryGrid = this.getControl("billentry");
        int[] selectRows = billentryGrid.getSelectRows();
        StringBuilder messageBuilder = new StringBuilder();
        if (selectRows.length == 0) {
            messageBuilder.append(ResManager.loadKDString("请选择物料编码为空或需要重新替换的分录行数据。", "PsscReqApplyMaterialEditPlugin_0", "scm-pssc-formplugin", new Object[0]))
            .append(System.lineSeparator());
        }
        Set<Long> lineTypeIds = new HashSet<>();
        // Rows whose id is not in entryIds are ignored. The loop stops at the first failing row,
        // so each call adds at most one per-row message.
        for (DynamicObject row : billentry) {
            if (!entryIds.contains(row.getLong("id"))) {
                continue;
            }
            lineTypeIds.add(row.getLong("linetype_id"));
            long materialmasterid = row.getLong("materialmasterid_id");
            long unmaterialtag = row.getLong("unmaterialtag");
            String rowCloseStatus = row.getString("rowclosestatus");
            String rowTerminateStatus = row.getString("rowterminatestatus");
            // The message treats any close status other than "A" as not normal. The terminate
            // status check below follows the same rule.
            if (!StringUtils.equals(rowCloseStatus, "A")) {
                messageBuilder.append(ResManager.loadKDString("请选择行关闭状态为正常的数据。", "PsscReqApplyMaterialEditPlugin_1", "scm-pssc-formplugin", new Object[0]))
                    .append(System.lineSeparator());
                break;
            }
            if (!StringUtils.equals(rowTerminateStatus, "A")) {
                messageBuilder.append(ResManager.loadKDString("请选择行终止状态为正常的数据。", "PsscReqApplyMaterialEditPlugin_2", "scm-pssc-formplugin", new Object[0]))
                    .append(System.lineSeparator());
                break;
            }
            // A row fails when it has a material and its unmaterialtag is zero. Rows with no
            // material, or with a nonzero unmaterialtag, can be replaced.
            if (materialmasterid != 0L && unmaterialtag == 0L) {
                messageBuilder.append(ResManager.loadKDString("请选择物料编码为空或需要重新替换的分录行数据。", "PsscReqApplyMaterialEditPlugin_0", "scm-pssc-formplugin", new Object[0]))
                        .append(System.lineSeparator());
                break;
            }
        }
        // Line types are collected only from rows checked before any break. Selected rows with
        // types 5 and 7 give a set of size 2, which adds the mixed-type message.
        if (lineTypeIds.size() > 1) {
            messageBuilder.append(ResManager.loadKDString("请选择行类型相同的数据进行物料替换。", "PsscReqApplyMaterialEditPlugin_3", "scm-pssc-formplugin", new Object[0]))
                    .append(System.lineSeparator());
        }
        return messageBuilder.toString();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        setMaterialVisible();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        if ("replacematerial".equals(operateKey) || "replacelog".equals(operateKey)) {
            // The dialog opens only when the operation itself succeeded.
            boolean success = args.getOperationResult().isSuccess();
            if (!success) {
                return;
            }
            EntryGrid billentryGrid = this.getControl("billentry");
            int[] selectRows = billentryGrid.getSelectRows();
            long orgId = this.getModel().getDataEntity(true).getLong("org_id");
            // 获取选中行
            Set<Long> entryIds = new HashSet<>();
            DynamicObjectCollection entryRows = this.getView().getModel().getDataEntity(true).getDynamicObjectCollection("billentry");
            Map<String,Object> param = new HashMap<>(1);
            // "lineTypeId" is overwritten on each pass, so the last selected row's line type is
            // the one sent. For replacement, validate has already made sure all selected rows
            // share one type.
            for (int selectRow : selectRows) {
                if (entryRows.size() > selectRow) {
                    DynamicObject row = entryRows.get(selectRow);
                    if (row != null) {
                        entryIds.add(row.getLong("id"));
                        param.put("lineTypeId", row.getLong("linetype_id"));
                    }
                }
            }
            // The ids travel as a JSON string, and closedCallBack reads them back from the
            // dialog's "entryId" return value.
            param.put("entryId", SerializationUtils.toJsonString(entryIds));
            param.put("orgId", orgId);
            // 查询物料的页面携带相关信息后续使用
            param.put("billTypeId", this.getModel().getDataEntity(true).getLong("billtype_id"));
            param.put("bizTypeId", this.getModel().getDataEntity(true).getLong("biztype_id"));
            param.put("formId", "pm_requirapplybill");
            if ("replacelog".equals(operateKey)) {
                // The log dialog has no close callback, so nothing runs when it closes.
                OpenFormUtil.openDynamicPage(this.getView(), "pssc_replace_logdilog", ShowType.Modal, param, null);
            } else {
                //弹窗弹出替换的是哪一行
                OpenFormUtil.openDynamicPage(this.getView(), "pssc_replace_diglog", ShowType.Modal, param, new CloseCallBack(this, "replaceMaterial"));
            }
        } else if ("save".equals(operateKey)) {
            /* 重新设置物料名称是否可编辑 */
            boolean supportUnMaterial = PsscParamUtil.isSupportUnMaterial();
            // After a save, each row's name-cell lock is set again from its material.
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            DynamicObjectCollection rows = dataEntity.getDynamicObjectCollection("billentry");
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject material = rows.get(i).getDynamicObject("materialmasterid");
                setMaterialNameEnable(supportUnMaterial, material, i);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String actionId = evt.getActionId();
        if ("replaceMaterial".equals(actionId)) {
            Object returnData = evt.getReturnData();
            // The dialog must return a JSONObject with "entryId" and "material", or nothing
            // happens.
            if (returnData instanceof JSONObject) {
                String entryId = ((JSONObject) returnData).getString("entryId");
                Long materialId = ((JSONObject) returnData).getLong("material");
                // The bill is loaded fresh from the database. Changes made here are saved from
                // that copy, and the form picks them up through the refresh below.
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(this.getModel().getDataEntity().getPkValue(), "pm_requirapplybill");
                DynamicObject material = BusinessDataServiceHelper.loadSingleFromCache(materialId, "bd_material");
                Set<Long> entryIds = SerializationUtils.fromJsonString(entryId, Set.class);
                DynamicObjectCollection billentry = bill.getDynamicObjectCollection("billentry");
                List<DynamicObject> logs = new ArrayList<>();
                // 替换校验
                String message = validate(billentry, entryIds);
                if (StringUtils.isNotBlank(message)) {
                    this.getView().showTipNotification(message);
                    return;
                }
                //获取参数,设置默认值
                boolean kindParameter = ReqApplyBillHelper.getKindParameter();
                Map<String, Map<String, Object>> ebPurOrgData = null;
                if (kindParameter) {
                    // 收集参数
                    List<Map<String, Object>> inParameterList = collectParameter(bill, entryIds, materialId);
                    if (inParameterList != null) {
                        ebPurOrgData = ReqApplyBillHelper.getEBPurOrgData(inParameterList, "pm_requirapplybill");
                    }
                }
                int failNum = 0;
                DynamicObject org = bill.getDynamicObject("org");
                StringBuilder errorMessage = new StringBuilder();
                for (DynamicObject row : billentry) {
                    long id = row.getLong("id");
                    if (entryIds.contains(id)) {
                        // A positive "unionsumqty" means the row is linked to downstream bills.
                        // That row is counted as failed, given a named error line, and left
                        // unchanged.
                        BigDecimal unionsumqty = row.getBigDecimal("unionsumqty");
                        if (unionsumqty != null && unionsumqty.compareTo(BigDecimal.ZERO) > 0) {
                            failNum ++;
                            errorMessage.append(String.format(ResManager.loadKDString("%1$s已关联下游单据，替换失败。", "PsscReqApplyMaterialEditPlugin_4", "scm-pssc-formplugin", new Object[0]), row.getString("materialname")))
                                    .append(System.lineSeparator());
                            continue;
                        }
                        // Each log keeps the row id, the old and new material, both names, the
                        // current user and the time.
                        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("pssc_replace_log");
                        log.set("entryid", id);
                        log.set("material", row.getDynamicObject("materialmasterid"));
                        log.set("materialname", row.getString("materialname"));
                        log.set("materialnew", material);
                        // The localized name is turned into a string, and the result is null when
                        // the material has no name.
                        log.set("materialnamenew", material.getLocaleString("name") != null ? material.getLocaleString("name").toString() : null);
                        log.set("creator_id", RequestContext.get().getCurrUserId());
                        log.set("optime", TimeServiceHelper.now());
                        row.set("materialmasterid", material);
                        row.set("materialname", material.getLocaleString("name") != null ? material.getLocaleString("name").toString() : null);
                        logs.add(log);
                        //更改单位
                        DynamicObject baseUnit = material.getDynamicObject("baseunit");
                        if (baseUnit != null) {
                            row.set("baseunit", baseUnit);
                            row.set("unit", baseUnit);
                        }
                        //辅助单位
                        if (material.getDynamicObject("auxptyunit") != null) {
                            row.set("auxunit", material.getDynamicObject("auxptyunit"));
                            String unitConvertDir = material.getString("unitconvertdir");
                            if ( UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                                BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(materialId, baseUnit, row.getBigDecimal("baseqty"), material.getDynamicObject("auxptyunit"));
                                row.set("auxqty", auxQty);
                            }
                        } else {
                            row.set("auxunit", null);
                            row.set("auxqty", BigDecimal.ZERO);
                        }
                        //物料更新为缺省的采购组织
                        DynamicObject ebPurOrg = ReqApplyBillHelper.getEBPurOrg(ebPurOrgData, (Long)org.getPkValue(), row.getString("reqkind"), material.getLong("id"), row);
                        if (ebPurOrg != null) {
                            row.set("entrybizorg", ebPurOrg);
                        }else {
                            // 物料组织没值的默认赋值为需求组织
                            Object entryBizOrg = row.get("entrybizorg");
                            // An empty business org falls back to the bill's own org.
                            if (org != null && entryBizOrg == null) {
                                row.set("entrybizorg", org);
                                continue;
                            } else if (entryBizOrg == null) {
                                DynamicObject fromOrg = OrgHelper.getOrgForFormDefObjValue((Long)org.getPkValue(), "", "02", "toorg");
                                row.set("entrybizorg", fromOrg);
                                continue;
                            }
                        }
                    }
                }
                // Nothing is saved when every row failed. Logs are saved before the bill, and a
                // refresh then reloads the form from the database.
                if (logs.size() > 0) {
                    SaveServiceHelper.save(logs.toArray(new DynamicObject[0]));
                    SaveServiceHelper.save(new DynamicObject[]{bill});
                    this.getView().invokeOperation("refresh");
                }
                // The success count is the number of selected ids minus the failures. For example,
                // 3 ids with 1 linked row reports 2 succeeded and 1 failed, followed by that row's
                // error line.
                this.getView().showTipNotification(String.format(ResManager.loadKDString("物料替换成功%1$s条、失败%2$s条。%3$s", "PsscReqApplyMaterialEditPlugin_5", "scm-pssc-formplugin", new Object[0]), entryIds.size() - failNum, failNum, errorMessage.toString()));
            }
        }

    }

    /**
     * 收集参数
     * @return 参数
     */
    private List<Map<String, Object>> collectParameter(DynamicObject bill, Set<Long> entryIds, Long materialId) {
        // Builds one lookup map per selected row that has a non-blank "reqkind". A null materialId
        // gives an empty list.
        List<Map<String, Object>> inParameterList = new ArrayList<>(16);
        DynamicObjectCollection entryList = bill.getDynamicObjectCollection("billentry");
        for (DynamicObject row : entryList) {
            if (materialId == null) {
                continue;
            }
            long id = row.getLong("id");
            if (!entryIds.contains(id)) {
                continue;
            }
            Map<String, Object> parameter = new HashMap<>(16);
            String reqKind = row.getString("reqkind");
            if (StringUtils.isBlank(reqKind)) {
                continue;
            }
            parameter.put("baseDataType", "2");
            parameter.put("orgId", bill.getLong("org_id"));
            parameter.put("baseDataId", materialId);
            // reqkind "A" maps to bizType "2" and "B" to "3". Other kinds are sent without a
            // bizType.
            if ("A".equals(reqKind)) {
                parameter.put("bizType", "2");
            } else if ("B".equals(reqKind)) {
                parameter.put("bizType", "3");
            }
            inParameterList.add(parameter);
        }
        return inParameterList;
    }
    /**
     * 新增分录行时设置物料名称是否可编辑
     */
    public void afterAddRow(AfterAddRowEventArgs e) {
        // Only "billentry" rows are handled. The new row's material may already be filled in, so
        // the same lock rule is applied to it straight away.
        EntryProp entryProp = e.getEntryProp();
        String name = entryProp.getName();
        switch (name) {
            case "billentry":
                int insertRow = e.getInsertRow();
                boolean supportUnMaterial = PsscParamUtil.isSupportUnMaterial();
                Object value = this.getModel().getValue("materialmasterid", insertRow);
                setMaterialNameEnable(supportUnMaterial, value, insertRow);

            default:
        }
    }
}
