// Stand-in for the invoice cloud (发票云) client: the cloud's invoices are kept in the store (entity invcloud_invoice,
// by number and code, with the bill that uploaded each, the cloud's check result and state); an org uses the cloud where invcloud_config names
// it. Each call is recorded (outside_call, system "invcloud").
package kd.scm.common.invcloud;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.invcloud.bean.InvoiceCloudResp;
import kd.scm.common.invcloud.bean.ValidateInvocieRespParam;
import kd.scm.common.invcloud.enums.InvCheckStatusEnum;
import kd.scm.common.invcloud.enums.InvSourceEnum;
import outside.OutsideCalls;

public class InvoiceCloudHelper {
    private static final String INVOICE = "invcloud_invoice";

    public static boolean hasInvCloudConfig(DynamicObject org) {
        return org != null && QueryServiceHelper.exists("invcloud_config", new QFilter("org", "=", org.getPkValue()).and("enable", "=", true).toArray());
    }

    /** the bill's invoice details go to the cloud, which keeps them for the bill; an invoice that the cloud keeps for
     *  another bill is refused. Null where the org has no cloud */
    public static InvoiceCloudResp invoiceSave(DynamicObject bill) {
        if (!hasInvCloudConfig(bill.getDynamicObject("org"))) {
            return null;
        }
        String billno = bill.getString("billno");
        List<String> numbers = new ArrayList<>();
        StringBuilder refused = new StringBuilder();
        List<DynamicObject> saved = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            if (numbers.contains(row.getString("invno") + "/" + row.getString("invcode"))) {
                continue;
            }
            numbers.add(row.getString("invno") + "/" + row.getString("invcode"));
            DynamicObject invoice = find(row.getString("invno"), row.getString("invcode"));
            if (invoice == null) {
                invoice = BusinessDataServiceHelper.newDynamicObject(INVOICE);
                invoice.set("invno", row.getString("invno"));
                invoice.set("invcode", row.getString("invcode"));
                invoice.set("totalamount", row.getBigDecimal("invamount"));
                invoice.set("invoiceamount", row.getBigDecimal("invoiceamount"));
                invoice.set("taxamount", row.getBigDecimal("invtax"));
            } else if (!invoice.getString("billno").isEmpty() && !billno.equals(invoice.getString("billno"))) {
                refused.append("发票").append(row.getString("invno")).append("已被单据").append(invoice.getString("billno")).append("使用。");
            }
            invoice.set("billno", billno);
            invoice.set("status", "saved");
            saved.add(invoice);
        }
        InvoiceCloudResp resp = refused.length() == 0 ? new InvoiceCloudResp("0000", "") : new InvoiceCloudResp("1001", refused.toString());
        if (refused.length() == 0) {
            SaveServiceHelper.save(saved.toArray(new DynamicObject[0]));
        }
        OutsideCalls.record("invcloud", "invoiceSave", Map.of("billno", billno, "invno", numbers), Map.of("errcode", resp.getErrcode(), "description", resp.getDescription()));
        return resp;
    }

    /** checks each row's invoice: it passes where the cloud knows it and holds no failing check result */
    public static List<ValidateInvocieRespParam> check(DynamicObject bill, List<DynamicObject> rows) {
        List<ValidateInvocieRespParam> results = new ArrayList<>();
        List<String> answers = new ArrayList<>();
        for (DynamicObject row : rows) {
            DynamicObject invoice = find(row.getString("invno"), row.getString("invcode"));
            String msg = invoice == null ? "发票云中没有该发票" : invoice.getString("checkresult");
            results.add(new ValidateInvocieRespParam(msg.isEmpty(), row.getString("invno"), msg, msg.isEmpty() ? invoice : null));
            answers.add(row.getString("invno") + (msg.isEmpty() ? ":pass" : ":" + msg));
        }
        OutsideCalls.record("invcloud", "check", bill.getString("billno"), answers);
        return results;
    }

    public static void signInvoice(DynamicObject bill, List<String> serialNos) {
        setStatus(new QFilter("serialno", "in", serialNos), "signed");
        OutsideCalls.record("invcloud", "signInvoice", serialNos, null);
    }

    /** voids the bill's cloud invoices that have not passed the check */
    public static void deleteInvoice(DynamicObject bill) {
        List<String> numbers = new ArrayList<>();
        for (DynamicObject row : bill.getDynamicObjectCollection("entryentity")) {
            if (!InvCheckStatusEnum.PASS.getVal().equals(row.getString("invcheckstatus")) && InvSourceEnum.INVOICECLOUD.getVal().equals(row.getString("invsource"))) {
                numbers.add(row.getString("invno"));
            }
        }
        setStatus(new QFilter("invno", "in", numbers), "deleted");
        OutsideCalls.record("invcloud", "deleteInvoice", numbers, null);
    }

    private static DynamicObject find(String invno, String invcode) {
        DynamicObject[] found = BusinessDataServiceHelper.load(INVOICE, "", new QFilter("invno", "=", invno).and("invcode", "=", invcode).toArray());
        return found.length == 0 ? null : found[0];
    }

    private static void setStatus(QFilter filter, String status) {
        DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE, "", filter.toArray());
        for (DynamicObject invoice : invoices) {
            invoice.set("status", status);
        }
        SaveServiceHelper.save(invoices);
    }
}
