/*
 * Tests the opinion list: adding an opinion needs a chosen opinion type in the tree, and type
 * nodes are ordered by number.
 */
package kd.scm.pssc.formplugin.list;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.entity.tree.TreeNode;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import standin.Host;
import standin.Store;

class PsscOpinionListTest {
    @Test
    void newOpinionsNeedAnOpinionTypeAndTypesAreSortedByNumber() {
        Host.reset();
        Store.load("{'pssc_opiniontype': [{'id': 11, 'number': '03', 'name': '暂挂'}, {'id': 12, 'number': '01',"
                + " 'name': '通用'}, {'id': 13, 'number': '02', 'name': '分配'}]}");
        ListView list = Host.openList("pssc_opinion");
        // Adding with no node chosen, and again with only the root chosen, each gives the same tip
        // and opens no form.
        Host.clickItem(list, "tblnew");
        Host.clickNode(list, TreeListModel.ROOT_ID);
        Host.clickItem(list, "tblnew");
        assertEquals(Collections.nCopies(2, "tip: 请选择处理意见类型再新增处理意见。"), list.notices);
        assertTrue(list.shownForms.isEmpty());

        // Numbers 01, 02 and 03 put the types in the order 12, 13, 11, whatever their ids.
        assertEquals(Arrays.asList("12", "13", "11"), Host.expandNode(list, TreeListModel.ROOT_ID).stream()
                .map(TreeNode::getId).collect(Collectors.toList()));
        Host.clickNode(list, "12");
        // With type 12 chosen, adding opens a new pssc_opinion.
        Host.clickItem(list, "tblnew");
        assertEquals("pssc_opinion", Host.child(list).getEntityId());
    }
}
