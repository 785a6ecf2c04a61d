// Stand-in for the host's tree list plug-in base: a node's children are the rows of the tree's group entity (metadata "tree"), ordered by the model's "order" query param.
package kd.bos.list.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.IListView;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.servicehelper.QueryServiceHelper;
import standin.Metadata;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public ITreeListView getTreeListView() {
        return ((IListView) getView()).getTreeListView();
    }

    public ITreeModel getTreeModel() {
        return getTreeListView().getTreeModel();
    }

    public void initializeTree(EventObject e) {
    }

    /** The root's children: the group entity's rows, in the order the model's "order" param gives. */
    public void refreshNode(RefreshNodeEvent e) {
        String group = Metadata.get(((IListView) getView()).getBillFormId()).tree;
        if (group == null || !TreeListModel.ROOT_ID.equals(String.valueOf(e.getNodeId()))) {
            return;
        }
        List<TreeNode> children = new ArrayList<>();
        for (DynamicObject row : QueryServiceHelper.query(group, "id,name", null,
                ((TreeListModel) getTreeModel()).getQueryParas().get("order"))) {
            children.add(new TreeNode(TreeListModel.ROOT_ID, row.getString("id"), row.getString("name")));
        }
        e.setChildNodes(children);
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }

    public void beforeShowBill(BeforeShowBillFormEvent e) {
    }
}
