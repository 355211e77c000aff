// Stand-in for the platform's licence service: the licence mode type comes from the data file's settings ("modeType").
package kd.bos.servicehelper.license;

import kd.bos.stub.Store;

public class LicenseServiceHelper {
    public static int getModeType() {
        Object modeType = Store.get().settings().get("modeType");
        return modeType == null ? 0 : Integer.parseInt(modeType.toString());
    }
}
