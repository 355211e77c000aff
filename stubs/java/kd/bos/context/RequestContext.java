// Stand-in for the platform's request context: the current user, org and tenant, from the data file's "context".
package kd.bos.context;

import java.util.Map;
import java.util.UUID;

import kd.bos.stub.Store;

public class RequestContext {
    private final Map<String, Object> context;
    private final String traceId = UUID.randomUUID().toString();

    private RequestContext(Map<String, Object> context) {
        this.context = context;
    }

    /**
     * Builds a new context and trace id each call; the platform returns the current thread's
     * context.
     */
    public static RequestContext get() {
        return new RequestContext(Store.get().context());
    }

    private long number(String key) {
        Object value = context.get(key);
        return value == null ? 0L : Long.parseLong(value.toString());
    }

    public long getCurrUserId() {
        return number("userId");
    }

    public String getUserId() {
        return String.valueOf(getCurrUserId());
    }

    public long getOrgId() {
        return number("orgId");
    }

    public String getTenantId() {
        return (String) context.getOrDefault("tenantId", "");
    }

    public String getTraceId() {
        return traceId;
    }
}
