/*
 * Before a purchase order delete commits, collects the manufacturing order entry ids from the
 * entries of orders whose business type passes a check. It then asks a helper to unaudit and
 * delete the matching outsourcing lists, and aborts the delete with an error when that call
 * reports failure. Which business-type check applies depends on the mode type returned by the
 * license service.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.pur.business.PurModuleListHelper;

public final class PurOrderDeleteOp extends AbstractOperationServicePlugIn {
    private static final String PUR_ENTRYENTITY = "materialentry";
    private static Log log = LogFactory.getLog(PurOrderDeleteOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // businesstype and materialentry.mftorderentryid are the fields the transaction step reads
        // from each order.
        List<String> filds = e.getFieldKeys();
        filds.add("businesstype");
        filds.add("materialentry.mftorderentryid");
        e.getFieldKeys().add("jointdatachannelid");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        DynamicObject[] dataEntities = e.getDataEntities();
        List<String> mftorderentryids = new ArrayList<>(8);
        int modeType = LicenseServiceHelper.getModeType(); // 系统登录模式
        // Mode types 2 and 4 use the check against business type 116; every other mode uses
        // checkIsCpOmBussinessType.
        boolean isxk = modeType == 2 || modeType == 4;
        for (DynamicObject obj : dataEntities) {
            DynamicObject businesstype = obj.getDynamicObject("businesstype");
            if (businesstype != null) {
                Boolean checkBusiness = false;
                if (isxk){
                	 checkBusiness = BussinessTypeUtils.checkBussinessType(businesstype, "116");
                }else {
                	 checkBusiness = BussinessTypeUtils.checkIsCpOmBussinessType(businesstype);
                }
           
                // Orders with no business type, or one that fails the check, contribute no ids.
                if (checkBusiness) {
                    DynamicObjectCollection materialentrys = obj.getDynamicObjectCollection(PUR_ENTRYENTITY);
                    for (DynamicObject entry : materialentrys) {
                        String mftorderentryid = entry.getString("mftorderentryid");
                        // Null or empty entry ids are skipped, so an order without linked entries
                        // adds nothing.
                        if (mftorderentryid != null && !mftorderentryid.isEmpty()) {
                            mftorderentryids.add(mftorderentryid);
                        }
                    }
                }
            }
        }
        // The helper is called once for the whole batch, and not at all when no id was collected.
        if (!CollectionUtils.isEmpty(mftorderentryids)) {
            log.info("开始调用供应商协同提供的删除委外清单接口");
            Map<String, Object> result = PurModuleListHelper.unAuditAndDeletePurModuleList(mftorderentryids);
            log.info("调用供应商协同提供的删除委外清单接口结果 --> " + result);
            boolean success = (Boolean) result.get("success");
            // Throwing here, inside the transaction, stops the delete; the thrown text is the
            // localized message followed by the message the helper returned.
            if (!success) {
                String msg = (String) result.get("message");
                throw new KDBizException(String.format(
                        ResManager.loadKDString("调用供应商协同应用提供的“删除委外清单接口”失败。", "PurOrderDeleteOp_0", "scm-pur-opplugin", new Object[0]) + "%s", msg));
            }
        }
    }
}
