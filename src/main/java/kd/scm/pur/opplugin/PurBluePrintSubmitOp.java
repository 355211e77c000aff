/*
 * On submit, recalculates blueprint group sort order at the end of the transaction through
 * PurBluePrintBizHelper.setGroupSort. Any exception is logged instead of aborting the submit.
 */
package kd.scm.pur.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.pur.common.blueprintshare.PurBluePrintBizHelper;

/**
 * 蓝图分组排序：提交操作插件，处理新增的+与手动调整的排序
 */
public class PurBluePrintSubmitOp extends AbstractOperationServicePlugIn {
    // 日志记录器
    private static final Log log = LogFactory.getLog(PurBluePrintSubmitOp.class);

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // 分组排序相关信息设置
        try {
            DynamicObject[] dynamicObjects = e.getDataEntities();
            // All submitted entities are passed to the sort helper together in one call.
            PurBluePrintBizHelper.setGroupSort(dynamicObjects);
        } catch (Exception exception) {
            log.error("提交时设置分组排序信息失败：" + exception);
        }
    }
}
