/*
 * Runs around the default operation on purchase receipts. It passes the shared before and after
 * handling in PurReceiptUtil a flag that is true only when an eas, xkcloud or ierp default joint
 * channel is present and the first bill's business type is not goods. At the end of the
 * transaction, each bill gets its creator as modifier and a business partner derived from its
 * supplier. The auto-confirm status is then updated, and for pur_receipt bills the linked sales
 * outbound is closed.
 */
package kd.scm.pur.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.BizPartnerUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurInStockHelper;
import kd.scm.pur.business.PurJointChannelHelper;
import kd.scm.pur.business.PurSalOutStockHelper;
import kd.scm.pur.opplugin.util.PurReceiptUtil;

/**
 * 采购收货单默认操作插件
 */
public class PurReceiptDefaultOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // 编码
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("taxtype");
        e.getFieldKeys().add("id");
        e.getFieldKeys().add("curr");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("bizpartner");
        e.getFieldKeys().add("materialentry.*");
        e.getFieldKeys().add("isreturn");
        e.getFieldKeys().add("businesstype");
        e.getFieldKeys().add("replenishtype");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("poentryid");
        e.getFieldKeys().add("pobillid");
        e.getFieldKeys().add("materialentry.linetype");
        // 修改人
        e.getFieldKeys().add("modifier");
        // 创建人
        e.getFieldKeys().add("creator");
        e.getFieldKeys().add("jointdatachannelid");
        e.getFieldKeys().add("materialentry.saloutentryid");//出库条目
        e.getFieldKeys().add("basicqty");//总基本单位数量
        e.getFieldKeys().add("qty");//总数量
        e.getFieldKeys().add("materialentry.saloutnum");//出库数量
        e.getFieldKeys().add("materialentry.saloutid");//出库单id
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The flag is worked out the same way in both hooks, since the two calls share no state.
        // For example, an eas channel with a goods business type on the first bill gives false.
        boolean easConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "eas");
        boolean xkScmConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud");
        boolean iERPConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "ierp");
        boolean flag = (easConfig || xkScmConfig || iERPConfig)
                && !MalNewOrderUtils.checkIsGoodsBizType(e.getDataEntities()[0].getDynamicObject("businesstype"));
        PurReceiptUtil.handleBeforeExecute(e.getDataEntities(), flag);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        for (DynamicObject dyn : e.getDataEntities()) {
            // The modifier is overwritten with the creator on every bill, regardless of who ran
            // the operation.
            dyn.set("modifier", dyn.getDynamicObject("creator"));
            long supplierId = dyn.getLong("supplier_id");
            dyn.set("bizpartner", BizPartnerUtil.getBizPartnerBySupplier(supplierId));
        }
        boolean easConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "eas");
        boolean xkScmConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "xkcloud");
        boolean iERPConfig = PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "ierp");
        boolean flag = (easConfig || xkScmConfig || iERPConfig)
                && !MalNewOrderUtils.checkIsGoodsBizType(e.getDataEntities()[0].getDynamicObject("businesstype"));
        PurReceiptUtil.handleAfterExecute(e.getDataEntities(), flag);
        // The auto-confirm status is updated before the entity check, so it runs for any entity
        // this plugin is bound to. Closing the sales outbound is limited to pur_receipt, and only
        // the first bill's entity name is checked for the whole batch.
        PurInStockHelper.updateAutoConfirmStatus(e.getDataEntities());
        DynamicObject[] objs = e.getDataEntities();
        String entityKey = objs[0].getDataEntityType().getName();
        if (!"pur_receipt".equals(entityKey)) {
            return;
        }
        //关闭销售出库
        PurSalOutStockHelper.closePurSaloutStock(objs, "audit");
    }

}
