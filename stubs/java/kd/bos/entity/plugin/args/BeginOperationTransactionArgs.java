// Stand-in for the platform's arguments of an operation's event.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeginOperationTransactionArgs extends OperationEventArgs {
    private boolean cancelOperation;

    public BeginOperationTransactionArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities, DynamicObject[] dataEntities) {
        super(operationKey, validExtDataEntities, dataEntities);
    }

    /** stops the operation here: the platform's action and the events after it don't run */
    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }

    public boolean isCancelOperation() {
        return cancelOperation;
    }
}
