/*
 * Closes delivery-schedule rows and then writes back scheduled quantities. Before the transaction,
 * the ids of the rows that passed validation are stored as JSON in the operation variable
 * "deliveryScheduleSuccessRows". At transaction end they are read back into a set, which is passed
 * with the loaded entities to the write-back helper. The before step must therefore run first, or
 * the set handed to the helper is empty.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.support.util.StringUtils;
import kd.bos.login.actions.SerializationUtils;
import kd.scm.pur.business.PurDeliveryScheduleHelper;

/**
 * Description: 采购排程行关闭操作插件,关闭后回写排程数量
 */
public final class PurDeliveryScheduleRowCloseOp extends AbstractOperationServicePlugIn {

    /**
     *
     * 准备属性加载
     *
     * @param e 准备属性加载事件参数
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("qty");
        fieldKeys.add("basicqty");
        fieldKeys.add("poentryid");
        fieldKeys.add("pobillid");
        fieldKeys.add("srcentryid");
        fieldKeys.add("srcbillid");
        fieldKeys.add("entrystatus");
        fieldKeys.add("promisestatus");
        fieldKeys.add("promiseqty");
        fieldKeys.add("promisebasicqty");
        fieldKeys.add("relateoutstockqty");
        fieldKeys.add("relateoutstockbasicqty");
    }

    @Override
    public void beforeExecuteOperationTransaction(final BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        List<Long> entryIds = new ArrayList<>(8);
        for (ExtendedDataEntity extendedDataEntity : e.getValidExtDataEntities()) {
            DynamicObject row = extendedDataEntity.getDataEntity();
            Object entryPrimaryKeyValue = row.getPkValue();
            // Each data entity here is a schedule row, and its primary key must be a Long or the
            // cast throws.
            entryIds.add((Long) entryPrimaryKeyValue);
        }
        // The ids go into an operation variable because endOperationTransaction is a separate
        // callback. If no row passed, the list is empty.
        getOption().setVariableValue("deliveryScheduleSuccessRows", SerializationUtils.toJsonString(entryIds));
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String deliveryScheduleSuccessRows =
                getOption().getVariableValue("deliveryScheduleSuccessRows");
        Set<Long> entryPrimaryKeyValues = new HashSet<>(8);
        // A missing or empty variable leaves the set empty, but the write-back is still called
        // with it.
        if (!StringUtils.isEmpty(deliveryScheduleSuccessRows)) {
            List<Long> list = SerializationUtils.fromJsonStringToList(
                    deliveryScheduleSuccessRows,
                    Long.class);
            entryPrimaryKeyValues.addAll(list);
        }
        //回写采购订单排程跟踪
        PurDeliveryScheduleHelper.writeBackScheduleQty(e.getDataEntities(), entryPrimaryKeyValues, Boolean.TRUE);
    }
}
