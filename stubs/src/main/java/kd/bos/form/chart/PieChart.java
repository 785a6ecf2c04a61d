// Stand-in for the host's pie chart control: records its series and properties.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class PieChart extends Control {
    private final List<PieSeries> series = new ArrayList<>();
    private final Map<String, Object> properties = new HashMap<>();

    public PieChart(String key, IFormView view) {
        super(key, view);
    }

    public void clearData() {
        series.clear();
    }

    public PieSeries createPieSeries(String name) {
        PieSeries created = new PieSeries(name);
        series.add(created);
        return created;
    }

    public List<PieSeries> getSeries() {
        return series;
    }

    public void setLegendVertical(boolean vertical) {
        properties.put("legendVertical", vertical);
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void addProperty(String name, Object value) {
        properties.put(name, value);
    }
}
