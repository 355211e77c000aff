/*
 * Adds missing zh_CN rows to multilingual tables. For each of three scm base tables, it copies the
 * id and name of every row into the matching _L table, skipping ids that already have a zh_CN row
 * there, and gives each new row a generated FPKID. The three upgrade calls run in a fixed order,
 * so an exception in one stops the later ones. Such an exception is logged, appended to
 * pProcessInfo and rethrown as KDBizException. Reads go through getDataSet and writes through
 * updateBatch, both routed by dbKey.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

/**
 * 为多语言表补充缺失的 zh_CN 数据
 */
public class PurDbUpGradeInsertDataService implements IUpgradeService {

    private final static Log logger = LogFactory.getLog(PurDbUpGradeInsertDataService.class);


    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder pProcessInfo = new StringBuilder();

        try {
            //供应商扩展信息
            upgrade("scm", "fid", "fname", "T_PUR_SUPPLIERCOLLINFO",
                    "T_PUR_SUPPLIERCOLLINFO_L", pProcessInfo);
            upgrade("scm", "fid", "fname", "T_PUR_CHECK_MAPPING",
                    "T_PUR_CHECK_MAPPING_L", pProcessInfo);
            upgrade("scm", "fid", "fname", "T_PUR_CHECK_GROUP_CONFIG",
                    "T_PUR_CHECK_GROUP_CONFIG_L", pProcessInfo);

            logger.info("多语言升级完成");

            result.setSuccess(true);
            return result;

        } catch (Exception e) {
            logger.info("多语言升级失败");
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            throw new KDBizException(result.getErrorInfo());
        }
    }

    /**
     * 升级动作
     * @param dbKey 库的标识
     * @param idFiledName id字段名称
     * @param multiFiledName 多语言字段名称
     * @param srcTableName 源表名
     * @param tarTablename 目标表名
     * @param pProcessInfo 异常消息
     * @return 总是返回 true
     */
    public boolean upgrade(String dbKey, String idFiledName, String multiFiledName, String srcTableName, String tarTablename, StringBuilder pProcessInfo) {
        // Batches are flushed once they exceed this size, so a full batch holds 2001 rows.
        int pageSize = 2000;

        StringBuilder selectSql = new StringBuilder();
        selectSql.append("select ").append(idFiledName);
        selectSql.append(",").append(multiFiledName);
        selectSql.append(" from  ").append(srcTableName);

        StringBuilder updateSql = new StringBuilder();
        // The four placeholders take id, name, FPKID and FLOCALEID in that order, which is the
        // order paramsList is filled below.
        updateSql.append("insert ").append(tarTablename).append(" ( ").append(idFiledName);
        updateSql.append(",").append(multiFiledName);
        updateSql.append(", FPKID ,FLOCALEID ");
        updateSql.append(" )");
        updateSql.append(" values ( ?,?,?,? ");
        updateSql.append(" )");

        // 目标表的数据id
        String s = "select " + idFiledName + " from  " + tarTablename + " where flocaleid = 'zh_CN'";
        Set<Object> tarIds = new HashSet<>();
        try (DataSet tarDs = getDataSet(dbKey, s)) {
            // The count runs on a copy so tarDs itself can still be iterated; the count only sizes
            // the set.
            tarIds = new HashSet<>(tarDs.copy().count(idFiledName, true));
            while (tarDs.hasNext()){
                Row rowTar = tarDs.next();
                Object idTar = rowTar.get(idFiledName);
                tarIds.add(idTar);
            }
        }


        try (DataSet ds = getDataSet(dbKey, selectSql.toString());) {
            int count = ds.copy().count(idFiledName, true);
            // One primary key is generated per counted source row. The index i advances only for
            // inserted rows, so skipped rows leave keys unused instead of shifting them.
            long[] ids = ID.genLongIds(count);
            List<Object[]> allParamsList = new ArrayList<>(2048);
            List<Object> paramsList;
            int i = 0;
            while (ds.hasNext()){
                Row row = ds.next();
                paramsList = new ArrayList<>(3);
                Object id = row.get(idFiledName);

                // 若当前数据已经存在目标表中，则忽略
                if (tarIds.contains(id)) {
                    continue;
                }
                paramsList.add(id);
                paramsList.add(row.get(multiFiledName));
                paramsList.add(ids[i]);
                i++;
                paramsList.add("zh_CN");
                allParamsList.add(paramsList.toArray());
                // With pageSize 2000, the flush happens when the list reaches 2001 entries, and
                // the list is then cleared for reuse.
                if (allParamsList.size() > pageSize){
                    updateBatch(dbKey, updateSql.toString(), allParamsList);
                    allParamsList.clear();
                }
            }
            // Sends the rows left over after the last full batch.
            if (allParamsList.size() > 0){
                updateBatch(dbKey, updateSql.toString(), allParamsList);
            }
        }
        // The return is always true; failures surface only as exceptions from the database calls.
        return true;
    }


    private void updateBatch(String dbKey, String updateSql, List<Object[]> paramsList) {
        DBRoute dbRoute = DBRoute.of(dbKey);
        DB.executeBatch(dbRoute, updateSql, paramsList);
    }

    private DataSet getDataSet(String dbKey, String sql) {
        DBRoute dbRoute = DBRoute.of(dbKey);
        // The request trace id serves as the query's tag.
        return DB.queryDataSet(RequestContext.get().getTraceId(), dbRoute, sql);
    }
}
