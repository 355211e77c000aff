/*
 * Stops an order from being unconfirmed while downstream documents still reference it. validate
 * gathers every non-empty poentryid from the orders' material rows, then calls checkDownstream
 * twice, once with target bill type "1" and once with "2". Each call queries pur_saloutstock for
 * rows whose poentryid is in that set and whose tarbilltype matches. It groups the returned billno
 * values by each row's srcbillid and adds an error to each order whose id is such a srcbillid,
 * naming the downstream type and listing its bill numbers.
 */
package kd.scm.pur.opplugin.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购订单反确认时，若存在下游出库单或送货申请单，不能反确认
 */
public class PurOrderUnConfirmValidator extends AbstractValidator {
    @Override
    public void validate() {
        // Ids from all orders go into one set so each downstream query runs once for the whole
        // batch.
        HashSet<String> poEntryPkIds = new HashSet<>(this.getDataEntities().length);
        //获取采购订单分录单据体主键
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            DynamicObjectCollection materialCol = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialCol) {
                String poEntryId = row.getString("poentryid");
                if (!poEntryId.isEmpty()) {
                    poEntryPkIds.add(poEntryId);
                }
            }
        }
        //检查是否存在下游出库单
        checkDownstream(poEntryPkIds, "1", "pur_saloutstock");
        //检查是否存在下游送货申请单
        checkDownstream(poEntryPkIds, "2", "pur_accept_apply");
    }

    //检查是否存在下游
    private void checkDownstream(HashSet<String> poEntryPkIds, String tarbilltype, String billName) {
        QFilter qFilter = new QFilter("materialentry.poentryid", "in", poEntryPkIds);
        qFilter.and("tarbilltype", "=", tarbilltype);
        //key：采购订单主键；value：下游单据编号set集合
        HashMap<String, HashSet<String>> poOfSalOut = new HashMap<>(poEntryPkIds.size());
        // The query always targets pur_saloutstock; billName only selects the entity whose display
        // name appears in the message.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(RequestContext.get().getTraceId(), "pur_saloutstock",
                "billno,materialentry.srcbillid srcbillid", new QFilter[]{qFilter}, "id")) {

            while (dataSet.hasNext()) {
                Row row = dataSet.next();
                String billNo = row.getString("billno");
                String srcbillid = row.getString("srcbillid");
                // Rows with an empty srcbillid are dropped; a set keeps each bill number once even
                // when several of its rows point at the same order.
                if (!srcbillid.isEmpty() && poOfSalOut.containsKey(srcbillid)) {
                    poOfSalOut.get(srcbillid).add(billNo);
                } else if (!srcbillid.isEmpty() && !poOfSalOut.containsKey(srcbillid)) {
                    HashSet<String> salOutNos = new HashSet<>();
                    salOutNos.add(billNo);
                    poOfSalOut.put(srcbillid, salOutNos);
                }
            }
        }
        // Metadata is only loaded when at least one downstream bill was found for this target
        // type.
        if (!poOfSalOut.isEmpty()) {
            //下游单据元数据,销售出库单/送货申请单
            MainEntityType billEntityType = EntityMetadataCache.getDataEntityType(billName);
            LocaleString displayNameLocale = billEntityType.getDisplayName();
            String displayName = displayNameLocale.getLocaleValue();
            //采购订单验证
            for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject bill = extendedDataEntity.getDataEntity();
                // The order's own id is matched against the srcbillid keys built above.
                String id = bill.getString("id");
                if (poOfSalOut.containsKey(id)) {
                    StringBuilder errorMessage = new StringBuilder();
                    errorMessage.append(ResManager.loadKDString("存在下游单据“{0}”,不能反确认。", "ScpOrderUnConfirmValidator_0",
                            "scm-scp-opplugin", new Object[] {displayName})).append(
                            billEntityType.getDisplayName().getLocaleValue());
                    // Each number is followed by 、 and the last character is cut off below, so
                    // numbers A and B end the message as "A、B".
                    for (Iterator<String> salOutBillNos = poOfSalOut.get(id).iterator(); salOutBillNos.hasNext(); ) {
                        String billNo = salOutBillNos.next();
                        errorMessage.append(billNo).append('、');
                    }
                    this.addErrorMessage(extendedDataEntity, errorMessage.subSequence(0, errorMessage.length() - 1).toString());
                }
            }
        }

    }
}
