// Stand-in for the platform's base of permission upgrade services.
package kd.bos.permission.servicehelper;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class PermUpgradeService {
    protected String printMyStatckTrace(Exception e) {
        return ExceptionUtils.getStackTrace(e);
    }
}
