/*
 * Draws a pie chart of the current user's tasks from pssc_mytask, split by handling node, on a
 * portal card. drawPiechart runs once after new data is created and again on every property
 * change. It calls queryData, which builds its filter through getqFilter and getDateFilter from
 * the "daterange" field, counts all matching tasks and groups them by node name. Each slice label
 * shows the node name, its count and its share of the total, and the total is printed in the pie's
 * centre. getWeekStart, getMonthStart and getDate supply the midnight start dates for the day,
 * week and month ranges.
 */
package kd.scm.pssc.formplugin;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.ItemValue;
import kd.bos.form.chart.PieChart;
import kd.bos.form.chart.PieSeries;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ClickListener;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;

/**
 * @description： 采购任务池饼图插件
 */
public class PsscTaskPiePlugin extends GridCardPlugin implements ClickListener, IDataModelListener {
    /**
     * Slice colours are handed out by position: the i-th entry of the category map gets colors[i].
     */
    private static String[] colors = {"#098bff", "#00cccc", "#87db3b", "#ffd72b"};
    private static final Log logger = LogFactory.getLog(PsscTaskPiePlugin.class);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // This is the first draw; later redraws come from propertyChanged.
        drawPiechart();
    }

    private void drawPiechart() {
        PieChart pieChart = this.getControl("piechartap");
        // Clearing first keeps a redraw from stacking a new series on top of the previous one.
        pieChart.clearData();
        List<ItemValue> itemList = new ArrayList<>(10);
        // 数据查询
        Map<Object, Object> allInfoMap = queryData();
        // 总数
        Integer count = (Integer) allInfoMap.get("count");
        // 分类
        HashMap<String, Integer> dataMap = (HashMap<String, Integer>) allInfoMap.get("datamap");
        // Resets the three count and percentage label pairs before the chart is rebuilt.
        clearOldData();

        int i = 0;
        // dataMap is a HashMap, so slices and colours follow its iteration order, not the ordering
        // applied in queryData.
        for (Map.Entry<String, Integer> entry : dataMap.entrySet()) {
            String handlenodeName = entry.getKey();
            //计算分类的百分比
            String percent = BigDecimal.valueOf(entry.getValue()).multiply(BigDecimal.valueOf(100))
                    .divide(BigDecimal.valueOf(count), 2, BigDecimal.ROUND_HALF_UP) + "%";
            // The label joins name, count and percent with runs of spaces so the legend reads like
            // columns; the second argument, the count, sets the slice size. Example: 3 of 8 tasks
            // gives 3*100/8 = 37.50, so the label ends in "37.50%".
            ItemValue itemValue = new ItemValue(handlenodeName + "                " + entry.getValue() + "                  " + percent, entry.getValue(), colors[i]);
            itemList.add(itemValue);
            i++;
        }
        ItemValue[] items = new ItemValue[itemList.size()];
        itemList.toArray(items);
        // 展示饼图
        PieSeries series = pieChart.createPieSeries("");
        series.setData(items);
        // 设置饼图中心显示总数
        Map<String, String> label = new HashMap<>();
        // 格式化字符串
        Formatter formatter = new Formatter();
        try {
            // The formatter is the plain total, e.g. "8", so the centre label shows the task count
            // instead of a slice name.
            label.put("formatter", formatter.format("%d", count).toString());
        } catch (Exception e){
            logger.error("format number error", e.getMessage());
        } finally {
            formatter.close();
        }
        label.put("position", "center"); // 位置;
        label.put("show", "true"); //显示效果
        label.put("fontSize", "20"); // 字体
        label.put("color", "#212121"); //颜色
        series.setPropValue("label", label);
        // 饼图大小
        series.setRadius("65%", "80%");
        // 设置图例
        pieChart.setLegendVertical(true);
        // Centring the ring at 20% across leaves the right side for the vertical legend, which
        // starts at 45% from the left.
        series.setPropValue("center", new String[]{"20%", "50%"});

        Map<String, Object> legendMap = new HashMap<>(5);
        legendMap.put("padding", new Number[]{0, 50, 0, 0});
        legendMap.put("icon", "circle");
        legendMap.put("left", "45%");
        legendMap.put("top", "middle");
        legendMap.put("orient", "vertical");
        pieChart.addProperty("legend", legendMap);
        // Pushes the rebuilt chart and the reset labels to the client.
        getView().updateView();
    }

    /**
     * 重新计算之前先清空控件内容
     */
    private void clearOldData() {
        // 更新三个节点的数量和百分比
        for (int i = 0; i < 3; i++) {
            // Expects controls count0..count2 and percentage0..percentage2 on the form.
            String oldcount = "count" + i ;
            String oldpercentage = "percentage" + i;
            Label oldCountLabel = getView().getControl(oldcount);
            Label oldPercentLabel = getView().getControl(oldpercentage);
            oldCountLabel.setText("0");
            oldPercentLabel.setText("0%");
        }
    }

    /**
     * 查询数据
     *
     * @return
     */
    private Map<Object, Object> queryData() {
        // 根据检索条件构造过滤条件
        QFilter queryFilter = getqFilter();
        // 待返回结果
        HashMap<Object, Object> dataMap = new HashMap<>();
        // 单据分类
        HashMap<String, Integer> taskCategoryMap = new HashMap<>();
        // Try-with-resources closes the source DataSet after both the total count and the grouping
        // have read from it.
        try (DataSet originDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
                "pssc_mytask",
                "id,handlenode.name",
                queryFilter.toArray(),
                null)) {
            // The copy is the one consumed by count, so originDataSet still holds its rows for the
            // groupBy below.
            DataSet copy = originDataSet.copy();
            int sumtaskCount = copy.count("id", false);
            dataMap.put("count", sumtaskCount);
            // 查询数据
            DataSet taskDataSet = originDataSet.groupBy(new String[]{"handlenode.name"}).count("id").finish();
            // Sorts groups by that count, ascending.
            DataSet orderDataset = taskDataSet.orderBy(new String[]{"id"});
            for (Row row : orderDataset) {
                String handlenodeName = row.getString("handlenode.name");
                Integer count = row.getInteger("id");
                taskCategoryMap.put(handlenodeName, count);
            }
            dataMap.put("datamap", taskCategoryMap);
        }
        return dataMap;
    }

    /**
     * 构造过滤条件
     *
     * @return
     */
    private QFilter getqFilter() {
        // The filter keeps tasks handled by the current user, at one of two fixed handling nodes,
        // with a bill date in the chosen range.
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("handleuser", "=", currUserId);
        // 只取指定节点的数据
        ArrayList<Long> handlenodeList = new ArrayList<>();
        handlenodeList.add(1673295762617913344L);
        handlenodeList.add(1673295983666123776L);
        QFilter handlenodeFilter = new QFilter("handlenode", "in", handlenodeList);
        QFilter dateFilter = getDateFilter();
        QFilter filter = new QFilter("entryentity.operator", "=", RequestContext.get().getCurrUserId()); // 操作员
        filter.and("enable", "=", "1"); // 启用
        filter.and("entryentity.invalid", "=", "0"); // 未失效
        filter.and("entryentity.operator", "=", currUserId); // 组内成员操作人

        DynamicObjectCollection operatorgroups = QueryServiceHelper.query("bd_operatorgroup", "id", filter.toArray());
        List<Long> groupIdList = new ArrayList<>();
        for (DynamicObject operatorgroup : operatorgroups) {
            groupIdList.add(operatorgroup.getLong("id"));
        }
        QFilter operatorGroupFilter = new QFilter("purgroup", "in", groupIdList);
        QFilter zeroFilter = new QFilter("handleuser", "=", 0);
        // The returned filter requires all three conditions: user, node and date range.
        return userFilter.and(handlenodeFilter).and(dateFilter);
    }

    /**
     * 构造日期过滤条件
     * @return
     */
    private QFilter getDateFilter() {
        // 获取日期控件选择的日期条件
        String daterange = (String) this.getModel().getValue("daterange");
        // Every switch branch replaces this value, so the initial "now" never reaches the filter.
        Date fromDate = TimeServiceHelper.now();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(fromDate);

        //根据日期范围区间计算查询的时间段
        Date toDate;
        // daterange must not be null, because switching on a null String throws
        // NullPointerException. "1" starts at today's midnight, "2" at Monday's midnight, "3" at
        // the first of the month, and any other value three months before now. The upper bound is
        // always the current time. Example: at 10:30 on the 15th, "3" gives the 1st 00:00 through
        // the 15th 10:30.
        switch (daterange) {
            case "1":
                // 本日
                fromDate = getDate(calendar);
                toDate = TimeServiceHelper.now();
                break;
            case "2":
                // 本周
                fromDate = getWeekStart();
                toDate = TimeServiceHelper.now();
                break;
            case "3":
                // 本月
                fromDate = getMonthStart();
                toDate = TimeServiceHelper.now();
                break;
            default:
                // 近三月
                fromDate = DateUtil.addMonth(TimeServiceHelper.now(), -3);
                toDate = TimeServiceHelper.now();
                break;
        }
        // The lower bound is inclusive, so a bill dated exactly at the start instant is counted.
        QFilter fromFilter = new QFilter("billdate", ">=", fromDate);
        QFilter toFilter = new QFilter("billdate", "<=", toDate);
        return fromFilter.and(toFilter);
    }


    /**
     * 控件单击事件
     * @param e
     */
    @Override
    public void click(EventObject e) {
        super.click(e);
        // 获取事件源
        String clickKey = ((Control) e.getSource()).getKey();
        if (StringUtils.isNotBlank(clickKey)) {
            if (StringUtils.equals("query", clickKey)) {
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // Any field change redraws the chart, including daterange, which changes the date filter.
        drawPiechart();
    }

    /**
     * 获取本周第一天日期时间
     * @return
     */
    public Date getWeekStart() {
        Calendar cal = Calendar.getInstance();
        // Adding zero weeks leaves the date unchanged; the set below moves it to Monday of the
        // current week, which starts on Monday whatever the locale's first day of week.
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        cal.add(Calendar.WEEK_OF_MONTH, 0);
        // 周一
        cal.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
        // getDate drops the time of day, so the week starts at Monday 00:00.
        return getDate(cal);
    }

    /**
     * 获取本月第一天日期时间
     * @return
     */
    public static Date getMonthStart() {
        Calendar cal = Calendar.getInstance();
        //设置为1号,当前日期既为本月第一天
        cal.add(Calendar.MONTH, 0);
        // With day 1 set, getDate returns 00:00 on the first of the current month.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        return getDate(cal);
    }

     private static Date getDate(Calendar cal) {
         //将时间置为当天0点
         Date date = cal.getTime();
         // Formatting to yyyy-MM-dd and parsing with the same pattern gives midnight in the
         // default time zone. parse stops after the day, so the appended " 00:00:00" is never
         // read. On a ParseException the date is returned with its time of day intact.
         SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
         String dateString = simpleDateFormat.format(date) + " 00:00:00";
         try {
             date = simpleDateFormat.parse(dateString);
         } catch (ParseException e) {
             logger.info("解析日期字符串失败" + e.getMessage());
         }
         return date;
     }

}
