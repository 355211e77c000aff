// Stand-in for the platform's product-setting service: its caches of settings and parameters.
package kd.bos.product;

public interface ICoreProductSettingService {
    void clearAllCache();
}
