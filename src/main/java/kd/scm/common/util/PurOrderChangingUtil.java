/*
 * Keeps purchase orders that are being changed out of a push. It checks the selected rows against
 * pur_order's ischanging flag and turns the surviving ids into a text prefix for the push's filter
 * description.
 */
package kd.scm.common.util;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.plugin.args.BeforeBuildRowConditionEventArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 变更中的采购订单（ischanging）不能下推
 */
public class PurOrderChangingUtil {

    /**
     * 选中订单都不在变更中时返回null；否则返回不在变更中的订单id（可能为空）
     */
    public static List<Object> filterChangingOrders(BeforeBuildRowConditionEventArgs e) {
        Set<Long> billIds = new LinkedHashSet<>();
        for (ListSelectedRow selectedRow : e.getSelectedRows()) {
            // Primary keys are parsed through their text form, and the linked set drops duplicates
            // while keeping selection order.
            billIds.add(Long.valueOf(selectedRow.getPrimaryKeyValue().toString()));
        }
        Set<Long> changing = new LinkedHashSet<>();
        QFilter filter = new QFilter("id", "in", billIds).and("ischanging", "=", true);
        for (DynamicObject order : QueryServiceHelper.query("pur_order", "id", filter.toArray())) {
            changing.add(order.getLong("id"));
        }
        if (changing.isEmpty()) {
            // null means no restriction is needed, which buildIdFilterPrefix turns into an empty
            // prefix; an empty list instead means every selected order is changing.
            return null;
        }
        List<Object> validPks = new ArrayList<>(billIds);
        validPks.removeAll(changing);
        return validPks;
    }

    /**
     * 过滤条件描述的前缀："id in (…) and "；没有限定时为空
     */
    public static String buildIdFilterPrefix(List<Object> validPks) {
        if (validPks == null) {
            return "";
        }
        // For example, [101, 102] gives "id in (101,102) and ".
        return "id in (" + validPks.stream().map(String::valueOf).collect(Collectors.joining(",")) + ") and ";
    }
}
