/*
 * Draws two line charts on a portal card, one by day and one by month, comparing the current
 * user's finished task counts with the average count per handler. Data creation and any change to
 * a from/to date field call refreshData. refreshData gets slot labels and values from
 * getXYAxisDataMap, which queries finished tasks, groups them through getTaskDataset and
 * getPersonnalDataset, and copies the grouped rows into slot arrays with buildData. createYAxis
 * then sizes the Y axis before the chart is bound and pushed to the view. Slot labels ("yyyy-MM"
 * or "yyyy-MM-dd") tie grouped rows to array positions.
 */
package kd.scm.pssc.formplugin;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.bos.algo.FilterFunction;
import kd.bos.algo.MapFunction;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.datatype.DateType;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.ChartType;
import kd.bos.form.chart.CustomChart;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.control.Control;
import kd.bos.form.field.DateRangeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.DateUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.portal.pluginnew.GridCardPlugin;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.ExceptionUtil;

/**
 * 协同任务统计
 */
public class PsscTaskStatisticPlugin extends GridCardPlugin implements IDataModelListener {

	private static Log log = LogFactory.getLog(PsscTaskStatisticPlugin.class);
	public static final String DAYCHART = "daychart"; // 自定义报表
	public static final String MONTHCHART = "monthchart"; // 自定义报表

	public static final int MAX_MONTHSDURATION = 6; // 月限取6个月
	public static final int MAX_DAYSDURATION = 6; // 天限取6天
	public static final int MIN_MONTHSDURATION = 6; // 默认月是6个月
	public static final int DEFAULT_PART = 5; // y轴平分为5个Interval

	/**
	 * Keys of the map built by getXYAxisDataMap and read back in refreshData; both sides must use
	 * the same constants.
	 */
	public static final String PERSONDATAS = "personDatas";
	public static final String AVGDATAS = "avgDatas";
	/**
	 * Model field names; propertyChanged switches on them to decide which chart to redraw.
	 */
	public static final String DAYQUERYFROM = "dayqueryfrom";
	public static final String MONTHQUERYFROM = "monthqueryfrom";
	public static final String XAXISDATA = "xAxisData";
	public static final String DAYQUERYTO = "dayqueryto";
	public static final String MONTHQUERYTO = "monthqueryto";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners(new String[] { "query" });
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		DateRangeEdit dateRangeEdit = this.getControl("querymonthrange");
		// Caps the month range picker at a maximum date derived from the server's current time, so
		// later dates cannot be chosen.
		dateRangeEdit.setMaxDate(DateUtil.getFormatDateEndMaxDate(TimeServiceHelper.now()));

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// 设置默认日期统计范围
		setDefaultDateRange();
		// 设置默认月份统计范围
		this.refreshData(this.getYearFirstDay(), TimeServiceHelper.now(), "month");
		// The day chart reads back the fields just written by setDefaultDateRange, so that call
		// must come first; the month chart above spans from January 1 of the current year up to
		// now.
		this.refreshData((Date) this.getModel().getValue(DAYQUERYFROM),
				(Date) this.getModel().getValue(DAYQUERYTO), "day");
	}

	/**
	 * clear() resets every field, including time of day, before only YEAR is set, so any day of
	 * year Y yields January 1 of Y at midnight in the default time zone.
	 */
	private Date getYearFirstDay() {
		Calendar currCal = Calendar.getInstance();
		Calendar calendar = Calendar.getInstance();
		calendar.clear();
		calendar.set(Calendar.YEAR, currCal.get(Calendar.YEAR));
		return calendar.getTime();
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		// Changing either end of a range redraws that range's chart using both current field
		// values, not just the changed one.
		switch (name) {
			case DAYQUERYFROM:
			case DAYQUERYTO:
				this.refreshData((Date) this.getModel().getValue(DAYQUERYFROM),
						(Date) this.getModel().getValue(DAYQUERYTO), "day");
				break;
			case MONTHQUERYFROM:
			case MONTHQUERYTO:
				this.refreshData((Date) this.getModel().getValue(MONTHQUERYFROM),
						(Date) this.getModel().getValue(MONTHQUERYTO), "month");
				break;
			default:
				break;
		}
	}

	/**
	 * A type of "month" selects the month chart, and any other value selects the day chart. Any
	 * exception, such as an empty series in createYAxis, is only logged at info level. The finally
	 * block hides the loading mask on every path. If the control is not a CustomChart, nothing is
	 * drawn.
	 */
	private void refreshData(Date fromDate, Date toDate, String type) {
		try {

			this.getView().showLoading(new LocaleString(
					ResManager.loadKDString("加载中", "PsscTaskStatisticPlugin_0", "scm-pssc-formplugin")));
			Control dayormonthchart;
			if ("month".equals(type))
				dayormonthchart = this.getView().getControl(MONTHCHART);
			else
				dayormonthchart = this.getView().getControl(DAYCHART);
			if (dayormonthchart instanceof CustomChart) {
				CustomChart chart = (CustomChart) dayormonthchart;
				// Clearing first stops series and axes from earlier refreshes piling up, because
				// new ones are created on each call.
				chart.clearData();
				Map<String, Object> xyAxisDataMap = getXYAxisDataMap(fromDate, toDate, type);
				chart.setShowTitle(Boolean.FALSE);
				// 设置图表标签
				String qtyString = ResManager.loadKDString("个人实际值", "PsscTaskStatisticPlugin_1",
						"scm-pssc-formplugin");
				String avgString = ResManager.loadKDString("平均值", "PsscTaskStatisticPlugin_2",
						"scm-pssc-formplugin");
				// 生成多条节点各自的series
				LineSeries lineSerial = chart.createLineSeries(qtyString);
				LineSeries avglineSerial = chart.createLineSeries(avgString);
				avglineSerial.setName(ResManager.loadKDString("平均值", "PsscTaskStatisticPlugin_2",
						"scm-pssc-formplugin"));
				lineSerial.setType(ChartType.line);
				avglineSerial.setType(ChartType.line);
				// 设置Xaxis(统计坐标)
				final Axis axis = chart.createXAxis("", AxisType.category);
				String[] cat = (String[]) xyAxisDataMap.get(XAXISDATA);
				Number[] personDatas = (Number[]) xyAxisDataMap.get(PERSONDATAS);
				Number[] avgDatas = (Number[]) xyAxisDataMap.get(AVGDATAS);
				// 将缓存的数据设置给统计图横坐标
				axis.setCategorys(cat);
				// Y轴和样式
				String yaxisname = ResManager.loadKDString("     数量", "PsscTaskStatisticPlugin_3",
						"scm-pssc-formplugin");

				// The Y axis is sized from both series together so that both lines share one
				// scale.
				this.createYAxis(chart, avgDatas, personDatas, yaxisname);
				lineSerial.setData(personDatas);
				avglineSerial.setData(avgDatas);
				Map<String, Object> param = new HashMap<>(4);
				param.put("containLabel", Boolean.TRUE);
				chart.addProperty("grid", param);
				chart.setShowTooltip(Boolean.TRUE);
				chart.bindData(null);
				chart.refresh();

				// Sends the rebuilt control to the client; without this the cleared and refilled
				// chart is not redrawn.
				if ("month".equals(type))
					this.getView().updateView(MONTHCHART);
				else
					this.getView().updateView(DAYCHART);
			}
		} catch (Exception e) {
			log.info(ExceptionUtil.getStackTrace(e));
		} finally {
			this.getView().hideLoading();
		}

	}

	/**
	 * Takes the overall max and min of both series, comparing them by intValue. It splits the
	 * spread into DEFAULT_PART equal steps rounded up, and draws the axis from 0 to step times
	 * DEFAULT_PART. For example, max 13 and min 0 give ceil(2.6) = 3 and an axis top of 15. An
	 * empty array makes get() throw.
	 */
	private void createYAxis(CustomChart chart, Number[] avgDatas, Number[] personDatas, String name) {

		// 平均值 数量组里最大数
		Number avgMax = Stream.of(avgDatas).max(Comparator.comparingInt(Number::intValue)).get();
		// 个人 数量组里最大数
		Number personMax = Stream.of(personDatas).max(Comparator.comparingInt(Number::intValue)).get();
		// 平均值 数量组里最小数
		Number avgMin = Stream.of(avgDatas).min(Comparator.comparingInt(Number::intValue)).get();
		// 个人 数量组里最小数
		Number personMin = Stream.of(personDatas).min(Comparator.comparingInt(Number::intValue)).get();

		Number max = (avgMax.intValue() > personMax.intValue() ? avgMax : personMax);
		Number min = (avgMin.intValue() < personMin.intValue() ? avgMin : personMin);
		// 获取两组数据的最小值、最大值，计算Y轴平均刻度
		double interval = Math.ceil((max.doubleValue() - min.doubleValue()) / DEFAULT_PART);
		// When every value is the same, the spread is zero, so the step becomes the value itself.
		// For example, all 4s give step 4 and a top of 20.
		if (max.equals(min)) {
			interval = max.doubleValue();
		}
		final Axis amtYAxis = chart.createYAxis(name, AxisType.value);
		// 设置Y轴间隔
		amtYAxis.setInterval(interval);
		// 设置Y轴最大值
		amtYAxis.setMax(interval * DEFAULT_PART);
		amtYAxis.setMin(0);
	}

	/**
	 * Builds one zero-filled slot per day or month from fromDate, with labels as x-axis
	 * categories, and indexMap mapping each label to its array position. It then fills the slots
	 * from finished tasks in the range. For example, a month range from the 15th of one month to
	 * the 10th two months later gives three labels, one for each month.
	 */
	private Map<String, Object> getXYAxisDataMap(Date fromDate, Date toDate, String type) {
		Map<String, Object> resultMap = new HashMap<>(8);
		int dayormonths = getDayorMonths(fromDate, toDate, type);
		// 组装横坐标时间数组
		String[] cat = new String[dayormonths];
		// 平均值数据数组
		Number[] avgDatas = new Number[dayormonths];
		// 个人数量数据数组
		Number[] personnalDatas = new Number[dayormonths];
		Map<String, Integer> indexMap = new HashMap<>(12);
		for (int i = 0; i < dayormonths; i++) {
			String s;
			if ("month".equals(type))
				s = DateUtils.formatDate(DateUtil.addMonth(fromDate, i), "yyyy-MM");
			else
				s = DateUtils.formatDate(DateUtil.addDays(fromDate, i), "yyyy-MM-dd");
			cat[i] = s;
			// The zero defaults make slots with no finished tasks plot as 0 rather than leave
			// gaps.
			avgDatas[i] = 0;
			personnalDatas[i] = 0;
			indexMap.put(s, i);
		}
		resultMap.put(XAXISDATA, cat);
		List<QFilter> filterList = new ArrayList<>();
		// Only tasks whose handlestatus is "D" are counted.
		filterList.add(new QFilter("handlestatus", "=", "D"));
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		// The upper bound is pushed one day past toDate (or past fromDate when both fall on the
		// same calendar day), so tasks finished later on the last day still match the inclusive
		// "<=" filter.
		if (simpleDateFormat.format(fromDate).equals(simpleDateFormat.format(toDate))) {
			toDate = DateUtils.addDays(fromDate, 1);
		} else {
			toDate = DateUtils.addDays(toDate, 1);
		}
		filterList.add(new QFilter("taskfinishtime", ">=", fromDate));
		filterList.add(new QFilter("taskfinishtime", "<=", toDate));

		if (!CollectionUtils.isEmpty(filterList)) {
			QFilter[] qFilters = filterList.toArray(new QFilter[0]);
			// Try-with-resources closes the query DataSet and the Algo context; rows come sorted
			// by taskfinishtime.
			try (AlgoContext algoContext = Algo.newContext();
					DataSet originDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(),
							"pssc_mytask", "id,handleuser,taskfinishtime", qFilters, "taskfinishtime")) {
				// A separate copy feeds the personal pipeline so that both groupings can read the
				// same query result. Because the copy is not a try resource, it is closed
				// explicitly below.
				DataSet copyData = originDataSet.copy();
				originDataSet.copy();
				DataSet taskDataSet = getTaskDataset(originDataSet, type);
				DataSet personnalDataset = getPersonnalDataset(copyData, type);
				// 平均值构建数据
				buildData(dayormonths, avgDatas, indexMap, taskDataSet);
				// 个人构建数据
				buildData(dayormonths, personnalDatas, indexMap, personnalDataset);
				copyData.close();
			}
		}
		resultMap.put(AVGDATAS, avgDatas);
		resultMap.put(PERSONDATAS, personnalDatas);
		return resultMap;
	}

	/**
	 * Maps rows to (slot label, id, handleuser), keeps only the logged-in user's rows, and counts
	 * ids per label, so the "id" column ends up holding that user's task count for each slot. Rows
	 * with no finish time get an empty label that matches no slot.
	 */
	private DataSet getPersonnalDataset(DataSet copyData, String type) {
		return copyData.map(new MapFunction() {
			@Override
			public Object[] map(Row row) {
				String yearAndMonth = "";
				if (row.getDate("taskfinishtime") != null) {
					if ("month".equals(type))
						yearAndMonth = DateUtils.formatDate(row.getDate("taskfinishtime"), "yyyy-MM");
					else
						yearAndMonth = DateUtils.formatDate(row.getDate("taskfinishtime"), "yyyy-MM-dd");
				}
				return new Object[] { yearAndMonth, row.get("id"), row.getLong("handleuser") };
			}

			@Override
			public RowMeta getResultRowMeta() {
				RowMeta sourceRowMeta = new RowMeta(new String[] { "yearandmonth", "id", "handleuser" },
						new DataType[] { DataType.StringType, DateType.LongType, DateType.LongType });
				return sourceRowMeta;
			}
		}).filter(new FilterFunction() {
			@Override
			public boolean test(Row row) {
				// The current user id is read for each row as the filter runs.
				long currUserId = RequestContext.get().getCurrUserId();
				return currUserId == row.getLong("handleuser");
			}
		}).groupBy(new String[] { "yearandmonth", "handleuser" }).count("id").finish();
	}

	/**
	 * Counts tasks per label per handler, then averages those counts across handlers per label,
	 * leaving the average in the "id" column. For example, handler A with 3 and handler B with 1
	 * on one day give 2.0. Handlers with no task in a slot do not enter that slot's average.
	 */
	private DataSet getTaskDataset(DataSet originDataSet, String type) {
		DataSet groupDataset = originDataSet.map(new MapFunction() {
			@Override
			public Object[] map(Row row) {
				String yearAndMonth = "";
				if (row.getDate("taskfinishtime") != null) {
					if ("month".equals(type))
						yearAndMonth = DateUtils.formatDate(row.getDate("taskfinishtime"), "yyyy-MM");
					else
						yearAndMonth = DateUtils.formatDate(row.getDate("taskfinishtime"), "yyyy-MM-dd");
				}
				return new Object[] { yearAndMonth, row.get("id"), row.getLong("handleuser") };
			}

			@Override
			public RowMeta getResultRowMeta() {
				RowMeta sourceRowMeta = new RowMeta(new String[] { "yearandmonth", "id", "handleuser" },
						new DataType[] { DataType.StringType, DateType.LongType, DateType.LongType });
				return sourceRowMeta;
			}
		}).groupBy(new String[] { "yearandmonth", "handleuser" }).count("id").finish();
		return groupDataset.select(new String[] { "yearandmonth", "id" }).groupBy(new String[] { "yearandmonth" })
				.avg("id").finish();
	}

	/**
	 * Writes each row's "id" value into the slot its label maps to and skips labels outside the
	 * range. It reads at most "months" rows, and unmatched rows also count toward that limit. If a
	 * label repeats, the later row overwrites the earlier one.
	 */
	private void buildData(int months, Number[] datas, Map<String, Integer> indexMap, DataSet taskDataSet) {
		int i = 0;
		for (Row row : taskDataSet) {
			if (i >= months) {
				break;
			}
			Integer index = indexMap.get(row.getString("yearandmonth"));
			if (index != null && index >= 0) {
				datas[index] = row.getInteger("id");
			}
			i++;
		}

	}

	/**
	 * 设置默认日期控件统计范围 最大为当前日期向前推算，最小为6天
	 */
	private void setDefaultDateRange() {
		this.getModel().setValue(DAYQUERYTO, TimeServiceHelper.now());
		this.getModel().setValue(DAYQUERYFROM, DateUtil.addDays(TimeServiceHelper.now(), -MAX_DAYSDURATION));
	}

	/**
	 * 获取两个日期间隔的月数或天数，包括首尾
	 */
	public static int getDayorMonths(Date firstDate, Date secDate, String type) {
		if ("month".equals(type)) {
			// Dates are converted in the server's default time zone, so month boundaries follow
			// that zone.
			LocalDate localDate1 = firstDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			LocalDate localDate2 = secDate.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
			// The count is inclusive of both ends and does not depend on argument order. Months are
			// counted from the first of each month, so Jan 15 to Mar 10 gives 3 slots.
			localDate1 = localDate1.withDayOfMonth(1);
			localDate2 = localDate2.withDayOfMonth(1);
			return localDate2.isAfter(localDate1) ? (int) localDate1.until(localDate2, ChronoUnit.MONTHS) + 1
					: (int) localDate2.until(localDate1, ChronoUnit.MONTHS) + 1;
		} else {
			// The +1 counts both end days, so the result is the number of day slots used to size
			// the arrays.
			return DateUtil.daysBetween(firstDate, secDate) + 1;
		}
	}

}
