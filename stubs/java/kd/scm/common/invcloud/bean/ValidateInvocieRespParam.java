// Stand-in for the invoice cloud client's result of checking one invoice: passed or not (with why), and the
// invoice as the cloud knows it.
package kd.scm.common.invcloud.bean;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

public class ValidateInvocieRespParam {
    private final boolean pass;
    private final String invoiceNo;
    private final String msg;
    private final DynamicObject invoice;

    /** the result for invoice number invoiceNo; invoice is the cloud's record of it, or null */
    public ValidateInvocieRespParam(boolean pass, String invoiceNo, String msg, DynamicObject invoice) {
        this.pass = pass;
        this.invoiceNo = invoiceNo;
        this.msg = msg;
        this.invoice = invoice;
    }

    public boolean isPass() {
        return pass;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public String getMsg() {
        return msg;
    }

    private String text(String field) {
        return invoice == null ? null : invoice.getString(field);
    }

    private BigDecimal decimal(String field) {
        return invoice == null ? null : invoice.getBigDecimal(field);
    }

    public String getSerialNo() {
        return text("serialno");
    }

    public String getInvoiceCode() {
        return text("invcode");
    }

    public String getCheckCode() {
        return text("checkcode");
    }

    public String getBuyerName() {
        return text("buyername");
    }

    public String getSalerName() {
        return text("salername");
    }

    public BigDecimal getTotalAmount() {
        return decimal("totalamount");
    }

    public BigDecimal getInvoiceAmount() {
        return decimal("invoiceamount");
    }

    public BigDecimal getTotalTaxAmount() {
        return decimal("taxamount");
    }
}
