// Stand-in for the host's business data service: loads copies of store rows.
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObject;
import standin.Store;

public class BusinessDataServiceHelper {
    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = Store.row(entity, pk);
        if (row == null) {
            throw new IllegalStateException("no " + entity + " with id " + pk);
        }
        return Store.copy(row);
    }
}
