// Stand-in for the host's application metadata: the deployed apps are bos_devportal_bizapp rows (id, number).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class AppMetadataCache {
    /** The app deployed under this number, or null when none is. */
    public static AppInfo getAppInfo(String number) {
        DynamicObject app = QueryServiceHelper.queryOne("bos_devportal_bizapp", "id",
                new QFilter("number", "=", number).toArray());
        return app == null ? null : new AppInfo(app.getString("id"));
    }
}
