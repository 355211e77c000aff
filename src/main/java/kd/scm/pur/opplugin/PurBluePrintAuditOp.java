/*
 * On audit, stamps each blueprint with the audit date and the current user before the transaction.
 * At the end of the transaction, it recalculates group sort order through
 * PurBluePrintBizHelper.setGroupSort. auditdate and auditor are added to the loaded fields so they
 * can be set and saved along with the entities.
 */
package kd.scm.pur.opplugin;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.scm.pur.common.blueprintshare.PurBluePrintBizHelper;

/**
 * 蓝图分组排序：审核操作插件，处理新增的+与手动调整的排序
 */
public class PurBluePrintAuditOp extends AbstractOperationServicePlugIn {
    // 日志记录器
    private static final Log log = LogFactory.getLog(PurBluePrintAuditOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 需要额外添加的字段属性
        List<String> fields = e.getFieldKeys();
        fields.add("auditdate");
        fields.add("auditor");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 审核日期 与 审核人
        DynamicObject[] dynamicObjects = e.getDataEntities();
        for (DynamicObject dynamicObject : dynamicObjects) {
            // Both values are written before the transaction, so they are saved with the audit.
            // Every entity in the batch gets this call's user and a timestamp taken in the loop.
            dynamicObject.set("auditdate", new Date(System.currentTimeMillis()));
            dynamicObject.set("auditor", UserServiceHelper.getCurrentUserId());
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 分组排序相关信息设置
        try {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            // All audited entities are passed to the sort helper together in one call.
            PurBluePrintBizHelper.setGroupSort(dynamicObjects);
        } catch (Exception exception) {
            // The exception is only logged, not rethrown, so a sort failure does not abort the
            // audit.
            log.error("保存时设置分组排序信息失败：" + exception);
        }

    }
}
