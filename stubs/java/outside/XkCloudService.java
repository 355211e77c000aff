// Stand-in for XK cloud (星空, the outside ERP): takes the purchase-order update requests it is sent and keeps them.
package outside;

import java.util.List;
import java.util.Map;

public class XkCloudService {
    public static void updatePurOrders(List<Map<String, Object>> requests) {
        OutsideCalls.record("xkcloud", "updatePurOrders", requests, null);
    }
}
