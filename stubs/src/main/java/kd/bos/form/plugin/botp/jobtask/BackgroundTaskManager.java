// Stand-in for the host's background tasks: the stand-in has no job server, so the push runs at once in this process.
package kd.bos.form.plugin.botp.jobtask;

import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class BackgroundTaskManager {
    public static BackgroundTaskManager newInstance(IFormView view) {
        return new BackgroundTaskManager();
    }

    public void dispatchBackgroundTask(PushArgs args) {
        ConvertServiceHelper.push(args);
    }
}
