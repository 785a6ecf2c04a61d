// Stand-in for the host's save service: writes rows to the in-memory store, their quantities back to their sources.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;
import standin.WriteBack;

public class SaveServiceHelper {
    public static void save(DynamicObject[] rows) {
        WriteBack.quantities(rows, true);
        for (DynamicObject row : rows) {
            Store.save(row);
        }
    }
}
