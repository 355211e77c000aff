package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务数据保存
 */
public class SRMStoreDataTraceHelper {

    public static void saveStoreData(DynamicObject[] objs) {
        SaveServiceHelper.save(objs);
    }
}
