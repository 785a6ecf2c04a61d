/*
 * Drives the allocate dialog opened over pssc_taskmanage and the transmit dialog opened over
 * pssc_mytask, using the pool rows from TaskDialogs. It checks how a row's sourcing org resets and
 * narrows its handler and org choices, how automatic allocation fills handlers from undertaking
 * groups, and how fetching sourcing orgs prefers the category's org.
 */
package kd.scm.pssc.formplugin;

import static kd.scm.pssc.formplugin.PsscReqPoolAllocatePluginTest.id;
import static kd.scm.pssc.formplugin.TaskDialogs.GRANTED;
import static kd.scm.pssc.formplugin.TaskDialogs.MCM_ON;
import static kd.scm.pssc.formplugin.TaskDialogs.POOL;
import static kd.scm.pssc.formplugin.TaskDialogs.load;
import static kd.scm.pssc.formplugin.TaskDialogs.open;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Metadata;
import standin.Store;

class PsscAutoProcessPluginTest {
    /**
     * Relates org 100 to org 300 with the type codes shown. Only the sourcing-org test loads it.
     */
    private static final String RELATION = "{'standin_orgrelation': [{'id': 85, 'fromorg': 100, 'fromtype': '02',"
            + " 'toorg': 300, 'totype': '01'}]}";

    @Test
    void changingTheSourcingOrgClearsHandlerAndGroup() {
        load(GRANTED, POOL);
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_allocate", "allocate", 1L);
        Host.setValue(dialog, "handler", 41L, 0);
        Host.setValue(dialog, "purgroup", 21L, 0);
        // The sourcing org is set last on purpose: changing it empties the handler and purchase
        // group that were already chosen on that row.
        Host.setValue(dialog, "sourceorg", 300L, 0);
        assertEquals(Arrays.asList(null, null), Arrays.asList(dialog.getModel().getValue("handler", 0),
                dialog.getModel().getValue("purgroup", 0)));
    }

    @Test
    void handlerPickListOffersValidOperatorsOfThePurchaseGroupsOfTheRowsOrgs() {
        // Operator 44 is in group 21 but marked invalid, and operator 46 has no group. Neither
        // shows up, so only 41 is offered at first, 41 and 43 once org 300 is set, and nothing
        // when both orgs are cleared.
        load(GRANTED, POOL, "{'bd_operator': [{'id': 44, 'operatorid': 9, 'operatorgrpid': 21, 'invalid': true},"
                + " {'id': 46, 'operatorid': 9}]}");
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_allocate", "allocate", 1L);
        assertEquals(Collections.singletonList(41L), Host.f7(dialog, "handler", 0));
        Host.setValue(dialog, "sourceorg", 300L, 0);
        assertEquals(Arrays.asList(41L, 43L), Host.f7(dialog, "handler", 0));
        Host.setValue(dialog, "sourceorg", null, 0);
        Host.setValue(dialog, "purorg", null, 0);
        assertEquals(Collections.emptyList(), Host.f7(dialog, "handler", 0));
    }

    @Test
    void sourcingOrgPickListJoinsRelatedOrgsAndTheCategorysOrg() {
        load(GRANTED, POOL, RELATION);
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_allocate", "allocate", 1L);
        // The dialog metadata's sourceorg entry is taken out for one assertion, which then yields
        // orgs 100, 300 and 301. The finally puts it back so the next assertions see the normal
        // setup.
        JSONObject relation = Metadata.get("pssc_reqpool_allocate").f7.remove("sourceorg");
        try {
            assertEquals(Arrays.asList(100L, 300L, 301L), Host.f7(dialog, "sourceorg", 0));
        } finally {
            Metadata.get("pssc_reqpool_allocate").f7.put("sourceorg", relation);
        }
        // With the entry back, RELATION leaves only 300. Loading MCM_ON then adds 301, the
        // category's org.
        assertEquals(Collections.singletonList(300L), Host.f7(dialog, "sourceorg", 0));
        Store.load(MCM_ON);
        assertEquals(Arrays.asList(300L, 301L), Host.f7(dialog, "sourceorg", 0));
        // The last form shown is the org list, opened single-select and without an orgRelation
        // parameter.
        ListShowParameter list = (ListShowParameter) dialog.shownForms.get(dialog.shownForms.size() - 1);
        assertNull(list.getCustomParam("orgRelation"));
        assertTrue(!list.isMultiSelect());
    }

    @Test
    void autoProcessAssignsHandlersFromUndertakingGroups() {
        load(GRANTED, POOL);
        FormView dialog = open("pssc_taskmanage", "pssc_reqpool_allocate", "allocate", 1L, 2L, 3L);
        Host.operate(dialog, "autoprocess");
        // Of three rows, two find a group: rows 0 and 1 get handler 41, row 0 also gets group 21,
        // and row 2 stays empty.
        assertEquals(Collections.singletonList("success: 自动分配完成，已分配2条，未分配1条。"), dialog.notices);
        assertEquals(Arrays.asList(41L, 21L, 41L, null), Arrays.asList(id(dialog.getModel().getValue("handler", 0)),
                id(dialog.getModel().getValue("purgroup", 0)), id(dialog.getModel().getValue("handler", 1)),
                dialog.getModel().getValue("handler", 2)));

        dialog.getModel().deleteEntryData("entryentity");
        Host.operate(dialog, "autoprocess");
        // The earlier success notice stays at index 0, so the empty-entry tip is read from index
        // 1.
        assertEquals("tip: 暂无数据。", dialog.notices.get(1));
    }

    @Test
    void fetchingSourcingOrgsTakesTheCategorysOrgElseThePurchaseOrg() {
        load(GRANTED, POOL, MCM_ON);
        FormView dialog = open("pssc_mytask", "pssc_reqpool_transmit", "transmit", 1L, 2L);
        Host.setValue(dialog, "newhandler", 41L, 0);
        // Row 0 takes 301 from its category and row 1 falls back to its purchase org 100. Fetching
        // also clears the new handler chosen on row 0.
        Host.operate(dialog, "getsourcorg");
        assertEquals(Arrays.asList(301L, 100L), Arrays.asList(id(dialog.getModel().getValue("sourceorg", 0)),
                id(dialog.getModel().getValue("sourceorg", 1))));
        assertNull(dialog.getModel().getValue("newhandler", 0));
        assertEquals(Collections.singletonList("success: 处理成功。"), dialog.notices);
    }
}
