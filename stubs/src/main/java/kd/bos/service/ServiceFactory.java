// Stand-in for the host's service factory: the stand-in's implementation of a service interface.
package kd.bos.service;

import kd.bos.org.api.IOrgService;

public class ServiceFactory {
    @SuppressWarnings("unchecked")
    public static <T> T getService(Class<T> type) {
        if (type == IOrgService.class) {
            // The stand-in sorts orgs by their number.
            return (T) (IOrgService) () -> "number";
        }
        throw new UnsupportedOperationException("service " + type.getName());
    }
}
