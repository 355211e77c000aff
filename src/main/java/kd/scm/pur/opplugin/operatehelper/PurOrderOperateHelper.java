/*
 * Checks whether selected order rows may get a delivery schedule. The rows are grouped into bill
 * ids with their entry ids, and each bill is checked through PurOrderBillHelper. The ids of bills
 * whose check returned true are collected together with a fixed localized message.
 */
package kd.scm.pur.opplugin.operatehelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.scm.pur.business.PurBillHelper;
import kd.scm.pur.business.PurOrderBillHelper;
import kd.scm.pur.common.PurVerifyResult;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public final class PurOrderOperateHelper {

    public static PurVerifyResult verifyCanDeliverySchedule(List<ListSelectedRow> selectedRows) {
        Map<Long, Collection<Long>> checkMap = PurBillHelper.assembleBillOfEntry(selectedRows);
        Map<Long, Boolean> deliverySchedule = PurOrderBillHelper.verifyRowCanDeliverySchedule(checkMap);
        PurVerifyResult purVerifyResult = new PurVerifyResult();
        Set<Long> errorIds = new HashSet<>(1024);

        for (Map.Entry<Long, Boolean> entry : deliverySchedule.entrySet()) {
            // A true value marks the key as an error, so the data set holds only those ids. The
            // message is set even when the set is empty, so callers should test the data rather
            // than the message.
            if (entry.getValue()) {
                errorIds.add(entry.getKey());
            }
        }

        purVerifyResult.setData(errorIds);
        purVerifyResult.setMessage(ResManager.loadKDString("已通过订单发货，不允许创建交货计划发货。", "PurOrderFormHelper_0", "scm-pur-opplugin", new Object[0]));
        return purVerifyResult;
    }
}
