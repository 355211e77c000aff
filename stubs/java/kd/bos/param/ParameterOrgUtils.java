// Stand-in for the platform's parameter-org helper: the root org of parameters, from the data file's context "rootOrgId".
package kd.bos.param;

import kd.bos.exception.KDBizException;
import kd.bos.stub.Store;

public class ParameterOrgUtils {
    public static long getParamRootOrgId() {
        Object rootOrgId = Store.get().context().get("rootOrgId");
        if (rootOrgId == null) {
            throw new KDBizException("没有参数根组织");
        }
        return Long.parseLong(rootOrgId.toString());
    }
}
