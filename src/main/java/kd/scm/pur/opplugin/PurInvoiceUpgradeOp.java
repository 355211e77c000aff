/*
 * Runs at the end of the transaction to fill source and platform data on purchase invoices whose
 * source type is blank. Bills with a non-blank source type are skipped but still saved. Other
 * bills whose supplier appears in getSuppliers take that platform. When their origin is not "1",
 * the order number is copied onto each order entry. Suppliers without a match get source type "3",
 * and so does every bill when no admission rows exist or when origin is "1". A second query on
 * mal_order by the collected order ids then fills the mall order fields and platform on the
 * matched bills, and all bills are saved.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.ecapi.enums.EcPlatformEnum;

/**
 * 采购发票单据升级插件
 */
public class PurInvoiceUpgradeOp extends AbstractOperationServicePlugIn {
    /**
     * Lists the extra fields that endOperationTransaction reads or writes, including the order
     * reference and the mall fields on entryentity1.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> filds = e.getFieldKeys();
        filds.add("platform");
        filds.add("srcinvtype");

        filds.add("supplier");
        filds.add("origin");
        filds.add("ecorder");
        filds.add("entryentity1.entryjdorder");
        filds.add("entryentity1.entryjdorder.jdorderid");
        filds.add("entryentity1.entryjdorder.number");
        filds.add("entryentity1.malorderno1");
        filds.add("entryentity1.ecorderno1");
        filds.add("entryentity1.malorderid1");
        filds.add("entryentity1.malorderentryid1");
    }


    /**
     * Maps each mall supplier id to its platform, taken from pmm_ecadmit rows whose openstatus is
     * not "1" and whose platform is not the self platform. If one supplier has several rows, the
     * last row read wins.
     */
    private Map<Long, String> getSuppliers(){
        Map<Long, String> platMap = new HashMap<>(16);
        QFilter filter = new QFilter("openstatus", "!=", "1")
                .and(new QFilter("platform", "!=", EcPlatformEnum.ECPLATFORM_SELF.getVal()) );
        DataSet ds = QueryServiceHelper.queryDataSet("pmm_ecadmit_query", "pmm_ecadmit",
                "id,platform,malsupplier.id,openstatus", new QFilter[]{filter}, null);
        // The try-with-resources closes the DataSet even if reading a row throws.
        try (DataSet temp = ds) {
            while (ds.hasNext()){
                Row row = ds.next();
                platMap.put(row.getLong("malsupplier.id"), row.getString("platform"));
            }
        }
        return platMap;
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        //处理数据：
        //	1、如果供应商在供应商准入有资格，单据上的平台为准入中的平台
        //	2、给分录上的电商订单编号赋值
        //3、其余未设置来源的采购发票，来源类型置为3
        Map<Long, String> platMap = getSuppliers();
        // With no admission rows at all, every bill with a blank source type goes to the else
        // branch and gets type "3".
        boolean hasMalData = false;
        if (platMap.size() > 0){
            hasMalData = true;
        }
        DynamicObject[] bills = e.getDataEntities();
        Set<Long> ecorderidset = new HashSet<>(bills.length);
        List<DynamicObject> newbills = new ArrayList<>();
        for (
                DynamicObject bill : bills){
            String srcinvtype = bill.getString("srcinvtype");
            // A non-blank source type, even "3" from an earlier run, means the bill was already
            // handled and is left unchanged.
            if (srcinvtype != null && srcinvtype.trim().length() > 0)
                continue;
            // Origin "1" skips both the platform and the order-number steps and goes straight to
            // type "3".
            String origin = bill.getString("origin");
            //来源为1时不给订单编号赋值，直接设置来源类型
            if (hasMalData && !"1".equals(origin)) {
                //1
                long supplierid = bill.getLong("supplier.id");
                // Only bills whose supplier has an admission row are collected for the mall order
                // step below; the others get source type 3.
                if (platMap.containsKey(supplierid)){
                    bill.set("platform", platMap.get(supplierid));
                    newbills.add(bill);
                }
                else {
                    bill.set("srcinvtype", "3");
                }
                //2
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity1");
                for (DynamicObject entry : entrys){
                    DynamicObject ecorder = entry.getDynamicObject("entryjdorder");
                    if (ecorder == null)
                        continue;
                    // Orders are collected from every bill that reaches this loop, including bills
                    // just set to type "3". Those bills widen the query below but are not in
                    // newbills, so they get no mall fields.
                    ecorderidset.add(ecorder.getLong("id"));
                    // This runs for every non-null order reference, whether or not the bill
                    // matched a supplier.
                    entry.set("ecorderno1", ecorder.getLong("number"));
                }
            }
            else {
                bill.set("srcinvtype", "3");
            }
        }
        //给分录的商城订单字段及单据平台赋值
        if (ecorderidset.size() > 0){
            // One query covers the orders of all bills instead of one query per bill.
            QFilter filter = new QFilter("entryentity.jdorder", "in", ecorderidset);
            Map malNumberMap = new HashMap<>(ecorderidset.size());
            Map malBillIdMap = new HashMap<>(ecorderidset.size());
            Map platformMap = new HashMap<>(ecorderidset.size());
            Map malEntryIdMap = new HashMap<>(ecorderidset.size());
            DataSet ds = QueryServiceHelper.queryDataSet("mal_order_query",
                    "mal_order","id,billno,entryentity.id,entryentity.jdorder,platform", new QFilter[]{filter}, null);
            try (DataSet temp = ds) {
                while (ds.hasNext()){
                    Row row = ds.next();
                    // The four maps share the key entryentity.jdorder. When several mall rows
                    // reference the same order, the last row read supplies all four values.
                    malNumberMap.put(row.getLong("entryentity.jdorder"), row.getString("billno"));
                    malBillIdMap.put(row.getLong("entryentity.jdorder"), row.getLong("id"));
                    platformMap.put(row.getLong("entryentity.jdorder"), row.getString("platform"));
                    malEntryIdMap.put(row.getLong("entryentity.jdorder"), row.getLong("entryentity.id"));
                }
            }
            // Only collected bills get mall order fields. The platform is overwritten per entry,
            // so the last entry with an order that has a mall row decides it; an order without a
            // mall row keeps it.
            for (DynamicObject bill : newbills){
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity1");
                for (DynamicObject entry : entrys){
                    DynamicObject ecorder = entry.getDynamicObject("entryjdorder");
                    if (ecorder == null)
                        continue;
                    Long ecorderid = ecorder.getLong("id");
                    // An order with no mall row sets these three fields to null.
                    entry.set("malorderno1", malNumberMap.get(ecorderid));
                    entry.set("malorderid1", malBillIdMap.get(ecorderid));
                    entry.set("malorderentryid1", malEntryIdMap.get(ecorderid));
                    //按商城订单给单据平台赋值
                    bill.set("platform", platformMap.getOrDefault(ecorderid, bill.getString("platform")));
                }
            }

        }
        // Every bill in the operation is saved, including skipped ones, because changes made here
        // after the transaction are not otherwise stored.
        SaveServiceHelper.save(bills);
    }


}
