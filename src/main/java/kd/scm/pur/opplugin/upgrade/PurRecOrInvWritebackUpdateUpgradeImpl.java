/*
 * Upgrade hook that sets FPARAMVALUE to 'Y' on one t_pur_updateparamconfig row, but only when
 * t_pur_order holds no rows at all. A failed update is reported through the returned result, not
 * thrown.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.Iterator;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PurRecOrInvWritebackUpdateUpgradeImpl implements IUpgradeService {

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        StringBuilder exceptionMessage = new StringBuilder();
        DBRoute dbRoute = new DBRoute("pur");
        // Tenants that already have purchase orders keep their existing parameter value; the same
        // result object is returned either way.
        if (!existsdata(dbRoute, "t_pur_order")) {
            try {
                update(dbRoute);
            } catch (Exception e) {
                // The exception message becomes the error info, and the method returns instead of
                // rethrowing.
                exceptionMessage.append(e.getMessage());
                result.setErrorInfo(exceptionMessage.toString());
                result.setSuccess(false);
                return result;
            }
            return result;
        }
        return result;
    }

    private void update(DBRoute dbRoute) {
        DB.execute(dbRoute, "update t_pur_updateparamconfig set FPARAMVALUE ='Y' where FID = 2178990697569332224");
    }

    private boolean existsdata(DBRoute dbRoute, String tablename) {
        // Only whether a first row exists matters; the values themselves are never read.
        String sql = "SELECT 1 FROM  " + tablename;
        String name = "MessageParamUpgradeImpl.beforeExecuteSqlWithResult";
        try (DataSet ds = DB.queryDataSet(name, dbRoute, sql)) {
            Iterator<Row> it = ds.iterator();
            if (!it.hasNext()) {
                return false;
            }
            return true;
        }
    }
}
