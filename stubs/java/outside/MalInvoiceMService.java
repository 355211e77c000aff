// Stand-in for the mall app's invoice service (scm/mal MalInvoiceMService): the invoices asked of the e-commerce
// platform (mal_ecinvoice, one by purchase invoice id; a new submission replaces the request), as the mall app keeps them. A submission is refused when
// an order it names is not a mall order (mal_order, by number) or its invoice type has no platform type; the
// mall's invoicing result (state, number, amounts) is what its record holds.
package outside;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class MalInvoiceMService {
    private static final String INVOICE = "mal_ecinvoice";

    /** answers: purchase invoice id → JSON {success, errorInfo, markId, invoiceState} */
    @SuppressWarnings("unchecked")
    public Map<String, Object> submitEcInvoiceByPurInvoiceInfo(List<Map<String, Object>> invoices) {
        Map<String, Object> answers = new HashMap<>();
        for (Map<String, Object> invoice : invoices) {
            Map<String, Object> answer = new LinkedHashMap<>();
            StringBuilder refusal = new StringBuilder();
            for (Map<String, Object> order : (List<Map<String, Object>>) invoice.get("malInvoiceOrderInfoList")) {
                if (!QueryServiceHelper.exists("mal_order", new QFilter("billno", "=", order.get("orderNo")).toArray())) {
                    refusal.append("订单").append(order.get("orderNo")).append("不存在。");
                }
            }
            if (invoice.get("invoiceType") == null) {
                refusal.append("发票类型没有对应的电商发票类型。");
            }
            answer.put("success", String.valueOf(refusal.length() == 0));
            answer.put("errorInfo", refusal.toString());
            if (refusal.length() == 0) {
                DynamicObject[] kept = BusinessDataServiceHelper.load(INVOICE, "", new QFilter("sourcedataid", "=", invoice.get("sourceDataId")).toArray());
                DynamicObject record = kept.length > 0 ? kept[0] : BusinessDataServiceHelper.newDynamicObject(INVOICE);
                record.set("sourcedataid", invoice.get("sourceDataId"));
                record.set("markid", invoice.get("markId"));
                record.set("invoicestate", "2");
                record.set("invoiceamount", invoice.get("invoicePrice"));
                SaveServiceHelper.save(new DynamicObject[] {record});
                answer.put("markId", invoice.get("markId"));
                answer.put("invoiceState", "2");
            }
            answers.put(String.valueOf(invoice.get("sourceDataId")), SerializationUtils.toJsonString(answer));
        }
        OutsideCalls.record("mal", "submitEcInvoiceByPurInvoiceInfo", invoices, answers);
        return answers;
    }

    /** answers: purchase invoice id → JSON {malEcInvoiceInfoList: [the mall's invoicing results], blank where it has none} */
    public Map<String, Object> queryEcInvoiceInfo(List<Long> ids) {
        Map<String, List<Object>> lists = new HashMap<>();
        for (DynamicObject record : BusinessDataServiceHelper.load(INVOICE, "", new QFilter("sourcedataid", "in", ids).toArray())) {
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("resultMessage", record.getString("resultmessage"));
            info.put("invoiceState", record.getString("invoicestate"));
            info.put("invoiceId", record.getString("invoiceid"));
            info.put("invoiceCode", record.getString("invoicecode"));
            info.put("invoiceDate", record.getString("invoicedate"));
            info.put("invoiceNakedAmount", record.getBigDecimal("invoicenakedamount"));
            info.put("invoiceTaxAmount", record.getBigDecimal("invoicetaxamount"));
            info.put("invoiceAmount", record.getBigDecimal("invoiceamount"));
            info.put("invoiceFileUrl", record.getString("invoicefileurl"));
            lists.computeIfAbsent(record.getString("sourcedataid"), k -> new ArrayList<>()).add(info);
        }
        Map<String, Object> answers = new HashMap<>();
        lists.forEach((id, list) -> answers.put(id, SerializationUtils.toJsonString(Map.of("malEcInvoiceInfoList", list))));
        // an invoice the mall holds no result for is answered with a blank list
        ids.forEach(id -> answers.putIfAbsent(String.valueOf(id), SerializationUtils.toJsonString(Map.of("malEcInvoiceInfoList", ""))));
        OutsideCalls.record("mal", "queryEcInvoiceInfo", ids, answers);
        return answers;
    }
}
