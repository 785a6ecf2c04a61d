// Stand-in for the host's tree model of a tree list: root, focused node and the query params of its nodes.
package kd.bos.mvc.list;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.tree.TreeNode;

public class TreeListModel implements ITreeModel {
    /** The id the host gives a tree list's default root node. */
    public static final String ROOT_ID = "8609760E-EF83-4775-A9FF-CCDEC7C0B689";

    private TreeNode root = new TreeNode("", ROOT_ID, "全部");
    private Object currentNodeId;
    private final Map<String, String> queryParas = new HashMap<>();

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    public void setCurrentNodeId(Object currentNodeId) {
        this.currentNodeId = currentNodeId;
    }

    public Map<String, String> getQueryParas() {
        return queryParas;
    }
}
