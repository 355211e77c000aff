// Stand-in for the mall app's order service (scm/mal MalOrderService): the invoiced amount and quantity of the
// mall order rows (mal_order entryentity, by row id), as the mall app keeps them.
package outside;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MalOrderService {
    /** sums: mall order row id → {invoiceamt, invoiceqty} */
    public void updateSuminvamt(Map<String, Map<String, BigDecimal>> sums) {
        DynamicObject[] orders = BusinessDataServiceHelper.load("mal_order", "", new QFilter("entryentity.id", "in", sums.keySet()).toArray());
        for (DynamicObject order : orders) {
            for (DynamicObject row : order.getDynamicObjectCollection("entryentity")) {
                Map<String, BigDecimal> sum = sums.get(String.valueOf(row.getPkValue()));
                if (sum != null) {
                    row.set("suminvamt", sum.get("invoiceamt"));
                    row.set("suminvqty", sum.get("invoiceqty"));
                }
            }
        }
        SaveServiceHelper.save(orders);
        OutsideCalls.record("mal", "updateSuminvamt", sums, null);
    }
}
