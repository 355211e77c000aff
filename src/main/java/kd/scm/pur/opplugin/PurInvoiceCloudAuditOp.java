/*
 * Sends each bill being audited to the invoice cloud before the audit transaction runs, and
 * cancels the audit when the cloud save reports an error. onPreparePropertys requests the bill
 * number, organization and invoice entry fields, and beforeExecuteOperationTransaction acts only
 * when the operation key is "audit".
 */
package kd.scm.pur.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.scm.common.invcloud.InvoiceCloudHelper;
import kd.scm.common.invcloud.bean.InvoiceCloudResp;

public class PurInvoiceCloudAuditOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("billno");
        filds.add("org");
        //发票明细
        filds.add("entryentity");
        //发票流水号
        filds.add("entryentity.invserialnum");
        filds.add("entryentity.invsource");
    }

    @Override public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(null);
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey) {
        case "audit":
            // Bills are saved one at a time. The first response whose errcode is not "0000"
            // cancels the whole operation with that response's description and stops the loop, so
            // later bills are not sent. A null response does not cancel.
            for(DynamicObject bill:invoiceObjects){
                //调用发票云服务接口，发票数据保存
                InvoiceCloudResp invoiceSaveResp = InvoiceCloudHelper.invoiceSave(bill);
                if(invoiceSaveResp != null && !"0000".equals(invoiceSaveResp.getErrcode())){
                    e.setCancel(true);
                    e.setCancelMessage(invoiceSaveResp.getDescription());
                    break;
                }
            }
            break;
        }

    }
}
