/*
 * After an operation, this runs the manual module-list creation scene on purchase-order material
 * rows. The scene is keyed by each row's pobillid and pobillno, with jointdatachannelid as the
 * channel field. It runs only when the bills have a default "xkcloud" joint channel. Each bill's
 * business type is then checked by a rule chosen from the license mode. manualAutoCreateModuleList
 * is public, so it can also be called directly with loaded bills.
 */
package kd.scm.pur.opplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.scm.common.helper.multisystemjoint.ScMultiDataHandleServiceHelper;
import kd.scm.common.util.BussinessTypeUtils;
import kd.scm.pur.business.PurJointChannelHelper;

public class PurOrderAutoCreateModuleListOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("bizpartner");
        e.getFieldKeys().add("supplier");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("businesstype");
        e.getFieldKeys().add("materialentry.pobillid");
        e.getFieldKeys().add("materialentry.pobillno");
        e.getFieldKeys().add("jointdatachannelid");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] dyns = e.getDataEntities();
        manualAutoCreateModuleList(dyns);
    }

    /**
     * 手工触发自动生成模块清单
     */
    public void manualAutoCreateModuleList(DynamicObject[] dyns) {
        // The channel check is made once for the whole array; when it fails, no bill is processed.
        boolean xkConfig = PurJointChannelHelper.hasDefaultJointChannel(dyns, "xkcloud");     //单据配置了星空
        if (xkConfig) {
            // License mode 2 or 4 checks the business type against "116"; any other mode uses the
            // cp/om check.
            int modeType = LicenseServiceHelper.getModeType();
            boolean isxk = modeType == 2 || modeType == 4;
            for (DynamicObject obj : dyns) {
                DynamicObject businesstype = obj.getDynamicObject("businesstype");
                // Bills without a business type are skipped.
                if (businesstype != null) {
                    Boolean checkBusiness = false;
                    if (isxk) {
                        checkBusiness = BussinessTypeUtils.checkBussinessType(businesstype, "116");
                    } else {
                        checkBusiness = BussinessTypeUtils.checkIsCpOmBussinessType(businesstype);
                    }
                    if (checkBusiness) {
                        List<DynamicObject> objList = new ArrayList<>();
                        objList.addAll(obj.getDynamicObjectCollection("materialentry"));
                        Map<String, String> customParam = new HashMap<>(1);
                        customParam.put("keyField", "pobillid");
                        customParam.put("billNoField", "pobillno");
                        // The scene result is not read here, so a failed scene does not stop the
                        // operation.
                        ScMultiDataHandleServiceHelper.executeManualSceneHandle("manualautocreatemodulelist", objList, "pobillid", "jointdatachannelid", customParam);
                    }
                }
            }
        }
    }
}
