/*
 * Recomputes an entry row's basic and auxiliary quantities from its quantity and unit. convert
 * does the math for one target unit and returns null to leave that target field untouched. The
 * conversion factors come from the material's unit conversion, looked up through
 * BaseDataServiceHelper.
 */
package kd.scm.pur.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

/**
 * 采购单据分录的数量
 */
public class PurBillUtil {

    /**
     * 按分录的物料和计量单位，由数量（qty，单位 unit）重算基本数量（basicqty，基本单位 basicunit）和
     * 辅助数量（asstqty，辅助单位 asstunit；没有辅助单位的行不算）。单位相同时数量不变；
     * 物料没有该单位换算时保持原值。换算：目标数量 = 数量 × 分子 / 分母，按目标单位精度四舍五入。
     */
    public static void updateEntryBasicQtyByLineIndex(DynamicObject row) {
        BigDecimal qty = row.getBigDecimal("qty");
        long materialId = row.getLong("material_id");
        long unitId = row.getLong("unit_id");
        BigDecimal basicQty = convert(materialId, unitId, qty, row.getDynamicObject("basicunit"));
        if (basicQty != null) {
            row.set("basicqty", basicQty);
        }
        BigDecimal asstQty = convert(materialId, unitId, qty, row.getDynamicObject("asstunit"));
        if (asstQty != null) {
            row.set("asstqty", asstQty);
        }
    }

    /** the quantity in the target unit, null where the target unit is empty or the material has no conversion */
    private static BigDecimal convert(long materialId, long unitId, BigDecimal qty, DynamicObject desUnit) {
        if (desUnit == null || qty == null) {
            return null;
        }
        long desUnitId = desUnit.getLong("id");
        // When the target unit equals the row's unit, the quantity is returned unchanged and no
        // conversion lookup is made.
        if (desUnitId == unitId) {
            return qty;
        }
        DynamicObject conv = BaseDataServiceHelper.getMUConv(materialId, unitId, desUnitId);
        // A zero denominator is treated like a missing conversion rather than being divided by.
        if (conv == null || conv.getInt("denominator") == 0) {
            return null;
        }
        // For example, a quantity of 10 with numerator 1, denominator 3 and target precision 2
        // gives 10 × 1 / 3 = 3.333…, which rounds half up to 3.33.
        return qty.multiply(BigDecimal.valueOf(conv.getInt("numerator")))
                .divide(BigDecimal.valueOf(conv.getInt("denominator")), desUnit.getInt("precision"), RoundingMode.HALF_UP);
    }
}
