/*
 * Fills in fields on purchase orders saved through the integration channel. handleBeforeExecute
 * runs before saving and, for ERP orders, derives the business partner from the supplier and
 * defaults a blank confirm status. handleAfterExecute runs afterwards, when order and row keys
 * exist. It copies those keys into each material row, tags rows with the source channel and writes
 * the bills back with one update.
 */
package kd.scm.common.isc.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.util.BizPartnerUtil;

/**
 * 外部ERP经集成通道保存的采购订单
 */
public class PurOrderSaveUtil {

    /** 保存前（ERP订单）：商务伙伴取自供应商，确认状态为空时为未确认（A） */
    public void handleBeforeExecute(DynamicObject[] bills, boolean erpFlag) {
        if (!erpFlag) {
            return;
        }
        for (DynamicObject bill : bills) {
            // A zero partner id means unset; the supplier lookup may give null, which leaves the
            // partner empty.
            if (bill.getLong("bizpartner") == 0L) {
                bill.set("bizpartner", BizPartnerUtil.getBizPartnerBySupplier(bill.getLong("supplier_id")));
            }
            if (StringUtils.isBlank(bill.getString("cfmstatus"))) {
                bill.set("cfmstatus", "A");
            }
        }
    }

    /**
     * 保存后：ERP订单的分录补上本单的订单id、编号、分录id（为空时）；经渠道来的订单，
     * 未填协同渠道的分录记上来源渠道（星空或EAS）。有改动时保存。
     */
    public void handleAfterExecute(DynamicObject[] bills, boolean erpFlag, boolean channelFlag, boolean isXk) {
        // The channel row is looked up once for all bills, by channel type xkcloud or eas
        // depending on isXk.
        DynamicObject channel = channelFlag ? QueryServiceHelper.queryOne("scm_jointchannel", "id",
                new QFilter("channeltype", "=", isXk ? "xkcloud" : "eas").toArray()) : null;
        // With no ERP flag and no channel found there is nothing to fill, so no update runs.
        if (!erpFlag && channel == null) {
            return;
        }
        for (DynamicObject bill : bills) {
            for (DynamicObject row : bill.getDynamicObjectCollection("materialentry")) {
                // Each link field is filled only when blank, so values already sent from the ERP
                // side are kept.
                if (erpFlag && StringUtils.isBlank(row.getString("pobillid"))) {
                    row.set("pobillid", bill.getPkValue());
                }
                if (erpFlag && StringUtils.isBlank(row.getString("pobillno"))) {
                    row.set("pobillno", bill.getString("billno"));
                }
                if (erpFlag && StringUtils.isBlank(row.getString("poentryid"))) {
                    // poentryid is set to the row's own key, so each ERP row points to itself as
                    // the order entry.
                    row.set("poentryid", row.getPkValue());
                }
                // A zero channel id means unset; rows that already name a channel keep it.
                if (channel != null && row.getLong("jointdatachannelid") == 0L) {
                    row.set("jointdatachannelid", channel.getLong("id"));
                }
            }
        }
        SaveServiceHelper.update(bills);
    }
}
