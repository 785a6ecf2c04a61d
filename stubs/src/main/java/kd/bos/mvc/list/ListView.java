// Stand-in for the host's list view: a form view over a bill's list, with its list control and the rows the user selected.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class ListView extends FormView implements IListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final BillList billList = new BillList("billlistap", this);

    public ListView(ListShowParameter parameter) {
        super(parameter, null);
    }

    @Override
    public String getBillFormId() {
        return ((ListShowParameter) getFormShowParameter()).getBillFormId();
    }

    @Override
    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return "billlistap".equals(key) ? (T) billList : super.getControl(key);
    }

    /** The bills the list shows: those its filters let through, each once. */
    public List<Object> shownPrimaryKeys() {
        QFilter[] filters = ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters()
                .toArray(new QFilter[0]);
        return new ArrayList<>(new LinkedHashSet<>(QueryServiceHelper.queryPrimaryKeys(getBillFormId(), filters, null, -1)));
    }
}
