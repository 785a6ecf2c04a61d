// Stand-in for the host's bill list control: the list view's selected rows and the row the user last clicked.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.mvc.list.ListView;

public class BillList extends Control {
    private ListSelectedRow currentSelectedRowInfo;

    public BillList(String key, IListView view) {
        super(key, view);
    }

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) getView()).getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow row) {
        currentSelectedRowInfo = row;
    }

    public String getEntityId() {
        return ((IListView) getView()).getBillFormId();
    }

    public void clearSelection() {
        getSelectedRows().clear();
    }

    /** Loads the list's rows again, its plug-ins' filters applied anew. */
    public void refreshData() {
        ((ListView) getView()).load();
    }
}
