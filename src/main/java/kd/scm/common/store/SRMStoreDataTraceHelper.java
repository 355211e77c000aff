package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 数据存储：直接保存单据（不走操作）
 */
public class SRMStoreDataTraceHelper {

    public static void saveStoreData(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }
}
