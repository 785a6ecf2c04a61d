// Stand-in for the host's query service: runs queries on the in-memory store (standin.Query).
package kd.bos.servicehelper;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import standin.Query;

public class QueryServiceHelper {
    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters, String orderBy) {
        return Query.run(entity, selectFields, filters, orderBy);
    }
}
