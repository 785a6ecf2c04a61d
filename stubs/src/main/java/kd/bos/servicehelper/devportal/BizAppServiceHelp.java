// Stand-in for the host's business app service: app ids of deployed apps (bos_devportal_bizapp rows).
package kd.bos.servicehelper.devportal;

import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;

public class BizAppServiceHelp {
    public static String getAppIdByAppNumber(String number) {
        AppInfo app = AppMetadataCache.getAppInfo(number);
        return app == null ? null : app.getId();
    }
}
