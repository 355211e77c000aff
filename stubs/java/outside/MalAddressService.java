// Stand-in for the mall app's address service (scm/mal MalAddressService): the receiver of a mall order
// (entity mal_order), as the mall app keeps it.
package outside;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class MalAddressService {
    public Map<String, Object> getAddressByMalOrderId(Long malOrderId) {
        Map<String, Object> answer = new HashMap<>();
        DynamicObject malOrder = Store.get().find("mal_order", malOrderId);
        if (malOrder == null) {
            answer.put("result", null);
            answer.put("message", "商城订单不存在：" + malOrderId);
        } else {
            Map<String, Object> address = new HashMap<>();
            address.put("receiptName", malOrder.getString("receiptname"));
            address.put("receiptPhone", malOrder.getString("receiptphone"));
            address.put("receiptWholeaddress", malOrder.getString("receiptwholeaddress"));
            answer.put("result", address);
        }
        OutsideCalls.record("mal", "getAddressByMalOrderId", malOrderId, answer);
        return answer;
    }
}
