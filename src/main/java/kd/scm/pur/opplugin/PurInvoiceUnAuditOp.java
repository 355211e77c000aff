/*
 * Runs on the unaudit operation of purchase invoices. Before the transaction it resets cfmstatus
 * to "A" on every bill. For bills with srcinvtype "1" or "4" it also resets the mall state fields
 * and empties entryentity. It strips the localized returned marker and "Rejected" from bill
 * numbers. After the transaction it removes the bills' amounts and quantities from their sources.
 * It then sends the purchase order invoiced figures for JD and self-sourced orders to the mall
 * order service; failures there are only logged.
 */
package kd.scm.pur.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.PurOrderSrcTypeEnum;
import kd.scm.common.util.invoice.ScpWriteBackUtil;

/**
 * @Description 采购发票 反审核 操作插件
 */
public class PurInvoiceUnAuditOp extends AbstractOperationServicePlugIn {
	private static Log log = LogFactory.getLog(PurInvoiceUnAuditOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        filds.add("srcinvtype");

        filds.add("ecinvoicestate");
        filds.add("ecinvoiceresult");
        filds.add("markid");

        // The whole entryentity is loaded because it is cleared for mall-sourced bills before
        // saving.
        filds.add("entryentity");
        filds.add("entryentity.*");

        // 删除数量回写使用
        filds.add("entryentity1.qty1"); // 发票数量
        filds.add("entryentity1.taxamount1"); // 含税金额
        filds.add("entryentity1.actchecktaxamount");
        filds.add("entryentity1.poentryid1");
        filds.add("entryentity1.srcbilltype1");
        filds.add("entryentity1.srcentryid1");
    }


	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
        DynamicObject[] invoiceObjects = e.getDataEntities();
        for (DynamicObject info : invoiceObjects) {
            // For srcinvtype "1" or "4", ecinvoicestate goes back to "1", the mall result and mark
            // are cleared, and all entryentity rows are removed.
            if ("1".equals(info.getString("srcinvtype")) || "4".equals(info.getString("srcinvtype"))) {
                info.set("ecinvoicestate", "1");
                info.set("ecinvoiceresult", null);
                info.set("markid", null);
                info.getDynamicObjectCollection("entryentity").clear();
            }
            // Every unaudited bill gets cfmstatus "A", whatever its source.
            info.set("cfmstatus", "A");
            String billNo = info.getString("billno");
            String suffix = ResManager.loadKDString("已打回", "PurInvoiceUnAuditOp_0", "scm-pur-opplugin", new Object[0]);
            if (billNo.contains(suffix)) {
                // Pattern.quote makes the translated text match literally, and the optional
                // parentheses remove a wrapped marker too, so "PI001(Rejected)" becomes "PI001";
                // both the localized and the English marker are stripped.
                billNo = billNo.replaceAll("\\(?" + Pattern.quote(suffix) + "\\)?", "");
            }
            if (billNo.contains("Rejected")) {
                billNo = billNo.replaceAll("\\(?Rejected\\)?", "");
            }
            info.set("billno", billNo);
        }

	}

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        DynamicObject[] invoiceObjects = e.getDataEntities();
        switch (operationKey) {
            case "unaudit":
            	// DEL_OP takes the bills' invoiced amounts and quantities off their sources;
            	// UN_NEED_CLEAN_DATA is passed as the clean-data flag.
            	ScpWriteBackUtil.writeBackInvoiceAmtAndQty(
                        Arrays.asList(invoiceObjects), ScpWriteBackUtil.DEL_OP, ScpWriteBackUtil.UN_NEED_CLEAN_DATA);
                // 商城反写订单数量
            	this.writeBackMalOrder(e);
                break;
            default:
                break;
        }
    }

    /**
     * 商城对应订单数量反写
     *
     * @param e 单据
     */
    private void writeBackMalOrder(EndOperationTransactionArgs e){
        try {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            // Gathers poentryid1 from every entryentity1 row of every bill; duplicates and empty
            // values are kept as read.
            List<String> srcOrderIds = new ArrayList<>(0);
            // 收集 srcOrderId
            for (DynamicObject dynamicObject : dynamicObjects) {
                DynamicObjectCollection dyoCol = dynamicObject.getDynamicObjectCollection("entryentity1");
                if (null != dyoCol && !dyoCol.isEmpty()) {
                    for (DynamicObject temp : dyoCol) {
                        String srcOrderId = temp.getString("poentryid1");
                        srcOrderIds.add(srcOrderId);
                    }
                }
            }
            String queryStr = "billno,billstatus,materialentry.id entryid, materialentry.poentryid poentryid, materialentry.qty qty, materialentry.taxamount taxamount," +
                    "materialentry.invoiceqty invoiceqty,materialentry.invoiceamt invoiceamt," +
                    "srctype,materialentry.srcentryid srcentryid";
            // Finds purchase order rows whose poentryid is one of the gathered ids; this query
            // runs after the write-back above.
            DynamicObjectCollection dyoList = QueryServiceHelper.query("pur_order", queryStr, new QFilter[]{
                    new QFilter("materialentry.poentryid", "in", srcOrderIds )
            });
            Map<String, Map<String, BigDecimal>> writeBackMalMessage = new HashMap<>(0);
            boolean isMal = false;
            for (DynamicObject temp : dyoList) {
                BigDecimal oldAmt = temp.getBigDecimal("invoiceamt");
                BigDecimal oldQty = temp.getBigDecimal("invoiceqty");
                String srcentryid = temp.getString("srcentryid");
                String srcType = temp.getString("srctype");
                // Only rows whose srctype is the JD or self-sourced value are sent; one such row
                // is enough to make the service call.
                if ((PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal().equals(srcType)) || (PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_SELF.getVal().equals(srcType))) {
                    isMal = true;
                } else {
                    continue;
                }
                Map<String, BigDecimal> invoiceMessage = new HashMap<>(2);
                invoiceMessage.put("invoiceamt", oldAmt);
                invoiceMessage.put("invoiceqty", oldQty);
                // Keyed by srcentryid, so two order rows with the same srcentryid leave only the
                // later one in the map.
                writeBackMalMessage.put(srcentryid, invoiceMessage);
            }
            // With no JD or self-sourced rows the mall service is not called.
            if (isMal) {
                log.info("ScpWriteBackUtil.:调用商城微服务反写关联开票数量及金额,参数：writeBackMalMessage：" + writeBackMalMessage.toString());
                DispatchServiceHelper.invokeBizService("scm", "mal", "MalOrderService", "updateSuminvamt", new Object[]{writeBackMalMessage});
            }
        } catch (Exception e1) {
            // 仅仅打个错误日志不做处理
            log.error("Write back mal order error: " + e1.getMessage());
        }
    }

}
