// Stand-in for the host's list view interface (implemented by kd.bos.mvc.list.ListView).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ITreeListView getTreeListView();
}
