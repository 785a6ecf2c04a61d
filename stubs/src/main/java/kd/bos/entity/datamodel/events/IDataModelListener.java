// Stand-in for the host's listener of a form model's changes.
package kd.bos.entity.datamodel.events;

public interface IDataModelListener {
    void propertyChanged(PropertyChangedArgs e);
}
