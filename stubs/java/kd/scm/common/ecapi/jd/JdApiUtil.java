// Stand-in for the JD mall API: answers from the orders JD holds (entity jd_apiorder) for a token it issued
// (entity jd_apiaccount), and confirms them there.
package kd.scm.common.ecapi.jd;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import outside.OutsideCalls;

public class JdApiUtil {
    /** the order JD holds under this id, when the token is one JD issued; else null */
    private static DynamicObject jdOrder(String token, String jdOrderId) {
        if (token == null || !QueryServiceHelper.exists("jd_apiaccount", new QFilter("token", "=", token).toArray())) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("jd_apiorder", "", new QFilter("jdorderid", "=", jdOrderId).toArray());
    }

    /** the remittance code JD gave the order; the other arguments are the query's paging and filter values */
    public static String selectRemittanceCode(int payType, int tradeType, String jdOrderId, int pageType, int pageNo,
            String remark, int orderType, BigDecimal amount) {
        DynamicObject order = BusinessDataServiceHelper.loadSingle("jd_apiorder", "", new QFilter("jdorderid", "=", jdOrderId).toArray());
        String code = order == null ? "" : order.getString("remittancecode");
        OutsideCalls.record("jd", "selectRemittanceCode", jdOrderId + "," + amount, code);
        return code;
    }

    /** confirms a valid order at JD */
    public static boolean confirmOrder(String token, String jdOrderId) {
        DynamicObject order = jdOrder(token, jdOrderId);
        boolean confirmed = order != null && "1".equals(order.getString("state"));
        if (confirmed) {
            order.set("confirmed", true);
            SaveServiceHelper.save(new DynamicObject[] {order});
        }
        OutsideCalls.record("jd", "confirmOrder", jdOrderId, confirmed);
        return confirmed;
    }

    /** the child orders JD split the order into (jdOrderId, skus), or null when JD does not know the order */
    public static List<Map<String, Object>> selectJdSubOrders(String token, String jdOrderId) {
        List<Map<String, Object>> children = null;
        if (jdOrder(token, jdOrderId) != null) {
            children = new ArrayList<>();
            for (DynamicObject child : QueryServiceHelper.query("jd_apiorder", "jdorderid,skus",
                    new QFilter("parentjdorderid", "=", jdOrderId).toArray())) {
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("jdOrderId", child.getString("jdorderid"));
                item.put("skus", child.getString("skus"));
                children.add(item);
            }
        }
        OutsideCalls.record("jd", "selectJdSubOrders", jdOrderId, children);
        return children;
    }

    /** true while JD holds the order as valid (state "1") */
    public static boolean checkOrderState(String token, String jdOrderId) {
        DynamicObject order = jdOrder(token, jdOrderId);
        boolean valid = order != null && "1".equals(order.getString("state"));
        OutsideCalls.record("jd", "checkOrderState", jdOrderId, valid);
        return valid;
    }
}
