/*
 * Drives a requirement application bill form. It fills defaults when a bill is created or an entry
 * row is added, narrows the F7 lookup lists of header and entry fields, and reacts to field edits.
 * Edits reach propertyChanged, which drops no-op changes and dispatches by field name to handlers
 * that clear a row or recompute its units and quantities. Changing the business type or a line
 * type asks for confirmation: the previous value is parked in the page cache, and confirmCallBack
 * then either clears data or writes the old value back. A page-cache flag "stopChange" is set to
 * "true" around programmatic line-type writes so that propertyChanged ignores them, and batch
 * writes are bracketed by beginInit/endInit and then pushed to the screen with updateView.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BizTypeHelper;
import kd.mpscmm.msbd.common.enums.BizCloseStatusEnum;
import kd.mpscmm.msbd.common.enums.UnitConvertDirEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.scm.pssc.business.helper.BillImportHelper;
import kd.scm.pssc.business.helper.BillQtyAndUnitHelper;
import kd.scm.pssc.business.helper.MaterialHelper;
import kd.scm.pssc.business.helper.OrgHelper;
import kd.scm.pssc.business.helper.SupplierHelper;
import kd.scm.pssc.common.utils.PsscParamUtil;

/**
 * 需求申请单
 */
public class RequirApplyBillPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {
    /**
     * Shared zero used when clearing quantities and when testing whether a quantity is zero;
     * comparisons go through compareTo, since BigDecimal.equals would also compare scale.
     */
    private final BigDecimal ZERO = BigDecimal.ZERO;
    /**
     * Callback id given to the business-type confirmation box and matched in confirmCallBack.
     */
    private static final String CONFIRM_BIZTYPE = "confirm_biztype";
    /**
     * Page-cache key that holds the previous business type's primary key as a string, or null,
     * while its confirmation box is open.
     */
    private static final String CACHE_BIZTYPE = "cache_biztype";
    /**
     * Callback id given to the line-type confirmation box and matched in confirmCallBack.
     */
    private static final String CONFIRM_LINETYPE = "confirm_linetype";
    /**
     * Page-cache key that holds the previous line type's primary key as a string, or null, until
     * the user answers the line-type confirmation.
     */
    private static final String CACHE_LINETYPE = "cache_linetype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Toolbar toolbar = this.getView().getControl("tbmainentry");
        if (toolbar != null) {
            toolbar.addItemClickListener(this);
        }
        BasedataEdit bizTypeEdit = this.getView().getControl("biztype");
        if (bizTypeEdit != null) {
            bizTypeEdit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialMasterEdit = this.getView().getControl("materialmasterid");
        if (materialMasterEdit != null) {
            materialMasterEdit.addBeforeF7SelectListener(this);
            materialMasterEdit.addAfterF7SelectListener(this);
        }
        BasedataEdit unit = this.getView().getControl("unit");
        if (unit != null) {
            unit.addBeforeF7SelectListener(this);
        }
        BasedataEdit materialversion = this.getView().getControl("materialversion");
        if (materialversion != null) {
            materialversion.addBeforeF7SelectListener(this);
        }
        BasedataEdit supplier = this.getView().getControl("supplier");
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this);
        }
        BasedataEdit entryBizType = this.getView().getControl("linetype");
        if (entryBizType != null) {
            entryBizType.addBeforeF7SelectListener(this);
        }
        BasedataEdit dept = this.getView().getControl("dept");
        if (dept != null) {
            dept.addBeforeF7SelectListener(this);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isSkip(billcretype)) {
            // 标记为跳过的单据不需要后续处理
            return;
        }
        if (BillImportHelper.isImport(billcretype)) {
            // 导入创建单据不需要后续处理
            return;
        }

        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }
        // Read once and copied into the entryorg of each row below.
        Long orgId = (Long) org.getPkValue();
        setDefaultBillType();
        // 设置单据类型的默认业务类型
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        Long bizTypeId = null;
        if (billType != null) {
            String formId = this.getView().getEntityId();
            // Default business type for this form and bill type, looked up in the
            // pm_billtypeparameter settings; null leaves biztype and every line type untouched.
            bizTypeId = BizTypeHelper.getDefaultBizType(formId, (Long) billType.getPkValue(), "pm_billtypeparameter");
            if (bizTypeId != null) {
                // Written inside beginInit/endInit so that setting biztype counts as
                // initialization rather than a user edit that would trigger changeBizType's
                // confirmation.
                model.beginInit();
                this.getModel().setValue("biztype", bizTypeId);
                model.endInit();
            }
        }
        int entryRowCount = model.getEntryRowCount("billentry");
        Long lineType = null;
        if (bizTypeId != null) {
            lineType = BizTypeHelper.getDefaultLineType(bizTypeId);
        }
        // Covers the rows created together with the bill. For example, with two rows and default
        // line type L, rows 0 and 1 both receive the header org and L; without a default line type
        // they receive only the org.
        for (int i = 0; i < entryRowCount; i++) {
            model.setValue("entryorg", orgId, i);
            if (lineType != null) {
                model.setValue("linetype", lineType, i);
            }
        }
        DynamicObject bizUser = (DynamicObject) model.getValue("bizuser");
        // Without a bizuser, dept keeps its current value; otherwise dept becomes the user's main
        // organization id.
        if (!CommonUtils.isNull(bizUser)) {
            long userId = (long) bizUser.getPkValue();
            Long deptId = UserServiceHelper.getUserMainOrgId(userId);
            model.setValue("dept", deptId);
        }
    }

    /**
     * Chooses the bill type from the billTypeForm custom parameter of the show parameter. Each of
     * the two recognized form ids maps to one fixed bill type id; a missing or unknown value
     * leaves billtype unchanged.
     */
    private void setDefaultBillType() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String entityId = (String) customParams.get("billTypeForm");
        if (entityId != null) {
            switch (entityId) { //需求申请年度计划
                case "pssc_requirapplyyearbill":
                    this.getView().getModel().setValue("billtype", 1868906308766414848L);
                    break;
                case "pssc_requirapplymonthbill": //需求申请月度需求
                    this.getView().getModel().setValue("billtype", 1868906708617803776L);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        if (org == null) {
            return;
        }
        Long orgId = (Long) org.getPkValue();
        String entryName = e.getEntryProp().getName();
        if ("billentry".equals(entryName)) {
            Long entryBizType = null;
            DynamicObject bizType = (DynamicObject) model.getValue("biztype");
            if (bizType != null) {
                entryBizType = BizTypeHelper.getDefaultLineType((Long) bizType.getPkValue());
            }
            RowDataEntity[] rowDataEntities = e.getRowDataEntities();
            for (RowDataEntity rowDataEntity : rowDataEntities) {
                int rowIndex = rowDataEntity.getRowIndex();
                model.setValue("entryorg", orgId, rowIndex);
                if (entryBizType != null) {
                    // stopChange surrounds the write so that propertyChanged returns at once and
                    // changeLineType shows no confirmation for a default value; the flag is reset
                    // for each row so it does not stay "true".
                    this.getPageCache().put("stopChange", "true");
                    model.setValue("linetype", entryBizType, rowIndex);
                    this.getPageCache().put("stopChange", "false");
                }
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String stopChange = this.getPageCache().get("stopChange");
        if ("true".equals(stopChange)) {
            return;
        }
        String billcretype = this.getPageCache().get("billcretype");
        if (BillImportHelper.isSkip(billcretype)) {
            // 标记为跳过的单据不需要后续处理
            return;
        }
        if (BillImportHelper.isImport(billcretype)) {
            // 导入创建单据不需要后续处理
            return;
        }
        String fieldName = e.getProperty().getName();
        ChangeData[] changeset = e.getChangeSet();
        for (int i = 0; i < changeset.length; i++) {
            ChangeData changeData = changeset[i];
            Object newValue = changeData.getNewValue();
            Object oldValue = changeData.getOldValue();
            int rowIndex = changeData.getRowIndex();
            // Each no-op check below returns from the whole method, so later entries of the same
            // change set are not handled. Two null values, equal objects, base-data objects with
            // the same primary key, and numerically equal decimals all count as no change.
            if (newValue == null && oldValue == null) {
                return;
            }
            if (newValue != null && newValue.equals(oldValue)) {
                return;
            }
            if ((oldValue instanceof DynamicObject && newValue instanceof DynamicObject)
                    && ((DynamicObject) oldValue).getPkValue().equals(((DynamicObject) newValue).getPkValue())) {
                return;
            }
            // compareTo treats 2.0 and 2.00 as equal, while BigDecimal.equals would not.
            if ((oldValue instanceof BigDecimal && newValue instanceof BigDecimal)
                    && ((BigDecimal) oldValue).compareTo((BigDecimal) newValue) == 0) {
                return;
            }
            switch (fieldName) {
                case "biztype":
                    changeBizType(oldValue, newValue);
                    break;
                case "linetype":
                    changeLineType(oldValue, newValue, rowIndex);
                    break;
                case "materialmasterid":
                    changeMaterial(oldValue, newValue, rowIndex);
                    break;
                case "materialname":
                    // When a row has a material that is not disposable, its name is reset to the
                    // material's localized name, or to the typed value if the material has none,
                    // so the row's name follows its material. A disposable material keeps whatever
                    // was typed, and a row without a material is left alone.
                    Object value = this.getModel().getValue("materialmasterid", rowIndex);
                    if (value instanceof DynamicObject) {
                        boolean isdisposable = ((DynamicObject) value).getBoolean("isdisposable");
                        if (isdisposable) {
                            break;
                        }
                        ILocaleString name = ((DynamicObject) value).getLocaleString("name");
                        this.getModel().setValue("materialname", name == null ? newValue : name.getLocaleValue(), rowIndex);
                    }
                    break;
                case "auxqty":
                    changeAuxQty(newValue, rowIndex);
                    break;
                case "qty":
                    changeQty(newValue, rowIndex);
                    break;
                case "unit":
                    changeUnit(newValue, rowIndex);
                    break;
                // There is no break here, so control falls into default, which only breaks.
                case "bizuser":
                    changeBizuser(newValue);
                default:
                    break;
            }
        }
    }

    /**
     * 行类型切换时确认是否清除分录物料信息
     *
     * @param oldValue
     * @param newValue
     * @param rowIndex
     */
    private void changeLineType(Object oldValue, Object newValue, int rowIndex) {
        // Asks before clearing a row's material data after its line type changes. Clearing the
        // line type itself is refused: the old value is written back under stopChange and no
        // prompt appears.
        if (oldValue != null && newValue == null) {
            this.getPageCache().put("stopChange", "true");
            this.getModel().setValue("linetype", ((DynamicObject) oldValue).getPkValue(), rowIndex);
            this.getPageCache().put("stopChange", "false");
            return;
        }
        // Rows with a nonzero source bill id or source entry id keep the new line type with no
        // prompt and no clearing; 0 and null both mean the row has no source.
        Long srcBillId = (Long) this.getModel().getValue("srcbillid", rowIndex);
        Long srcBillEntryId = (Long) this.getModel().getValue("srcbillentryid", rowIndex);
        if ((srcBillId != null && !srcBillId.equals(0L)) || (srcBillEntryId != null && !srcBillEntryId.equals(0L))) {
            return;
        }
        // The row index travels as the box's custom value (row 3 becomes "3") and comes back in
        // confirmCallBack. The old line type id is parked under CACHE_LINETYPE for the No branch,
        // while the new line type already sits in the model during the prompt.
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_LINETYPE, this);
        this.getView().showConfirm(ResManager.loadKDString("“行类型”切换，将清除当前分录物料信息，是否确认切换？", "RequirApplyBillPlugin_0",
                        "scm-pssc-formplugin", new Object[0]),
                "", MessageBoxOptions.YesNo, ConfirmTypes.Default, callBack, null, String.valueOf(rowIndex));
        this.getView().getPageCache().put(CACHE_LINETYPE, oldValue == null ? null : ((DynamicObject) oldValue).getPkValue().toString());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        IDataModel model = this.getModel();
        DynamicObject org = (DynamicObject) model.getValue("org");
        String key = e.getProperty().getName();
        DynamicObject billType = (DynamicObject) model.getValue("billtype");
        ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
        String formId = this.getView().getEntityId();
        int rowIndex = this.getModel().getEntryCurrentRowIndex("billentry");
        DynamicObject materialMaster = (DynamicObject) model.getValue("materialmasterid", rowIndex);
        DynamicObject bizType = (DynamicObject) this.getModel().getValue("biztype");
        if (!"org".equals(key)) {
            if (org == null) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择需求组织",
                        "RequirApplyBillPlugin_1", "scm-pssc-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
            if (billType == null && !"billtype".equals(key)) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择单据类型。",
                        "RequirApplyBillPlugin_2", "scm-pssc-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }
        switch (key) {
            case "biztype":
                // Limits business types to the ids allowed for this form and bill type; a null
                // list leaves the lookup unfiltered.
                if (billType != null) {
                    List<Long> bizTypeIds = BizTypeHelper.getAllBizTypes(formId, (Long) billType.getPkValue(), "pm_billtypeparameter");
                    if (bizTypeIds != null) {
                        QFilter q1 = new QFilter("id", "in", bizTypeIds);
                        showParameter.getListFilterParameter().getQFilters().add(q1);
                    }
                }
                break;
            case "linetype":
                if (bizType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类型。",
                            "RequirApplyBillPlugin_3", "scm-pssc-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Only line types that belong to the header business type are offered; a null list
                // leaves the lookup unfiltered.
                List<Long> allLineTypes = BizTypeHelper.getAllLineTypes((Long) bizType.getPkValue());
                if (allLineTypes != null) {
                    QFilter filter = new QFilter("id", "in", allLineTypes);
                    showParameter.getListFilterParameter().getQFilters().add(filter);
                }
                break;
            case "materialmasterid":
                DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", rowIndex);
                if (lineType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择行类型。",
                            "RequirApplyBillPlugin_4", "scm-pssc-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // The material filters come from MaterialHelper, built from the bill type, the
                // business type and the row's line type; a null result adds no filter.
                if (billType != null) {
                    List<QFilter> masterMaterialQFilter = MaterialHelper.getQFilterByLineType((Long) billType.getPkValue(),
                            bizType == null ? null : (Long) bizType.getPkValue(),
                            (Long) lineType.getPkValue(),
                            formId, false);
                    if (masterMaterialQFilter != null) {
                        showParameter.getListFilterParameter().getQFilters()
                                .addAll(masterMaterialQFilter);
                    }
                }
                break;
            case "unit":
                // Without a material, the unit lookup opens unfiltered when the system parameter
                // allows rows without a material; otherwise it is blocked with a tip.
                if (materialMaster == null) {
                    if (!PsscParamUtil.isSupportUnMaterial()) {
                        this.getView().showTipNotification(ResManager.loadKDString("请先选择物料信息",
                                "RequirApplyBillPlugin_5", "scm-pssc-formplugin", new Object[0]));
                        e.setCancel(true);
                    }
                    return;
                }
                DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
                // A row without a base unit passes 0 as the source unit id.
                long srcmuId = baseUnit == null ? 0 : (Long) baseUnit.getPkValue();
                Long materialMasterId = (Long) materialMaster.getPkValue();
                List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(materialMasterId, srcmuId, "1");
                QFilter qFilter = new QFilter("id", "in", unitIds);
                // Uses setFilter instead of adding to the QFilter list, so the unit list is
                // limited to the unit ids returned for this material.
                showParameter.getListFilterParameter().setFilter(qFilter);
                break;
            case "materialversion":
                if (materialMaster == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料信息",
                            "RequirApplyBillPlugin_5", "scm-pssc-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                materialMasterId = (Long) materialMaster.getPkValue();
                // Offers only the versions whose material equals the row's material.
                qFilter = new QFilter("material", "=", materialMasterId);
                showParameter.getListFilterParameter().getQFilters().add(qFilter);
                break;
            case "supplier":
                if (bizType == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择业务类型。",
                            "RequirApplyBillPlugin_3", "scm-pssc-formplugin", new Object[0]));
                    e.setCancel(true);
                    return;
                }
                // Adds SupplierHelper's purchase filter to the supplier list; a business type must
                // be chosen first.
                showParameter.getListFilterParameter().getQFilters().add(SupplierHelper.getPurchaseFilter());
                break;
            case "dept":
                // org is non-null here, because the check at the top cancels every non-org lookup
                // that lacks it. The department list holds the org ids OrgHelper returns for the
                // header org, plus the business user's main organization when a user is set.
                Long orgId = (Long) org.getPkValue();
                List<Long> deptIDs = OrgHelper.getAllToOrg("15", "01", orgId, true);
                DynamicObject user = (DynamicObject) model.getValue("bizuser");
                if (user != null) {
                    Long userID = (Long) user.getPkValue();
                    Long deptID = UserServiceHelper.getUserMainOrgId(userID);
                    deptIDs.add(deptID);
                }
                QFilter q6 = new QFilter("id", "in", deptIDs);
                showParameter.getListFilterParameter().getQFilters().add(q6);
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeBindData(EventObject e) {
        super.beforeBindData(e);
        IDataModel model = this.getModel();
        DynamicObjectCollection billEntry = model.getDataEntity(true).getDynamicObjectCollection("billentry");
        if (billEntry != null && !billEntry.isEmpty()) {
            model.beginInit();
            // The properties are taken from the first row's type and reused for every row, which
            // relies on all billentry rows sharing one type.
            DataEntityPropertyCollection properties = billEntry.get(0).getDynamicObjectType().getProperties();
            DynamicProperty materialProp = (DynamicProperty) properties.get("materialmasterid");
            DynamicProperty materialNameProp = (DynamicProperty) properties.get("materialname");
            for (DynamicObject entry : billEntry) {
                DynamicObject masterid = (DynamicObject) materialProp.getValueFast(entry);
                String materialName = (String) materialNameProp.getValueFast(entry);
                if (masterid != null && StringUtils.isBlank(materialName) && masterid != null) {
                    materialName = masterid.getLocaleString("name").toString();
                    materialNameProp.setValueFast(entry, materialName);
                }
            }
            model.endInit();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // The state of the close and reopen buttons depends on closestatus, so it is refreshed
        // every time data is bound.
        setEnableByCloseStatus();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        String operateKey = e.getOperateKey();
        if ("bizclose".equals(operateKey) || "bizunclose".equals(operateKey)) {
            setEnableByCloseStatus();
        }
    }

    /**
     * Runs after the business type has already changed. It shows a Yes/No confirmation and stores
     * the old type id, or null, under CACHE_BIZTYPE; the clearing or restoring happens in
     * confirmCallBack. The new value is not read here.
     */
    private void changeBizType(Object oldValue, Object newValue) {
        DynamicObject bizType_old = (DynamicObject) oldValue;
        String msg = ResManager.loadKDString("“业务类型”切换，将清除当前单据供应商及物料明细信息，是否确认切换？", "RequirApplyBillPlugin_6",
                "scm-pssc-formplugin", new Object[0]);
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        ConfirmCallBackListener callBack = new ConfirmCallBackListener(CONFIRM_BIZTYPE, this);
        this.getView().showConfirm(msg, options, ConfirmTypes.Default, callBack);
        this.getView().getPageCache().put(CACHE_BIZTYPE, bizType_old == null ? null : bizType_old.getPkValue().toString());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(CONFIRM_BIZTYPE, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Yes removes every billentry row and creates as many new rows as the entry's
                // default row count.
                this.getModel().deleteEntryData("billentry");
                EntryProp entryProp = (EntryProp) this.getModel().getDataEntityType().findProperty("billentry");
                int defaultRows = entryProp.getDefaultRows();
                this.getModel().batchCreateNewEntryRow("billentry", defaultRows);
            } else {
                // No parses the cached old id back to a Long (null when there was none), writes it
                // inside beginInit/endInit so that restoring it does not prompt again, and
                // refreshes the field explicitly.
                String bizTypeId = this.getView().getPageCache().get(CACHE_BIZTYPE);
                this.getModel().beginInit();
                this.getModel().setValue("biztype", bizTypeId == null ? null : Long.parseLong(bizTypeId));
                this.getModel().endInit();
                this.getView().updateView("biztype");
            }
        } else if (StringUtils.equals(CONFIRM_LINETYPE, messageBoxClosedEvent.getCallBackId())) {
            String customVaule = messageBoxClosedEvent.getCustomVaule();
            // The row index comes from the custom value set in changeLineType; a blank value ends
            // handling.
            if (StringUtils.isBlank(customVaule)) {
                return;
            }
            int rowIndex = Integer.parseInt(customVaule);
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                // Yes empties the row's material and then its dependent fields through
                // clearEntryInfo.
                this.getModel().setValue("materialmasterid", null, rowIndex);
                clearEntryInfo(rowIndex);
            } else {
                // No writes the cached old line type back to the same row as initialization and
                // refreshes only that cell.
                String lineTypeId = this.getView().getPageCache().get(CACHE_LINETYPE);
                this.getModel().beginInit();
                this.getModel().setValue("linetype", lineTypeId == null ? null : Long.parseLong(lineTypeId), rowIndex);
                this.getModel().endInit();
                this.getView().updateView("linetype", rowIndex);
            }
        }
    }

    /**
     * Handles a new material on a row. All dependent fields are cleared first, then name,
     * auxiliary unit, base unit and unit are taken from the material, so unit starts out equal to
     * base unit and every quantity stays at zero. A null material leaves the row cleared. Every
     * write runs in init mode, and the affected cells are refreshed one by one afterwards.
     */
    private void changeMaterial(Object oldValue, Object newValue, int rowIndex) {
        IDataModel model = this.getModel();
        model.beginInit();
        clearEntryInfo(rowIndex);
        if (newValue instanceof DynamicObject) {
            DynamicObject materialMaster = (DynamicObject) newValue;
            model.setValue("materialname", materialMaster.getLocaleString("name") == null ? null :
                    materialMaster.getLocaleString("name").toString(), rowIndex);
            if (materialMaster.getDynamicObject("auxptyunit") != null) {
                model.setValue("auxunit", materialMaster.getDynamicObject("auxptyunit").getPkValue(), rowIndex);
            } else {
                // A material with no auxptyunit clears auxunit.
                model.setValue("auxunit", null, rowIndex);
            }
            DynamicObject baseUnit = materialMaster.getDynamicObject("baseunit");
            if (baseUnit != null) {
                Long baseUnitId = (Long) baseUnit.getPkValue();
                model.setValue("baseunit", baseUnitId, rowIndex);
                model.setValue("unit", baseUnitId, rowIndex);
            }
        }
        model.endInit();
        IFormView view = this.getView();
        view.updateView("materialname", rowIndex);
        view.updateView("materialversion", rowIndex);
        view.updateView("auxpty", rowIndex);
        view.updateView("unit", rowIndex);
        view.updateView("auxunit", rowIndex);
        view.updateView("baseunit", rowIndex);
        view.updateView("qty", rowIndex);
        view.updateView("auxqty", rowIndex);
        view.updateView("baseqty", rowIndex);
    }

    /**
     * 清除分录信息
     *
     * @param rowIndex
     */
    private void clearEntryInfo(int rowIndex) {
        // Resets the row's material-dependent fields: the references to null and the three
        // quantities to zero, not null.
        IDataModel model = this.getModel();
        model.setValue("materialname", null, rowIndex);
        model.setValue("materialversion", null, rowIndex);
        model.setValue("auxpty", null, rowIndex);
        model.setValue("unit", null, rowIndex);
        model.setValue("auxunit", null, rowIndex);
        model.setValue("baseunit", null, rowIndex);
        model.setValue("qty", ZERO, rowIndex);
        model.setValue("auxqty", ZERO, rowIndex);
        model.setValue("baseqty", ZERO, rowIndex);
    }

    /**
     * Derives base and auxiliary quantities when qty changes. A row with neither a material nor a
     * unit changes nothing. With a unit but no material, base and auxiliary units are set to that
     * unit. Otherwise a missing base unit is taken from the material, and baseqty is converted
     * from unit to base unit. auxqty is converted from base to auxiliary unit only when the
     * material's unitconvertdir is UINV_U2ND or UINVANDU2ND.
     */
    private void changeQty(Object newValue, int rowIndex) {
        if (newValue instanceof BigDecimal) {
            IDataModel model = this.getModel();
            BigDecimal qty = (BigDecimal) newValue;
            DynamicObject materialMaster = (DynamicObject) model.getValue("materialmasterid", rowIndex);
            DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
            //选无物料带出基本和辅助
            model.beginInit();
            // endInit must run before this early return, because beginInit has already been
            // called.
            if (materialMaster == null && unit == null) {
                model.endInit();
                return;
            }
            if (materialMaster == null && unit != null) {
                model.setValue("baseunit", unit.getPkValue(), rowIndex);
                model.setValue("auxunit", unit.getPkValue(), rowIndex);
            }
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
            DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
            if (baseUnit == null) {
                if (materialMaster != null) {
                    baseUnit = materialMaster.getDynamicObject("baseunit");
                }
                if (baseUnit != null) {
                    model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                }
            }
            if (baseUnit != null) {
                // 0 stands in the conversion call when the row has no material.
                Long materialMasterId = 0L;
                if (materialMaster != null) {
                    materialMasterId = (Long) materialMaster.getPkValue();
                }
                // For example, with no material and unit U, qty 5 is converted from U to U under
                // material id 0, and the result is stored as baseqty.
                BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, unit, qty, baseUnit);
                model.setValue("baseqty", baseQty, rowIndex);
                // auxqty is derived only with a material, since the conversion direction is read
                // from the material.
                if (auxUnit != null && materialMaster != null) {
                    String unitConvertDir = materialMaster.getString("unitconvertdir");
                    if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                            || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                        BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, baseUnit, baseQty, auxUnit);
                        model.setValue("auxqty", auxQty, rowIndex);
                    }
                }
            }
            model.endInit();
        }
        // This refresh also runs when the new value is not a BigDecimal.
        IFormView view = this.getView();
        view.updateView("baseunit", rowIndex);
        view.updateView("baseqty", rowIndex);
        view.updateView("auxqty", rowIndex);
    }

    /**
     * Reacts to a new unit. qty is rescaled to the unit's precision using the unit's rounding
     * type; with precision 2, 3.14159 becomes 3.14 or 3.15 depending on that mode. Without a
     * material, the new unit becomes both base and auxiliary unit, and qty is copied to baseqty
     * and auxqty. With a material and a nonzero qty, baseqty and auxqty are recomputed the same
     * way as in changeQty. A null unit only refreshes the view.
     */
    private void changeUnit(Object newValue, int rowIndex) {
        if (newValue instanceof DynamicObject) {
            DynamicObject unit = (DynamicObject) newValue;
            IDataModel model = this.getModel();
            DynamicObject materialMaster = (DynamicObject) model.getValue("materialmasterid", rowIndex);
            BigDecimal qty = (BigDecimal) model.getValue("qty", rowIndex);
            int precision = BillQtyAndUnitHelper.getPrecision(unit);
            int precisionaccount = BillQtyAndUnitHelper.getPrecisionType(unit);
            // The second argument of setScale is the rounding-mode int that getPrecisionType
            // returns for the unit.
            qty = qty.setScale(precision, precisionaccount);
            model.beginInit();
            model.setValue("qty", qty, rowIndex);
            if (materialMaster == null && unit != null) {
                model.setValue("baseqty", qty, rowIndex);
                model.setValue("auxqty", qty, rowIndex);
                model.setValue("baseunit", unit.getPkValue(), rowIndex);
                model.setValue("auxunit", unit.getPkValue(), rowIndex);
            }
            model.endInit();
            // The first init block is closed before baseunit and auxunit are read back; a zero qty
            // leaves baseqty and auxqty as they are.
            if (materialMaster != null && qty != null && qty.compareTo(ZERO) != 0) {
                DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
                DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
                model.beginInit();
                if (baseUnit == null) {
                    baseUnit = materialMaster.getDynamicObject("baseunit");
                    if (baseUnit != null) {
                        model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                    }
                }
                if (baseUnit != null) {
                    Long masterId = (Long) materialMaster.getPkValue();
                    BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, unit, qty, baseUnit);
                    model.setValue("baseqty", baseQty, rowIndex);
                    if (auxUnit != null) {
                        String unitConvertDir = materialMaster.getString("unitconvertdir");
                        if (UnitConvertDirEnum.UINV_U2ND.getValue().equals(unitConvertDir)
                                || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                            BigDecimal auxQty = BillQtyAndUnitHelper.getDesQtyConv(masterId, baseUnit, baseQty, auxUnit);
                            model.setValue("auxqty", auxQty, rowIndex);
                        }
                    }
                }
                model.endInit();
            }
        }
        this.getView().updateView("auxunit", rowIndex);
        this.getView().updateView("baseunit", rowIndex);
        this.getView().updateView("baseqty", rowIndex);
        this.getView().updateView("auxqty", rowIndex);
        this.getView().updateView("qty", rowIndex);
    }

    /**
     * Converts backwards from the auxiliary quantity: auxqty to baseqty through the base unit,
     * then baseqty to qty in the row's unit. This happens only when unitconvertdir is U2ND_UINV or
     * UINVANDU2ND. A row without a material, auxiliary unit, base unit or unit is not converted,
     * although a missing base unit may first be filled from the material.
     */
    private void changeAuxQty(Object newValue, int rowIndex) {
        if (newValue instanceof BigDecimal) {
            IDataModel model = this.getModel();
            BigDecimal auxQty = (BigDecimal) newValue;
            DynamicObject materialMaster = (DynamicObject) model.getValue("materialmasterid", rowIndex);
            DynamicObject auxUnit = (DynamicObject) model.getValue("auxunit", rowIndex);
            if (materialMaster == null || auxUnit == null) {
                return;
            }
            DynamicObject baseUnit = (DynamicObject) model.getValue("baseunit", rowIndex);
            DynamicObject unit = (DynamicObject) model.getValue("unit", rowIndex);
            String unitConvertDir = materialMaster.getString("unitconvertdir");
            if (baseUnit == null) {
                baseUnit = materialMaster.getDynamicObject("baseunit");
                if (baseUnit != null) {
                    model.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
                }
            }
            if (baseUnit == null || unit == null) {
                return;
            }
            Long materialMasterId = (Long) materialMaster.getPkValue();
            // The two conversions run in sequence, so qty is computed from the freshly derived
            // baseQty and not from the stored baseqty.
            if (UnitConvertDirEnum.U2ND_UINV.getValue().equals(unitConvertDir)
                    || UnitConvertDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir)) {
                BigDecimal baseQty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, auxUnit, auxQty, baseUnit);
                BigDecimal qty = BillQtyAndUnitHelper.getDesQtyConv(materialMasterId, baseUnit, baseQty, unit);
                model.beginInit();
                model.setValue("baseqty", baseQty, rowIndex);
                model.setValue("qty", qty, rowIndex);
                model.endInit();
                IFormView view = this.getView();
                view.updateView("baseunit", rowIndex);
                view.updateView("baseqty", rowIndex);
                view.updateView("qty", rowIndex);
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent e) {
        Control source = (Control) e.getSource();
        String key = source.getKey();
        if ("materialmasterid".equals(key)) {
            int currentRowIndex = e.getCurrentRowIndex();
            ListSelectedRowCollection listSelectedRowCollection = e.getListSelectedRowCollection();
            DynamicObject lineType = (DynamicObject) this.getModel().getValue("linetype", currentRowIndex);
            Long lineTypeID = lineType == null ? null : (Long) lineType.getPkValue();
            if (listSelectedRowCollection.size() > 1) {
                for (int i = 1; i < listSelectedRowCollection.size(); i++) {
                    this.getPageCache().put("stopChange", "true");
                    this.getModel().setValue("linetype", lineTypeID, (i + currentRowIndex));
                    this.getPageCache().put("stopChange", "false");
                }
            }
        }
    }

    /**
     * 根据关闭状态设置按钮的可用
     */
    private void setEnableByCloseStatus() {
        // A closed bill gets bizclose disabled and bizunclose enabled; any other status, null
        // included, gets the reverse.
        IDataModel model = this.getView().getModel();
        String closeStatus = (String) model.getValue("closestatus");
        if (BizCloseStatusEnum.CLOSE.getValue().equals(closeStatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_bizclose"});
            this.getView().setEnable(Boolean.TRUE, new String[]{"bar_bizunclose"});
        } else {
            this.getView().setEnable(Boolean.TRUE, new String[]{"bar_bizclose"});
            this.getView().setEnable(Boolean.FALSE, new String[]{"bar_bizunclose"});
        }
    }

    /**
     * 修改业务员部门自动带出
     *
     * @param newValue
     */
    private void changeBizuser(Object newValue) {
        // Recomputes dept from the new business user: that user's main organization id, or null
        // when the user was removed or is not a base-data object. The dept write happens after
        // endInit, outside init mode.
        Long deptID = null;
        this.getModel().beginInit();
        if (newValue instanceof DynamicObject) {
            DynamicObject bizuser = (DynamicObject) newValue;
            Long userID = (Long) bizuser.getPkValue();
            if (userID != null) {
                deptID = UserServiceHelper.getUserMainOrgId(userID);
            }
        }
        this.getModel().endInit();
        this.getView().updateView("bizuser");
        this.getModel().setValue("dept", deptID);
    }
}
