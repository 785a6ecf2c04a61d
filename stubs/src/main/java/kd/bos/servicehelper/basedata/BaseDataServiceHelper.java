// Stand-in for the host's base-data control: base data is visible to the orgs that created it.
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {
    public static QFilter getBaseDataFilter(String entity, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg", "in", orgIds);
    }
}
