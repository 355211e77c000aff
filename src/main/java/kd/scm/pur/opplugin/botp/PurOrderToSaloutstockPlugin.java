/*
 * Filters and adjusts the push-down from purchase orders to pur_saloutstock delivery bills. Before
 * rows are picked, beforeBuildRowCondition keeps only entries whose net shipped quantity is still
 * below the shippable limit. It also narrows the rows to the ids PurOrderChangingUtil returns when
 * it returns a list, and, unless the ignorechecksource variable is "true", drops entries that a
 * remote pur service flags. After conversion, afterConvert can reset quantities to the available
 * amounts from a service, then reruns the quantity calculation and fills inventory info, org,
 * contacter and settle org. Last, it removes zero-quantity rows and recomputes totals.
 */
package kd.scm.pur.opplugin.botp;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOptionPrivate;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.ParamConfigUtil;
import kd.scm.common.util.PurOrderChangingUtil;
import kd.scm.common.util.caldynamic.CalDynamicFactory;
import kd.scm.common.util.caldynamic.ICalDynamic;
import kd.scm.pur.common.PurVerifyResult;

/**
 * 采购订单下推发货单插件
 */
public class PurOrderToSaloutstockPlugin extends AbstractConvertPlugIn {

    private static final Log logger = LogFactory.getLog(PurOrderToSaloutstockPlugin.class);

    /**
     * Builds the custom row filter in order: the changing-order restriction, the delivery-plan
     * check, then the remaining-quantity condition. When the delivery-plan check finds entries,
     * its message and expression are set after the earlier ones.
     */
    @Override
    public void beforeBuildRowCondition(BeforeBuildRowConditionEventArgs e) {

        // 是否变更中订单
        List<Object> validPks = PurOrderChangingUtil.filterChangingOrders(e);
        // 拼过滤id语句
        String idPrefix = PurOrderChangingUtil.buildIdFilterPrefix(validPks);

        // An entry stays pushable while its limit exceeds the net shipped amount relateoutstockqty
        // - sumrefundqty - sumrejqty; the limit is saloutqtyup when iscontrolqty is true and qty
        // otherwise. Example: iscontrolqty false, qty 100, related 100, refunded 10, rejected 0
        // gives 100 > 90, so 10 more can still ship.
        QFilter qFilter = QFilter.of(
                "materialentry.iscontrolqty=true"
                        + " and materialentry.saloutqtyup>"
                        + " ( materialentry.relateoutstockqty"
                        + " - materialentry.sumrefundqty "
                        + " - materialentry.sumrejqty )")
                .or(QFilter.of("materialentry.iscontrolqty=false and materialentry.qty>"
                        + " ( materialentry.relateoutstockqty"
                        + " - materialentry.sumrefundqty "
                        + " - materialentry.sumrejqty )"));

        // When filterChangingOrders returns a list, the push is limited to those ids; a null
        // result skips that restriction.
        if (validPks != null) {
            String changingMsg = ResManager.loadKDString("采购订单变更中",
                    "PurOrderToSaloutstockPlugin_3", "scm-pur-opplugin");
            e.setCustFilterDesc(changingMsg);
            e.setCustFilterExpression(idPrefix
                    + "( ( materialentry.iscontrolqty=true and materialentry.saloutqtyup > "
                    + "( materialentry.relateoutstockqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) "
                    + "or ( materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.relateoutstockqty  "
                    + "- materialentry.sumrefundqty - materialentry.sumrejqty ) ) )");

            // An empty list blocks every row with the always-false 1=-1 filter and returns early,
            // so neither the delivery-plan check nor the quantity filter is added.
            if (validPks.isEmpty()) {
                e.getCustQFilters().add(QFilter.of("1=-1"));
                return;
            } else {
                e.getCustQFilters().add(new QFilter("id", "in", validPks));
            }
        } else {
            // 非变更中，校验单据已全部发货
            e.setCustFilterDesc(ResManager.loadKDString("单据已全部发货。",
                    "PurOrderToSaloutstockPlugin_2", "scm-pur-opplugin"));
            // Same quantity condition as the QFilter above, prefixed by idPrefix.
            e.setCustFilterExpression(idPrefix
                    + "( ( materialentry.iscontrolqty=true and materialentry.saloutqtyup > "
                    + "( materialentry.relateoutstockqty  - materialentry.sumrefundqty - materialentry.sumrejqty ) ) "
                    + "or ( materialentry.iscontrolqty=false and materialentry.qty > ( materialentry.relateoutstockqty  "
                    + "- materialentry.sumrefundqty - materialentry.sumrejqty ) ) )");
        }

        // The cast assumes the option is an OperateOptionPrivate; its variables carry
        // caller-supplied flags such as ignorechecksource.
        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();
        String checksource = paramMap.get("ignorechecksource");
        // Any value other than the exact string "true", including a missing key, runs the
        // delivery-plan check.
        if (!"true".equals(checksource)) {
            // 已创建交货计划的订单分录不允许直接下推发货
            PurVerifyResult purVerifyResult = verifyCanSalOutStock(e.getSelectedRows());
            Collection<Long> resultData = purVerifyResult.getData();
            // Each entry id the service flagged is excluded twice: in the displayed expression and
            // through a not-in QFilter.
            if (!resultData.isEmpty()) {
                logger.info("message:" + purVerifyResult.getMessage() + "data:" + SerializationUtils.toJsonString(purVerifyResult.getData()));
                e.setCustFilterDesc(purVerifyResult.getMessage());
                // The ids are joined by commas, e.g. ids 11 and 12 give "materialentry.id not in
                // (11,12)".
                e.setCustFilterExpression(idPrefix + "materialentry.id not in (" + StringUtils.join(resultData.toArray(new Long[resultData.size()]), ",") + ")");
                QFilter canDel = new QFilter("materialentry.id", "not in", resultData);
                e.getCustQFilters().add(canDel);
            }
        }

        // The quantity filter is added after any id filters above.
        e.getCustQFilters().add(qFilter);
    }

    /**
     * 开关开启时，需以标准基本数量重新计算下推的单据体数量及基本单位数量。
     */
    private void recalQty(ExtendedDataEntity[] entitys) {

        // Source entry ids from every generated bill are gathered first so the available
        // quantities come from one remote call; srcentryid must parse as a long or parseLong
        // throws.
        Collection<Long> orderEntryIds = new HashSet<>(1024);
        for (ExtendedDataEntity entity : entitys) {
            DynamicObject bill = entity.getDataEntity();
            DynamicObjectCollection cols = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject col : cols) {
                String srcEntryId = col.getString("srcentryid");
                orderEntryIds.add(Long.parseLong(srcEntryId));
            }
        }

        OperateOptionPrivate operation = (OperateOptionPrivate) this.getOption();
        Map<String, String> paramMap = operation.getVariables();

        if (!orderEntryIds.isEmpty()) {
            // These three parameters are passed through to the availability service: target bill
            // pur_saloutstock, scene function, value property relateoutstockbaseqty.
            Map<String, String> customParamMap = new HashMap<>(6);
            customParamMap.put("tgtbilltype", "pur_saloutstock");
            customParamMap.put("getvaluescene", "function");
            customParamMap.put("valueproperty", "relateoutstockbaseqty");
            Map<Long, Map<String, BigDecimal>> orderAvailableDataMap = assembleOrderAvailableBasicQty(orderEntryIds, customParamMap);
            for (ExtendedDataEntity entity : entitys) {
                DynamicObject bill = entity.getDataEntity();
                // 单据体
                DynamicObjectCollection cols = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject col : cols) {
                    String srcEntryId = col.getString("srcentryid");
                    Long orderEntryId = Long.parseLong(srcEntryId);
                    // 获取分录的可发货数量、可发货基本数量
                    Map<String, BigDecimal> availableQtyMap = orderAvailableDataMap.get(orderEntryId);
                    // Entries the service returned nothing for keep their converted quantities.
                    if (CollectionUtils.isEmpty(availableQtyMap)) {
                        continue;
                    }
                    BigDecimal availableQty = availableQtyMap.get("qty");
                    BigDecimal availableBasicQty = availableQtyMap.get("basicqty");
                    BigDecimal originQty = col.getBigDecimal("qty");
                    // With any operation variables present, the available quantity only caps the
                    // row. Original 10 and available 8 set qty to 8, while original 5 and
                    // available 8 keep 5. basicqty falls back to zero when the service gives no
                    // basic quantity.
                    if (paramMap != null && paramMap.size() > 0) {
                        // 有操作参数时，仅在当前数量不小于可发货数量时更新为可发货数量
                        if (availableQty != null && originQty.compareTo(availableQty) >= 0) {
                            col.set("qty", availableQty);
                            col.set("basicqty", availableBasicQty == null ? BigDecimal.ZERO : availableBasicQty);
                        }
                        continue;
                    }

                    // Without variables the quantity is replaced whenever an available value
                    // exists, so original 5 and available 8 becomes 8.
                    if (availableQty != null) {
                        col.set("qty", availableQty);
                        col.set("basicqty", availableBasicQty == null ? BigDecimal.ZERO : availableBasicQty);
                    }
                }
            }
        }
    }

    /**
     * 是否下单转销售出库使用标准基本数量
     */
    private Boolean orderToSalStandardQty() {
        // Reads the cached boolean parameter orderToSalStandardQty; afterConvert uses it to decide
        // whether recalQty runs.
        return ParamConfigUtil.getCacheBooleanParamConfig("orderToSalStandardQty");
    }

    /**
     * Puts every entry id the service mapped to true into the result data and always attaches the
     * delivery-plan message; the caller acts only when the data is non-empty.
     */
    private static PurVerifyResult verifyCanSalOutStock(List<ListSelectedRow> selectedRows) {
        Map<Long, Boolean> executeRemote = executeRemote(selectedRows);
        PurVerifyResult scpVerifyResult = new PurVerifyResult();
        Set<Long> errorIds = new HashSet<>(1024);
        for (Map.Entry<Long, Boolean> entry : executeRemote.entrySet()) {
            if (entry.getValue()) {
                errorIds.add(entry.getKey());
            }
        }
        scpVerifyResult.setMessage(ResManager.loadKDString("已创建交货计划，不允许通过订单直接发货。请进入交货计划发货。", "PurOrderToSaloutstockPlugin_1", "scm-pur-opplugin"));
        scpVerifyResult.setData(errorIds);
        return scpVerifyResult;
    }

    private static Map<Long, Boolean> executeRemote(List<ListSelectedRow> selectedRows) {

        // Remote call to IPurOrderService.verifyCanSalOutStock in the scm pur app; the raw map is
        // cast unchecked, keys read as entry ids and values as block flags.
        return (Map) DispatchServiceHelper.invokeBizService("scm", "pur",
                "IPurOrderService", "verifyCanSalOutStock", new Object[]{selectedRows});
    }

    /**
     * Remote call to IPurAvailableStockBasicQtyService.getOrderStockBasicQty, keyed by order entry
     * id; recalQty reads keys qty and basicqty from each inner map.
     */
    public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParamMap) {
        return (Map) DispatchServiceHelper.invokeBizService("scm", "pur",
                "IPurAvailableStockBasicQtyService", "getOrderStockBasicQty", new Object[]{orderEntryIds, customParamMap});
    }

    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntitySet entitySet = e.getTargetExtDataEntitySet();
        ExtendedDataEntity[] entitys = entitySet.FindByEntityKey("pur_saloutstock");
        // 开关开启时，生成的发货单按标准基本数量计算
        if (orderToSalStandardQty()) {
            recalQty(entitys);
        }
        // One calculator instance serves both the per-row quantity recalculation and the final
        // calSum.
        ICalDynamic iCalDynamic = new CalDynamicFactory().createCal();
        // Runs after recalQty so dependent fields follow any replaced quantities.
        setDefualtQty(iCalDynamic, entitys);
        // Looked up once for all bills rather than per bill.
        Object currentContacter = getCurrentContacter();
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            Set<Long> materialIds = new HashSet<>(16);
            DynamicObject bill = extendedDataEntity.getDataEntity();
            String businesstype = bill.getString("businesstype.number");
            // Inventory info is filled only when hasCQScmConfig is true and the business type
            // number is present and not 113, 112 or 140.
            if (ApiConfigUtil.hasCQScmConfig() && businesstype != null && !businesstype.isEmpty() && !"113".equals(businesstype)
                    && !"112".equals(businesstype) && !"140".equals(businesstype)) {
                long org = bill.getLong("org.id");
                DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
                for (DynamicObject row : rows) {
                    // Rows without a material (id 0) are skipped both when collecting ids and when
                    // assigning.
                    if (row.getLong("material.id") == 0) {
                        continue;
                    }
                    materialIds.add(row.getLong("material.id"));
                }

                String selecor = "materialid,id,enablelot";
                // Fetched once per bill for all its materials in that org, selecting materialid,
                // id and enablelot; each match found by material id gives its id to
                // materialinventory_id.
                Map<Object, DynamicObject> materialMap = MaterialUtil.getMaterialInventoryinfo(materialIds, org, selecor);
                for (DynamicObject row : rows) {
                    long materialId = row.getLong("material.id");
                    if (materialId == 0) {
                        continue;
                    }
                    DynamicObject materialInventoryDyn = materialMap.get(materialId);
                    if (materialInventoryDyn != null) {
                        row.set("materialinventory_id", materialInventoryDyn.getLong("id"));
                    }
                }
            }
        }

        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            setDefaultValue(bill, currentContacter);
            Long settleOrg = bill.getLong("settleorg_id");
            DynamicObjectCollection rows = bill.getDynamicObjectCollection("materialentry");
            for (DynamicObject row : rows) {
                // A non-zero header settle org is copied to every row; zero leaves the rows
                // unchanged.
                if (null != settleOrg && settleOrg != 0L) {
                    row.set("entrysettleorg", settleOrg);
                }
            }
            // Zero-quantity rows, including those set to zero by recalQty, are dropped before
            // calSum, so totals cover only kept rows.
            rows.removeIf(row -> row.getBigDecimal("qty").compareTo(BigDecimal.ZERO) == 0);
            iCalDynamic.calSum(bill, "materialentry");
        }
    }

    /**
     * Calls proChanged on qty for each row index so the calculator rederives dependent fields as
     * if the quantity had been edited; null or empty entry collections are skipped.
     */
    private void setDefualtQty(ICalDynamic iCalDynamic, ExtendedDataEntity[] entitys) {
        for (ExtendedDataEntity extendedDataEntity : entitys) {
            DynamicObject dynamicObject = extendedDataEntity.getDataEntity();
            DynamicObjectCollection dynentrys = dynamicObject.getDynamicObjectCollection("materialentry");
            if (dynentrys != null && !dynentrys.isEmpty()) {
                for (int i = 0; i < dynentrys.size(); i++) {
                    iCalDynamic.proChanged(dynamicObject, "materialentry", "qty", i);
                }
            }

        }
    }

    /**
     * Fills org from the request context and contacter from the looked-up business person, each
     * only when empty; contacter_id can become 0 when no person was found.
     */
    private void setDefaultValue(DynamicObject dynamicObject, Object currentContacter) {
        if (dynamicObject.get("org") == null) {
            dynamicObject.set("org", RequestContext.get().getOrgId());
        }
        if (dynamicObject.get("contacter") == null) {
            dynamicObject.set("contacter_id", currentContacter);
        }

    }

    /**
     * Loads scp_bizperson records linked to the current user with status C and returns the first
     * one's primary key, or 0L when none match.
     */
    private Object getCurrentContacter() {
        QFilter qFilter = new QFilter("user", "=", UserServiceHelper.getCurrentUserId())
                .and(new QFilter("status", "=", "C"));

        DynamicObject[] operators = BusinessDataServiceHelper.load("scp_bizperson", "masterid,name,number", new QFilter[]{qFilter});
        if (operators != null && operators.length > 0) {
            return operators[0].getPkValue();
        } else {
            return 0L;
        }
    }

}
