/*
 * Builds, for purchase receipt bills, plain-map snapshots of each header and each material entry,
 * and passes them with the bills to a PurReceiptSaveUtil hook, either before or after execution.
 * Both methods do nothing unless erpFlag is true. Headers are keyed by the lowercased bill number,
 * and entries by that number plus an underscore and the entry's seq, so bill "PR01" with seq 2
 * gives the key "pr01_2".
 */
package kd.scm.pur.opplugin.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.scm.common.isc.util.PurReceiptSaveUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.sdk.annotation.SdkDeprecated;

@SdkDeprecated
public class PurReceiptUtil {

    /**
     * @see PurReceiptSaveUtil#beforeAddEntity(List, Map, Map)
     */
    public static void handleBeforeExecute(DynamicObject[] dyns, boolean erpFlag) {
        if (erpFlag) {
            // A capacity of length/0.75 fits every bill under the default load factor; for an
            // empty array it is 0, which HashMap accepts.
            Map<String, Map<String, Object>> headDataMap = new HashMap<>((int) (dyns.length / 0.75));
            Map<String, Map<String, Object>> entryDataMap = new HashMap<>(256);
            DynamicObjectCollection entryCol = null;
            for (DynamicObject dyn : dyns) {
                // Because numbers are lowercased, two bills that differ only in letter case share
                // a key, and the later bill overwrites the earlier one in both maps.
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryCol) {
                    entryDataMap.put(number + "_" + entry.get("seq"), DynamicObjectUtil.plainObject2Map(entry));
                }
            }
            PurReceiptSaveUtil helper = new PurReceiptSaveUtil();
            helper.beforeAddEntity(Arrays.asList(dyns), headDataMap, entryDataMap);
        }
    }

    /**
     * @see PurReceiptSaveUtil#afterAddEntity(List, Map, Map)
     */
    public static void handleAfterExecute(DynamicObject[] dyns, boolean erpFlag) {
        if (erpFlag) {
            Map<String, Map<String, Object>> headDataMap = new HashMap<>((int) (dyns.length / 0.75));
            Map<String, Map<String, Object>> entryDataMap = new HashMap<>(256);
            DynamicObjectCollection entryCol = null;
            for (DynamicObject dyn : dyns) {
                String number = dyn.getString("billno").toLowerCase();
                headDataMap.put(number, DynamicObjectUtil.plainObject2Map(dyn));
                entryCol = dyn.getDynamicObjectCollection("materialentry");
                for (DynamicObject entry : entryCol) {
                    entryDataMap.put(number + "_" + entry.get("seq"), DynamicObjectUtil.plainObject2Map(entry));
                }
            }
            PurReceiptSaveUtil helper = new PurReceiptSaveUtil();
            helper.afterAddEntity(Arrays.asList(dyns), headDataMap, entryDataMap);
        }
    }
}
