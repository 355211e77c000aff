package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.scm.pur.opplugin.PurOrderQtyUpgradePlugin;

/**
 * 通用
 */
public class CommonUtil {

    /** 数量从源单位换算到目标单位（物料的单位换算，目标单位的精度），同 PurOrderQtyUpgradePlugin.getDesQtyConv */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        return PurOrderQtyUpgradePlugin.getDesQtyConv(material == null ? null : (Long) material.getPkValue(),
                srcUnit == null ? null : (Long) srcUnit.getPkValue(), srcQty, desUnit);
    }
}
