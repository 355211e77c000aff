/*
 * Splits purchase receipt rows produced by a conversion into one row per shipment record passed in
 * the operation variables. afterConvert acts only when the variable
 * isAutoReceiveForGoodsPurchasing is "true" and splitstrategy is splitrow. For each receipt row
 * whose srcentryid is itself a variable key, that variable is parsed as a JSON list of maps and
 * one clone of the row is made per map. setEntryProp fills each clone from its map, then
 * quantities and totals are recalculated for every row left on the bill.
 */
package kd.scm.pur.opplugin.botp;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.scm.common.util.caldynamic.CalDynamicImpl;

/**
 * @desc 按分录拆行
 */
public class PurOrder2ReceiptOp extends AbstractConvertPlugIn {

    private static final Log log = LogFactory.getLog(PurOrder2ReceiptOp.class);

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet dataEntitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] extendedDataEntities = dataEntitySet.FindByEntityKey("pur_receipt");
  
        // The variables carry both flags and, under each source order entry id, a JSON list of
        // shipment maps.
        OperateOptionPrivate operation = (OperateOptionPrivate) getOption();
        Map<String, String> paramMap = operation.getVariables();
		CalDynamicImpl impl = new CalDynamicImpl();
        Set<String> paramKeys = paramMap.keySet();
        String splitStrategy = paramMap.get("splitstrategy");
        // Without this flag no receipt is changed, even when split data is present.
        if(!"true".equals(paramMap.get("isAutoReceiveForGoodsPurchasing"))){
        	return;
        }
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
            DynamicObjectCollection splitBillEntrys = new DynamicObjectCollection();
            // 按照分录拆分行
            SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            // Numbering restarts for each bill and runs across all split rows. Example: an entry
            // with two maps followed by an entry with one map yields seq 1, 2, 3.
            int seq = 1;
            for (DynamicObject entry : materialentry) {
                String poentryid = entry.getString("srcentryid");
                if (paramKeys.contains(poentryid) && "splitrow".equals(splitStrategy)) {
                    List<Map<String, String>> salOutInfoMaps = (List<Map<String, String>>) SerializationUtils.fromJsonString(paramMap.get(poentryid), List.class);
                    for (Map<String, String> salOutInfoMap : salOutInfoMaps) {
                        // Each map gets its own copy of the original row, so any field not set
                        // from the map keeps the source row's value.
                        DynamicObject splitEntry = (DynamicObject) OrmUtils.clone(entry, false, true);
                        // The clone is attached to the same receipt as the row it came from.
                        splitEntry.setParent(entry.getParent());
                        setEntryProp(salOutInfoMap, splitEntry, sf);
                        splitEntry.set("seq", seq);
                        splitBillEntrys.add(splitEntry);
                        seq++;
                    }
                }
            }
            // 重新设置收货信息
            if(!splitBillEntrys.isEmpty()) {
            	// Once any row is split, the collection is replaced by the split rows only, so
            	// rows without split data are not carried over. When there are no split rows, the
            	// original collection stays.
            	dataEntity.set("materialentry", splitBillEntrys);
            }
            // Read again because the set above may have put a new collection on the bill.
            materialentry = dataEntity.getDynamicObjectCollection("materialentry");
            for(int i=0;i<materialentry.size();i++) {
            	// Recalculation is triggered on qty for each row so that quantity-derived fields
            	// follow the new values; calSum then refreshes the bill totals.
            	impl.proChanged(dataEntity, "materialentry", "qty", i);
            }
            impl.calSum(dataEntity, "materialentry");
        }
    }

    /**
     * Keys in the map end with the row's source entry id. For srcentryid 123, it reads qty_123,
     * basicqty_123, saloutNo_123 and so on.
     */
    private void setEntryProp(Map<String, String> salOutInfoMap, DynamicObject entry, SimpleDateFormat sf) {

        String poentryid = entry.getString("srcentryid");
        String qtyStr = salOutInfoMap.get(new StringBuilder().append("qty_").append(poentryid).toString());
        String basicQtyStr = salOutInfoMap.get(new StringBuilder().append("basicqty_").append(poentryid).toString());
        String saloutNumber = salOutInfoMap.get("saloutNo_" + poentryid);
        String saloutId = salOutInfoMap.get(new StringBuilder().append("saloutId_").append(poentryid).toString());
        String saloutEntryId = salOutInfoMap.get(new StringBuilder().append("saloutEntryId_").append(poentryid).toString());
        String suplot = salOutInfoMap.get(new StringBuilder().append("suplot_").append(poentryid).toString());
        String proddate = salOutInfoMap.get(new StringBuilder().append("proddate_").append(poentryid).toString());
        String duedate = salOutInfoMap.get(new StringBuilder().append("duedate_").append(poentryid).toString());
        // If the map has no quantity, the row is left unchanged, dates and lot included.
        if (!StringUtils.isEmpty(qtyStr)) {

            BigDecimal qty = new BigDecimal(qtyStr);
            // basicqty must be present whenever qty is; a missing or non-numeric value throws here
            // and stops the conversion.
            BigDecimal basicQty = new BigDecimal(basicQtyStr);

            entry.set("qty", qty);
            entry.set("basicqty", basicQty);
            // Unmatched quantities start equal to the split quantities.
            entry.set("unmatchqty", qty);
            entry.set("unmatchbaseqty", basicQty);
            entry.set("saloutnum", saloutNumber);
            entry.set("saloutid", saloutId);
            entry.set("saloutentryid", saloutEntryId);
            entry.set("suplot",suplot);
            // Dates use the yyyy-MM-dd HH:mm:ss format. A parse failure is logged and not
            // rethrown, and a bad due date leaves an already-set production date in place.
            try {
                if (!StringUtils.isEmpty(proddate)) {
                    entry.set("producedate", sf.parse(proddate));
                }
                if (!StringUtils.isEmpty(duedate)) {
					entry.set("expirydate", sf.parse(duedate));
				}
            } catch (Exception ex) {
                log.error("时间格式转换异常");
                log.error(ex);
            }
        }
    }

}
