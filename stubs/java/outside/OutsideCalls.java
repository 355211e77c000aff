// Stand-in record of the outside systems: what each stand-in received and answered, kept in the store
// (entity outside_call), so that the data file shows it.
package outside;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class OutsideCalls {
    public static void record(String system, String method, Object request, Object response) {
        DynamicObject call = BusinessDataServiceHelper.newDynamicObject("outside_call");
        call.set("system", system);
        call.set("method", method);
        call.set("request", SerializationUtils.toJsonString(request));
        call.set("response", response == null ? "" : SerializationUtils.toJsonString(response));
        SaveServiceHelper.save(new DynamicObject[] {call});
    }
}
