/*
 * Controls which purchase order rows can be pushed to delivery schedules and what quantity they
 * carry. beforeBuildRowCondition narrows the source rows: it applies the order filter from
 * PurOrderChangingUtil, drops entries that fail PurOrderOperateHelper.verifyCanDeliverySchedule,
 * and keeps only entries whose quantity still exceeds what has been scheduled net of refunds and
 * rejections. afterBuildQueryParemeter adds the entry id, qty and basicqty columns to the source
 * query. afterGetSourceData then uses those columns to overwrite each source row's quantities with
 * the available amounts from PurAvailableStockBasicQtyHelper. afterConvert fills the supplier
 * contact on the resulting schedules.
 */
package kd.scm.pur.opplugin.botp;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.scm.common.util.PurOrderChangingUtil;
import kd.scm.pur.business.PurAvailableStockBasicQtyHelper;
import kd.scm.pur.common.PurVerifyResult;
import kd.scm.pur.opplugin.operatehelper.PurOrderOperateHelper;
import kd.scm.common.util.PurSupplierContacterUtils;

public final class PurOrderToDeliveryScheduleConvertPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(PurOrderToDeliveryScheduleConvertPlugin.class);

    /**
     * 过滤变更中的采购订单及数量已全部执行交货计划的分录
     */
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {
        // A non-null list limits the push to those order ids, and an empty list blocks every row.
        // The id prefix is placed in front of each filter expression text below.
        List<Object> validPks = PurOrderChangingUtil.filterChangingOrders(e);
        String idPrefix = PurOrderChangingUtil.buildIdFilterPrefix(validPks);

        // An entry stays pushable while its limit exceeds scheduleqty minus sumrefundqty minus
        // sumrejqty; the limit is saloutqtyup when iscontrolqty is true and qty otherwise.
        // Example: qty 100, scheduled 80, refunded 10 and rejected 5 gives 100 > 65, so the row is
        // kept.
        QFilter qFilter = QFilter.of("materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.scheduleqty - materialentry.sumrefundqty  - materialentry.sumrejqty )")
                .or(QFilter.of("materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.scheduleqty - materialentry.sumrefundqty  - materialentry.sumrejqty )"));

        if (validPks != null) {
            String changingMsg = ResManager.loadKDString("采购订单变更中",
                    "PurOrderToDeliveryScheduleConvertPlugin_1", "scm-pur-opplugin");
            // The expression text repeats the quantity condition of qFilter, with the id prefix
            // placed in front.
            e.setCustFilterDesc(changingMsg);
            // 在描述条件后拼接变更中过滤条件
            e.setCustFilterExpression(idPrefix + "( ( materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.scheduleqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) or ( materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.scheduleqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) )");
            // 没有匹配到结果
            if (validPks.isEmpty()) {
                // 1=-1 is never true, so no row passes. Returning here also skips the verification
                // and the quantity filter.
                e.getCustQFilters().add(QFilter.of("1=-1"));
                return;
            }
            e.getCustQFilters().add(new QFilter("id", "in", validPks));
        } else {
            e.setCustFilterDesc(ResManager.loadKDString("单据已全部执行交货计划。",
                    "PurOrderToDeliveryScheduleConvertPlugin_0", "scm-pur-opplugin"));
            e.setCustFilterExpression(idPrefix + "( ( materialentry.iscontrolqty=true and materialentry.saloutqtyup > ( materialentry.scheduleqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) or ( materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.scheduleqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) )");
        }
        // 校验可下推交货计划的分录，排除校验不通过的分录
        PurVerifyResult purVerifyResult = PurOrderOperateHelper.verifyCanDeliverySchedule(e.getSelectedRows());
        // The data holds the ids of entries that failed verification.
        Collection<Long> resultData = purVerifyResult.getData();
        if (!resultData.isEmpty()) {
            logger.info("message:" + purVerifyResult.getMessage() + "data:" + SerializationUtils.toJsonString(purVerifyResult.getData()));
            // This description and expression replace the ones set above, so the message from this
            // check is shown instead.
            e.setCustFilterDesc(purVerifyResult.getMessage());
            e.setCustFilterExpression(idPrefix + "materialentry.id not in (" + StringUtils.join(resultData.toArray(new Long[resultData.size()]), ",") + ")");
            QFilter canDel = new QFilter("materialentry.id", "not in", resultData);
            e.getCustQFilters().add(canDel);
        }
        // Added on every path that reaches this point, after any id and verification filters.
        e.getCustQFilters().add(qFilter);
    }

    /**
     * afterGetSourceData reads these three columns through getFldProperties, so they must be part
     * of the source query.
     */
    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        e.addSrcField("materialentry.id");
        e.addSrcField("qty");
        e.addSrcField("basicqty");
    }

    @Override
    public void afterGetSourceData(AfterGetSourceDataEventArgs e) {
        super.afterGetSourceData(e);
        Map<String, DynamicProperty> fldProperties = e.getFldProperties();
        DynamicProperty entryIdType = fldProperties.get("materialentry.id");
        DynamicProperty qty = fldProperties.get("qty");
        DynamicProperty basicQty = fldProperties.get("basicqty");
        List<DynamicObject> sourceRows = e.getSourceRows();
        // 源单采购订单分录id
        Collection<Long> orderEntryIds = new HashSet<>(1024);
        for (DynamicObject dynamicObject : sourceRows) {
            orderEntryIds.add(Long.parseLong(entryIdType.getValue(dynamicObject).toString()));
        }
        if (!orderEntryIds.isEmpty()) {
            // Tells the helper that the target is a delivery schedule and that the available
            // quantity is measured by schedulebaseqty.
            Map<String, String> customParamMap = new HashMap<>(6);
            customParamMap.put("tgtbilltype", "pur_deliveryschedule");
            customParamMap.put("getvaluescene", "function");
            customParamMap.put("valueproperty", "schedulebaseqty");

            Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = PurAvailableStockBasicQtyHelper.assembleOrderAvailableBasicQty(
                    orderEntryIds, customParamMap);
            for (DynamicObject dynamicObject : sourceRows) {
                Long entryId = Long.parseLong(entryIdType.getValue(dynamicObject).toString());
                // 获取map中对应分录可用量
                Map<String, BigDecimal> availableQtyMap = orderAvailableDataMap.get(entryId);
                // Entries absent from the result keep the quantities read from the order.
                if (availableQtyMap != null) {
                    qty.setValue(dynamicObject, availableQtyMap.get("qty"));
                    basicQty.setValue(dynamicObject, availableQtyMap.get("basicqty"));
                }
            }
        }
    }

    /**
     * Fills supplierlink and supplierlink_id on each converted delivery schedule.
     */
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        super.afterConvert(e);
        // 获取目标单据数据包
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();

        ExtendedDataEntity[] entities = entitySet.FindByEntityKey("pur_deliveryschedule");
        PurSupplierContacterUtils.setSupplierContacter(entities, "supplierlink", "supplierlink_id");
    }

}
