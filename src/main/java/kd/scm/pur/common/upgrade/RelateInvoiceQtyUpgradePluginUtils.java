package kd.scm.pur.common.upgrade;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Historical data of the check bill (对账单) for the fields added later: the related invoice qty and amount
 * (关联开票数量/金额) and the actual check tax (实际对账税额).
 */
public class RelateInvoiceQtyUpgradePluginUtils {
    private static final int PAGE_SIZE = 500;

    /**
     * Check rows invoiced before the related invoice fields existed get the invoiced sums as related qty and
     * amount. Rows that already have a related qty are left as they are.
     */
    public static boolean upgradeCheckData(StringBuilder pProcessInfo, String dbKey) {
        DBRoute dbRoute = new DBRoute(dbKey);
        String sql = "select fentryid, FSumInvQty, FSumInvAmount from T_PUR_CHECKENTRY2_A"
                + " where (frelateinvqty is null or frelateinvqty = 0) and FSumInvQty <> 0";
        List<Object[]> params = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("RelateInvoiceQtyUpgradePluginUtils.upgradeCheckData", dbRoute, sql, null)) {
            for (Row row : ds) {
                params.add(new Object[] {row.getBigDecimal("FSumInvQty"), row.getBigDecimal("FSumInvAmount"), row.getLong("fentryid")});
            }
        }
        update(pProcessInfo, dbRoute, "update T_PUR_CHECKENTRY2_A set frelateinvqty = ?, frelateinvamount = ? where fentryid = ?", params);
        return true;
    }

    /**
     * Check rows without an actual check tax get the actual check tax amount less the actual check amount.
     * Rows that already have a tax, or have no actual check tax amount, are left as they are.
     */
    public static boolean upgradeInvoiceActchecktaxData(StringBuilder pProcessInfo, String dbKey) {
        DBRoute dbRoute = new DBRoute(dbKey);
        String sql = "select fentryid, factchecktaxamount, factcheckamount from T_PUR_CHECKENTRY2"
                + " where (factchecktax is null or factchecktax = 0) and factchecktaxamount <> 0";
        List<Object[]> params = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("RelateInvoiceQtyUpgradePluginUtils.upgradeInvoiceActchecktaxData", dbRoute, sql, null)) {
            for (Row row : ds) {
                BigDecimal amount = row.getBigDecimal("factcheckamount");
                BigDecimal tax = row.getBigDecimal("factchecktaxamount").subtract(amount == null ? BigDecimal.ZERO : amount);
                params.add(new Object[] {tax, row.getLong("fentryid")});
            }
        }
        update(pProcessInfo, dbRoute, "update T_PUR_CHECKENTRY2 set factchecktax = ? where fentryid = ?", params);
        return true;
    }

    private static void update(StringBuilder pProcessInfo, DBRoute dbRoute, String sql, List<Object[]> params) {
        pProcessInfo.append(ResManager.loadKDString("获取总数据量。", "RelateInvoiceQtyUpgradePluginUtils_1", "scm-pur-common", new Object[0]))
                .append(params.size()).append("\n");
        for (int from = 0; from < params.size(); from += PAGE_SIZE) {
            DB.executeBatch(dbRoute, sql, params.subList(from, Math.min(from + PAGE_SIZE, params.size())));
        }
    }
}
