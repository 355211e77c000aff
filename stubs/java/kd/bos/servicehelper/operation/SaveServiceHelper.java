// Stand-in for the platform's direct save: writes bills to the store without running an operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] bills) {
        Object[] ids = new Object[bills.length];
        for (int i = 0; i < bills.length; i++) {
            Store.get().put(bills[i]);
            ids[i] = bills[i].getPkValue();
        }
        return ids;
    }

    public static void update(DynamicObject[] bills) {
        save(bills);
    }

    public static OperationResult saveOperate(String entity, DynamicObject[] bills, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entity, bills, option);
    }
}
