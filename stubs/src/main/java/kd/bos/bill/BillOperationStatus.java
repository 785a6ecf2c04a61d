// Stand-in for the host's status a bill opens in.
package kd.bos.bill;

public enum BillOperationStatus {
    VIEW
}
