/*
 * Runs after an invoice audit transaction to push invoiced amounts and quantities to related
 * bills. For the "audit" operation it first calls the shared ScpWriteBackUtil write-back on all
 * invoices. writeBackMalOrder then loads the purchase orders whose entries match the invoices'
 * order entry ids. For orders of the JD or self source type, it sends each entry's current
 * invoiced amount and quantity to the mall order service. Other operation keys do nothing.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.enums.PurOrderSrcTypeEnum;
import kd.scm.common.util.invoice.ScpWriteBackUtil;

/**
 * 
 * 发票审核事务完成后回写订单行的开票数量,核对单的已开票数量和已开票金额
 */
public class PurInvoiceAuditOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(PurInvoiceAuditOp.class);

    /**
     * Adds the confirm status and the invoice entry fields that the write-backs read, including
     * poentryid1, which writeBackMalOrder uses to find the source orders.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("entryentity1.qty1");
        filds.add("entryentity1.taxamount1");
        filds.add("entryentity1.actchecktaxamount");
        filds.add("entryentity1.poentryid1");
        filds.add("entryentity1.srcbilltype1");
        filds.add("entryentity1.srcentryid1");
    }
    
    
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        // Only "audit" triggers write-backs; any other key reaching this plugin falls to default
        // and exits.
        switch (operationKey) {
            case "audit":
                // 回写check的开票数量和已开票金额、订单的开票金额和已开票金额
            	ScpWriteBackUtil.writeBackInvoiceAmtAndQty(Arrays.asList(invoiceObjects), ScpWriteBackUtil.SAVE_OP, ScpWriteBackUtil.UN_NEED_CLEAN_DATA);
                // Runs after the shared write-back, so the purchase order values loaded in
                // writeBackMalOrder are read after that call.
                writeBackMalOrder(e);
                break;
            default:
                break;
        }
    }

    /**
     * Builds a map from each order entry's srcentryid to its invoiceamt and invoiceqty and hands
     * it to the mall service. Any exception is caught and logged, so a failure here does not
     * propagate out of the operation.
     */
    private void writeBackMalOrder(EndOperationTransactionArgs e) {
        try {
            //获取开票单的源订单id
            DynamicObject[] dynamicObjects = e.getDataEntities();
            String queryStr = "billno,billstatus,materialentry.id, materialentry.poentryid, materialentry.qty, materialentry.taxamount," +
                    "materialentry.invoiceqty,materialentry.invoiceamt,srctype,materialentry.srcentryid";
            List<String> srcOrderIds = new ArrayList<>(0);
            // Invoices without entries are skipped. Ids from all other entries are gathered, with
            // duplicates kept.
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection dyoCol = dynamicObject.getDynamicObjectCollection("entryentity1");
                if (null == dyoCol || dyoCol.isEmpty()) {
                    continue;
                }
                for (DynamicObject temp : dyoCol) {
                    String srcOrderId = temp.getString("poentryid1");
                    srcOrderIds.add(srcOrderId);
                }
            }
                //获取开票单的源订单
            DynamicObject[] dyoList = BusinessDataServiceHelper.load("pur_order", queryStr, new QFilter[]{new QFilter("materialentry.poentryid", "in", srcOrderIds)});
            // Keyed by srcentryid, so when two order entries share one srcentryid the later
            // entry's values replace the earlier ones.
            Map<String, Map<String,BigDecimal>> writeBackMalMessage = new HashMap<>(0);
            boolean isMal = false;
            // Every entry of each loaded order is read, not only the entries that matched an
            // invoice.
            for (DynamicObject temp:dyoList){
                DynamicObjectCollection cols = temp.getDynamicObjectCollection("materialentry");
                if (null == cols || cols.isEmpty()) {
                    continue;
                }
                for (DynamicObject col:cols) {
                    BigDecimal oldAmt = col.getBigDecimal("invoiceamt");
                    BigDecimal oldQty = col.getBigDecimal("invoiceqty");
                    String srcentryid = col.getString("srcentryid");
                    String srcType = temp.getString("srctype");
                    // srctype is read from the order header, so all entries of one order are kept
                    // or skipped together. Orders of any other source type contribute nothing.
                    if (!PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal().equals(srcType) && !PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_SELF.getVal().equals(srcType)){
                        continue;
                    }
                    isMal = true;
                    Map<String,BigDecimal> invoiceMessage = new HashMap<>(2);
                    invoiceMessage.put("invoiceamt",oldAmt);
                    invoiceMessage.put("invoiceqty",oldQty);
                    writeBackMalMessage.put(srcentryid, invoiceMessage);
                }
            }
            // If no loaded order had the JD or self source type, isMal stays false and the mall
            // service is not called.
            if (isMal){
                log.info("ScpWriteBackUtil.:调用商城微服务反写关联开票数量及金额,参数：writeBackMalMessage："+writeBackMalMessage.toString());
                // The whole map goes as the single argument of updateSuminvamt on the scm/mal
                // MalOrderService.
                DispatchServiceHelper.invokeBizService("scm", "mal", "MalOrderService",
                        "updateSuminvamt", new Object[] {writeBackMalMessage});
            } 
        } catch (Exception e1) {
            log.error("Write back mal order error: "+ e1.getMessage());
        }
    }
}
