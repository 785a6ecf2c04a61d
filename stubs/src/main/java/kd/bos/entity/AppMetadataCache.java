// Stand-in for the host's application metadata: app ids by number, from metadata/apps.json.
package kd.bos.entity;

import standin.Metadata;

public class AppMetadataCache {
    public static AppInfo getAppInfo(String number) {
        return new AppInfo(Metadata.read("metadata/apps.json").getString(number));
    }
}
