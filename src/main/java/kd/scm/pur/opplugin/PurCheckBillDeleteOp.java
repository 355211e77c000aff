/*
 * Runs inside the delete transaction of purchase check bills. It first asks the platform to load
 * the header source flag and the fields of the material, sales and deduction entries. For a
 * "delete" operation it refreshes the order settlement status for the purchase order numbers on
 * the bills. It then reverses the related quantity and amount write-back for every bill in the
 * batch, using DEL_OP.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.check.OrderCheckUtil;
import kd.scm.common.util.invoice.RelateInvoiceWriteBackUtil;

/**
 * @desc 采购对账单删除操作插件
 */
public class PurCheckBillDeleteOp extends AbstractOperationServicePlugIn {

    private static final String PUR_ENTRYENTITY = "materialentry";
    private static final String SALES_ENTRYENTITY = "outentry";
    /**
     * Sales entry fields carry this suffix, so under outentry qty becomes qty1 and srcbillid
     * becomes srcbillid1.
     */
    private static final String SALES_ENTRYENTITY_SUFFIX = "1";
    private static final String QTY = "qty";
    private static final String TAXAMOUNT = "taxamount";
    private static final String SRCBILLTYPE = "srcbilltype";
    private static final String SRCBILLID = "srcbillid";
    private static final String SRCENTRYID = "srcentryid";
    private static final String CHECKSOURCE = "checksource";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Keys added here are loaded with the bills that beginOperationTransaction receives. Keys
        // for entry fields use the entry.field form, as in materialentry.pobillno.
        List<String> filds = e.getFieldKeys();
        filds.add("cfmstatus");
        //单据来源
        filds.add("checksource");
        //采购分录
        filds.add(PUR_ENTRYENTITY + "." + QTY);
        filds.add(PUR_ENTRYENTITY + "." + TAXAMOUNT);
        filds.add(PUR_ENTRYENTITY + "." + "actchecktaxamount");
        filds.add(PUR_ENTRYENTITY + "." + SRCBILLTYPE);
        filds.add(PUR_ENTRYENTITY + "." + SRCBILLID);
        filds.add(PUR_ENTRYENTITY + "." + SRCENTRYID);
        filds.add(PUR_ENTRYENTITY + "." + "pobillid");
        filds.add(PUR_ENTRYENTITY + "." + "pobillno");
        filds.add(PUR_ENTRYENTITY + "." + "poentryid");
        filds.add(PUR_ENTRYENTITY + "." + "entrystatus");
        //销售分录
        filds.add(SALES_ENTRYENTITY + "." + QTY + SALES_ENTRYENTITY_SUFFIX);
        filds.add(SALES_ENTRYENTITY + "." + TAXAMOUNT + SALES_ENTRYENTITY_SUFFIX);
        filds.add(SALES_ENTRYENTITY + "." + SRCBILLTYPE + SALES_ENTRYENTITY_SUFFIX);
        filds.add(SALES_ENTRYENTITY + "." + SRCBILLID + SALES_ENTRYENTITY_SUFFIX);
        filds.add(SALES_ENTRYENTITY + "." + SRCENTRYID + SALES_ENTRYENTITY_SUFFIX);

        //扣款分录
        filds.add("deductentry.qtyde");
        filds.add("deductentry.srcbilltypede");
        filds.add("deductentry.srcbillidde");
        filds.add("deductentry.srcentryidde");
        filds.add("deductentry.deducttaxamount");
        filds.add("deductentry.entrystatusde");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        String key = e.getOperationKey();
        DynamicObject[] checkObjs = e.getDataEntities();
        List<DynamicObject> checkObjList;
        List<String> poBillNoList;
        // Only the delete key does any work here; any other operation key passes through this
        // method untouched.
        if ("delete".equalsIgnoreCase(key)) {
            // An empty batch cancels the operation instead of running the order lookup and the
            // write-back with nothing.
            if (checkObjs.length == 0) {
                e.setCancelOperation(true);
                return;
            }
            checkObjList = new ArrayList<>();
            // Bills whose checksource is "1" are left out of the purchase order lookup only; the
            // write-back below still gets every bill in checkObjs.
            for (DynamicObject checkObj : checkObjs) {
                String checkSource = checkObj.getString(CHECKSOURCE);
                if (!"1".equals(checkSource)) {
                    checkObjList.add(checkObj);
                }
            }
            // Gathers the pobillno values from the material entries of the kept bills. If every
            // bill was filtered out, the list is empty.
            poBillNoList = DynamicObjectUtil.getProVal2List(checkObjList.toArray(new DynamicObject[0]), PUR_ENTRYENTITY, "pobillno");
            // 更新订单结算状态表
            OrderCheckUtil.updateOrderCheckDataByPoBillNo(poBillNoList, key);

            // These maps start empty and go to the write-back as they are, so this operation
            // collects no entry or bill ids of its own.
            Map<String, Set<String>> tobeDelSrcEntryIdMap = new HashMap<>(8);
            Map<String, Set<String>> tobeDelClaimSrcBillIdMap = new HashMap<>(8);
            //回写关联数量、金额
            RelateInvoiceWriteBackUtil.writeBackCheckRelateAmtAndQty(PUR_ENTRYENTITY, Arrays.asList(checkObjs), tobeDelSrcEntryIdMap, tobeDelClaimSrcBillIdMap, tobeDelClaimSrcBillIdMap, RelateInvoiceWriteBackUtil.DEL_OP);
        }
    }
}
