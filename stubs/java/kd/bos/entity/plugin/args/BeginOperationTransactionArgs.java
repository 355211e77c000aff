// Stand-in for the platform's arguments of an operation's event.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeginOperationTransactionArgs extends OperationEventArgs {
    public BeginOperationTransactionArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities, DynamicObject[] dataEntities) {
        super(operationKey, validExtDataEntities, dataEntities);
    }

    private boolean cancelOperation;

    public boolean isCancelOperation() {
        return cancelOperation;
    }

    public void setCancelOperation(boolean cancelOperation) {
        this.cancelOperation = cancelOperation;
    }
}
