/*
 * Tests the package group form while logged in as user 7. open() resets Host and loads one fixture
 * before each test: users 7 and 8, operators of both (one invalid), materials whose purchase info
 * names a purchaser operator, and three package groups. The tests cover defaults on a new group,
 * the category/material exclusion on an entry row, the pick lists, the checks on imported entries
 * and the list's filter and order.
 */
package kd.scm.pssc.formplugin.edit;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

class PsscPackageGroupEditPluginTest {
    private FormView group;

    @BeforeEach
    void open() {
        // Host state is cleared before logging in and loading, so each test starts from this
        // fixture alone.
        Host.reset();
        Host.login(7L, "张三", 100L);
        Store.load("{'bos_user': [{'id': 7}, {'id': 8}],"
                + " 'bd_operatorgroup': [{'id': 21}, {'id': 24}],"
                + " 'bd_operator': [{'id': 41, 'operatorid': 7, 'operatorgrpid': 21, 'opergrpname': 'B组', 'opergrptype': 'CGZ'},"
                + " {'id': 45, 'operatorid': 7, 'operatorgrpid': 24, 'opergrpname': 'A组', 'opergrptype': 'CGZ'},"
                + " {'id': 46, 'operatorid': 7, 'operatorgrpid': 24, 'opergrpname': '0组', 'opergrptype': 'CGZ', 'invalid': true},"
                + " {'id': 47, 'operatorid': 8, 'operatorgrpid': 21, 'opergrpname': 'B组', 'opergrptype': 'CGZ'}],"
                + " 'bd_materialgroup': [{'id': 51, 'number': 'G1'}, {'id': 52, 'number': 'G2'}],"
                + " 'bd_material': [{'id': 61, 'number': 'M1'}, {'id': 62, 'number': 'M2'}, {'id': 63, 'number': 'M3'}],"
                + " 'bd_materialpurchaseinfo': [{'id': 81, 'masterid': 61, 'purchaser': 41}, {'id': 82, 'masterid': 62,"
                + " 'purchaser': 45}, {'id': 83, 'masterid': 63, 'purchaser': 47}],"
                + " 'pssc_packagegroup': [{'id': 1, 'handleuser': 7, 'createtime': '2026-01-01'},"
                + " {'id': 2, 'handleuser': 8, 'createtime': '2026-02-01'}, {'id': 3, 'handleuser': 7, 'createtime': '2026-03-01'}]}");
        group = Host.open("pssc_packagegroup", Collections.emptyMap());
    }

    @Test
    void aNewGroupTakesMyFirstPurchaseOperatorAndTheHandlerSetsTheGroup() {
        // The default handler is 45 (group 24, named A组) rather than 41 (group 21, named B组).
        // Operator 46, named 0组, is invalid, and 47 belongs to user 8.
        assertEquals(Arrays.asList(45L, 24L, 7L), Arrays.asList(id(group.getModel().getValue("handler")),
                id(group.getModel().getValue("purgroup")), id(group.getModel().getValue("handleuser"))));
        // Choosing operator 41 moves purgroup to 41's operator group, 21.
        Host.setValue(group, "handler", 41L, 0);
        assertEquals(21L, id(group.getModel().getValue("purgroup")));
    }

    @Test
    void categoryAndMaterialExcludeEachOtherOnARow() {
        Host.addRow(group, "entryentity");
        Host.setValue(group, "category", 51L, 0);
        // Setting a material clears the row's category. Setting a category afterwards clears the
        // material in turn.
        Host.setValue(group, "material", 61L, 0);
        assertNull(group.getModel().getValue("category", 0));
        Host.setValue(group, "category", 52L, 0);
        assertNull(group.getModel().getValue("material", 0));
    }

    @Test
    void pickListsOfferMyOperatorsAndWhatTheyMayBuyThatTheEntryLacks() {
        // Only user 7's valid operators, 41 and 45, are offered; 46 is invalid and 47 is user 8's.
        assertEquals(Arrays.asList(41L, 45L), Host.f7(group, "handler", 0));
        Host.addRow(group, "entryentity");
        Host.setValue(group, "material", 61L, 0);
        Host.addRow(group, "entryentity");
        // Row 0 already holds 61, and 63's purchaser 47 belongs to user 8, so row 1 is offered
        // only 62.
        assertEquals(Collections.singletonList(62L), Host.f7(group, "material", 1));
        Host.setValue(group, "handler", null, 0);
        // With the handler cleared, the category pick list gives null and a single tip asks for
        // the purchaser first.
        assertNull(Host.f7(group, "category", 1));
        assertEquals(Collections.singletonList("tip: 请先选择采购员"), group.notices);
    }

    @Test
    void importRefusesRowsWithBothKindsUnknownOrRepeatedNumbers() {
        // Row 0 names both a category and a material, and row 1 names the unknown number M9. Row 3
        // repeats row 2's M2, which leaves row 2 as the only acceptable row.
        ImportLogger log = Host.importEntries(group, "entryentity", Arrays.asList(
                JSON.parseObject("{'rowNum': 0, 'category': {'number': 'G1'}, 'material': {'number': 'M1'}}"),
                JSON.parseObject("{'rowNum': 1, 'material': {'number': 'M9'}}"),
                JSON.parseObject("{'rowNum': 2, 'material': {'number': 'M2'}}"),
                JSON.parseObject("{'rowNum': 3, 'material': {'number': 'M2'}}")));
        assertEquals(Arrays.asList(0, 1, 3), Arrays.asList(log.getMessages().keySet().toArray()));
        // Messages are keyed by the zero-based rowNum, but their text counts rows from 1. So
        // rowNum 3 reads as row 4, repeating row 3.
        assertEquals("第1行，不允许同时导入物料分类编码、物料编码，请修改。", log.getMessages().get(0));
        assertEquals("第2行，物料编码M9不存在。", log.getMessages().get(1));
        assertEquals("第4行，物料编码M2与第3行重复。", log.getMessages().get(3));
        // The logger total of 3 matches the three refused rows. Only row 2's M2 reaches the entry.
        assertEquals(Arrays.asList(3, 1), Arrays.asList(log.getTotal(), group.getModel().getEntryEntity("entryentity").size()));
    }

    @Test
    void theListShowsMyGroupsNewestFirst() {
        ListView list = Host.openList("pssc_packagegroup");
        // Groups 1 and 3 have handleuser 7 and group 2 has user 8. Group 3, with the later
        // createtime, comes first.
        assertEquals(Arrays.asList(3L, 1L), list.shownPrimaryKeys());
    }
}
