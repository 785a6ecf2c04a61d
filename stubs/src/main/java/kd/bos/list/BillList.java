// Stand-in for the host's bill list control: on a list view its rows and selection; on a form, its own entity, filter, selection and binding listeners.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.form.events.BeforeBindDataEvent;
import kd.bos.form.events.BeforeBindDataListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import standin.Metadata;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListSelectedRow currentSelectedRowInfo;
    private Object focusRowPkId;
    private final String entityId;
    private final ListSelectedRowCollection ownSelection = new ListSelectedRowCollection();
    private QFilter filter;
    private final ListUserOption listUserOption = new ListUserOption();
    private final List<BeforeBindDataListener> beforeBindDataListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperLinkClickListeners = new ArrayList<>();

    public BillList(String key, IFormView view, String entityId) {
        super(key, view);
        this.entityId = entityId;
    }

    public ListSelectedRowCollection getSelectedRows() {
        return getView() instanceof IListView ? ((IListView) getView()).getSelectedRows() : ownSelection;
    }

    /** The list on a form shows the rows of its entity this filter lets through. */
    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filter = filterParameter.getFilter();
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void addBeforeBindDataListener(BeforeBindDataListener listener) {
        beforeBindDataListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkClickListeners.add(listener);
    }

    /** Binds the list on a form again with its filter; its rows are read when shown. */
    public void refresh() {
    }

    /** The list binds a page of rows (the user pages it): its binding listeners may set its filter first. */
    public void bindPage() {
        beforeBindDataListeners.forEach(listener -> listener.beforeBindData(new BeforeBindDataEvent(this)));
    }

    /** The user clicks a hyperlink on the row of this bill. */
    public void clickHyperLink(Object pk, String field) {
        focusRowPkId = pk;
        currentSelectedRowInfo = new ListSelectedRow();
        currentSelectedRowInfo.setPrimaryKeyValue(pk);
        hyperLinkClickListeners.forEach(listener -> listener.hyperLinkClick(new HyperLinkClickEvent(this, field, 0)));
    }

    public Object getFocusRowPkId() {
        return focusRowPkId;
    }

    /**
     * The rows the list on a form shows: one per entry row when its filter reads an entry (unmerged, as entry rows),
     * else one per bill.
     */
    public List<ListSelectedRow> shownRows() {
        String entry = Metadata.type(entityId).entries().keySet().stream()
                .filter(e -> filter != null && filter.properties().stream().anyMatch(p -> p.startsWith(e + ".")))
                .findFirst().orElse(null);
        List<ListSelectedRow> rows = new ArrayList<>();
        for (DynamicObject found : QueryServiceHelper.query(entityId, entry == null ? "id" : "id," + entry + ".id entryid",
                filter == null ? null : filter.toArray(), "id")) {
            ListSelectedRow row = new ListSelectedRow();
            row.setPrimaryKeyValue(found.get("id"));
            row.setEntryPrimaryKeyValue(entry == null ? null : found.get("entryid"));
            rows.add(row);
        }
        return rows;
    }

    /** The rows the list on a form shows. */
    public List<Object> shownPrimaryKeys() {
        return QueryServiceHelper.queryPrimaryKeys(entityId, filter == null ? null : filter.toArray(), "id", -1);
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        currentSelectedRowInfo = row;
    }

    public String getEntityId() {
        return getView() instanceof IListView ? ((IListView) getView()).getBillFormId() : entityId;
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    /** Loads the list's rows again, its plug-ins' filters applied anew. */
    public void refreshData() {
        ((ListView) getView()).load();
    }
}
