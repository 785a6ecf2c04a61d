/*
 * Checks the set-default operation of the summary scheme list over two schemes, where scheme 1
 * starts as the default. Selecting one other row and running setdefault moves the default flag in
 * Store. Selecting two rows, or the current default, only adds a tip.
 */
package kd.scmc.pm.formplugin.reqapply;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.list.ListView;
import standin.Host;
import standin.Store;

class ReqSumSchemeListPluginTest {
    private ListView list;

    @BeforeEach
    void schemes() {
        Host.reset();
        // Loaded right after a reset, so these are the only schemes.
        Store.load("{'pm_reqsumscheme': [{'id': 1, 'isdefault': true}, {'id': 2, 'isdefault': false}]}");
        list = Host.openList("pm_reqsumscheme");
    }

    @Test
    void setDefaultMakesTheSelectedSchemeTheOnlyDefault() {
        Host.selectRows(list, 2L);
        // Scheme 2 becomes the default and scheme 1 loses the flag.
        Host.operate(list, "setdefault");
        assertEquals(false, Store.row("pm_reqsumscheme", 1L).getBoolean("isdefault"));
        assertEquals(true, Store.row("pm_reqsumscheme", 2L).getBoolean("isdefault"));
    }

    @Test
    void setDefaultRefusesTwoRowsOrTheDefaultItself() {
        Host.selectRows(list, 1L, 2L);
        Host.operate(list, "setdefault");
        Host.selectRows(list, 1L);
        Host.operate(list, "setdefault");
        // One tip per refused call, in call order, and scheme 2 stays non-default.
        assertEquals("[tip: 一次只能选择一条数据。, tip: 选中行已为默认汇总方案。]", list.notices.toString());
        assertEquals(false, Store.row("pm_reqsumscheme", 2L).getBoolean("isdefault"));
    }
}
