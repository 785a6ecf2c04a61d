// Stand-in for the host's list view: a form view over a bill's list, with its list control and the rows the user selected.
package kd.bos.mvc.list;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.control.TreeView;
import kd.bos.list.BillList;
import kd.bos.list.ITreeListView;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Metadata;

public class ListView extends FormView implements IListView, ITreeListView {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final BillList billList = new BillList("billlistap", this, null);
    private final TreeListModel treeModel = new TreeListModel();
    private final TreeView treeView = new TreeView("treeview", this);
    private final List<QFilter> treeFilters = new ArrayList<>();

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
    public ITreeListView getTreeListView() {
        return this;
    }

    @Override
    public TreeListModel getTreeModel() {
        return treeModel;
    }

    @Override
    public TreeView getTreeView() {
        return treeView;
    }

    /** A tree node was clicked: it becomes current, the tree plug-ins give its filters, the list loads again. */
    public void nodeClicked(String nodeId) {
        treeModel.setCurrentNodeId(nodeId);
        BuildTreeListFilterEvent e = new BuildTreeListFilterEvent(nodeId);
        plugins().stream().filter(p -> p instanceof AbstractTreeListPlugin)
                .forEach(p -> ((AbstractTreeListPlugin) p).buildTreeListFilter(e));
        treeFilters.clear();
        treeFilters.addAll(e.getFilters());
        load();
    }

    @Override
    protected ListSelectedRowCollection selectedRows() {
        return selectedRows;
    }

    /** An operation on a list runs on the listed entity: the bill's own, or the one a list form of its bills names. */
    @Override
    protected String operationEntity() {
        String lists = Metadata.get(getBillFormId()).lists;
        return lists != null ? lists : getBillFormId();
    }

    /** An operation on a list runs on the bills of the selected rows. */
    @Override
    protected DynamicObject[] operationBills() {
        return BusinessDataServiceHelper.load(selectedRows.getPrimaryKeyValues(), Metadata.type(operationEntity()));
    }

    /** A refreshed list loads its rows again. */
    @Override
    protected void reload() {
        load();
    }

    @Override
    protected Metadata controlsMetadata() {
        return Metadata.get(getBillFormId());
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getControl(String key) {
        return "billlistap".equals(key) ? (T) billList : "treeview".equals(key) ? (T) treeView : super.getControl(key);
    }

    /** The user's own filters on the list (its filter panel). */
    public final List<QFilter> userFilters = new ArrayList<>();
    private List<Object> shown = new ArrayList<>();

    /**
     * Loads the rows as the host does: the list's and the user's filters, then each plug-in's setFilter; a list form of
     * another entity's bills reads that entity's rows.
     */
    public void load() {
        List<QFilter> filters = new ArrayList<>(
                ((ListShowParameter) getFormShowParameter()).getListFilterParameter().getQFilters());
        filters.addAll(userFilters);
        filters.addAll(treeFilters);
        SetFilterEvent e = new SetFilterEvent(filters);
        plugins().stream().filter(AbstractListPlugin.class::isInstance)
                .forEach(plugin -> ((AbstractListPlugin) plugin).setFilter(e));
        List<QFilter> all = new ArrayList<>(e.getQFilters());
        all.addAll(e.getCustomQFilters());
        shown = new ArrayList<>(new LinkedHashSet<>(QueryServiceHelper.queryPrimaryKeys(
                operationEntity(), all.toArray(new QFilter[0]), e.getOrderBy(), -1)));
    }

    /** The bills the list showed when it last loaded, each once. */
    public List<Object> shownPrimaryKeys() {
        return shown;
    }
}
