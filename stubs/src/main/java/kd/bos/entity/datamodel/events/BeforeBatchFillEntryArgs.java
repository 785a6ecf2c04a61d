// Stand-in for the host's event before a value is batch-filled down an entry: the predicate picks the rows filled.
package kd.bos.entity.datamodel.events;

import java.util.function.Predicate;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class BeforeBatchFillEntryArgs {
    private Predicate<RowItem> predicate = row -> true;

    public Predicate<RowItem> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<RowItem> predicate) {
        this.predicate = predicate;
    }

    /** A row that would get the value. */
    public static class RowItem {
        private final IDataEntityProperty selProp;
        private final int row;
        private final Object value;

        public RowItem(IDataEntityProperty selProp, int row, Object value) {
            this.selProp = selProp;
            this.row = row;
            this.value = value;
        }

        public IDataEntityProperty getSelProp() {
            return selProp;
        }

        public int getRow() {
            return row;
        }

        public Object getValue() {
            return value;
        }
    }
}
