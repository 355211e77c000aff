// Stand-in for the platform's service dispatch: calls the named service's method. The class that serves
// "<cloud>.<app>.<service>" is named in src/main/resources/services.properties.
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Properties;

public class DispatchServiceHelper {
    private static final Properties SERVICES = new Properties();

    static {
        try (InputStream in = DispatchServiceHelper.class.getResourceAsStream("/services.properties")) {
            if (in != null) {
                SERVICES.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... paras) {
        String className = SERVICES.getProperty(cloudId + "." + appId + "." + serviceName);
        if (className == null) {
            throw new IllegalArgumentException("没有服务" + cloudId + "." + appId + "." + serviceName);
        }
        try {
            Class<?> type = Class.forName(className);
            for (Method method : type.getMethods()) {
                if (method.getName().equals(methodName) && method.getParameterCount() == paras.length) {
                    // The stub calls the first public method with this name and argument count,
                    // whatever its parameter types, on a new instance made for each call.
                    return method.invoke(type.getDeclaredConstructor().newInstance(), paras);
                }
            }
            throw new IllegalArgumentException("服务" + serviceName + "没有方法" + methodName);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
