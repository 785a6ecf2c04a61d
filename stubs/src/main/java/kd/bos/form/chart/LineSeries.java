// Stand-in for the host's line series: records its name, type and data.
package kd.bos.form.chart;

public class LineSeries {
    private String name;
    private ChartType type;
    private Number[] data;

    LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ChartType getType() {
        return type;
    }

    public void setType(ChartType type) {
        this.type = type;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data;
    }
}
