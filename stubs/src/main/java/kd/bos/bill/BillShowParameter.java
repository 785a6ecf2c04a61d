// Stand-in for the host's parameters of a bill to show: a form's parameters plus the bill's primary key, status and custom plug-ins.
package kd.bos.bill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private BillOperationStatus billStatus;
    private final List<String> custPlugins = new ArrayList<>();

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
    }

    /** The stand-in checks no rights. */
    public void setHasRight(boolean hasRight) {
    }

    /** Plug-ins added to the bill's own, by class name. */
    public List<String> getCustPlugins() {
        return custPlugins;
    }

    public void addCustPlugin(String className) {
        custPlugins.add(className);
    }
}
