// Stand-in for the host's row filter of a data set.
package kd.bos.algo;

public interface FilterFunction {
    boolean test(Row row);
}
