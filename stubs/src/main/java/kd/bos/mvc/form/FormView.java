// Stand-in for the host's form view: model, page cache, controls, plug-ins, and a record of what it was asked to do.
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.container.Tab;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Label;
import kd.bos.list.BillList;
import kd.bos.form.control.Toolbar;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.botp.Push;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import standin.Host;
import standin.Metadata;
import standin.Store;

public class FormView implements IFormView, IClientViewProxy {
    private static final Map<String, FormView> PAGES = new HashMap<>();
    private static int pageCount;

    private final FormShowParameter parameter;
    private final IDataModel model;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final IPageCache pageCache = new IPageCache() {
        @Override
        public String get(String key) {
            return cache.get(key);
        }

        @Override
        public void put(String key, String value) {
            cache.put(key, value);
        }

        @Override
        public void remove(String key) {
            cache.remove(key);
        }
    };

    /**
     * What the view was asked: notifications and messages ("tip: text", "error: …", "success: …", "message: …"), client actions by name, forms
     * shown, message boxes waiting for an answer, visibility, enabled state, mandatory fields and control metadata set by key, operations invoked, data returned, close.
     */
    public final List<String> notices = new ArrayList<>();
    public final Map<String, List<Object>> actions = new LinkedHashMap<>();
    public final List<FormShowParameter> shownForms = new ArrayList<>();
    public final Map<String, Boolean> visible = new HashMap<>();
    public final Map<String, Boolean> mandatory = new HashMap<>();
    /** Enabled state by key, or by "key#row" for a field of an entry row. */
    public final Map<String, Boolean> enabled = new HashMap<>();
    /** Message boxes shown and not answered yet: {message, listener, custom value, detail}. */
    public final List<Object[]> confirms = new ArrayList<>();
    public final List<String> operations = new ArrayList<>();
    /** The last operation run, with the variables the plug-ins put on its option. */
    public FormOperate lastOperate;
    public final Map<String, Map<String, Object>> controlMetadata = new HashMap<>();
    public Object returnedData;
    public boolean closed;

    /** A view over the given data, or over a new data entity of the form when data is null. */
    public FormView(FormShowParameter parameter, DynamicObject data) {
        this.parameter = parameter;
        DynamicObject entity = data;
        if (entity == null) {
            entity = new DynamicObject(Metadata.type(parameter.getFormId()));
            Metadata.get(parameter.getFormId()).defaults.forEach(entity::set);
            String mainOrg = Metadata.get(parameter.getFormId()).mainOrg;
            if (mainOrg != null && kd.bos.context.RequestContext.get().getOrgId() != null) {
                entity.set(mainOrg + "_id", kd.bos.context.RequestContext.get().getOrgId());
            }
            for (Map.Entry<String, Integer> rows : Metadata.type(parameter.getFormId()).defaultRows().entrySet()) {
                for (int i = 0; i < rows.getValue(); i++) {
                    DynamicObject row = entity.getDynamicObjectCollection(rows.getKey()).addNew();
                    row.getDynamicObjectType().defaults().forEach(row::set);
                }
            }
        }
        this.model = new AbstractFormDataModel(entity) {
            @Override
            protected void changed(PropertyChangedArgs args) {
                new ArrayList<>(plugins).forEach(plugin -> plugin.propertyChanged(args));
            }

            @Override
            protected void added(AfterAddRowEventArgs args) {
                new ArrayList<>(plugins).forEach(plugin -> plugin.afterAddRow(args));
            }
        };
        synchronized (PAGES) {
            parameter.setPageId("page" + ++pageCount);
            PAGES.put(parameter.getPageId(), this);
        }
    }

    /** The open view of a page id, or null. */
    public static FormView page(String pageId) {
        synchronized (PAGES) {
            return PAGES.get(pageId);
        }
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    public void addPlugin(AbstractFormPlugin plugin) {
        plugin.setView(this);
        plugins.add(plugin);
    }

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    public String getFormId() {
        return parameter.getFormId();
    }

    @Override
    public IFormView getView(String pageId) {
        return page(pageId);
    }

    @Override
    public IFormView getParentView() {
        return page(parameter.getParentPageId());
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        Control control = controls.get(key);
        if (control == null) {
            control = createControl(key);
            if (control != null) {
                controls.put(key, control);
            }
        }
        return (T) control;
    }

    /** The metadata whose controls the view has: a form's own; a list's are its bill's. */
    protected Metadata controlsMetadata() {
        return Metadata.get(getEntityId());
    }

    /** A control named in the metadata's controls, or made from the field's place: an entry gives its grid. */
    private Control createControl(String key) {
        DynamicObjectType type = model.getDataEntity().getDynamicObjectType();
        String kind = controlsMetadata().controls.get(key);
        String entry = type.entryOf(key);
        DynamicObjectType holder = entry == null ? type : type.entries().get(entry);
        if (kind == null && type.entries().containsKey(key)) {
            kind = "entrygrid";
        } else if (kind == null && holder.refEntity(key) != null) {
            kind = holder.isMulti(key) ? "mulbasedata" : "basedata";
        } else if (kind == null && (type.fields().containsKey(key) || type.entryOf(key) != null)) {
            kind = "text";
        }
        if (kind == null) {
            return null;
        }
        switch (kind.split(":")[0]) {
            case "entrygrid":
                return new EntryGrid(key, this);
            case "basedata":
                return new BasedataEdit(key, this);
            case "mulbasedata":
                return new MulBasedataEdit(key, this);
            case "combo":
                return new ComboEdit(key, this);
            case "tab":
                return new Tab(key, this);
            case "attachment":
                return new AttachmentPanel(key, this);
            case "label":
                return new Label(key, this);
            case "piechart":
                return new PieChart(key, this);
            case "customchart":
                return new CustomChart(key, this);
            case "daterange":
                return new DateRangeEdit(key, this);
            case "button":
                return new Control(key, this);
            case "toolbar":
                return new Toolbar(key, this);
            case "billlist":
                return new BillList(key, this, kind.split(":")[1]);
            default:
                return new TextEdit(key, this);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        return type.isInstance(this) ? (T) this : null;
    }

    @Override
    public void addAction(String name, Object param) {
        actions.computeIfAbsent(name, k -> new ArrayList<>()).add(param);
    }

    private static Object sent(Object value) {
        if (value instanceof Map) {
            Map<String, Object> map = new java.util.LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> map.put(String.valueOf(key), sent(item)));
            return map;
        }
        if (value instanceof java.util.Collection) {
            List<Object> list = new ArrayList<>();
            ((java.util.Collection<?>) value).forEach(item -> list.add(sent(item)));
            return list;
        }
        return value;
    }

    /** Shows the form; one shown in a container needs the container on this form. */
    @Override
    public void showForm(FormShowParameter child) {
        String container = child.getOpenStyle().getTargetKey();
        if (container != null && !controlsMetadata().controls.containsKey(container)) {
            throw new IllegalStateException("no container " + container + " on " + getEntityId());
        }
        child.setParentPageId(getPageId());
        child.setParentFormId(getFormId());
        // The host sends custom params to the new page as JSON: collections arrive as lists, map keys as text.
        child.getCustomParams().replaceAll((key, value) -> sent(value));
        shownForms.add(child);
        Host.open(child);
    }

    @Override
    public void showTipNotification(String message) {
        notices.add("tip: " + message);
    }

    @Override
    public void showTipNotification(String message, int milliseconds) {
        showTipNotification(message);
    }

    @Override
    public void showErrorNotification(String message) {
        notices.add("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        notices.add("success: " + message);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "#" + row, enable);
        }
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, null, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener) {
        showConfirm(message, detail, options, types, listener, null, null);
    }

    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> buttonNames, String customValue) {
        confirms.add(new Object[] {message, listener, customValue, detail});
    }

    /** The user answers the latest message box: the plug-in named by its listener gets the answer. */
    public void answer(MessageBoxResult result) {
        Object[] confirm = confirms.remove(confirms.size() - 1);
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[1];
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result, (String) confirm[2]);
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            if (plugin.getClass().getName().equals(listener.getClassName())) {
                plugin.confirmCallBack(e);
            }
        }
    }

    /** Sends another view's pending changes to the client; the stand-in has no client to send to. */
    @Override
    public void sendFormAction(IFormView view) {
    }

    /** Shows the changed data on the client; the stand-in has no client to send to. */
    @Override
    public void updateView() {
    }

    /** Shows a control's changed data on the client; the stand-in has no client to send to. */
    @Override
    public void updateView(String key) {
    }

    /** Shows a loading mask on the client; the stand-in has no client to show it on. */
    @Override
    public void showLoading(kd.bos.dataentity.entity.LocaleString text) {
    }

    /** Hides the loading mask. */
    @Override
    public void hideLoading() {
    }

    /** Shows a field's changed value in a row on the client; the stand-in has no client to send to. */
    @Override
    public void updateView(String key, int row) {
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
        controlMetadata.computeIfAbsent(key, k -> new HashMap<>()).putAll(metadata);
    }

    @Override
    public void showMessage(String message) {
        notices.add("message: " + message);
    }

    @Override
    public void returnDataToParent(Object data) {
        returnedData = data;
    }

    /**
     * The operation as the host runs it, by the type the form declares for the key (an undeclared key fails):
     * beforeDoOperation on each plug-in, which may cancel it; the operation on the view's bills
     * (OperationServiceHelper), a refresh reloading the view; afterDoOperation with its result; a close closes the
     * view. A business exception a plug-in throws is shown as an error.
     */
    @Override
    public void invokeOperation(String operateKey) {
        operations.add(operateKey);
        try {
            String type = OperationServiceHelper.typeOf(operationEntity(), operateKey);
            FormOperate operate = "push".equals(type) ? new Push(operateKey, this) : new FormOperate(operateKey, this);
            lastOperate = operate;
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selectedRows());
            for (AbstractFormPlugin plugin : plugins) {
                plugin.beforeDoOperation(before);
            }
            if (before.isCancel()) {
                return;
            }
            OperationResult result = OperationServiceHelper.executeOperate(operateKey, operationEntity(),
                    operationBills(), operate.getOption());
            if ("refresh".equals(type)) {
                reload();
            }
            AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operateKey, result);
            for (AbstractFormPlugin plugin : plugins) {
                plugin.afterDoOperation(after);
            }
            if ("close".equals(type)) {
                close();
            }
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    /** Reloads the view's bill from the store, when it is stored, and runs the plug-ins' load and bind events again. */
    protected void reload() {
        DynamicObject data = model.getDataEntity();
        DynamicObject stored = Store.row(data.getDynamicObjectType().getName(), data.getPkValue());
        if (stored != null) {
            data.values().clear();
            data.values().putAll(Store.copy(stored).values());
            Host.fill(this, false);
        }
    }

    /** The rows an operation on the view has selected: none on a form. */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    /** The entity an operation on the view runs on. */
    protected String operationEntity() {
        return getEntityId();
    }

    /** The bills an operation on the view runs on: a form's own data entity. */
    protected DynamicObject[] operationBills() {
        return new DynamicObject[] {model.getDataEntity()};
    }

    /** Closes the view; the parent's plug-in named by the close callback gets the returned data. */
    @Override
    public void close() {
        closed = true;
        FormView parent = (FormView) getParentView();
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent == null || callBack == null) {
            return;
        }
        ClosedCallBackEvent event = new ClosedCallBackEvent(parent, callBack.getActionId(), returnedData);
        for (AbstractFormPlugin plugin : parent.plugins) {
            if (plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(event);
            }
        }
    }
}
