/*
 * Checks on save that purchase receipt rows linked to sales-out entries do not receive more than
 * those entries have left. validate collects the saloutentryid of every row and the ids of the
 * receipts being saved, then loads each linked entry's qty from pur_saloutstock. It subtracts the
 * qty of other non-return pur_receipt rows on the same entries. Finally it walks the rows being
 * saved, failing any whose qty exceeds what remains. preparePropertys makes sure the entry fields
 * read here are loaded.
 */
package kd.scm.pur.opplugin.validator;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PurReceiptSaveValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {

        // The fields read in validate are added so they are present on the data entities; seq,
        // pobillno and goods are used only in the error message.
        Set<String> fields = super.preparePropertys();
        fields.add("materialentry.saloutentryid");
        fields.add("materialentry.seq");
        fields.add("materialentry.qty");
        fields.add("materialentry.pobillno");
        fields.add("materialentry.goods");

        return fields;
    }

    /**
     * 校验执行流程：
     * 1 完成单据打包处理，获取本次保存的采购收货单的 出库单分录id
     * 2 查询出库单中本次归属的出库单分录的 可收货数量
     * 3 校验采购收货单保存的时候，单据行满足 分录可用数量 >= 单据行的收货单本次数量
     */
    @Override
    public void validate() {

        //存放出库单分录id的set
        Set<Long> saloutEntryIdSet = new HashSet<>(16);
        //存放出库单分录id 和 可收货数的map
        Map<Long, BigDecimal> saloutEntryId2AvailableQtyMap = new HashMap<>(16);
        //存放当前的采购收货单id的set，查询其他采购收货单的已收货数时排除当前单据
        Set<Long> currentPurReceiptIdSet = new HashSet<>(16);

        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");
            // The ids of the bills being saved are kept so their stored rows are not counted again
            // as other receipts.
            currentPurReceiptIdSet.add(dynamicObject.getLong("id"));
            for (DynamicObject entry : dynamicObjectCollection) {
                Long saloutEntryId = entry.getLong("saloutentryid");
                // Zero means the row has no linked sales-out entry, so it is left out of the
                // query.
                if (saloutEntryId != 0L) {
                    saloutEntryIdSet.add(saloutEntryId);
                }
            }
        }

        // With no linked rows there is nothing to limit, and both queries are skipped.
        if (saloutEntryIdSet.isEmpty()) {
            return;
        }

        QFilter qFilter = new QFilter("materialentry.id", "in", saloutEntryIdSet);
        DynamicObjectCollection saloutStocks = QueryServiceHelper.query("pur_saloutstock",
                "id,materialentry.qty,materialentry.id", qFilter.toArray());
        for (DynamicObject saloutStock : saloutStocks) {
            // Starts with the full shipped qty of each entry, keyed by entry id.
            saloutEntryId2AvailableQtyMap.put(saloutStock.getLong("materialentry.id"), saloutStock.getBigDecimal("materialentry.qty"));
        }

        qFilter = new QFilter("materialentry.saloutentryid", "in", saloutEntryIdSet);
        qFilter = qFilter.and("id", "not in", currentPurReceiptIdSet);
        //只统计非退货的收货单
        qFilter.and("isreturn", "=", false);

        DynamicObjectCollection receipts = QueryServiceHelper.query("pur_receipt", "id,isreturn,materialentry.saloutentryid,materialentry.qty",
                qFilter.toArray());
        for (DynamicObject receipt : receipts) {

            long saloutentryid = receipt.getLong("materialentry.saloutentryid");
            BigDecimal receiptQty = receipt.getBigDecimal("materialentry.qty");
            if (!saloutEntryId2AvailableQtyMap.containsKey(saloutentryid)) {
                continue;
            }
            // Example: an entry shipped 100 and two other receipts took 30 and 20, so 50 remains
            // for the bills being saved.
            saloutEntryId2AvailableQtyMap.put(saloutentryid, saloutEntryId2AvailableQtyMap.get(saloutentryid).subtract(receiptQty));
        }

        // Second pass over the same bills, now that the remaining quantities are known.
        for (ExtendedDataEntity dataEntity : this.dataEntities) {

            DynamicObject dynamicObject = dataEntity.getDataEntity();
            DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : dynamicObjectCollection) {

                int seq = entry.getInt("seq");
                BigDecimal qty = entry.getBigDecimal("qty");
                String pobillno = entry.getString("pobillno");
                DynamicObject goods = entry.getDynamicObject("goods");
                // Blank goods number when the row has no goods, so the message still formats.
                String goodsNumber = "";
                if (goods != null) {
                    goodsNumber = goods.getString("number");
                }
                long saloutEntryId = entry.getLong("saloutentryid");

                // Each row is compared against the quantity its linked entry still has after the
                // rows that passed before it. With 50 left, a row of 60 fails, a row of 30 passes
                // and leaves 20 for the next. Rows without a linked entry get null and pass.
                BigDecimal availableQty = saloutEntryId2AvailableQtyMap.get(saloutEntryId);
                if (availableQty != null && qty.compareTo(availableQty) > 0) {

                    String errorMsg = ResManager.loadKDString("第{0}行：本次收货数量{1}超过可收数量{2}。（订单编号：{3}；商品编码：{4}）",
                            "PurReceiptSaveValidator_0", "scm-pur-opplugin", seq, qty, availableQty, pobillno, goodsNumber);
                    this.addErrorMessage(dataEntity, errorMsg);
                } else if (availableQty != null) {
                    saloutEntryId2AvailableQtyMap.put(saloutEntryId, availableQty.subtract(qty));
                }
            }
        }

    }
}
