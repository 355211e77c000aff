/*
 * Handles the cancel of related business on purchase check bills. It loads the material and
 * deduction entry fields, including malstatdataid. After the transaction it passes every bill to
 * the related quantity and amount write-back with ADD_OP and empty id maps. It then writes the
 * check status back by check number through the malstatdataid field of the material entries.
 * beginOperationTransaction adds nothing beyond the base class.
 */
package kd.scm.pur.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * @desc 采购对账单撤销关联业务操作插件
 */
public class PurCheckCancelbizOp extends AbstractOperationServicePlugIn {

    private static final String PUR_ENTRYENTITY = "materialentry";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "qty");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "srcbilltype");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "srcentryid");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "srcbillid");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "taxamount");
        e.getFieldKeys().add("curr");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "discounttype");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "dctrate");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "dctamount");
        e.getFieldKeys().add("deductsumtaxamount");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "actchecktaxamount");
        e.getFieldKeys().add("inputamount");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "unmatchamt");
        // malstatdataid is loaded because the status write-back after the transaction reads it
        // from each material entry.
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "malstatdataid");
        e.getFieldKeys().add(PUR_ENTRYENTITY + "." + "entrystatus");
        e.getFieldKeys().add("checksource");

        //扣款分录
        e.getFieldKeys().add("deductentry.qtyde");
        e.getFieldKeys().add("deductentry.srcbilltypede");
        e.getFieldKeys().add("deductentry.srcbillidde");
        e.getFieldKeys().add("deductentry.srcentryidde");
        e.getFieldKeys().add("deductentry.deducttaxamount");
        e.getFieldKeys().add("deductentry.entrystatusde");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        DynamicObject[] checkObjects = e.getDataEntities();

        // This operation collects no ids, so all three maps go to the write-back empty.
        Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelSrcBillIdMap = new HashMap<>(8);
        Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
        RelateInvoiceWriteBackUtil.writeBackCheckRelateAmtAndQty(PUR_ENTRYENTITY, Arrays.asList(checkObjects), tobeDelSrcEntryIdMap, tobeDelSrcBillIdMap, tobeDelDeductEntryIdMap, RelateInvoiceWriteBackUtil.ADD_OP);
        //按对账单号回写对账状态
        ECCheckHelper.writeBackByCheckNoAndCheckSattus(checkObjects, PUR_ENTRYENTITY, "malstatdataid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
    }
}
