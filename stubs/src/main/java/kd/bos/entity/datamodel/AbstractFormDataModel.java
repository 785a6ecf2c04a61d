// Stand-in for the host's form data model over one DynamicObject, with a current row per entry.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();

    protected AbstractFormDataModel(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public Object getValue(String key, int row) {
        String entry = data.getDynamicObjectType().entryOf(key);
        return entry == null ? data.get(key) : getEntryEntity(entry).get(row).get(key);
    }

    /** A header field, or an entry field in its entry's current row. */
    @Override
    public void setValue(String key, Object value) {
        String entry = data.getDynamicObjectType().entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    @Override
    public void setValue(String key, Object value, int row) {
        String entry = data.getDynamicObjectType().entryOf(key);
        DynamicObject target = entry == null ? data : getEntryEntity(entry).get(row);
        boolean basedata = target.getDynamicObjectType().refEntity(key) != null
                && !target.getDynamicObjectType().isMulti(key);
        target.set(basedata && !(value instanceof DynamicObject) ? key + "_id" : key, value);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        getEntryEntity(entryKey).addNew();
        int row = getEntryEntity(entryKey).size() - 1;
        setEntryCurrentRowIndex(entryKey, row);
        return row;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
    }

    public void batchCreateNewEntryRow(String entryKey, TableValueSetter values) {
        for (Map<String, Object> row : values.rows) {
            DynamicObject added = getEntryEntity(entryKey).addNew();
            row.forEach(added::set);
        }
    }
}
