/*
 * Upgrades the stored actual reconciliation tax amount on historical reconciliation data by
 * handing the dbKey to RelateInvoiceQtyUpgradePluginUtils.upgradeInvoiceActchecktaxData. A shared
 * pProcessInfo builder gathers the log text and is passed into the helper. The helper's boolean
 * decides success, and on false the log text is also copied into the error info. Any exception is
 * appended to the log and rethrown as KDBizException.
 */
package kd.scm.pur.opplugin.upgrade;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.scm.pur.common.upgrade.RelateInvoiceQtyUpgradePluginUtils;

/**
 * 升级插件，用于更新老数据中的实际对账税额
 */
public class PurCheckActchecktaxUpgradePluginImpl implements IUpgradeService {
    private static Log logger = LogFactory.getLog(PurCheckActchecktaxUpgradePluginImpl.class);

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setEl("warning");
        StringBuilder pProcessInfo = new StringBuilder();
        try {
            String checkLabel = ResManager.loadKDString("对账单:", "PurLineTypeBussiTypeUpgradePlugin_10", "scm-pur-opplugin", new Object[0]);
            String startMessage = ResManager.loadKDString("开始执行“实际对账税额”的历史数据升级。", "PurCheckActchecktaxUpgradePluginImpl_1", "scm-pur-opplugin", new Object[0]);
            pProcessInfo.append(checkLabel).append(startMessage);
            result.setLog(pProcessInfo.toString());

            // The helper receives pProcessInfo, so whatever it appends ends up in the error info
            // and the final log.
            boolean upgradeSuccess = RelateInvoiceQtyUpgradePluginUtils.upgradeInvoiceActchecktaxData(pProcessInfo, dbKey);
            if (upgradeSuccess) {
                result.setSuccess(true);
            } else {
                result.setSuccess(false);
                result.setErrorInfo(pProcessInfo.toString());
            }
            // The completion message is appended on both the success and failure paths, after the
            // helper's own text.
            result.setLog(pProcessInfo.append(ResManager.loadKDString("旧数据升级完毕。", "PurLineTypeBussinessTypeUpgradePlugin_2", "scm-pur-opplugin", new Object[0])).toString());
            return result;
        } catch (Exception e) {
            result.setErrorInfo(pProcessInfo.append(e.getMessage()).toString());
            result.setSuccess(false);
            // The result object is not returned on this path; only its error text reaches the
            // caller, inside the exception.
            throw new KDBizException(result.getErrorInfo());
        }
    }
}
