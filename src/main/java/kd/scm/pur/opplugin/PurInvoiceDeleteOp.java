/*
 * Keeps data linked to a purchase invoice consistent when the invoice is deleted. At the start of
 * the transaction, linked e-commerce data is marked for deletion. At the end, related amounts and
 * quantities and the check-bill deduction entries are written back, and the check bill numbers of
 * the deleted invoices are stored in an operation variable. Both events act only for the "delete"
 * operation key, and onPreparePropertys requests the invoice-entry and deduction-entry fields
 * these steps work from.
 */
package kd.scm.pur.opplugin;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.login.actions.SerializationUtils;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * 发票删除的后端操作插件
 */
public class PurInvoiceDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Requests the header flags, the invoice-entry source and amount fields, and the
        // deduction-entry fields, including srcinvtype and checkbillno1, which
        // putEcPurCheckNoToVariable reads.
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("srcinvtype");
        filds.add("platform");
        //发票明细
        filds.add("entryentity1.qty1");
        filds.add("entryentity1.taxamount1");
        filds.add("entryentity1.poentryid1");
        filds.add("entryentity1.srcbilltype1");
        filds.add("entryentity1.srcentryid1");
        filds.add("entryentity1.srcbillid1");
        filds.add("entryentity1.checkbillno1");
        filds.add("entryentity1.actchecktaxamount");
        filds.add("entryentity1.malstatdataid1");
        filds.add("entryentity1.ecorderno1");
        filds.add("entryentity1.entrystatus1");
        //扣款明细
        filds.add("deductentry.qtyde");
        filds.add("deductentry.srcbilltypede");
        filds.add("deductentry.srcbillidde");
        filds.add("deductentry.srcentryidde");
        filds.add("deductentry.deducttaxamount");
        filds.add("deductentry.upstreamentryidde");
        filds.add("deductentry.entrystatusde");
    }
    
    /**
     * 操作的事务开始事件。
     * @param e <code>BeginOperationTransactionArgs</code>
     * @see BeginOperationTransactionArgs
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey) {
            // Marking e-commerce data happens at transaction start, ahead of the write-backs done
            // when the transaction ends.
            case "delete":
                //删除发票时将关联的电商数据malstatdataid标识为待删除
                ECCheckHelper.writeBackTobeDeleteMalstatdataidByDelete(invoiceObjects);
                break;
            default:
                break;
        }
    }
    
    /**
     * 操作的事务结束事件。
     * @param e <code>EndOperationTransactionArgs</code>
     * @see EndOperationTransactionArgs
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey){
            case "delete":
                //1、回写发票关联的金额和数量
                Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
                Map<String, Set<String>> tobeDelDeductEntryIdMap = new HashMap<>(8);
                Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
                RelateInvoiceWriteBackUtil.writeBackInvoiceRelateAmtAndQty(
                    Arrays.asList(invoiceObjects),tobeDelSrcEntryIdMap,
                    tobeDelDeductEntryIdMap, tobeDelClaimSrcBillIdMap, RelateInvoiceWriteBackUtil.DEL_OP);

                //2、回写核对单扣款分录
                Set<Long> tobeDelCheckDeductEntryIdSet = new HashSet<>(8);
                // The deduction-entry write-back runs after the amount and quantity write-back and
                // before the check bill numbers are stored.
                RelateInvoiceWriteBackUtil.writeBackCheckDeductentry(
                        invoiceObjects, tobeDelCheckDeductEntryIdSet,
                        RelateInvoiceWriteBackUtil.DEL_OP);

                //3、将电商发票明细的核对单号存入操作变量，供删除后处理
                putEcPurCheckNoToVariable(invoiceObjects);
                break;

            default:
                break;
        }
    }

    /**
     * Collects distinct, non-empty check bill numbers from entryentity1 of invoices whose
     * srcinvtype is "1", skipping other invoices and invoices without entries. The set is stored
     * as JSON under the operation variable "checkBillnos". The variable is set even when nothing
     * is found, in which case it holds the serialized empty set. Two entries with the same number
     * give a single element.
     */
    private void putEcPurCheckNoToVariable(DynamicObject[] invoiceObjects){
        Set<String> checkBillnos = new HashSet<>(8);
        for(DynamicObject dyo:invoiceObjects){
            String entryEntityName = "entryentity1";
            DynamicObjectCollection entityCol = dyo.getDynamicObjectCollection(entryEntityName);
            if(!("1".equals(dyo.getString("srcinvtype"))) || null==entityCol || entityCol.size()==0){
                continue;
            }
            for(DynamicObject entity : entityCol){
                String checkBillno = entity.getString("checkbillno1");
                if(StringUtils.isNotEmpty(checkBillno)){
                    checkBillnos.add(checkBillno);
                }
            }
        }
        operateOption.setVariableValue("checkBillnos", SerializationUtils.toJsonString(checkBillnos));
    }
}
