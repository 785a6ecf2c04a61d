// Stand-in for the host's bill list control: on a list view its rows and selection; on a form, its own entity, filter and selection.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListSelectedRow currentSelectedRowInfo;
    private final String entityId;
    private final ListSelectedRowCollection ownSelection = new ListSelectedRowCollection();
    private QFilter filter;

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
