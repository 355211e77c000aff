/*
 * Fills blank protocol fields (pcbillno, pcbillid, pcentryid) on purchase order entries whose
 * order came from a mall order, meaning the JD or self-run source type. It works in three passes
 * over the same orders. The first collects numeric srcentryid values, the second queries those
 * mall_order entries once into a map keyed by entry id, and the third fills only the blank fields.
 * Orders of other source types are left as they are. The rows are changed in memory and this
 * method does not save them.
 */
package kd.scm.pur.business;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.PurOrderSrcTypeEnum;

/**
 * 商城订单生成的采购订单
 */
public class MalOrderHelper {
    private static final String[] PROTOCOL_FIELDS = {"pcbillno", "pcbillid", "pcentryid"};

    /**
     * 协议字段：商城订单（京东、自营）生成的采购订单，分录的协议单号、协议id、协议分录id为空时，
     * 取来源商城订单分录（srcentryid）上的协议信息。
     */
    public static void writeOrderProtocolFiled(DynamicObject[] orders) {
        Set<String> srcEntryIds = new HashSet<>();
        for (DynamicObject order : orders) {
            if (isMalOrder(order)) {
                for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                    // Rows whose srcentryid is blank or not numeric are kept out of the "in"
                    // filter, and later find no protocol in the map.
                    if (StringUtils.isNumeric(row.getString("srcentryid"))) {
                        srcEntryIds.add(row.getString("srcentryid"));
                    }
                }
            }
        }
        // With nothing to look up there is no query and no row changes.
        if (srcEntryIds.isEmpty()) {
            return;
        }
        Map<String, DynamicObject> protocols = new HashMap<>();
        for (DynamicObject malRow : QueryServiceHelper.query("mal_order", "entryentity.id entryid,entryentity.pcbillno pcbillno,"
                + "entryentity.pcbillid pcbillid,entryentity.pcentryid pcentryid", new QFilter("entryentity.id", "in", srcEntryIds).toArray())) {
            // Keys are the entry id as text, so they match the srcentryid string read from each
            // order row.
            protocols.put(malRow.getString("entryid"), malRow);
        }
        for (DynamicObject order : orders) {
            if (!isMalOrder(order)) {
                continue;
            }
            for (DynamicObject row : order.getDynamicObjectCollection("materialentry")) {
                DynamicObject protocol = protocols.get(row.getString("srcentryid"));
                for (String field : PROTOCOL_FIELDS) {
                    // Each field is checked separately. A protocol value already on the row is
                    // kept, and a row that has only pcbillno filled still gets pcbillid and
                    // pcentryid.
                    if (protocol != null && StringUtils.isBlank(row.getString(field))) {
                        row.set(field, protocol.getString(field));
                    }
                }
            }
        }
    }

    /**
     * True only when srctype equals the JD value or the self-run value. A null srctype matches
     * neither and gives false.
     */
    private static boolean isMalOrder(DynamicObject order) {
        String srctype = order.getString("srctype");
        return PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_JD.getVal().equals(srctype) || PurOrderSrcTypeEnum.PUR_ORDER_SRC_TYPE_SELF.getVal().equals(srctype);
    }
}
