/*
 * Backs a purchase requirement query form: the user picks a purchase organization and other
 * conditions, a bill list shows matching open requirement-application entries, and selected rows
 * can be summarized. Field selection is guarded so dependent fields (requirement org, department,
 * material, project) need their parent field first, and changing a parent clears its dependents.
 * The "summary" operation checks conversion rules and a default summary scheme, then checks each
 * entry's material for purchase info usable by the chosen organization. If some materials lack it,
 * the selection is parked in the page cache and a Yes/No confirm decides whether to go on. The
 * modal summary result form opens either way, and its close callback re-queries the list and opens
 * any returned summary bills.
 */
package kd.scmc.pm.formplugin.reqapply;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.Toolbar;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertMetaServiceHelper;
import kd.bos.servicehelper.org.model.OrgViewTypeEnum;
import kd.scm.pssc.business.helper.OrgHelper;
import kd.scm.pssc.business.helper.ReqSumSchemeHelper;
import kd.scm.pssc.business.pojo.SummarySchemaDTO;
import kd.scm.pssc.common.utils.DateUtil;

import org.apache.commons.collections4.MultiValuedMap;
import org.apache.commons.collections4.multimap.ArrayListValuedHashMap;

/**
 * description: 采购需求查询插件
 */
public class RequireApplyQueryPlugin extends AbstractFormPlugin implements BeforeF7SelectListener
        , BeforeBindDataListener, HyperLinkClickListener {

    /**
     * Logger used only to record the data returned when the summary result form closes.
     */
    private static final Log log = LogFactory.getLog(RequireApplyQueryPlugin.class);

    /**
     * Runs before data binding; turning off row merging makes each list row show its own values,
     * so header and entry rows are not visually combined.
     */
    @Override
    public void initialize() {
        super.initialize();

        BillList billList = this.getControl("billlistap");
        if (billList != null) {
            // 关闭自动合并单元格
            billList.getListUserOption().setMergeRow(false);
        }
    }

    /**
     * Hooks this plugin into five base data fields for F7 checks, into the toolbar for item
     * clicks, and into the bill list so every bind re-applies the query filter and hyperlink
     * clicks open the bill.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        BasedataEdit org = this.getControl("org");
        if (org != null) {
            org.addBeforeF7SelectListener(this);
        }
        BasedataEdit requireorg = this.getControl("requireorg");
        if (requireorg != null) {
            requireorg.addBeforeF7SelectListener(this);
        }
        BasedataEdit querydept = this.getControl("querydept");
        if (querydept != null) {
            querydept.addBeforeF7SelectListener(this);
        }
        BasedataEdit querymaterial = this.getControl("querymaterial");
        if (querymaterial != null) {
            querymaterial.addBeforeF7SelectListener(this);
        }
        BasedataEdit projectitem = this.getControl("projectitem");
        if (projectitem != null) {
            projectitem.addBeforeF7SelectListener(this);
        }
        Toolbar entryToolbar = this.getView().getControl("toolbarap");
        if (entryToolbar != null) {
            entryToolbar.addItemClickListener(this);
        }

        BillList billList = this.getControl("billlistap");
        if (billList != null) {
            billList.addBeforeBindDataListener(this);
            billList.addHyperClickListener(this);
        }
    }

    /**
     * Guards F7 lookups: the org field gets a permission filter, fields that depend on the
     * purchase org are cancelled while org is empty, and querydept is cancelled while requireorg
     * is empty. The event's show parameter is cast to ListShowParameter for every field, not only
     * org.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        String fieldKey = event.getProperty().getName();
        String formId = this.getView().getEntityId();
        ListShowParameter showParameter = (ListShowParameter) event.getFormShowParameter();
        if ("org".equals(fieldKey)) {

            // 采购组织添加默认过滤条件
            QFilter filterOrg = OrgHelper.getHasPermissionOrgFilter(formId,
                    OrgViewTypeEnum.IS_PURCHASE.getViewType(), this.getView());

            // With no permission filter returned, the org lookup opens without an extra filter.
            if (filterOrg != null) {

                showParameter.getListFilterParameter().setFilter(filterOrg);
            }
        }

        // Read for every field, including org itself; when the user opens the org lookup with no
        // org yet chosen, none of the cancel branches match and the lookup proceeds.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org == null) {
            // 未选择采购组织时，不允许选择需求组织、物料、项目
            if ("requireorg".equals(fieldKey)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "请选择采购组织。",
                                "RequireApplyQueryPlugin_0", "scm-pssc-formplugin")
                );
                event.setCancel(true);
                return;
            } else if ("querymaterial".equals(fieldKey)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "请选择采购组织。",
                                "RequireApplyQueryPlugin_0", "scm-pssc-formplugin")
                );
                event.setCancel(true);
                return;
            } else if ("projectitem".equals(fieldKey)) {
                this.getView().showTipNotification(
                        ResManager.loadKDString(
                                "请选择采购组织。",
                                "RequireApplyQueryPlugin_0", "scm-pssc-formplugin")
                );
                event.setCancel(true);
                return;
            }
        }

        // 未选择需求组织时，不允许选择部门
        DynamicObject requireorg = (DynamicObject) this.getModel().getValue("requireorg");
        if (requireorg == null && "querydept".equals(fieldKey)) {
            this.getView().showTipNotification(
                    ResManager.loadKDString(
                            "请选择需求组织。",
                            "RequireApplyQueryPlugin_1", "scm-pssc-formplugin")
            );
            event.setCancel(true);
            return;
        }
    }

    /**
     * Seeds a fresh form: the apply date range runs from midnight one month before today to
     * midnight today, the list starts empty, and the default purchase org is filled in or an error
     * is shown when none is permitted.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        IDataModel model = this.getModel();
        LocalDateTime applyDateStart = LocalDateTime.of(
                LocalDate.now().minusMonths(1), LocalTime.MIN);
        LocalDateTime applyDateEnd = LocalDateTime.of(LocalDate.now(), LocalTime.MIN);
        model.setValue("applydate_startdate", applyDateStart);
        model.setValue("applydate_enddate", applyDateEnd);

        // 获取默认的采购组织
        Long defaultOrg = OrgHelper.getDefaultOrg(this.getView().getEntityId(),
                "02", this.getView());
        BillList billList = this.getControl("billlistap");
        FilterParameter filterParameter = new FilterParameter();
        // No bill has id 0, so this filter keeps the list empty until the user queries.
        QFilter qFilter = new QFilter("id", "=", 0L);
        filterParameter.setFilter(qFilter);
        // 默认加载无结果值
        billList.setFilterParameter(filterParameter);
        billList.clearSelection();

        // Setting org here goes from null to a value, so propertyChanged returns early and does
        // not clear the dependent fields.
        if (defaultOrg != null) {

            model.setValue("org", defaultOrg);
        } else {

            this.getView().showErrorNotification(
                    ResManager.loadKDString(
                            "没有有权限的采购组织",
                            "RequireApplyQueryPlugin_2", "scm-pssc-formplugin")
            );
        }
    }

    /**
     * Keeps dependent fields consistent: clearing or changing org empties requireorg,
     * querymaterial, projectitem and querydept; clearing or changing requireorg empties querydept.
     * Only the first change-set entry is read.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);

        IDataModel model = this.getModel();
        String propName = e.getProperty().getName();
        Object oldValue = e.getChangeSet()[0].getOldValue();
        Object newValue = e.getChangeSet()[0].getNewValue();
        // A change from empty to a value, such as the first pick or the default org set on new
        // data, leaves the dependents alone.
        if (oldValue == null) {
            return;
        }
        if (newValue == null) {
            if ("org".equals(propName)) {
                model.setValue("requireorg", null);
                model.setValue("querymaterial", null);
                model.setValue("projectitem", null);
                model.setValue("querydept", null);
            }
            if ("requireorg".equals(propName)) {
                model.setValue("querydept", null);
            }
        } else {
            // The equals check skips clearing when the same value is set again.
            if ("org".equals(propName) && !oldValue.equals(newValue)) {
                model.setValue("requireorg", null);
                model.setValue("querymaterial", null);
                model.setValue("projectitem", null);
                model.setValue("querydept", null);
            }
            if ("requireorg".equals(propName) && !oldValue.equals(newValue)) {
                model.setValue("querydept", null);
            }
        }
    }


    /**
     * Handles the toolbar operations after they run; "queryneeds" rebuilds the list filter from
     * the form, "summary" starts the summarization flow, and other keys are ignored.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs event) {
        super.afterDoOperation(event);
        String operatekey = event.getOperateKey();

        IFormView view = this.getView();
        BillList billList = this.getControl("billlistap");
        switch (operatekey) {

            // Refresh reloads with the new filter, and clearing the selection drops rows picked
            // under the old conditions.
            case "queryneeds":// 查询需求申请单

                // 查询条件
                QFilter qFilter = initQueryParam();

                FilterParameter filterParameter = new FilterParameter();
                filterParameter.setFilter(qFilter);
                billList.setFilterParameter(filterParameter);
                billList.refresh();
                billList.clearSelection();
                break;

            case "summary": // 汇总

                // 获取选中行信息
                ListSelectedRowCollection selectedRow = billList.getSelectedRows();
                // Summary needs at least one selected row and a purchase org; the org check also
                // protects the later reads of org in the material check and the form opening.
                if (selectedRow.size() <= 0) {
                    view.showTipNotification(
                            ResManager.loadKDString(
                                    "请选择需要进行汇总的数据行",
                                    "RequireApplyQueryPlugin_3", "scm-pssc-formplugin")
                    );
                    return;
                }
                if (this.getModel().getValue("org") == null) {
                    view.showTipNotification(
                            ResManager.loadKDString(
                                    "请选择采购组织。",
                                    "RequireApplyQueryPlugin_0", "scm-pssc-formplugin")
                    );
                    return;
                }
                // Two prerequisites decide the branch: an enabled, visible conversion rule from
                // requirement bill to purchase apply bill, and a default summary scheme id that is
                // neither null nor 0. Missing either one ends with a tip naming what must be
                // maintained.
                boolean existBotpRule = this.isExistBotpRule();
                Long defaultRequireSumScheme = ReqSumSchemeHelper.getDefaultRequireSumScheme();

                if (existBotpRule) {
                    if (!(defaultRequireSumScheme == null || defaultRequireSumScheme == 0L)) {

                        // 汇总前校验选中行物料的物料采购信息
                        SummarySchemaDTO initMaterialExist = initMaterialBaseUnitAndPurUnit(selectedRow);
                        // listDTO holds entries whose material lacks usable purchase info;
                        // allMapExist maps each bill id to its open entry ids.
                        List<SummarySchemaDTO> listDTO = initMaterialExist.getListDTO();
                        MultiValuedMap<Object, Object> allMapExist = initMaterialExist.getAllMapExist();

                        // 以allMapExist为单据为准（勾选的是主表头，是以子表分组，并生成新的汇总需求单）
                        Object[] entryprimarykey = selectedRow.getEntryPrimaryKeyValues();
                        // When the first selected row is a header row its entry id is null, and
                        // every open entry id from allMapExist is used instead.
                        if (entryprimarykey[0] == null) {

                            entryprimarykey = allMapExist.values().toArray();
                        }

                        // A non-empty listDTO means some entries would be left out, so the user
                        // must confirm before summarizing the rest.
                        if (listDTO != null && !listDTO.isEmpty()) {

                            String warnMsg = initMaterialExist.getWarnMsg();

                            // Collects the entry ids whose material lacks purchase info, used
                            // below to exclude those entries.
                            List<Long> noexist = new ArrayList<>(listDTO.size());
                            for (SummarySchemaDTO summarySchemaDTO : listDTO) {

                                Long entrypkv = summarySchemaDTO.getMasteridseqid();
                                noexist.add(entrypkv);
                            }

                            // Builds bill id to kept entry ids. Example: allMapExist
                            // {10:[101,102], 20:[201]}, missing [102], rows "bill 10 header" and
                            // "bill 20 entry 201" give {10:[101], 20:[201]}.
                            MultiValuedMap<Object, Object> map = new ArrayListValuedHashMap<>(selectedRow.size());
                            List<Long> listNoExist = new ArrayList<>(entryprimarykey.length);
                            for (ListSelectedRow listSelectedRow : selectedRow) {
                                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                                Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
                                // A header row expands to all open entries of its bill; an entry
                                // row keeps just that entry.
                                if (entryPrimaryKeyValue == null) {

                                    Set<Object> entryIds = allMapExist.get(primaryKeyValue).stream().collect(Collectors.toSet());

                                    for (Object entryId : entryIds) {

                                        if (!noexist.contains(entryId)) {

                                            map.put(primaryKeyValue, entryId);
                                        }
                                    }
                                } else if (!noexist.contains(entryPrimaryKeyValue)) {
                                    map.put(primaryKeyValue, entryPrimaryKeyValue);
                                }
                            }

                            // Keeps the entry ids without missing materials; with the example
                            // above and a header row first, [101,102,201] becomes [101,201]. Each
                            // id must be a Long for the cast.
                            for (Object object : entryprimarykey) {

                                if (!noexist.contains(object)) {

                                    listNoExist.add((Long) object);
                                }
                            }

                            // Both values go into the page cache as strings because the confirm
                            // dialog returns in a later request; confirmCallBack reads them back
                            // under the same keys.
                            Map<Object, Collection<Object>> asMap = map.asMap();
                            String mapNoExistStr = SerializationUtils.toJsonString(asMap);

                            // 将需要的数据放入缓存中
                            IPageCache pageCache = this.getPageCache();
                            // The list is stored through toString, whose bracketed comma form is
                            // then parsed as JSON in confirmCallBack.
                            pageCache.put("listNoExist", listNoExist.toString());
                            pageCache.put("mapNoExist", mapNoExistStr);

                            // 弹窗提示1，是否继续汇总
                            this.openConfirmDialog(warnMsg);
                        } else {

                            // 以map为汇总单据号为依据，适用于不同主表分录的时候，这时候需要以主表单据分组显示到汇总单中
                            MultiValuedMap<Object, Object> map = new ArrayListValuedHashMap<>(selectedRow.size());
                            // 勾选的是头行时用allMapExist取分录，适用于勾选的子行/头行都能照顾到
                            Object[] entryprimaryall = selectedRow.getEntryPrimaryKeyValues();
                            // Same first-element rule as above: a header row first means all open
                            // entries from allMapExist.
                            if (entryprimaryall[0] == null) {

                                entryprimaryall = allMapExist.values().toArray();
                            }

                            List<Long> listAllExist = new ArrayList<>(entryprimaryall.length);
                            for (ListSelectedRow listSelectedRow : selectedRow) {
                                Object primaryKeyValue = listSelectedRow.getPrimaryKeyValue();
                                Object entryPrimaryKeyValue = listSelectedRow.getEntryPrimaryKeyValue();
                                if (entryPrimaryKeyValue == null) {
                                    Set<Object> entryIds = allMapExist.get(primaryKeyValue).stream().collect(Collectors.toSet());

                                    for (Object entryId : entryIds) {
                                        map.put(primaryKeyValue, entryId);
                                    }
                                } else {
                                    map.put(primaryKeyValue, entryPrimaryKeyValue);
                                }
                            }

                            for (Object object : entryprimarykey) {

                                listAllExist.add((Long) object);
                            }

                            // 弹窗提示2，汇总
                            this.openCreateSummary(map, listAllExist);
                        }
                    } else {
                        // The rule exists but no usable default summary scheme was found.
                        this.getView().showTipNotification(
                                ResManager.loadKDString(
                                        "请维护需求汇总方案。",
                                        "RequireApplyQueryPlugin_6", "scm-pssc-formplugin")
                        );
                    }
                } else {
                    // No enabled, visible conversion rule; the tip text depends on whether the
                    // summary scheme is also missing.
                    if (!(defaultRequireSumScheme == null || defaultRequireSumScheme == 0L)) {
                        this.getView().showTipNotification(
                                ResManager.loadKDString(
                                        "请维护需求申请单生成采购申请单的转换规则。",
                                        "RequireApplyQueryPlugin_5", "scm-pssc-formplugin")
                        );
                    } else {
                        this.getView().showTipNotification(
                                ResManager.loadKDString(
                                        "请维护需求汇总方案、转换规则。",
                                        "RequireApplyQueryPlugin_4", "scm-pssc-formplugin")
                        );
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * description: 汇总前校验选中分录的物料是否有当前采购组织可用的物料采购信息
     *
     * @param selectedRow 选中行
     * @return: kd.scm.pssc.business.pojo.SummarySchemaDTO
     */
    private SummarySchemaDTO initMaterialBaseUnitAndPurUnit(ListSelectedRowCollection selectedRow) {

        // Header-only rows carry a null entry id, which is dropped; with no entry id left, every
        // open entry of the selected bills is taken. Each primary key is cast to Long, so the list
        // keys must be Long values.
        Set<Long> idset = new HashSet<>(selectedRow.size());
        Set<Long> entryIdSet = new HashSet<>(selectedRow.size());
        for (ListSelectedRow row : selectedRow) {
            Object primaryKeyValue = row.getPrimaryKeyValue();
            Object entryPrimaryKeyValue = row.getEntryPrimaryKeyValue();

            idset.add((Long) primaryKeyValue);

            entryIdSet.add((Long) entryPrimaryKeyValue);
        }
        entryIdSet.remove(null);

        // 得到满足需求申请单的数据
        QFilter entryqFilter = new QFilter("id", "in", idset);
        // Limits the rows to open entries (row close and terminate status "A") whose base quantity
        // is still above the applied base quantity; with no entry ids selected, only the bill ids
        // restrict the query.
        entryqFilter.and(entryIdSet.isEmpty() ? QFilter.of("1=1") : new QFilter("billentry.id", "in", entryIdSet))
                .and(new QFilter("billentry.rowclosestatus", "in", "A"))
                .and(new QFilter("billentry.rowterminatestatus", "in", "A"))
                .and(new QFilter("billentry.baseqty", ">", "billentry.applybaseqty", true));
        // One result row per matching entry, carrying its bill id, entry id and material master id
        // and number.
        DynamicObjectCollection rows = QueryServiceHelper.query("pm_requirapplybill",
                "id," +
                        "billentry.id," +
                        "billentry.materialmasterid," +
                        "billentry.materialmasterid.number", entryqFilter.toArray());
        // masteridset starts with every material seen; materials with purchase info are removed
        // below, so what remains are the missing ones.
        Set<Long> masteridset = new HashSet<>(rows.size());
        List<SummarySchemaDTO> listDTO = new ArrayList<>(rows.size());
        MultiValuedMap<Object, Object> map = new ArrayListValuedHashMap<>(rows.size());
        // Each entry gets a DTO and a bill-to-entry pair; a material on several entries appears in
        // several DTOs.
        for (DynamicObject row : rows) {

            Long masteridseq = row.getLong("billentry.id");
            Long masterid = row.getLong("billentry.materialmasterid");
            String masternumber = row.getString("billentry.materialmasterid.number");
            masteridset.add(masterid);
            listDTO.add(SummarySchemaDTO.initMasteridExistDTO(masteridseq, masterid, masternumber));
            map.put(row.get("id"), masteridseq);
        }

        // 得到满足物料采购信息的数据
        QFilter masteridqFilter = new QFilter("masterid.id", "in", masteridset);
        // Assumes org is set; the summary branch checks it before calling here, and a null org
        // would fail on getPkValue.
        DynamicObject currentOrg = (DynamicObject) this.getModel().getValue("org");
        Long orgId = (Long) currentOrg.getPkValue();
        // Restricts purchase info to records the platform's base data control makes usable by this
        // org.
        QFilter baseDataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialpurchaseinfo", orgId);

        QFilter endqFilter = masteridqFilter.and(baseDataFilter);

        DynamicObjectCollection query = QueryServiceHelper.query("bd_materialpurchaseinfo",
                "masterid.id," +
                        "masterid.number", endqFilter.toArray());
        // Any purchase info row found for a material removes that material from the missing set.
        for (DynamicObject dynamic : query) {

            long masterid = dynamic.getLong("masterid.id");
            masteridset.remove(masterid);
        }

        // listDTO只保留不满足物料采购信息的物料数据
        StringBuilder warnMsg = new StringBuilder();
        // Prunes listDTO to entries whose material stayed missing and adds one warning line per
        // such entry. Example: entries 101 (M1), 102 (M2), 103 (M2) with purchase info only for M1
        // leave 102 and 103, and M2's number is listed twice.
        Iterator<SummarySchemaDTO> entry = listDTO.iterator();
        while (entry.hasNext()) {

            SummarySchemaDTO dto = entry.next();
            Long masterid = dto.getMasterid();

            if (masteridset.contains(masterid)) {

                String masternumber = dto.getMasternumber();
                warnMsg.append(ResManager.loadKDString("物料：", "RequireApplyQueryPlugin_7",
                        "scm-pssc-formplugin")).append("【").append(masternumber).append("】").append('\n');
            } else {

                entry.remove();
            }
        }

        // Returns the warning text, the pruned DTO list and the bill-to-entry map of all open
        // selected entries, including those with missing materials.
        return SummarySchemaDTO.initMasteridExist(warnMsg.toString(), listDTO, map);
    }

    /**
     * description: 汇总前提示
     */
    protected void openConfirmDialog(String errorMsg) {
        // Puts the org name into the question text and passes the collected material lines as the
        // dialog's detail text.
        IDataModel model = this.getModel();
        DynamicObject currentOrg = (DynamicObject) model.getValue("org");
        String orgName = currentOrg.getString("name");

        String msg = String.format(ResManager.loadKDString("当前选择的需求申请单中以下物料没有创建【物料采购信息】，或者【物料采购信息】未分配给目标组织【%s】使用，是否继续汇总？",
                "RequireApplyQueryPlugin_8", "scm-pssc-formplugin"), orgName);

        // 显示确认弹框
        final MessageBoxOptions options = MessageBoxOptions.YesNo;
        final ConfirmTypes confirmTypes = ConfirmTypes.Default;
        // The callback id "createsummary" is what confirmCallBack matches to resume the flow.
        final ConfirmCallBackListener callBack = new ConfirmCallBackListener("createsummary", this);
        this.getView().showConfirm(msg, errorMsg, options, confirmTypes, callBack);
    }

    /**
     * Resumes summary after the confirm dialog; on Yes it restores the list and map cached by
     * afterDoOperation and opens the summary form, while No leaves nothing open.
     */
    @Override
    public void confirmCallBack(final MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);

        if (StringUtils.equals("createsummary", messageBoxClosedEvent.getCallBackId())) {

            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {

                IPageCache pageCache = this.getPageCache();
                String listNoExistStr = pageCache.get("listNoExist");
                List<Long> listNoExist = SerializationUtils.fromJsonString(listNoExistStr, List.class);

                String mapNoExistStr = pageCache.get("mapNoExist");
                // The map comes back from JSON as a plain Map, so its key and element types follow
                // the JSON deserializer, not the declared generic types.
                Map<Long, List<Long>> mapNoExist = SerializationUtils.fromJsonString(mapNoExistStr, Map.class);

                this.openCreateSummary(mapNoExist, listNoExist);
            }
        }
    }


    /**
     * description: 确认继续汇总后打开汇总结果界面
     */
    private void openCreateSummary(Map<Long, List<Long>> mapNoExist, List<Long> entryprimarykey) {

        // 采购组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        // Opens the summary result form modally with the org id, the bill-to-entries map under
        // "selectline" and the entry id list under "selectentryline"; null arguments are simply
        // not passed.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pm_needsummaryresult");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("org", org.getPkValue());
        if (mapNoExist != null) {

            fsp.setCustomParam("selectline", mapNoExist);
        }
        if (entryprimarykey != null) {

            fsp.setCustomParam("selectentryline", entryprimarykey);
        }
        // The "creation" action id routes the close event to the refresh logic in closedCallBack.
        fsp.setCloseCallBack(new CloseCallBack(this, "creation"));
        this.getView().showForm(fsp);
    }

    /**
     * description: 行选中之后的跳转界面
     */
    private void openCreateSummary(MultiValuedMap<Object, Object> mapKey, List<Long> entryprimarykey) {

        // 采购组织
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");

        // Same form and parameters as the other overload, but the multi-valued map is converted
        // with asMap before it is passed on.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("pm_needsummaryresult");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCustomParam("org", org.getPkValue());
        if (mapKey != null) {

            fsp.setCustomParam("selectline", mapKey.asMap());
        }
        if (entryprimarykey != null) {

            fsp.setCustomParam("selectentryline", entryprimarykey);
        }
        fsp.setCloseCallBack(new CloseCallBack(this, "creation"));
        this.getView().showForm(fsp);
    }

    /**
     * description: 关闭回调事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // After the summary form closes, the list is re-queried so summarized entries with no
        // remaining quantity drop out, and the selection is cleared.
        super.closedCallBack(closedCallBackEvent);

        // 汇总界面关闭后，重新获取数据
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("creation")) {

            BillList billList = this.getControl("billlistap");
            FilterParameter filterParameter = new FilterParameter();
            filterParameter.setFilter(this.initQueryParam());
            billList.setFilterParameter(filterParameter);
            billList.refresh();
            billList.clearSelection();

            // 采购申请单Id
            Object returnData = closedCallBackEvent.getReturnData();
            log.info("采购申请单ID-->" + returnData);
            // Only a List return opens the new summary bills, in a new main tab filtered to the
            // returned ids; any other return, including null, just refreshes.
            if (returnData instanceof List) {
                ListShowParameter lsp = new ListShowParameter();
                lsp.setBillFormId("pm_summaryapplybill");
                lsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                QFilter qFilter = new QFilter("id", "in", returnData);
                ListFilterParameter lfp = new ListFilterParameter();
                lfp.setFilter(qFilter);
                lsp.setListFilterParameter(lfp);
                this.getView().showForm(lsp);
            }
        }
    }

    /**
     * description: 根据页面上的查询条件，构造列表数据过滤条件
     *
     * @return: kd.bos.orm.query.QFilter
     */
    private QFilter initQueryParam() {
        // Builds the list filter from the current form fields plus fixed conditions that keep only
        // audited, open entries with quantity left and a material filled in.
        IDataModel model = this.getModel();

        // 查询条件
        DynamicObject org = (DynamicObject) model.getValue("org");
        QFilter qFilter = null;
        // With no org or no bill type, an "in null" condition is added instead of omitting the
        // condition.
        if (org != null) {
            qFilter = new QFilter("bizorg", "in", org.getPkValue());
        } else {
            qFilter = new QFilter("bizorg", "in", null);
        }

        DynamicObject billtype = (DynamicObject) model.getValue("billtype");
        if (billtype != null) {
            qFilter.and(new QFilter("billtype", "in", billtype.getPkValue()));
        } else {
            qFilter.and(new QFilter("billtype", "in", null));
        }

        // 申请日期（开始-结束）
        Date startdate = (Date) model.getValue("applydate_startdate");
        if (startdate != null) {
            qFilter.and(new QFilter("biztime", ">=", startdate));
        }
        Date enddate = (Date) model.getValue("applydate_enddate");
        if (enddate != null) {
            // The end date goes through DateUtil.getEndOfDay before it is used as the inclusive
            // upper bound on biztime.
            Date endOfDay = DateUtil.getEndOfDay(enddate);
            qFilter.and(new QFilter("biztime", "<=", endOfDay));
        }

        // Multi-select fields add a condition only when at least one value is chosen.
        List<Object> querymaterialIds = getMulBaseDataIds("querymaterial");
        if (querymaterialIds != null && !querymaterialIds.isEmpty()) {
            qFilter.and(new QFilter("billentry.materialmasterid", "in", querymaterialIds));
        }

        DynamicObject bizuser = (DynamicObject) model.getValue("querybizuser");
        if (bizuser != null) {
            qFilter.and(new QFilter("bizuser", "in", bizuser.getPkValue()));
        }

        List<Object> projectItemIds = getMulBaseDataIds("projectitem");
        if (projectItemIds != null && !projectItemIds.isEmpty()) {
            qFilter.and(new QFilter("billentry.project", "in", projectItemIds));
        }

        DynamicObject dept = (DynamicObject) model.getValue("querydept");
        if (dept != null) {
            qFilter.and(new QFilter("dept", "in", dept.getPkValue()));
        }

        DynamicObject requireorg = (DynamicObject) model.getValue("requireorg");
        if (requireorg != null) {
            qFilter.and(new QFilter("org", "in", requireorg.getPkValue()));
        }

        // 过滤条件：单据状态、关闭状态、分录行关闭/终止状态、未申请完的基本数量
        qFilter.and(new QFilter("billstatus", "in", "C"));
        qFilter.and(new QFilter("closestatus", "in", "A"));
        qFilter.and(new QFilter("billentry.rowclosestatus", "in", "A"));
        qFilter.and(new QFilter("billentry.rowterminatestatus", "in", "A"));
        qFilter.and(new QFilter("billentry.baseqty", ">", "billentry.applybaseqty", true));
        // 排除审核选项为2的分录
        qFilter.and(new QFilter("billentry.auditoption", "!=", "2"));
        // 寻源进行过滤
        String classType = (String) model.getValue("classtype");
        if (StringUtils.isNotBlank(classType)) {
            // 选择了寻源类型时才按其过滤
            qFilter.and(new QFilter("billentry.classtype", "=", classType));
        }

        // 只查询已填写物料的分录
        qFilter.and(new QFilter("billentry.materialmasterid.id", ">", 0L));

        // Conditions are chained with and on the first filter, so this single object carries all
        // of them.
        return qFilter;
    }

    /**
     * Each bind rebuilds the filter from the current form fields, so the list always reflects the
     * query conditions on screen.
     */
    @Override
    public void beforeBindData(BeforeBindDataEvent event) {
        final BillList billList = (BillList) event.getSource();

        QFilter qFilter = initQueryParam();

        FilterParameter filterParameter = new FilterParameter();
        filterParameter.setFilter(qFilter);
        billList.setFilterParameter(filterParameter);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Uses the focused row's bill id, converted through its string form to Long, and ignores
        // clicks with no focused row.
        BillList billList = (BillList) evt.getSource();
        Object focusRowPkId = billList.getFocusRowPkId();
        if (focusRowPkId != null) {

            Long billid = Long.valueOf(focusRowPkId.toString());
            this.showOneBillInfo("pm_requirapplybill", billid);
        }
    }

    /**
     * description: 在新页签中查看单据
     * @param entityid 单据实体id
     * @param billId  单据id
     */
    private void showOneBillInfo(String entityid, Long billId) {
        // Opens the bill in edit status in a new main tab.
        BillShowParameter fsp = new BillShowParameter();
        fsp.setFormId(entityid);
        fsp.setStatus(OperationStatus.EDIT);
        fsp.setPkId(billId);
        fsp.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(fsp);
    }

    /**
     * description: 是否存在转换规则
     *
     * @return: boolean true-存在 false-不存在
     */
    private boolean isExistBotpRule() {
        // True when at least one rule from the requirement bill to the purchase apply bill is both
        // enabled and visible; no rules or a null list give false.
        List<ConvertRuleElement> ruleElements = ConvertMetaServiceHelper.loadRules("pm_requirapplybill", "pm_purapplybill");
        if (ruleElements == null || ruleElements.isEmpty()) {
            return false;
        }

        int size = ruleElements.size();
        for (int i = 0; i < size; i++) {
            ConvertRuleElement ruleElement = ruleElements.get(i);
            if (ruleElement.isEnabled() && ruleElement.isVisibled()) {
                return true;
            }
        }

        return false;
    }

    /**
     * description: 获取多选基础字段数据Id
     *
     * @param fieldKey 多选字段
     * @return: java.util.List<java.lang.Object>
     */
    private List<Object> getMulBaseDataIds(String fieldKey) {
        // Each row of a multi-select base data field holds the selected record under
        // "fbasedataid"; the primary keys are gathered in order. An empty or unset field yields an
        // empty list, never null.
        DynamicObjectCollection baseDataCol = (DynamicObjectCollection) this.getModel().getValue(fieldKey);
        List<Object> baseDataIds = new ArrayList<>(16);
        if (baseDataCol != null && baseDataCol.size() > 0) {
            for (int i = 0; i < baseDataCol.size(); i++) {
                DynamicObject baseData = baseDataCol.get(i);
                baseDataIds.add(((DynamicObject) baseData.get("fbasedataid")).getPkValue());
            }
        }
        return baseDataIds;
    }
}
