/*
 * Fills in the payment type on invoice entries. Entries in T_PUR_INVOICENTRY2_A that are flagged
 * for entry payment but have a null or single-space fentrypaytype get the value "1".
 * beforeExecuteSqlWithResult wraps upgradeInvioceData: it writes start and finish messages into
 * pProcessInfo and turns any exception into a KDBizException carrying the log text.
 * upgradeInvioceData first collects every matching entry id, then splits the list into pages of
 * 500 and sends one batched update per page through updateEntryPayTypeData.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PurInvioceEntryPayTypeUpgradePluginImpl implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PurInvioceEntryPayTypeUpgradePluginImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            String invoiceLabel = ResManager.loadKDString("开票单:", "PurLineTypeBussiTypeUpgradePlugin_11", "scm-pur-opplugin", new Object[0]);
            String startMessage = ResManager.loadKDString("开始执行下游单据类型历史数据升级。", "PurInvioceEntryPayTypeUpgradePluginImpl_1", "scm-pur-opplugin", new Object[0]);
            pProcessInfo.append(invoiceLabel).append(startMessage);
            result.setLog(pProcessInfo.toString());

            // Success follows this boolean; an exception skips straight to the catch below, where
            // the log text becomes the thrown message.
            boolean upgradeInvoiceResult = upgradeInvioceData(pProcessInfo, dbKey);
            if (upgradeInvoiceResult) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。", "PurLineTypeBussiTypeUpgradePlugin_2", "scm-pur-opplugin", new Object[0])).toString());
            return result;
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    /**
     * Number of entry ids sent in each batched update.
     */
    private static final int PAGE_SIZE = 500;
    /**
     * 将开票单中已勾选分录付款但付款类型为空的分录，分页更新付款类型为 "1"
     *
     * @param pProcessInfo 升级插件日志
     * @param dbKey        数据库标志
     * @return 升级结果
     */
    public static boolean upgradeInvioceData(StringBuilder pProcessInfo, String dbKey) {
        DBRoute dbRoute = new DBRoute(dbKey);
        // Only null or exactly one space counts as empty; the ids come back in descending order.
        String sqlAll = "select tpa.fentryid from T_PUR_INVOICENTRY2_A tpa where tpa.fisentrypay='1' and (fentrypaytype is null or fentrypaytype=' ') order by tpa.fentryid  desc";
        try (DataSet dataSet = DB.queryDataSet("LineTypeBussiTypeUpgradePluginUtils.upgradeInvioceData", dbRoute, sqlAll, (Object[]) null);) {
            List<Object> idList = new ArrayList<>();
            // Every matching id is held in memory before any update is sent, and the total is
            // logged.
            dataSet.forEach(row -> {
                idList.add(row.getLong("fentryid"));
            });
            pProcessInfo.append(ResManager.loadKDString("获取总数据量。", "LineTypeBussiTypeUpgradePluginUtils_1", "scm-pur-opplugin", new Object[0])).append(idList.size()).append("\n");
            int count = idList.size();
            // This is a ceiling division. For example, 1201 ids give 2 full pages plus 1, so 3
            // pages covering 0-500, 500-1000 and 1000-1201; 0 ids give no pages and no updates.
            int totalPages = count / PAGE_SIZE;
            if (count % PAGE_SIZE != 0) {
                totalPages += 1;
            }
            for (int pageIndex = 0; pageIndex < totalPages; pageIndex++) {
                List<Object> subIdList;
                // The last page is clipped to the end of the list so subList stays within bounds.
                if ((pageIndex + 1) * PAGE_SIZE > idList.size()) {
                    subIdList = idList.subList(pageIndex * PAGE_SIZE, idList.size());
                } else {
                    subIdList = idList.subList(pageIndex
                            * PAGE_SIZE, (pageIndex + 1) * PAGE_SIZE);
                }
                if (!subIdList.isEmpty()) {
                    List<Object[]> params = new ArrayList<>(PAGE_SIZE);
                    for (Object subId : subIdList) {
                        // The order "1" then id matches the statement "set fentrypaytype = ? where
                        // fentryid = ?".
                        Object[] param = new Object[]{"1", subId};
                        params.add(param);
                    }
                    if (params != null && !params.isEmpty()) {
                        updateEntryPayTypeData(dbRoute, params, "T_PUR_INVOICENTRY2_A");
                    }
                }
            }
        }
        // Always returns true; database failures propagate as exceptions to the caller's catch.
        return true;
    }

    /**
     * 批量更新分录的付款类型
     *
     * @param dbRoute   数据源
     * @param params    付款类型与分录id参数
     * @param tableName 表名
     */
    private static void updateEntryPayTypeData(DBRoute dbRoute, List<Object[]> params, String tableName) {
        // The table name is concatenated into the SQL, while the values go in as batch parameters.
        DB.executeBatch(dbRoute, "update " + tableName + " set fentrypaytype = ? where fentryid = ?", params);
    }


}
