/*
 * Turns a failed OperationResult into a KDBizException, and converts quantities between units by
 * passing material and unit keys to PurOrderQtyUpgradePlugin.
 */
package kd.scm.common.util;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.scm.pur.opplugin.PurOrderQtyUpgradePlugin;

/**
 * 通用工具
 */
public class CommonUtil {
    /** 操作失败时抛出其错误信息 */
    public static void check(OperationResult result) {
        // A null or successful result returns without throwing.
        if (result == null || result.isSuccess()) {
            return;
        }
        StringBuilder message = new StringBuilder();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            message.append(info.getMessage()).append(System.lineSeparator());
        }
        // The trimmed list of per-item messages is preferred; the result's own message is used
        // only when there are none.
        throw new KDBizException(message.length() == 0 ? result.getMessage() : message.toString().trim());
    }

    /** 数量从源单位换算到目标单位（物料的单位换算，目标单位的精度），同 PurOrderQtyUpgradePlugin.getDesQtyConv */
    public static BigDecimal getDesQtyConv(DynamicObject material, DynamicObject srcUnit, BigDecimal srcQty, DynamicObject desUnit) {
        // Material and source unit go as their Long keys, or null when absent; the target unit
        // goes as the object.
        return PurOrderQtyUpgradePlugin.getDesQtyConv(material == null ? null : (Long) material.getPkValue(),
                srcUnit == null ? null : (Long) srcUnit.getPkValue(), srcQty, desUnit);
    }
}
