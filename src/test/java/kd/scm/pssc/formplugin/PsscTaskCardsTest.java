/*
 * Drives three portal cards over seeded tasks of users 7, 8 and 9. The cards are the purchaser
 * ranking, the pie of the signed-in user's tasks by handling node, and the daily and monthly
 * finished-task trend. Each card is opened through Host.open and read through its controls:
 * labels, entry rows and chart series. Dates are written with TIME and placed relative to the
 * current time, so the expected counts follow the real clock.
 */
package kd.scm.pssc.formplugin;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.scm.common.util.DateUtil;
import standin.Host;
import standin.Store;

/** The portal cards: purchaser ranking, my tasks by node, finished tasks by day and month. */
class PsscTaskCardsTest {
    /**
     * The same pattern writes the seeded times and parses the fixed month bounds.
     */
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

    /** Tasks finished (D) by users 7, 8 and 9 now, one of user 7 a year ago, one of user 7 not finished. */
    private static void finishedTasks() {
        Host.reset();
        Host.login(7L, "张三", 100L);
        // The finish time is one second before now, so it falls in the current day and month.
        String now = TIME.format(new Date(System.currentTimeMillis() - 1000));
        // Thirteen months back lies outside the current month.
        String old = TIME.format(DateUtil.addMonth(new Date(), -13));
        StringBuilder tasks = new StringBuilder();
        // Each pair is {user, tasks finished now}: user 7 has 2, user 8 has 3 and user 9 has 1,
        // taking ids 1 to 6.
        long[][] rows = {{7, 2}, {8, 3}, {9, 1}};
        int id = 1;
        for (long[] row : rows) {
            for (int i = 0; i < row[1]; i++) {
                tasks.append("{'id': ").append(id++).append(", 'handleuser': ").append(row[0])
                        .append(", 'handlestatus': 'D', 'taskfinishtime': '").append(now).append("'},");
            }
        }
        tasks.append("{'id': 90, 'handleuser': 7, 'handlestatus': 'D', 'taskfinishtime': '").append(old).append("'},");
        // Task 91 has status B, so it has a current time but is not finished.
        tasks.append("{'id': 91, 'handleuser': 7, 'handlestatus': 'B', 'taskfinishtime': '").append(now).append("'}");
        Store.load("{'bos_user': [{'id': 7}, {'id': 8}, {'id': 9}], 'pssc_mytask': [" + tasks + "]}");
    }

    private static String label(FormView card, String key) {
        return ((Label) card.getControl(key)).getText();
    }

    @Test
    void rankCardListsTheTopPurchasersOfTheMonthAndMyPlace() {
        finishedTasks();
        FormView card = Host.open("pssc_taskrank", Collections.emptyMap());
        // Ranking by count puts user 8 (3) first, user 7 (2) second and user 9 (1) third. Task 90
        // (a year old) and task 91 (not finished) add nothing to user 7.
        assertEquals(Arrays.asList("1:8:3", "2:7:2", "3:9:1"), card.getModel().getEntryEntity("entryentity").stream()
                .map(r -> r.get("userrank") + ":" + r.getLong("bizuser") + ":" + r.get("count")).collect(Collectors.toList()));
        // The labels show the signed-in user 7's own count and place, and the user field holds
        // user 7.
        assertEquals(Arrays.asList("2", "2", 7L), Arrays.asList(label(card, "finishcount"), label(card, "rank"),
                ((DynamicObject) card.getModel().getValue("user")).getPkValue()));
        Host.login(10L, "赵六", 100L);
        card = Host.open("pssc_taskrank", Collections.emptyMap());
        // User 10 has no tasks, so both the count and the place read 0.
        assertEquals(Arrays.asList("0", "0"), Arrays.asList(label(card, "finishcount"), label(card, "rank")));
    }

    @Test
    void pieCardSlicesMyTasksOfTheRangeByNode() {
        Host.reset();
        Host.login(7L, "张三", 100L);
        String now = TIME.format(new Date(System.currentTimeMillis() - 1000));
        String earlier = TIME.format(DateUtil.addMonth(new Date(), -2));
        // User 7 has tasks 1, 3 and 4 now, task 2 two months back and task 6 at the start of this
        // month. Task 5 belongs to user 8.
        Store.load("{'pssc_handlenode': [{'id': 1673295762617913344, 'name': '分配'}, {'id': 1673295983666123776,"
                + " 'name': '执行'}, {'id': 5, 'name': '其他'}], 'pssc_mytask': ["
                + "{'id': 1, 'handleuser': 7, 'handlenode': 1673295762617913344, 'billdate': '" + now + "'},"
                + "{'id': 2, 'handleuser': 7, 'handlenode': 1673295762617913344, 'billdate': '" + earlier + "'},"
                + "{'id': 3, 'handleuser': 7, 'handlenode': 1673295983666123776, 'billdate': '" + now + "'},"
                + "{'id': 4, 'handleuser': 7, 'handlenode': 5, 'billdate': '" + now + "'},"
                + "{'id': 5, 'handleuser': 8, 'handlenode': 1673295983666123776, 'billdate': '" + now + "'},"
                + "{'id': 6, 'handleuser': 7, 'handlenode': 1673295983666123776, 'billdate': '"
                + TIME.format(PsscTaskPiePlugin.getMonthStart()) + "'}]}");
        FormView card = Host.open("pssc_taskpie", Collections.emptyMap());
        // The default range counts T1, T3 and T6: task 6 at the exact month start is included, and
        // task 2 from two months back is not. Task 4 on node 5 adds nothing.
        assertEquals("3", slices(card).get("total"));
        Host.setValue(card, "daterange", "4", 0);
        Map<String, String> slices = slices(card);
        // Range "4" also takes in task 2, giving two tasks on each of the two named nodes, so each
        // is 2 of 4, or 50.00%.
        assertEquals("4", slices.get("total"));
        assertEquals("2 50.00%", slices.get("分配"));
        assertEquals("2 50.00%", slices.get("执行"));
        assertEquals("0", label(card, "count0"));
    }

    /** Each slice by node name as "count percent", and the total shown in the centre. */
    @SuppressWarnings("unchecked")
    private static Map<String, String> slices(FormView card) {
        PieChart chart = card.getControl("piechartap");
        Map<String, String> slices = new TreeMap<>();
        for (ItemValue item : chart.getSeries().get(0).getData()) {
            // Each name is split on whitespace: the first part is the node name and the third is
            // the percentage. The item value is the count.
            String[] parts = item.getName().trim().split("\\s+");
            slices.put(parts[0], item.getValue() + " " + parts[2]);
        }
        // The total is read from the series' label formatter, not from the items.
        slices.put("total", ((Map<String, String>) chart.getSeries().get(0).getProps().get("label")).get("formatter"));
        return slices;
    }

    @Test
    void trendCardPlotsMyFinishedTasksAgainstTheAveragePerUser() throws Exception {
        finishedTasks();
        FormView card = Host.open("pssc_taskstatistic", Collections.emptyMap());
        CustomChart days = card.getControl("daychart");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        // The default day axis covers seven days ending today.
        assertEquals(7, days.getXAxes().get(0).getCategorys().length);
        assertEquals(today, days.getXAxes().get(0).getCategorys()[6]);
        // Series 0 holds user 7's own counts (2 today). Series 1 holds the average per user: (2 +
        // 3 + 1) / 3 = 2.
        assertArrayEquals(new Number[] {0, 0, 0, 0, 0, 0, 2}, days.getSeries().get(0).getData());
        assertArrayEquals(new Number[] {0, 0, 0, 0, 0, 0, 2}, days.getSeries().get(1).getData());
        CustomChart months = card.getControl("monthchart");
        Number[] mine = months.getSeries().get(0).getData();
        // The last month point, the current month, holds user 7's 2; the year-old task is not in
        // it.
        assertEquals(2, mine[mine.length - 1]);

        Host.setValue(card, "dayqueryfrom", DateUtil.addDays(new Date(), -2), 0);
        // Starting two days back gives three days: two days ago, yesterday and today.
        assertEquals(3, days.getXAxes().get(0).getCategorys().length);
        Host.setValue(card, "monthqueryfrom", TIME.parse("2026-01-15 00:00:00"), 0);
        Host.setValue(card, "monthqueryto", TIME.parse("2026-03-10 00:00:00"), 0);
        // Months from January 15 to March 10 give all three months, whatever the day within each.
        assertArrayEquals(new String[] {"2026-01", "2026-02", "2026-03"}, months.getXAxes().get(0).getCategorys());
    }
}
