// Stand-in for the host's options of an operation run.
package kd.bos.dataentity;

public class OperateOption {
}
