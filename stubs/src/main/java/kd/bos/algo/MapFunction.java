// Stand-in for the host's row mapping of a data set: a new row for each row, under a new row meta.
package kd.bos.algo;

public interface MapFunction {
    Object[] map(Row row);

    RowMeta getResultRowMeta();
}
