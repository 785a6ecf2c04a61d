/*
 * Tree list of handling opinions whose tree nodes are opinion types. beforeItemClick cancels
 * "tblnew" with a tip unless a non-root node is focused. refreshNode sets the node ordering to
 * number ascending before the base refresh runs.
 */
package kd.scm.pssc.formplugin.list;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.IListView;
import kd.bos.list.ITreeListView;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.TreeListModel;

public class PsscOpinionList extends AbstractTreeListPlugin {
    private static final Log logger = LogFactory.getLog(PsscOpinionList.class);

    public PsscOpinionList() {
    }

    public void initializeTree(EventObject e) {
        super.initializeTree(e);
    }

    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        switch(key) {
            case "tblnew":
                // The check returns true when it fails, which cancels the new item; the empty
                // default lets every other item proceed.
                evt.setCancel(this.verifycurrentNode());
            default:
        }
    }

    private boolean verifycurrentNode() {
        IListView listView = (IListView)this.getView();
        ITreeListView treeListView = listView.getTreeListView();
        TreeNode rootNode = treeListView.getTreeModel().getRoot();
        // The focused node id is cast to String and is null when no node is focused.
        String currentId = (String)treeListView.getTreeModel().getCurrentNodeId();
        logger.info("currentId: " + currentId);
        // Only a focused node other than the root counts as an opinion type; the root or no focus
        // shows the tip and cancels.
        if (currentId != null && !rootNode.getId().equals(currentId)) {
            return false;
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("请选择处理意见类型再新增处理意见。", "PsscOpinionList_0", "scm-pssc-formplugin", new Object[0]));
            return true;
        }
    }

    public void refreshNode(RefreshNodeEvent e) {
        TreeListModel treeModel = (TreeListModel)this.getTreeModel();
        // Written into the model's query parameters before super.refreshNode, so the ordering is
        // already in place when the base refresh runs.
        treeModel.getQueryParas().put("order", "number asc");
        super.refreshNode(e);
    }
}
