// Stand-in for the host's form data model over one DynamicObject, with a current row per entry.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractFormDataModel implements IDataModel {
    private final DynamicObject data;
    private final Map<String, Integer> currentRows = new HashMap<>();
    private int initializing;

    protected AbstractFormDataModel(DynamicObject data) {
        this.data = data;
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeAll) {
        return data;
    }

    /** A header field, or an entry field in its entry's current row. */
    @Override
    public Object getValue(String key) {
        String entry = data.getDynamicObjectType().entryOf(key);
        return getValue(key, entry == null ? -1 : getEntryCurrentRowIndex(entry));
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
        Object old = target.get(key);
        target.set(basedata && !(value instanceof DynamicObject) ? key + "_id" : key, value);
        Object now = target.get(key);
        if (initializing == 0 && !Objects.equals(id(old), id(now))) {
            ChangeData change = new ChangeData(row, old, now);
            change.setDataEntity(target);
            changed(new PropertyChangedArgs(new DynamicProperty(key), change));
        }
    }

    private static Object id(Object value) {
        return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
    }

    /** Rows were added to an entry: the view tells its plug-ins. */
    protected void added(AfterAddRowEventArgs args) {
    }

    /** A value changed outside beginInit/endInit: the view tells its plug-ins. */
    protected void changed(PropertyChangedArgs args) {
    }

    @Override
    public void beginInit() {
        initializing++;
    }

    @Override
    public void endInit() {
        initializing--;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        return getEntryEntity(entryKey).get(row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject added = getEntryEntity(entryKey).addNew();
        added.getDynamicObjectType().defaults().forEach(added::set);
        int row = getEntryEntity(entryKey).size() - 1;
        setEntryCurrentRowIndex(entryKey, row);
        added(new AfterAddRowEventArgs(new EntryProp(entryKey), new RowDataEntity[] {new RowDataEntity(row, added)}));
        return row;
    }

    @Override
    public void batchCreateNewEntryRow(String entryKey, int count) {
        for (int i = 0; i < count; i++) {
            createNewEntryRow(entryKey);
        }
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public MainEntityType getDataEntityType() {
        return (MainEntityType) data.getDynamicObjectType();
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
            added.getDynamicObjectType().defaults().forEach(added::set);
            row.forEach((key, value) -> added.set(added.getDynamicObjectType().refEntity(key) != null
                    && !added.getDynamicObjectType().isMulti(key) && !(value instanceof DynamicObject)
                    ? key + "_id" : key, value));
        }
    }
}
