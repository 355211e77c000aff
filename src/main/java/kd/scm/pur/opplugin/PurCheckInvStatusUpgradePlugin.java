/*
 * Fills the invoice status finvstatus of existing check bills. It reads every fid from T_PUR_CHECK
 * and splits the ids into pages of PAGE_SIZE. For each page it sets status A by default, or B
 * where the summed invoiced quantity reaches the summed quantity of the bill's T_PUR_CHECKENTRY2
 * rows. It then batch updates the header table. beforeExecuteSqlWithResult wraps the run,
 * gathering progress text into the result log and turning any exception into a KDBizException.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * @desc: 对账单开票状态： 用于对存量数据进行更新（对账单开票状态:finvstatus）
 */
public class PurCheckInvStatusUpgradePlugin implements IUpgradeService{

    private static final int PAGE_SIZE = 2000;

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            result.setLog(ResManager.loadKDString("对账单开票状态数据升级开始。", "ScpCheckInvStatusUpgradePlugin_0",
                    "scm-pur-opplugin", new Object[0]));
            // 更新到业务库
            boolean upgradeResult = upgrade(pProcessInfo, dbKey);
            if (upgradeResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(pProcessInfo.append(ResManager.loadKDString("对账单开票状态数据升级完成。", "ScpCheckInvStatusUpgradePlugin_1",
                    "scm-pur-opplugin", new Object[0])).toString());
            return result;
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    private boolean upgrade(StringBuilder pProcessInfo, String dbKey) {
        // The id list and the first page's totals are read through the pur route; later pages use
        // the route built from dbKey, which is set after the first select.
        DBRoute dbRoute = new DBRoute("pur");
        String sqlAll = "select fid from T_PUR_CHECK";
        try (DataSet totalData = DB.queryDataSet("PurCheckInvStatusUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sqlAll,
                (Object[]) null)) {

            List<String> idList = new ArrayList<>(16);
            // All ids are held in memory as strings so that each page can join them into the IN
            // list of its query.
            totalData.forEach(row -> idList.add(String.valueOf(row.getLong("fid"))));
            pProcessInfo.append(ResManager.loadKDString("获取总数据量。", "ScpCheckInvStatusUpgradePlugin_3",
                    "scm-pur-opplugin", new Object[0])).append(idList.size()).append("\n");

            int count = idList.size();
            // The page count rounds up. For example, 4500 ids give 4500 / 2000 = 2 full pages plus
            // a remainder of 500, so 3 pages, the last covering indices 4000 to 4499.
            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages = totalPages + 1;
            }
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                // 取当前页的ID
                List<String> subIdList;
                // The last page is cut at the list size so that subList never goes past the end.
                if (((pageIndex + 1) * PAGE_SIZE) > idList.size()) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                if (subIdList.isEmpty()) {
                    continue;
                }
                // Every id on the page starts as A, so a bill with no entry rows, or with null
                // totals, is still written as A.
                Map<Long, String> idAndStatusMap = new HashMap<>(PAGE_SIZE);
                for (Object idItem : subIdList) {
                    idAndStatusMap.put(Long.parseLong(idItem.toString()), "A");
                }
                List<Object[]> parms = selectData(dbRoute, subIdList, idAndStatusMap);
                if (parms.isEmpty()) {
                    return true;
                }
                dbRoute = new DBRoute(dbKey);
                // 执行更新
                updateData(dbRoute, parms);
            }
            return true;
        }
    }

    private List<Object[]> selectData(DBRoute dbRoute, List<String> subIdList, Map<Long, String> idAndStatusMap) {
        // The ids come from the table's own long fid values, so the IN list holds only digits and
        // commas.
        String ids = String.join(",", subIdList);
        // The query sums per bill. The left join leaves FSumInvQty null when a bill's entries have
        // no matching rows, and ABS makes negative totals compare by size.
        String sql = " select a.fid,ABS(sum(a.finqty)) finqty,ABS(sum(b.FSumInvQty)) FSumInvQty  from T_PUR_CHECKENTRY2 a " +
                " left join T_PUR_CHECKENTRY2_A b on a.fentryid = b.fentryid where a.fid in (" + ids + ") group by a.fid;";
        try (DataSet ds = DB.queryDataSet("PurSumTaxUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql,
                (Object[]) null)) {
            if (ds != null) {
                Iterator<Row> iterator = ds.iterator();
                while (iterator.hasNext()) {
                    Row row = iterator.next();
                    // 更新开票状态
                    if (row == null) {
                        continue;
                    }
                    if (row.getBigDecimal("finqty") == null || row.getBigDecimal("FSumInvQty") == null) {
                        continue;
                    }
                    // Invoiced at least the full quantity gives B. For example, finqty 10 with
                    // FSumInvQty 10 or 12 gives B, and 9 keeps A; 0 against 0 also gives B.
                    if (row.getBigDecimal("FSumInvQty").compareTo(row.getBigDecimal("finqty")) >= 0) {
                        idAndStatusMap.put(row.getLong("fid"), "B");
                    }
                }
            }
        }

        List<Object[]> parms = new ArrayList<>(PAGE_SIZE);
        for (Map.Entry<Long, String> temp : idAndStatusMap.entrySet()) {
            // The status comes first and the id second, matching the order of the two placeholders
            // in the update statement.
            Object[] parm = {temp.getValue(), temp.getKey()};
            parms.add(parm);
        }
        return parms;
    }

    private void updateData(DBRoute dbRoute, List<Object[]> parms) {
        // One batch call per page sets finvstatus for every id that the page holds.
        DB.executeBatch(dbRoute, "update T_PUR_CHECK set finvstatus = ? where fid = ?", parms);
    }
}
