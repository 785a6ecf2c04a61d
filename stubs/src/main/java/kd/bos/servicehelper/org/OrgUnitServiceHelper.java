// Stand-in for the host's org service: the org tree is bos_org rows nested by their parent (one view for all); org relations are standin_orgrelation rows (fromorg, fromtype, toorg, totype); an org's company is the nearest iscompany org up its parents.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgRelationParam;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitServiceHelper {
    /** {"orgId": the orgs of the to-view related to the org of the from-view}. */
    public static Map<String, Object> getOrgRelation(OrgRelationParam param) {
        QFilter filter = new QFilter("fromorg", "=", param.getOrgId())
                .and(new QFilter("fromtype", "=", param.getFromViewType()))
                .and(new QFilter("totype", "=", param.getToViewType()));
        List<Long> orgIds = QueryServiceHelper.query("standin_orgrelation", "toorg", filter.toArray()).stream()
                .map(row -> row.getLong("toorg")).collect(Collectors.toList());
        Map<String, Object> relation = new HashMap<>();
        relation.put("orgId", orgIds);
        return relation;
    }

    /** The orgs of the from-view whose relation leads to the org in its view, in the rows' order. */
    public static List<Long> getFromOrgs(String toViewType, Long orgId, String fromViewType) {
        QFilter filter = new QFilter("toorg", "=", orgId).and(new QFilter("totype", "=", toViewType))
                .and(new QFilter("fromtype", "=", fromViewType));
        return QueryServiceHelper.query("standin_orgrelation", "fromorg", filter.toArray()).stream()
                .map(row -> row.getLong("fromorg")).collect(Collectors.toList());
    }

    /**
     * {"id": the company of the org}: the org itself or the nearest above it by parent that is a company (bos_org
     * iscompany); empty when there is none. The stand-in does not read the two flags.
     */
    public static Map<String, Object> getCompanyByOrg(Long orgId, Boolean flag1, Boolean flag2) {
        Map<String, Object> company = new HashMap<>();
        for (DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,iscompany,parent",
                new QFilter("id", "=", orgId).toArray()); org != null; org = QueryServiceHelper.queryOne("bos_org",
                        "id,iscompany,parent", new QFilter("id", "=", org.getLong("parent")).toArray())) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getLong("id"));
                break;
            }
        }
        return company;
    }

    /** The top org (the first without a parent) as a tree node. */
    public static TreeNode getTreeRootNodeById(OrgTreeParam param) {
        DynamicObject root = QueryServiceHelper.queryOne("bos_org", "id,name", new QFilter("parent", "=", 0L)
                .toArray());
        return root == null ? null : new TreeNode("", root.getString("id"), root.getString("name"));
    }

    /**
     * Every org under the top org that passes the param's filters, each nested under its parent; those whose parent
     * did not pass are the first level.
     */
    public static List<TreeNode> getTreeChildren(OrgTreeParam param) {
        List<QFilter> filters = new ArrayList<>(param.getCustomFilterList());
        filters.add(new QFilter("parent", "!=", 0L));
        Map<String, TreeNode> nodes = new LinkedHashMap<>();
        for (DynamicObject org : QueryServiceHelper.query("bos_org", "id,name,parent", filters.toArray(new QFilter[0]),
                "id")) {
            nodes.put(org.getString("id"), new TreeNode(org.getString("parent"), org.getString("id"), org.getString("name")));
        }
        List<TreeNode> top = new ArrayList<>();
        for (TreeNode node : nodes.values()) {
            TreeNode parent = nodes.get(node.getParentid());
            (parent == null ? top : parent.getChildren()).add(node);
        }
        return top;
    }

    /** The orgs under the given ones at any depth, and the given ones too when asked. */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        List<Long> found = new ArrayList<>(includeSelf ? orgIds : new ArrayList<>());
        List<Long> level = orgIds;
        while (!level.isEmpty()) {
            level = QueryServiceHelper.query("bos_org", "id", new QFilter("parent", "in", level).toArray()).stream()
                    .map(row -> row.getLong("id")).collect(Collectors.toList());
            found.addAll(level);
        }
        return found;
    }
}
