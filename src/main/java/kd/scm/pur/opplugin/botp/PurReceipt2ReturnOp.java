/*
 * Adjusts pur_receipt_return bills converted from receipts, using operation variables. Each entry
 * can take a quantity under "qty_" plus its source entry id, and each bill takes a replenish type
 * under "replenishtype_" plus a source bill id read from its entries. Then the qty change
 * calculation reruns for every row and the totals are recomputed.
 */
package kd.scm.pur.opplugin.botp;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;

/**
 * 收货单下推退货单转换插件
 */
public class PurReceipt2ReturnOp extends AbstractConvertPlugIn {

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] extendedDataEntities = dataEntitySet.FindByEntityKey("pur_receipt_return");
        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection entryCol = dataEntity.getDynamicObjectCollection("materialentry");
            // Holds the first non-empty source bill id among the entries, used for the bill-level
            // replenishtype lookup.
            String srcbillid = "";
            for (DynamicObject entry : entryCol) {
                if (srcbillid.isEmpty()) {
                    srcbillid = entry.getString("srcbillid");
                }
                String srcEntryId = entry.getString("srcentryid");
                String qtyStr = paramMap.get("qty_" + srcEntryId);
                // Entries without a matching variable keep their converted quantities.
                if (StringUtils.isNotEmpty(qtyStr)) {
                    // The passed quantity is made positive for qty and basicqty and negative for
                    // the unmatched fields; "-5" or "5" gives qty 5 and unmatchqty -5, and
                    // basicqty takes the same figure with no unit conversion.
                    BigDecimal qty = new BigDecimal(qtyStr).abs();
                    entry.set("qty", qty);
                    entry.set("basicqty", qty);
                    entry.set("unmatchqty", qty.negate());
                    entry.set("unmatchbaseqty", qty.negate());
                }
            }
            // Set even when no variable exists, in which case replenishtype becomes null.
            String replenishtype = paramMap.get("replenishtype_" + srcbillid);
            dataEntity.set("replenishtype", replenishtype);
            // proChanged runs for each row only after all quantities are set, then calSum totals
            // the entries.
            if (entryCol != null && !entryCol.isEmpty()) {
                for (int i = 0; i < entryCol.size(); i++) {
                    iCalDynamic.proChanged(dataEntity, "materialentry", "qty", i);
                }
            }
            iCalDynamic.calSum(dataEntity, "materialentry");

        }

    }

}
