// Stand-in for the data-handle service (数据交换处理) of the supply-chain cloud: runs the handle named by its key
// on the bills it is sent and keeps the call (entity outside_call). purcheckaudit / purcheckunaudit refresh the
// check status (checkstatus: B checked, A not) of the source rows of the check bills' rows, where the source
// entry has that field.
package kd.scm.common.helper.scdatahandle;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import outside.OutsideCalls;

public class ScDataHandleServiceHelper {
    public static void executeHandle(String handleKey, DynamicObject[] bills) {
        List<String> billNos = new ArrayList<>();
        String status = "purcheckaudit".equals(handleKey) ? "B" : "purcheckunaudit".equals(handleKey) ? "A" : null;
        for (DynamicObject bill : bills) {
            billNos.add(bill.getString("billno"));
            for (DynamicObject row : status == null ? List.<DynamicObject>of() : bill.getDynamicObjectCollection("materialentry")) {
                String srcBillType = row.getString("srcbilltype");
                if (!srcBillType.isEmpty() && !row.getString("srcentryid").isEmpty()) {
                    setSourceStatus(srcBillType, row.getString("srcentryid"), status);
                }
            }
        }
        OutsideCalls.record("scdatahandle", handleKey, billNos, status == null ? "没有该数据处理" : "success");
    }

    private static void setSourceStatus(String srcBillType, String srcEntryId, String status) {
        for (DynamicProperty entry : EntityMetadataCache.getDataEntityType(srcBillType).getProperties().values()) {
            if (!entry.isEntry() || entry.getEntryType().getProperty("checkstatus") == null) {
                continue;
            }
            DynamicObject[] srcBills = BusinessDataServiceHelper.load(srcBillType, "", new QFilter(entry.getName() + ".id", "=", srcEntryId).toArray());
            for (DynamicObject srcBill : srcBills) {
                srcBill.getDynamicObjectCollection(entry.getName()).stream().filter(row -> srcEntryId.equals(row.getString("id")))
                        .forEach(row -> row.set("checkstatus", status));
            }
            SaveServiceHelper.save(srcBills);
        }
    }
}
