package kd.scm.common.store;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务数据保存
 */
public class SRMStoreDataTraceHelper {

    /** 更新已有单据（不走操作） */
    public static void updateStoreData(DynamicObject[] objs) {
        SaveServiceHelper.update(objs);
    }
}
