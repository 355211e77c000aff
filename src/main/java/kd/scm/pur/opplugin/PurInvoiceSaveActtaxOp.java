/*
 * Records stored-data traces for invoices at the end of the operation transaction, passing every
 * data entity to SRMStoreDataTraceHelper.saveStoreData whatever the operation key.
 * onPreparePropertys requests the entry quantity and the two entry tax fields.
 */
package kd.scm.pur.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.store.SRMStoreDataTraceHelper;

public class PurInvoiceSaveActtaxOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        //发票明细
        filds.add("entryentity1.qty1");
        filds.add("entryentity1.afterdeducttax");
        filds.add("entryentity1.actchecktax");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] invoiceObjects = e.getDataEntities();
        //数据存证
        SRMStoreDataTraceHelper.saveStoreData(invoiceObjects);

    }
}
