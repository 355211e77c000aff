/*
 * After SQL scripts run, this upgrade appends permissions for the pur_invoice entity through
 * PermissionServiceHelper. The result's success follows the returned PermResult, and the helper's
 * process messages become the error info when it is not ok. An exception is logged and rethrown
 * with stack-trace text from the inherited printMyStatckTrace.
 */
package kd.scm.pur.opplugin.upgrade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.model.PermResult;
import kd.bos.permission.servicehelper.PermUpgradeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 发票签收单商城权限升级：为pur_invoice追加权限
 */
public class PurUpdatePermUpgradeService extends PermUpgradeService implements IUpgradeService {

    private static Log logger = LogFactory.getLog(PurUpdatePermUpgradeService.class);

    @Override
    public UpgradeResult afterExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        final String SYSTEM_TYPE = "bos-mservice-permission";
        // 返回的结果对象
        UpgradeResult result = new UpgradeResult();
        // Set before any work, so every returned result carries this level, whether it succeeds or
        // fails.
        result.setEl("warning");
        try {
            List<Object[]> appIdEntNumMapObjList = new ArrayList(1);
            // Single entry in the mapping list; the helper reads each Object[] by position.
            appIdEntNumMapObjList.add(new Object[]{"eae607fb000143ac", "pur_invoice", "UUPIH+47DAK"});

            // 执行
            StringBuilder pProcessInfo = new StringBuilder();
            // pProcessInfo is filled by the helper and used only as the error info when the result
            // is not ok.
            PermResult upgradeResult = PermissionServiceHelper.appendPermByAppEntNumMapUpgrade(appIdEntNumMapObjList, pProcessInfo);

            if(upgradeResult.isOk()) {
                // 升级成功，返回成功结果对象
                result.setSuccess(true);
            } else {
                // 升级未成功，报错记录
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
        } catch (Exception e) {
            // 升级未成功，报错记录
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            String errorInfo = ResManager.loadKDString("【发票签收商城权限升级-升级程序】升级执行异常。", "APurUpdatePermUpgradeService_0", SYSTEM_TYPE,
                    new Object[0]);
            logger.error(errorInfo, e);
            // The thrown message joins the localized text with the stack trace, while result's
            // error info holds only the raw exception message.
            throw new KDBizException(errorInfo + printMyStatckTrace(e));
        }
        return result;
    }
}
