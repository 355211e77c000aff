// Stand-in for the platform's service factory: the platform services the code asks for by interface.
package kd.bos.service;

import java.util.Map;

import kd.bos.product.ICoreProductSettingService;

public class ServiceFactory {
    /** the stand-in reads parameters from the database each time and caches none, so there is nothing to clear */
    private static final Map<Class<?>, Object> SERVICES = Map.of(ICoreProductSettingService.class, (ICoreProductSettingService) () -> { });

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
