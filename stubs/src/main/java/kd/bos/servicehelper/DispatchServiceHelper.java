// Stand-in for the host's service dispatch: calls the replacement class standin.service.<service> in this process.
package kd.bos.servicehelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DispatchServiceHelper {
    /**
     * cloud and app are ignored; the host routes by them.
     */
    public static Object invokeBizService(String cloud, String app, String service, String method, Object... args) {
        try {
            for (Method m : Class.forName("standin.service." + service).getMethods()) {
                if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                    return m.invoke(null, args);
                }
            }
            throw new IllegalStateException("no service method " + service + "." + method);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause()
                    : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(service + "." + method, e);
        }
    }
}
