// Stand-in for the host's event after rows were picked in a basedata pick list: the row it was opened on and the picks.
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private final int currentRowIndex;
    private final ListSelectedRowCollection listSelectedRowCollection;

    public AfterF7SelectEvent(Object source, int currentRowIndex, ListSelectedRowCollection picked) {
        super(source);
        this.currentRowIndex = currentRowIndex;
        this.listSelectedRowCollection = picked;
    }

    public int getCurrentRowIndex() {
        return currentRowIndex;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }
}
