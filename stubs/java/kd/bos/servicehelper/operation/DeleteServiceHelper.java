// Stand-in for the platform's direct delete: removes bills from the store without running an operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Store;

public class DeleteServiceHelper {
    public static int delete(String entity, QFilter[] filters) {
        int count = 0;
        for (DynamicObject bill : Store.get().select(entity, filters)) {
            count += Store.get().remove(entity, bill.getPkValue()) ? 1 : 0;
        }
        return count;
    }
}
