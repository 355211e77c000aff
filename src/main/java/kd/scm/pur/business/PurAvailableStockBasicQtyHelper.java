/*
 * Computes, per purchase order entry, how much may still flow to a downstream bill, in basic units
 * and in order units. One query over pur_order reads the requested entries, with the occupied
 * basic quantity taken from the column named by the valueproperty parameter under the alias
 * usedbaseqty. plain trims the scale of both results. Entries the query does not return get no key
 * in the result.
 */
package kd.scm.pur.business;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 采购订单分录对下游单据（tgtbilltype）的可用量：
 * 可用基本数量 = 上限（控制数量时为发货基本数量上限，否则基本数量）-（已占用基本数量 valueproperty - 退货基本数量 - 拒收基本数量），不小于0；
 * 可用数量按分录的数量与基本数量之比换算。
 */
public class PurAvailableStockBasicQtyHelper {

    public static Map<Long, Map<String, BigDecimal>> assembleOrderAvailableBasicQty(Collection<Long> orderEntryIds, Map<String, String> customParamMap) {
        String valueProperty = customParamMap.get("valueproperty");
        String select = "materialentry.id entryid,materialentry.qty qty,materialentry.basicqty basicqty,materialentry.iscontrolqty iscontrolqty,"
                + "materialentry.saloutbaseqtyup saloutbaseqtyup,materialentry.sumrefundbaseqty sumrefundbaseqty,materialentry.sumrejqty sumrejqty,"
                + "materialentry." + valueProperty + " usedbaseqty";
        Map<Long, Map<String, BigDecimal>> result = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("pur_order", select, new QFilter("materialentry.id", "in", orderEntryIds).toArray())) {
            BigDecimal qty = row.getBigDecimal("qty");
            BigDecimal basicQty = row.getBigDecimal("basicqty");
            // Without a nonzero qty and a nonzero basicqty there is no unit ratio. Rejected
            // quantity and the order-unit result are then taken as already in basic units.
            boolean noRatio = qty.signum() == 0 || basicQty.signum() == 0;
            BigDecimal cap = row.getBoolean("iscontrolqty") ? row.getBigDecimal("saloutbaseqtyup") : basicQty;
            // Used means occupied minus refunded basic quantity minus rejected quantity converted
            // to basic. Example: sumrejqty 2, qty 10 and basicqty 20 give 4 basic.
            BigDecimal used = row.getBigDecimal("usedbaseqty").subtract(row.getBigDecimal("sumrefundbaseqty"))
                    .subtract(noRatio ? row.getBigDecimal("sumrejqty") : row.getBigDecimal("sumrejqty").multiply(basicQty).divide(qty, 10, RoundingMode.HALF_UP));
            // Example: a cap of 20 and used 16 give 4. Used above the cap gives 0, never a
            // negative value.
            BigDecimal availableBasicQty = plain(cap.subtract(used).max(BigDecimal.ZERO));
            Map<String, BigDecimal> available = new HashMap<>();
            available.put("basicqty", availableBasicQty);
            // Converts back to order units. Example: 4 basic × qty 10 / basicqty 20 gives 2.
            available.put("qty", plain(noRatio ? availableBasicQty : availableBasicQty.multiply(qty).divide(basicQty, 10, RoundingMode.HALF_UP)));
            result.put(row.getLong("entryid"), available);
        }
        return result;
    }

    /**
     * Strips trailing zeros but keeps the scale at zero or above. Example: 2.0000000000 becomes 2,
     * and 10 stays 10 rather than 1E+1.
     */
    private static BigDecimal plain(BigDecimal value) {
        BigDecimal stripped = value.stripTrailingZeros();
        return stripped.scale() < 0 ? stripped.setScale(0) : stripped;
    }
}
