/*
 * Blocks reversal of a purchase bill once its logistics status shows it was received, put in stock
 * or rejected, and adds an error message for each case that applies. Status E counts as received
 * only when the bill's org has neither automatic arrival nor automatic receipt enabled. That
 * setting is looked up for each bill through two parameter queries combined with OR.
 */
package kd.scm.pur.opplugin.validator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.pur.business.PurSalOutStockHelper;

/**
 * 采购单撤销校验
 */
public class PurBillUnauditValidator extends AbstractValidator {
    /**
     * 校验
     */
    @Override
    public void validate() {
        // 校验单据是否已收货
        for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            // The org's auto-receive setting is queried separately for each bill, not once per
            // org.
            Boolean isAutoReceive = getIsAutoReceive(bill.getDynamicObject("org"));
            // Each status check stands alone, but the status codes are mutually exclusive, so a
            // bill gets at most one message.
            String logstatus = bill.getString("logstatus");
            // 已收货
            if ("D".equals(logstatus) || ("E".equals(logstatus) && !isAutoReceive)) {
                // 单据已收货，不允许撤销。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据已收货，不允许撤销。",
                        "PurBillUnauditValidator_1", "scm-pur-opplugin", new Object[] {}));
            }
            // 已入库
            if ("F".equals(logstatus) || "G".equals(logstatus)) {
                // 单据已入库，不允许撤销。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据已入库，不允许撤销。",
                        "PurBillUnauditValidator_2", "scm-pur-opplugin", new Object[] {}));
            }
            // 已拒收
            if ("H".equals(logstatus)) {
                // 单据已拒收，不允许撤销。
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("单据已拒收，不允许撤销。",
                        "PurBillUnauditValidator_0", "scm-pur-opplugin", new Object[] {}));
            }
        }
    }

    /**
     * 自动到货自动收货
     */
    private Boolean getIsAutoReceive(DynamicObject org) {
        Boolean isAutoReceive;
        Collection<Long> unitOrgIds = new HashSet<>(16);
        // Only the bill's own org id goes in, so each map holds at most that org's entry.
        unitOrgIds.add(org.getLong("id"));
        // allMatch on an empty stream returns true, so if the helper returns no entry for the org,
        // the setting counts as enabled.
        Map<Long, Boolean> autoReceiptBill = PurSalOutStockHelper.verifyAutoReceiptBill(unitOrgIds);
        // 自动到货参数
        isAutoReceive = autoReceiptBill.values().stream().allMatch(row -> row);
        // 自动收货参数
        Map<Long, Boolean> autoReceiptNoticeBill = PurSalOutStockHelper.verifyAutoReceiptNoticeBill(unitOrgIds);
        // The same empty-map rule applies to the receipt-notice parameter.
        Boolean isAutoReceiptNoticeBill = autoReceiptNoticeBill.values().stream().allMatch(row -> row);
        // 自动到货和自动收货启用一个就算自动收货
        return isAutoReceive || isAutoReceiptNoticeBill;
    }

}
