/*
 * Runs after a purchase receipt notice is deleted and, when the electronic mall path applies,
 * reverses the partial-rejection write-back on the linked purchase order lines. onPreparePropertys
 * makes the entry and header fields load with the deleted bills. endOperationTransaction decides
 * whether the mall path applies and hands the bills to partRejWriteBack, which gathers order entry
 * ids and bill numbers for WriteBackUtil.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.WriteBackUtil;
import kd.scm.common.util.mal.MalNewOrderUtils;
import kd.scm.pur.business.PurJointChannelHelper;

/**
 * @Description 采购收料通知单删除事件
 */
public class PurReceiptDeleteOp extends AbstractOperationServicePlugIn {
    /**
     * Keys added here are loaded onto the data entities, so the later steps can read each row's
     * poentryid and the header's businesstype without another query.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {// 增加预处理属性值
        e.getFieldKeys().add("materialentry.pobillno");
        e.getFieldKeys().add("materialentry.qty");
        e.getFieldKeys().add("materialentry.poentryid");
        e.getFieldKeys().add("materialentry.pobillid");
        e.getFieldKeys().add("isreturn");
        e.getFieldKeys().add("materialentry");
        e.getFieldKeys().add("replenishtype");
        e.getFieldKeys().add("materialentry.poentryid");
        e.getFieldKeys().add("materialentry.pobillid");
        e.getFieldKeys().add("srcbillid");
        e.getFieldKeys().add("srcentryid");
        e.getFieldKeys().add("businesstype");
        e.getFieldKeys().add("warehouse");
        e.getFieldKeys().add("basicqty");
        e.getFieldKeys().add("materialentry.linetype");
        e.getFieldKeys().add("materialentry.taxamount");
        e.getFieldKeys().add("jointdatachannelid");
        e.getFieldKeys().add("materialentry.saloutnum");
        e.getFieldKeys().add("materialentry.saloutid");
        e.getFieldKeys().add("materialentry.saloutentryid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        // The write-back fires if any one of three checks holds: the batch has the default joint
        // channel marked self, a REPC config exists, or the first bill's business type is a goods
        // type. Only dyns[0] is consulted for that last check.
        DynamicObject[] dyns = e.getDataEntities();
        //判断是否为电子卖场
        if (PurJointChannelHelper.hasDefaultJointChannel(e.getDataEntities(), "self") || ApiConfigUtil.hasRepcConfig() || MalNewOrderUtils.checkIsGoodsBizType(dyns[0].getDynamicObject("businesstype"))) {
            partRejWriteBack(dyns);
        }
    }

    /**
     * 采购退料单通知单删除，部分拒绝反写
     *
     * @param dyns
     */
    private void partRejWriteBack(DynamicObject[] dyns) {
        // With an empty batch there is nothing to write back, so WriteBackUtil is not called.
        if (dyns.length == 0) {
            return;
        }
        ArrayList<Object> poEntryIdList = new ArrayList<>();
        ArrayList<String> billnos = new ArrayList<>();
        for (DynamicObject obj : dyns) {
            DynamicObjectCollection cols = obj.getDynamicObjectCollection("materialentry");
            for (DynamicObject entry : cols) {
                // Rows without a purchase order entry are skipped, so a bill entered without an
                // order still adds its bill number but no entry id.
                Object poEntryId = entry.get("poentryid");
                if (null != poEntryId) {
                    poEntryIdList.add(poEntryId);
                }
            }
            billnos.add(obj.getString("billno"));
        }
        // The same entry-id list fills both of the first two arguments, the third is null, and
        // "delete" is passed as the triggering operation.
        WriteBackUtil.partRejWriteBack(poEntryIdList, poEntryIdList, null, billnos, "delete");
    }

}
