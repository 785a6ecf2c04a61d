// Stand-in for the host's pie series: records its items, radius and other properties.
package kd.bos.form.chart;

import java.util.HashMap;
import java.util.Map;

public class PieSeries {
    private final String name;
    private ItemValue[] data;
    private final Map<String, Object> props = new HashMap<>();

    PieSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public ItemValue[] getData() {
        return data;
    }

    public void setData(ItemValue[] data) {
        this.data = data;
    }

    public Map<String, Object> getProps() {
        return props;
    }

    public void setPropValue(String name, Object value) {
        props.put(name, value);
    }

    public void setRadius(String inner, String outer) {
        props.put("radius", new String[] {inner, outer});
    }
}
