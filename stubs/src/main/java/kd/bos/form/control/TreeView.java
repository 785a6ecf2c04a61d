// Stand-in for the host's tree control of a tree list: its nodes, the focused node, and node clicks that filter the list.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.mvc.list.ListView;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private Map<String, Object> focusNode;

    public TreeView(String key, IFormView view) {
        super(key, view);
    }

    public void addNode(TreeNode node) {
        nodes.add(node);
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void focusNode(TreeNode node) {
        focusNode = new HashMap<>();
        focusNode.put("id", node.getId());
        focusNode.put("parentid", node.getParentid());
        focusNode.put("text", node.getText());
    }

    public TreeState getTreeState() {
        return new TreeState(focusNode);
    }

    /** The node is clicked: it takes the focus and the list loads under its filter. */
    public void treeNodeClick(String parentId, String nodeId) {
        TreeNode node = ((ListView) getView()).getTreeModel().getRoot().getTreeNode(nodeId, 20);
        focusNode(node != null ? node : new TreeNode(parentId, nodeId, ""));
        ((ListView) getView()).nodeClicked(nodeId);
    }

    /** The tree's state on the client. */
    public static class TreeState {
        private final Map<String, Object> focusNode;

        TreeState(Map<String, Object> focusNode) {
            this.focusNode = focusNode;
        }

        public Map<String, Object> getFocusNode() {
            return focusNode;
        }
    }
}
