/*
 * Before SQL scripts run, this upgrade reads one system parameter record for the root parameter
 * organization. If the record's stored data has isautoreceive set to true, it marks that key as
 * selected, synced and locked in the record's config and lock-field JSON, then clears the product
 * setting cache. beforeExecuteSqlWithResult calls upgrade and passes it a shared message builder.
 * That builder becomes the result log on success or the error info on failure.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.config.client.util.StringUtils;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.product.ICoreProductSettingService;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;

public class PurIsautoreceiveParamUpgradeImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PurIsautoreceiveParamUpgradeImpl.class);
    /**
     * Code appended to the selectedParams list of the parameter config, paired with PARAM_KEY in
     * syncParams and the lock fields.
     */
    private static final String PARAM_KEY_CODE = "l6u1pRaj84";
    private static final String PARAM_KEY = "isautoreceive";
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // Shared with upgrade, so notes such as the root-organization fallback end up in the final
        // log or in the error info.
        StringBuilder resultMsg = new StringBuilder();
        UpgradeResult result = new UpgradeResult();
        try {
            // log记录
            result.setLog(ResManager.loadKDString("开始升级自动生成下游单参数。", "PurIsautoreceiveParamUpgradeImpl_0", "scm-pur-opplugin", new Object[0]));
            // 升级操作
            upgrade(resultMsg);
            // log记录
            result.setLog(resultMsg.append(ResManager.loadKDString("升级自动生成下游单参数完毕。", "PurIsautoreceiveParamUpgradeImpl_1", "scm-pur-opplugin", new Object[0])).toString());
            return result;
        } catch (Exception e) {
            // 升级未成功，报错记录
            result.setErrorInfo(resultMsg.append(e.getMessage()).toString());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("升级自动生成下游单参数执行异常。", "PurIsautoreceiveParamUpgradeImpl_2", "scm-pur-opplugin", new Object[0]);
            logger.error(errorInfo, e);
            // Rethrown after logging, so the failure stops the upgrade instead of only being
            // reported in the returned result.
            throw new KDBizException(result.getErrorInfo());
        }
    }
    private void upgrade(StringBuilder resultMsg) {
        DBRoute dbRoute = new DBRoute("sys");
        // Used only when the root-organization lookup throws; a note about the fallback is
        // appended to resultMsg.
        Long orgId = 100000L;
        try {
            orgId = ParameterOrgUtils.getParamRootOrgId();
        } catch (Exception e) {
            resultMsg.append(ResManager.loadKDString("获取根组织失败，默认设置为ID为100000的根组织。", "PurIsautoreceiveParamUpgradeImpl_3", "scm-pur-opplugin", new Object[0]));
        }
        // Matches rows for the given organization whose data text contains the key, restricted to
        // one parameter id and view type.
        String sql = "SELECT fid,FDATA,FPARAMCONFIG,FLOCKFIELDS FROM T_BAS_SYSPARAMETER where FORGID = ? AND fdata like '%isautoreceive%' and fparamid= '03MIT72ROKNP' AND FVIEWTYPEID = '15' ";
        try (DataSet ds = DB.queryDataSet("PurIscSaveUpgradePlugin.beforeExecuteSqlWithResult", dbRoute, sql, new Object[]{orgId})) {
            // Only the first matching row is processed; with no match nothing is written and the
            // cache is left alone.
            if (ds.hasNext()) {
                Row row = ds.next();
                String id = row.getString("fid");
                Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(row.getString("FDATA"),Map.class);
                Boolean isautoreceive = (Boolean)dataMap.get(PARAM_KEY);
                // A stored false leaves the record untouched, so only tenants that enabled the
                // option get it selected and locked.
                if(isautoreceive){
                    String paramConfig = row.getString("FPARAMCONFIG");
                    Map<String, Object> paramConfigMap = null;
                    // With no existing config, a new one is built, e.g.
                    // {"order":1,"selectedParams":[code],"syncParams":{"isautoreceive":true}}.
                    if(StringUtils.isEmpty(paramConfig)){
                        paramConfigMap = new HashMap<>();
                        paramConfigMap.put("order", 1);
                        List<String> list = new ArrayList<>(8);
                        list.add(PARAM_KEY_CODE);
                        paramConfigMap.put("selectedParams", list);
                        Map<String, Object> isautoreceiveMap = new HashMap<>();
                        isautoreceiveMap.put(PARAM_KEY, true);
                        paramConfigMap.put("syncParams", isautoreceiveMap);
                    }else{
                        paramConfigMap = (Map<String, Object>) SerializationUtils.fromJsonString(paramConfig,Map.class);
                        List<String> list = (List<String>)paramConfigMap.get("selectedParams");
                        // 不包含才添加
                        if(!list.contains(PARAM_KEY_CODE)){
                            list.add(PARAM_KEY_CODE);
                        }
                        paramConfigMap.put("selectedParams", list);
                        Map<String, Object> syncParams  = (Map<String, Object>)paramConfigMap.get("syncParams");
                        syncParams.put(PARAM_KEY, true);
                        paramConfigMap.put("syncParams", syncParams);
                    }
                    // Lock fields are merged the same way: existing entries are kept and the key
                    // is set to true, or a one-entry map is created when the column is empty.
                    String lockfields = row.getString("FLOCKFIELDS");
                    Map<String, Object> lockfieldsMap = null;
                    if(StringUtils.isEmpty(lockfields)){
                        lockfieldsMap = new HashMap<>();
                        lockfieldsMap.put(PARAM_KEY, true);
                    }else{
                        lockfieldsMap = (Map<String, Object>)SerializationUtils.fromJsonString(lockfields,Map.class);
                        lockfieldsMap.put(PARAM_KEY, true);
                    }
                    String updatesql = "UPDATE T_BAS_SYSPARAMETER SET FPARAMCONFIG = ?,FLOCKFIELDS= ? WHERE  FID = ? ";
                    // Both JSON columns are rewritten in one statement keyed by the row's fid.
                    DB.execute(dbRoute,updatesql,new Object[]{SerializationUtils.toJsonString(paramConfigMap), SerializationUtils.toJsonString(lockfieldsMap), id});
                    // 清空缓存
                    final ICoreProductSettingService settingService = ServiceFactory.getService(ICoreProductSettingService.class);
                    // The cache is cleared after the write so later reads of product settings see
                    // the new config.
                    settingService.clearAllCache();
                }
            }
        }
    }
}
