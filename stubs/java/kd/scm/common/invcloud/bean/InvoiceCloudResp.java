// Stand-in for the invoice cloud client's answer to a request: its error code ("0000" when it went through) and text.
package kd.scm.common.invcloud.bean;

public class InvoiceCloudResp {
    private final String errcode;
    private final String description;

    public InvoiceCloudResp(String errcode, String description) {
        this.errcode = errcode;
        this.description = description;
    }

    public String getErrcode() {
        return errcode;
    }

    public String getDescription() {
        return description;
    }
}
