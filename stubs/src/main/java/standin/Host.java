// Stand-in host's driver: opens forms, bills and lists with the plug-ins their metadata names, and acts as the user.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.BeforeImportEntryEventArgs;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.tree.TreeNode;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs.RowItem;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.form.plugin.importentry.resolving.ImportEntryData;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public final class Host {
    private Host() {
    }

    /** Empties the store; each run or test starts from its own rows. */
    public static void reset() {
        Store.clear();
    }

    /** The user signs in to an org; the request context carries them from then on. */
    public static void login(long userId, String userName, long orgId) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setUserName(userName);
        RequestContext.get().setOrgId(orgId);
    }

    /** The parent view shows a form with the given custom params, as a plug-in or an operation of the parent does. */
    public static FormView openFrom(FormView parent, String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        parent.showForm(parameter);
        return child(parent);
    }

    /** Opens a form with new data and the given custom params. */
    public static FormView open(String formId, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParams(customParams);
        return open(parameter);
    }

    /** Opens a stored bill by its primary key. */
    public static FormView openBill(String formId, Object pk) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pk);
        return open(parameter);
    }

    /**
     * Opens a form as the host does when a view shows it: a bill parameter with a key loads the bill (in the status it
     * asks, EDIT by default) and adds its custom plug-ins; a list parameter opens the bill's list.
     */
    public static FormView open(FormShowParameter parameter) {
        if (parameter instanceof ListShowParameter) {
            return openList((ListShowParameter) parameter, Metadata.get(((ListShowParameter) parameter).getBillFormId())
                    .listPlugins);
        }
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk != null && parameter.getStatus() == null) {
            // A stored bill opens in the status its parameter asks, else for editing.
            parameter.setStatus(((BillShowParameter) parameter).getBillStatus() == BillOperationStatus.VIEW
                    ? OperationStatus.VIEW : OperationStatus.EDIT);
        }
        return open(parameter, pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, parameter.getFormId()));
    }

    /** Opens a form over the given data (a loaded bill, or a bill built but not saved), or new data when null. */
    public static FormView open(FormShowParameter parameter, DynamicObject data) {
        if (parameter.getStatus() == null) {
            parameter.setStatus(OperationStatus.ADDNEW);
        }
        FormView view = new FormView(parameter, data);
        List<String> plugins = new ArrayList<>(Metadata.get(parameter.getFormId()).plugins);
        if (parameter instanceof BillShowParameter) {
            plugins.addAll(((BillShowParameter) parameter).getCustPlugins());
        }
        if (start(view, plugins)) {
            fill(view, data == null);
        }
        return view;
    }

    /**
     * The plug-ins' events once a form's data is created (afterCreateNewData) or loaded (afterLoadData, also when a
     * refresh reloads it), then its binding.
     */
    public static void fill(FormView view, boolean created) {
        EventObject e = new EventObject(view);
        // Values a plug-in sets while the new data is created fire no change events.
        view.getModel().beginInit();
        for (AbstractFormPlugin plugin : view.plugins()) {
            if (created) {
                plugin.afterCreateNewData(e);
            } else {
                plugin.afterLoadData(e);
            }
        }
        view.getModel().endInit();
        bind(view);
    }

    /** Opens an entity's list with the list plug-ins its metadata names, or with the given ones instead. */
    public static ListView openList(String entityId, String... plugins) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityId);
        return openList(parameter, plugins.length > 0 ? Arrays.asList(plugins) : Metadata.get(entityId).listPlugins);
    }

    /** A parent view (a tracker, say) shows an entity's list with a filter, opened with the given list plug-ins. */
    public static ListView openListFrom(FormView parent, String entityId, QFilter filter, String... plugins) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_list");
        parameter.setBillFormId(entityId);
        parameter.getListFilterParameter().getQFilters().add(filter);
        parameter.setParentPageId(parent.getPageId());
        parameter.setParentFormId(parent.getFormId());
        parent.shownForms.add(parameter);
        return openList(parameter, Arrays.asList(plugins));
    }

    private static ListView openList(ListShowParameter parameter, List<String> plugins) {
        ListView view = new ListView(parameter);
        if (start(view, plugins)) {
            EventObject e = new EventObject(view);
            view.plugins().stream().filter(p -> p instanceof AbstractTreeListPlugin)
                    .forEach(p -> ((AbstractTreeListPlugin) p).initializeTree(e));
            bind(view);
            view.load();
        }
        return view;
    }

    /**
     * Adds the plug-ins, lets each refuse the form (preOpenForm: the view is then closed with the message shown and
     * the form to show instead), initializes them and registers their listeners. False when the form was refused.
     */
    private static boolean start(FormView view, List<String> plugins) {
        for (String name : plugins) {
            try {
                view.addPlugin((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("plug-in " + name, ex);
            }
        }
        PreOpenFormEventArgs open = new PreOpenFormEventArgs(view.getFormShowParameter());
        for (AbstractFormPlugin plugin : view.plugins()) {
            plugin.preOpenForm(open);
            if (open.isCancel()) {
                view.showErrorNotification(open.getCancelMessage());
                if (open.getCancelFormShowParameter() != null) {
                    view.shownForms.add(open.getCancelFormShowParameter());
                }
                view.closed = true;
                return false;
            }
        }
        EventObject e = new EventObject(view);
        view.plugins().forEach(AbstractFormPlugin::initialize);
        view.plugins().forEach(plugin -> plugin.registerListener(e));
        return true;
    }

    private static void bind(FormView view) {
        EventObject e = new EventObject(view);
        view.plugins().forEach(plugin -> plugin.beforeBindData(e));
        view.plugins().forEach(plugin -> plugin.afterBindData(e));
    }

    /** The user selects rows of a list by their bills' primary keys. */
    public static void selectRows(ListView list, Object... pks) {
        list.getSelectedRows().clear();
        for (Object pk : pks) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(pk);
            list.getSelectedRows().add(row);
        }
    }

    /** The user adds a row to an entry; returns its index. */
    public static int addRow(FormView view, String entryKey) {
        return view.getModel().createNewEntryRow(entryKey);
    }

    /** The user selects rows of an entry grid. */
    public static void selectEntryRows(FormView view, String entryKey, int... rows) {
        EntryGrid grid = view.getControl(entryKey);
        grid.selectRows(rows, rows.length == 0 ? -1 : rows[0]);
    }

    /** The user selects, in a bill list on a form, the shown rows of these entries. */
    public static void selectListEntries(FormView view, String listKey, Object... entryPks) {
        selectListRows(view, listKey, ListSelectedRow::getEntryPrimaryKeyValue, entryPks);
    }

    /** The user selects, in a bill list on a form that shows bills, the rows of these bills. */
    public static void selectListBills(FormView view, String listKey, Object... pks) {
        selectListRows(view, listKey, ListSelectedRow::getPrimaryKeyValue, pks);
    }

    private static void selectListRows(FormView view, String listKey, Function<ListSelectedRow, Object> keyOf,
            Object... pks) {
        BillList list = view.getControl(listKey);
        list.clearSelection();
        for (ListSelectedRow row : list.shownRows()) {
            if (Arrays.stream(pks).anyMatch(pk -> String.valueOf(pk).equals(String.valueOf(keyOf.apply(row))))) {
                list.getSelectedRows().add(row);
            }
        }
    }

    /** The user clicks a control; for a field of an entry, in the given row. */
    public static void click(FormView view, String key, int row) {
        String entry = view.getModel().getDataEntity().getDynamicObjectType().entryOf(key);
        if (entry != null) {
            view.getModel().setEntryCurrentRowIndex(entry, row);
        }
        ((Control) view.getControl(key)).click();
    }

    /** The user deletes entry rows: beforeDeleteRow, the rows go, afterDeleteRow. */
    public static void deleteRows(FormView view, String entryKey, int... rows) {
        EntryProp entry = new EntryProp(entryKey);
        view.plugins().forEach(plugin -> plugin.beforeDeleteRow(new BeforeDeleteRowEventArgs(entry, rows)));
        int[] sorted = rows.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            view.getModel().getEntryEntity(entryKey).remove(sorted[i]);
        }
        view.plugins().forEach(plugin -> plugin.afterDeleteRow(new AfterDeleteRowEventArgs(entry, rows)));
    }

    /** The user sets a field's value (in an entry, on the given row). */
    public static void setValue(FormView view, String key, Object value, int row) {
        view.getModel().setValue(key, value, row);
    }

    /** The user fills an entry field's value from one row into the others; the plug-ins' predicate picks the rows. */
    public static void batchFill(FormView view, String key, int fromRow) {
        String entry = view.getModel().getDataEntity().getDynamicObjectType().entryOf(key);
        view.getModel().setEntryCurrentRowIndex(entry, fromRow);
        Object value = view.getModel().getValue(key, fromRow);
        BeforeBatchFillEntryArgs args = new BeforeBatchFillEntryArgs();
        view.plugins().forEach(plugin -> plugin.beforeBatchFillEntry(args));
        for (int row = 0; row < view.getModel().getEntryEntity(entry).size(); row++) {
            if (row != fromRow && args.getPredicate().test(new RowItem(new DynamicProperty(key), row, value))) {
                view.getModel().setValue(key, value, row);
            }
        }
    }

    /**
     * The user opens a basedata field's pick list (in an entry, on the given row): the ids of the rows it offers, or
     * null when a plug-in cancelled it. The list is recorded among the view's shown forms; an orgRelation param left
     * on it limits the list to the related orgs.
     */
    public static List<Object> f7(FormView view, String key, int row) {
        DynamicObjectType type = view.getModel().getDataEntity().getDynamicObjectType();
        String entry = type.entryOf(key);
        if (entry != null) {
            view.getModel().setEntryCurrentRowIndex(entry, row);
        }
        String entity = (entry == null ? type : type.entries().get(entry)).refEntity(key);
        ListShowParameter list = new ListShowParameter();
        list.setFormId(entity);
        Map<String, Object> params = Metadata.get(view.getEntityId()).f7.getOrDefault(key, new JSONObject());
        params.forEach((name, value) -> list.setCustomParam(name, new HashMap<>((Map<?, ?>) value)));
        Map<String, Object> relation = list.getCustomParam("orgRelation");
        if (relation != null) {
            relation.put("orgpkid", RequestContext.get().getOrgId());
        }
        view.shownForms.add(list);
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(view.getControl(key), new DynamicProperty(key), row, list,
                "click");
        ((BasedataEdit) view.getControl(key)).fireBeforeF7Select(e);
        if (e.isCancel()) {
            return null;
        }
        List<QFilter> filters = new ArrayList<>(list.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        relation = list.getCustomParam("orgRelation");
        if (relation != null) {
            OrgRelationParam param = new OrgRelationParam();
            param.setOrgId((Long) relation.get("orgpkid"));
            param.setFromViewType((String) relation.get("fromtype"));
            param.setToViewType((String) relation.get("totype"));
            filters.add(new QFilter("id", "in", OrgUnitServiceHelper.getOrgRelation(param).get("orgId")));
        }
        return QueryServiceHelper.queryPrimaryKeys(entity, filters.toArray(new QFilter[0]), "id", -1);
    }

    /** The user clicks a hyperlink in an entry grid's field, on the given row. */
    public static void hyperlink(FormView view, String entryKey, String field, int row) {
        view.getModel().setEntryCurrentRowIndex(entryKey, row);
        ((EntryGrid) view.getControl(entryKey)).fireHyperLinkClick(new HyperLinkClickEvent(view.getControl(entryKey),
                field, row));
    }

    /** The user clicks the hyperlink on a field of a bill's row in a bill list on a form. */
    public static void listHyperlink(FormView view, String listKey, String field, Object pk) {
        ((BillList) view.getControl(listKey)).clickHyperLink(pk, field);
    }

    /** The user clicks a list row's hyperlink on a field; entryPk names the entry row for an entry field. */
    public static void listHyperlink(ListView list, String field, Object pk, Object entryPk) {
        ListSelectedRow row = new ListSelectedRow();
        row.setPrimaryKeyValue(pk);
        row.setEntryPrimaryKeyValue(entryPk);
        ((BillList) list.getControl("billlistap")).setCurrentSelectedRowInfo(row);
        HyperLinkClickArgs args = new HyperLinkClickArgs(new HyperLinkClickEvent(list.getControl("billlistap"), field,
                0));
        list.plugins().stream().filter(AbstractListPlugin.class::isInstance)
                .forEach(plugin -> ((AbstractListPlugin) plugin).billListHyperLinkClick(args));
    }

    /** The user picks a tab of a tab control. */
    public static void selectTab(FormView view, String tabKey, String tab) {
        ((Tab) view.getControl(tabKey)).fireTabSelected(tab);
    }

    /** The user filters the list (its filter panel) and the list loads again. */
    public static void filterList(ListView list, QFilter... filters) {
        list.userFilters.clear();
        list.userFilters.addAll(Arrays.asList(filters));
        list.load();
    }

    /**
     * The user clicks a toolbar item: beforeItemClick may cancel it; the list's "tblnew" then shows a new bill, its
     * parameter first passed through beforeShowBill.
     */
    public static void clickItem(FormView view, String itemKey) {
        BeforeItemClickEvent e = new BeforeItemClickEvent(view, itemKey);
        view.plugins().forEach(plugin -> plugin.beforeItemClick(e));
        if (e.isCancel() || !(view instanceof ListView) || !"tblnew".equals(itemKey)) {
            return;
        }
        BillShowParameter bill = new BillShowParameter();
        bill.setFormId(((ListView) view).getBillFormId());
        BeforeShowBillFormEvent show = new BeforeShowBillFormEvent(bill);
        view.plugins().stream().filter(p -> p instanceof AbstractTreeListPlugin)
                .forEach(p -> ((AbstractTreeListPlugin) p).beforeShowBill(show));
        view.showForm(bill);
    }

    /** The user clicks a node of the list's tree. */
    public static void clickNode(ListView list, String nodeId) {
        TreeNode node = list.getTreeModel().getRoot().getTreeNode(nodeId, 20);
        list.getTreeView().treeNodeClick(node == null ? "" : node.getParentid(), nodeId);
    }

    /** The user expands a node of the list's tree: the children the plug-ins give. */
    public static List<TreeNode> expandNode(ListView list, String nodeId) {
        RefreshNodeEvent e = new RefreshNodeEvent(nodeId);
        list.plugins().stream().filter(p -> p instanceof AbstractTreeListPlugin)
                .forEach(p -> ((AbstractTreeListPlugin) p).refreshNode(e));
        return e.getChildNodes();
    }

    /**
     * The user imports rows into a form's bills: beforeImportData on a new view of the form for each row, then the
     * row's values (basedata given as {"number": …}) saved as a new bill.
     */
    public static void importBills(String formId, List<Map<String, Object>> rows) {
        for (Map<String, Object> row : rows) {
            FormView view = open(formId, new HashMap<>());
            view.plugins().forEach(plugin -> plugin.beforeImportData(new BeforeImportDataEventArgs(row)));
            DynamicObject bill = view.getModel().getDataEntity();
            row.forEach((key, value) -> bill.set(key, value instanceof Map
                    ? QueryServiceHelper.queryOne(bill.getDynamicObjectType().refEntity(key), "id",
                            new QFilter("number", "=", ((Map<?, ?>) value).get("number")).toArray()).get("id")
                    : value));
            SaveServiceHelper.save(new DynamicObject[] {bill});
        }
    }

    /**
     * The user imports rows into an entry of the open form (each with its "rowNum", basedata as {"number": …}):
     * beforeImportEntry may drop rows and log why; the rest are added. Returns the entry's import log.
     */
    public static ImportLogger importEntries(FormView view, String entryKey, List<JSONObject> rows) {
        ImportLogger logger = new ImportLogger();
        List<ImportEntryData> data = new ArrayList<>();
        rows.forEach(row -> data.add(new ImportEntryData(row)));
        Map<String, List<ImportEntryData>> source = new HashMap<>();
        source.put(entryKey, data);
        Map<String, List<Object>> logs = new HashMap<>();
        logs.put(entryKey, new ArrayList<>(Collections.singletonList(logger)));
        BeforeImportEntryEventArgs e = new BeforeImportEntryEventArgs(source, logs);
        view.plugins().forEach(plugin -> plugin.beforeImportEntry(e));
        DynamicObjectType entryType = view.getModel().getDataEntity().getDynamicObjectType().entries().get(entryKey);
        for (ImportEntryData entry : data) {
            int row = view.getModel().createNewEntryRow(entryKey);
            entry.getData().forEach((key, value) -> {
                if (entryType.fields().containsKey(key)) {
                    view.getModel().setValue(key, value instanceof Map ? QueryServiceHelper.queryOne(
                            entryType.refEntity(key), "id", new QFilter("number", "=", ((Map<?, ?>) value).get("number"))
                                    .toArray()).get("id") : value, row);
                }
            });
        }
        return logger;
    }

    /** The user answers the view's latest message box. */
    public static void answer(FormView view, MessageBoxResult result) {
        view.answer(result);
    }

    /**
     * The user picks rows in a basedata pick list opened on an entry row: the first goes into that row, the others
     * into the rows after it (added when missing); then afterF7Select.
     */
    public static void pickF7(FormView view, String key, int row, Object... ids) {
        String entry = view.getModel().getDataEntity().getDynamicObjectType().entryOf(key);
        ListSelectedRowCollection picked = new ListSelectedRowCollection();
        for (int i = 0; i < ids.length; i++) {
            while (entry != null && view.getModel().getEntryRowCount(entry) <= row + i) {
                view.getModel().createNewEntryRow(entry);
            }
            view.getModel().setValue(key, ids[i], row + i);
            ListSelectedRow selected = new ListSelectedRow();
            selected.setPrimaryKeyValue(ids[i]);
            picked.add(selected);
        }
        BasedataEdit edit = view.getControl(key);
        edit.fireAfterF7Select(new AfterF7SelectEvent(edit, row, picked));
    }

    /** The user opens a basedata pick list in the list's filter panel: the ids of the rows it offers. */
    public static List<Object> filterPanelF7(ListView list, String fieldName, String entity) {
        BeforeFilterF7SelectEvent e = new BeforeFilterF7SelectEvent(fieldName);
        list.plugins().stream().filter(AbstractListPlugin.class::isInstance)
                .forEach(plugin -> ((AbstractListPlugin) plugin).filterContainerBeforeF7Select(e));
        return QueryServiceHelper.queryPrimaryKeys(entity, e.getQfilters().toArray(new QFilter[0]), "id", -1);
    }

    /** The user runs an operation (a button or menu item bound to it). */
    public static void operate(FormView view, String operateKey) {
        view.invokeOperation(operateKey);
    }

    /** The client sends a custom event. */
    public static void customEvent(FormView view, String key, String eventArgs) {
        CustomEventArgs args = new CustomEventArgs(view, key, eventArgs);
        new ArrayList<>(view.plugins()).forEach(plugin -> plugin.customEvent(args));
    }

    /** The last form the view showed, as it is open now. */
    public static FormView child(FormView view) {
        return FormView.page(view.shownForms.get(view.shownForms.size() - 1).getPageId());
    }
}
