// Stand-in for the host's custom chart control: records its series, axes and properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class CustomChart extends Control {
    private final List<LineSeries> series = new ArrayList<>();
    private final List<Axis> xAxes = new ArrayList<>();
    private final List<Axis> yAxes = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();

    public CustomChart(String key, IFormView view) {
        super(key, view);
    }

    public void clearData() {
        series.clear();
        xAxes.clear();
        yAxes.clear();
    }

    public LineSeries createLineSeries(String name) {
        LineSeries created = new LineSeries(name);
        series.add(created);
        return created;
    }

    public Axis createXAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        xAxes.add(axis);
        return axis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis axis = new Axis(name, type);
        yAxes.add(axis);
        return axis;
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    public List<Axis> getXAxes() {
        return xAxes;
    }

    public List<Axis> getYAxes() {
        return yAxes;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }

    public void setShowTitle(Boolean show) {
        properties.put("showTitle", show);
    }

    public void setShowTooltip(Boolean show) {
        properties.put("showTooltip", show);
    }

    /** Sends the chart to the client; the stand-in keeps it as recorded. */
    public void bindData(Object data) {
    }

    /** Redraws the chart on the client; the stand-in keeps it as recorded. */
    public void refresh() {
    }
}
