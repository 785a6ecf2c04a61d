// Stand-in for the host's form data model: the form's data entity and its entries.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public interface IDataModel {
    DynamicObject getDataEntity();

    /** The data entity; the stand-in's model holds every field, so the flag to load them all changes nothing. */
    DynamicObject getDataEntity(boolean includeAll);

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    void batchCreateNewEntryRow(String entryKey, int count);

    int getEntryRowCount(String entryKey);

    kd.bos.entity.MainEntityType getDataEntityType();

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    void deleteEntryData(String entryKey);

    void beginInit();

    void endInit();
}
