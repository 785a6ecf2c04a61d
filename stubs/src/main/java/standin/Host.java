// Stand-in host's driver: opens forms, bills and lists with the plug-ins their metadata names, and acts as the user.
package standin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public final class Host {
    private Host() {
    }

    /** Empties the store; each run or test starts from its own rows. */
    public static void reset() {
        Store.clear();
    }

    /** The user signs in; the request context carries the user from then on. */
    public static void login(long userId, String userName) {
        RequestContext.get().setCurrUserId(userId);
        RequestContext.get().setUserName(userName);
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

    /** Opens a form as the host does when a view shows it: a bill parameter with a key loads the bill. */
    public static FormView open(FormShowParameter parameter) {
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        DynamicObject data = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, parameter.getFormId());
        FormView view = new FormView(parameter, data);
        start(view, Metadata.get(parameter.getFormId()).plugins);
        EventObject e = new EventObject(view);
        for (AbstractFormPlugin plugin : view.plugins()) {
            if (data == null) {
                plugin.afterCreateNewData(e);
            } else {
                plugin.afterLoadData(e);
            }
        }
        bind(view);
        return view;
    }

    /** Opens an entity's list with the list plug-ins its metadata names, or with the given ones instead. */
    public static ListView openList(String entityId, String... plugins) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(entityId);
        ListView view = new ListView(parameter);
        start(view, plugins.length > 0 ? Arrays.asList(plugins) : Metadata.get(entityId).listPlugins);
        bind(view);
        return view;
    }

    private static void start(FormView view, List<String> plugins) {
        for (String name : plugins) {
            try {
                view.addPlugin((AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("plug-in " + name, ex);
            }
        }
        EventObject e = new EventObject(view);
        view.plugins().forEach(plugin -> plugin.registerListener(e));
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

    /** The user clicks a control; for a field of an entry, in the given row. */
    public static void click(FormView view, String key, int row) {
        String entry = view.getModel().getDataEntity().getDynamicObjectType().entryOf(key);
        if (entry != null) {
            view.getModel().setEntryCurrentRowIndex(entry, row);
        }
        ((Control) view.getControl(key)).click();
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
