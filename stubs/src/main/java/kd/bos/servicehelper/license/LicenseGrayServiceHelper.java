// Stand-in for the host's gray-release licence service: there is no licence server here, so every check is refused.
package kd.bos.servicehelper.license;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseGrayServiceHelper {
    public static LicenseCheckResult checkGrayLicense(String formId) {
        return new LicenseCheckResult(false, "未获得“" + formId + "”的灰度许可，无法打开。");
    }
}
