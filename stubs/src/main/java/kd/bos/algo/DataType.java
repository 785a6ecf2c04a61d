// Stand-in for the host's data types of data set fields.
package kd.bos.algo;

public class DataType {
    public static final DataType StringType = new DataType("String");
    public static final DataType LongType = new DataType("Long");

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
