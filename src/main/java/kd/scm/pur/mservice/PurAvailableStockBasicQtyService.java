/*
 * Exposes the available-quantity lookup for order entries as a service method, which passes the
 * entry ids and custom parameters to PurAvailableStockBasicQtyHelper and returns its nested map
 * unchanged.
 */
package kd.scm.pur.mservice;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Map;

import kd.scm.pur.business.PurAvailableStockBasicQtyHelper;

/**
 * 采购微服务 IPurAvailableStockBasicQtyService：订单分录的可用量
 */
public class PurAvailableStockBasicQtyService {

    public Map<Long, Map<String, BigDecimal>> getOrderStockBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParamMap) {
        return PurAvailableStockBasicQtyHelper.assembleOrderAvailableBasicQty(orderEntryIds, customParamMap);
    }
}
