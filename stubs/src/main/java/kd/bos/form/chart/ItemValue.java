// Stand-in for the host's chart item: a name, a value and a colour.
package kd.bos.form.chart;

public class ItemValue {
    private final String name;
    private final Integer value;
    private final String color;

    public ItemValue(String name, Integer value, String color) {
        this.name = name;
        this.value = value;
        this.color = color;
    }

    public String getName() {
        return name;
    }

    public Integer getValue() {
        return value;
    }

    public String getColor() {
        return color;
    }
}
