/*
 * Builds the organisation tree beside the plan reminder list and filters the list by the chosen
 * node. initializeTree replaces an absent root, or one labelled "全部" (All), with the root from
 * getTreeNode; the children of that root are limited to organisations the current user has
 * permission for. buildTreeListFilter turns the chosen node into a createorg filter, widened to
 * the permitted subordinate organisations when chkincludechild is ticked. Ticking that box clicks
 * the focused node again so the filter is rebuilt, refreshNode serves children from a freshly
 * built tree, and beforeShowBill passes the focused organisation to a bill opened from the list.
 */
package kd.scm.pssc.formplugin.list;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ITreeModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.org.model.OrgTreeBuildType;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * @Description 计划提醒列表的组织树，按有权限的组织过滤
 **/
public class PsscRemainderOrgTreePlugin extends StandardTreeListPlugin {

    @Override
    public void initializeTree(EventObject e) {
        super.initializeTree(e);
        TreeNode node = getTreeNode();
        ITreeModel treeModel = getTreeModel();
        TreeView treeView = this.getView().getControl("treeview");
        // Any other existing root is kept as it is.
        if (null == treeModel.getRoot() ||
                treeModel.getRoot().getText().equals(ResManager.loadKDString("全部", "GoodsManageList_1", "scm-pmm-formplugin", new Object[0]))) {
            treeModel.setRoot(node);
            treeView.addNode(node);
            // Focusing the new root makes it the node the list is first filtered by.
            this.getTreeListView().getTreeView().focusNode(node);
        }
    }

    /**
     * Left empty without calling super, so the base plugin's handling of this event does not run.
     */
    @Override
    public void afterCreateNewData(EventObject e) {

    }

    private TreeNode getTreeNode() {
        //构建树参数
        OrgTreeParam param = new OrgTreeParam();
        // The same org view "15" is passed to the permission and subordinate-organisation calls,
        // so all three work on one organisation view.
        param.setOrgViewType("15");
        param.setReturnTreeNodeOrMap(true);
        param.setBuildRootNodeInRange(true);
        param.setTreeBuildType(OrgTreeBuildType.SKIP_HIDDEN_PARENT_ALL);
        TreeNode node = OrgUnitServiceHelper.getTreeRootNodeById(param);
        //组织权限过滤
        HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15", "31XT84JCMC=K", "pssc_planreminder", "47150e89000000ac");
        // Users with permission on all organisations get no id filter. The filter must be added to
        // param before getTreeChildren reads it. The root is fetched earlier, so only the children
        // are limited.
        if (!permOrgResult.hasAllOrgPerm()) {
            param.getCustomFilterList().add(new QFilter("id", QCP.in, permOrgResult.getHasPermOrgs()));
        }
        List<TreeNode> treeChildren = OrgUnitServiceHelper.getTreeChildren(param);
        node.setChildren(treeChildren);
        return node;
    }

    @Override
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        super.buildTreeListFilter(e);
        String nodeId = (String) e.getNodeId();
        // A null id, or the one fixed node id compared here, adds no createorg filter. Any other
        // id must parse as a long.
        if (nodeId != null && !"8609760E-EF83-4775-A9FF-CCDEC7C0B689".equals(nodeId)) {
            Long orgId = Long.valueOf(nodeId);
            boolean chkincludechild = getModel().getDataEntity(true).getBoolean("chkincludechild");
            List<QFilter> filters = e.getFilters();
            if (chkincludechild) {
                List<Long> orgids = new ArrayList<>(1);
                orgids.add(orgId);
                // Example: if this returns [100, 101, 102] and the user may see 100 and 102,
                // retainAll leaves [100, 102], and the filter becomes createorg in (100, 102). If
                // no organisation is permitted, the list is empty.
                List<Long> allSubordinateOrgs = OrgUnitServiceHelper.getAllSubordinateOrgs("15", orgids, true);
                //组织权限过滤
                HasPermOrgResult permOrgResult = PermissionServiceHelper.getAllPermOrgs(RequestContext.get().getCurrUserId(), "15", "31XT84JCMC=K", "pssc_planreminder", "47150e89000000ac");
                if (!permOrgResult.hasAllOrgPerm()) {
                    allSubordinateOrgs.retainAll(permOrgResult.getHasPermOrgs());
                }
                filters.add(new QFilter("createorg", QCP.in, allSubordinateOrgs));
            } else {
                // With the box unticked, only records of the node's own organisation match.
                filters.add(new QFilter("createorg", QCP.equals, orgId));
            }
        }
    }

    @Override
    public void refreshNode(RefreshNodeEvent e) {
        super.refreshNode(e);
        Object nodeId = e.getNodeId();
        // The tree, including its permission query, is rebuilt on every refresh.
        TreeNode treeNode = this.getTreeNode();
        if (nodeId != null && treeNode != null) {
            String id = treeNode.getId();
            // For the root id, the root's permitted children are returned. Other ids are looked up
            // under the current model root, and if the lookup finds nothing, no child nodes are
            // set.
            if (StringUtils.equals(id, String.valueOf(nodeId))) {
                e.setChildNodes(treeNode.getChildren());
            } else {
                TreeNode evtTreeNode = getTreeModel().getRoot().getTreeNode(String.valueOf(nodeId), 20);
                if (!Objects.isNull(evtTreeNode)) {
                    e.setChildNodes(evtTreeNode.getChildren());
                }
            }
        }
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String proName = e.getProperty().getName();
        // Only the include-children checkbox reacts; other property changes are ignored.
        if ("chkincludechild".equals(proName)) {
            clickFocusNode();
        }
    }

    /**
     * 点击选中节点
     */
    private void clickFocusNode(){
        Map<String, Object> focusNode = this.getTreeListView().getTreeView().getTreeState().getFocusNode();
        TreeNode node;
        // With no focused node, the root is clicked. Otherwise a node is rebuilt from the focus
        // map's parentid, id and text, so the click re-filters the list with the new checkbox
        // value.
        if (focusNode == null) {
            node = this.getTreeModel().getRoot();
        } else {
            node = new TreeNode(String.valueOf(focusNode.get("parentid")), String.valueOf(focusNode.get("id")), String.valueOf(focusNode.get("text")));
        }
        this.getTreeListView().getTreeView().treeNodeClick(node.getParentid(), node.getId());
    }

    /**
     * Left empty without calling super, so toolbar clicks get no base handling from this plugin.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {

    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent e) {
        super.beforeShowBill(e);
        Map<String, Object> focusNode = this.getTreeListView().getTreeView().getTreeState().getFocusNode();
        // The focused organisation's id goes to the bill form as its "createorg" custom parameter;
        // nothing is passed when no node is focused.
        if (focusNode != null) {
            e.getParameter().getCustomParams().put("createorg", focusNode.get("id"));
        }
    }
}
