/*
 * Static helpers run around saving purchase in-stock bills when ERP integration is on. The before
 * and after hooks both flatten each bill header and its material entry rows into maps. Headers are
 * keyed by lowercased bill number and entries by "number_seq", and both maps go to
 * PurInstockSaveUtil; the before hook passes them on only when EAS is also on. After saving with
 * EAS on, each bill's modifier is copied from its creator. The key-field save update delegates to
 * PurInStockHelper.
 */
package kd.scm.pur.opplugin.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.scm.common.isc.util.PurInstockSaveUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.pur.business.PurInStockHelper;
import kd.sdk.annotation.SdkDeprecated;

/**
 * @Description:入库单工具类
 * @deprecated
 */
@SdkDeprecated
public class PurInstockUtil {

    /**
     * the logger
     */
    private static Log logger = LogFactory.getLog(PurInstockUtil.class);

    public static void handleBeforeExecute(DynamicObject[] dyns, boolean erpFlag, boolean easFlag){
        if(erpFlag) {
            // Capacity is sized by dividing by 0.75 so the map holds every bill without resizing,
            // e.g. 6 bills give an initial capacity of 8.
            Map<String, Map<String, Object>> headDataMap = new HashMap<>((int) (dyns.length / 0.75));
            Map<String, Map<String, Object>> entryDataMap = new HashMap<>();
            DynamicObjectCollection entryCol = null;
            for (DynamicObject dyn : dyns) {
                // Lowercased numbers make keys ignore case; a bill "PO-01" with entry seq 2 gives
                // the entry key "po-01_2". Bills sharing a number overwrite one another.
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryCol) {
                    entryDataMap.put(number + "_" + entry.get("seq"),
                            DynamicObjectUtil.plainObject2Map(entry));
                }
            }
            PurInstockSaveUtil helper = new PurInstockSaveUtil();
            // The maps are built whenever ERP is on, but passed on only when EAS is also on.
            if (easFlag) {
                helper.beforeAddEntity(Arrays.asList(dyns), headDataMap, entryDataMap);
            }
        }
    }

    /**
     * 处理执行后的逻辑
     *
     * @param dyns     成功单据集合
     * @param erpFlag  是否启用ERP
     * @param easFlag  是否启用EAS
     */
    public static void handleAfterExecute(DynamicObject[] dyns, boolean erpFlag, boolean easFlag) {
        // ERP后续处理
        if (erpFlag) {
            Map<String, Map<String, Object>> headDataMap = new HashMap<>((int) (dyns.length / 0.75));
            Map<String, Map<String, Object>> entryDataMap = new HashMap<>();
            DynamicObjectCollection entryCol = null;
            for (DynamicObject dyn : dyns) {
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryCol) {
                    entryDataMap.put(number + "_" + entry.get("seq"),
                        DynamicObjectUtil.plainObject2Map(entry));
                }
            }
            PurInstockSaveUtil helper = new PurInstockSaveUtil();
            // Unlike the before hook, this call depends only on the ERP flag.
            helper.afterAddEntity(Arrays.asList(dyns), headDataMap, entryDataMap);
        }
        // EAS，修改者取创建者
        if (easFlag) {
            // easFlag is passed as the overload's erpFlag, so the modifier copy is controlled by
            // EAS.
            handleAfterExecute(dyns, easFlag);
        }
    }

    /**
     * 处理执行后的逻辑
     *
     * @param dyns     成功单据集合
     * @param erpFlag  是否启用ERP
     */
    public static void handleAfterExecute(DynamicObject[] dyns, boolean erpFlag) {
        if (erpFlag) {
            for (DynamicObject dyn : dyns) {
                try {
                    // Tries to assign the creator as an object; if that throws, the creator's id
                    // is read as a long and assigned instead.
                    dyn.set("modifier", dyn.getDynamicObject("creator"));
                } catch (Exception e) {
                    dyn.set("modifier", dyn.getLong("creator"));
                }
            }
        }
    }

    /**
     * proxySaveKeyUpdate保存执行关键字段
     * @deprecated
     * @param dyns  执行前保存的单据
     * @param erpFlag  是否启用ERP
     */
    @Deprecated
    public static void handleSaveUpdate(DynamicObject[] dyns, boolean erpFlag){
        if (erpFlag) {
            // Delegates with the in-stock entity name; nothing happens when ERP is off.
            PurInStockHelper.proxySaveKeyUpdate("pur_instock", dyns);
        }
    }
}
