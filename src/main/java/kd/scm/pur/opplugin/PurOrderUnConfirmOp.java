/*
 * Handles the unconfirm operation on purchase orders. A validator added to the operation checks
 * the bills, and the flow log status on the header and on each material row is cleared before the
 * transaction. At the end of the transaction the linked mal orders are updated from these orders,
 * and sales outbound offsetting for the unconfirm runs after it.
 */
package kd.scm.pur.opplugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.util.OrderUtil;
import kd.scm.pur.business.PurSalOutStockOffsetJointHelper;
import kd.scm.pur.opplugin.validator.PurOrderUnConfirmValidator;

/**
 * 采购订单反确认插件
 */
public class PurOrderUnConfirmOp extends AbstractOperationServicePlugIn {

    private static Log log = LogFactory.getLog(PurOrderUnConfirmOp.class);

    private static final String POBILLID = "pobillid";

    private static final String POENTRYID = "poentryid";

    private static final String POBILLNO = "pobillno";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Fields listed here are loaded onto the entities passed to the later hooks; logstatus and
        // rowlogstatus are listed so the clearing step can set them.
        List<String> filds = e.getFieldKeys();

        // 流程日志动态属性
        filds.add("logstatus");
        filds.add("rowlogstatus");
        filds.add("billno");
        filds.add("supplier");
        filds.add("person");
        filds.add("qty");

        filds.add("pobillid");
        filds.add("poentryid");
        filds.add("pobillno");
        filds.add("srctype");
        filds.add("srcbillid");
        filds.add("srcentryid");
        filds.add("sumreceiptqty");//累计受理数量
        filds.add("suminstockqty");//累计入库数量
        filds.add("sumrecretqty");//累计退货受理数量
        filds.add("suminstockretqty");//累计退货入库数量

    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.getValidators().add(new PurOrderUnConfirmValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // 清空日志信息
        DynamicObject[] objs = e.getDataEntities();
        // Sets both statuses to an empty string rather than null, on the header and on every
        // material row, so no log text from an earlier flow step remains.
        for (int i = 0; i < objs.length; i++) {
            objs[i].set("logstatus", "");
            DynamicObjectCollection materialEntries = objs[i].getDynamicObjectCollection("materialentry");
            for (DynamicObject row : materialEntries) {
                row.set("rowlogstatus", "");
            }
        }
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);

        // Mal orders are updated at the end of the transaction, while the offset helper below runs
        // only after it.
        OrderUtil.updateMalOrderByOrder(e.getDataEntities());
    }
    
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    	super.afterExecuteOperationTransaction(e);
    	PurSalOutStockOffsetJointHelper.executeOrderUnConfirm(e.getDataEntities());
    }

}
