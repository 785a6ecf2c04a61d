/*
 * Opens the handling-log form and sends it afterShowSlideBill events to check that its entry shows
 * only the logs of the given bill, newest first, and is emptied before each load.
 */
package kd.scm.pssc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import standin.Host;
import standin.Store;

class PsscLogPluginTest {
    @Test
    void slidePanelShowsTheBillsLogNewestFirstAndClearsOldRows() {
        Host.reset();
        // Bill 1 has two logs a day apart, and bill 2 has one log that must never appear.
        Store.load("{'pssc_handlelog': ["
                + "{'id': 11, 'billid': 1, 'remark': 'old', 'detail': 'd1', 'handledate': '2026-12-01 09:00:00'},"
                + "{'id': 12, 'billid': 1, 'remark': 'new', 'detail': 'd2', 'handledate': '2026-12-02 09:00:00'},"
                + "{'id': 13, 'billid': 2, 'remark': 'other', 'handledate': '2026-12-03 09:00:00'}]}");
        FormView log = Host.open("pssc_log", new HashMap<>());
        // A pkId given as the text '1' still matches the numeric billid 1.
        Host.customEvent(log, "afterShowSlideBill", "{'params': {'pkId': '1'}}");
        assertEquals(Arrays.asList("new", "old"), remarks(log));
        assertEquals("d2", log.getModel().getValue("detail", 0));

        // No log has billid 3, so an empty entry proves the rows from the previous load were
        // cleared.
        Host.customEvent(log, "afterShowSlideBill", "{'params': {'pkId': 3}}");
        assertEquals(Arrays.asList(), remarks(log));
    }

    private static List<Object> remarks(FormView log) {
        return log.getModel().getEntryEntity("entryentity").stream().map(r -> r.get("remark")).collect(Collectors.toList());
    }
}
