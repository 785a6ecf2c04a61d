// Stand-in for the host's context of data set computations; the stand-in's data sets need none.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {
    @Override
    public void close() {
    }
}
