// Stand-in for the platform's arguments before an operation's transaction: a plugin may cancel it here.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs extends OperationEventArgs {
    private boolean cancel;
    private String cancelMessage = "";

    public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities, DynamicObject[] dataEntities) {
        super(operationKey, validExtDataEntities, dataEntities);
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }
}
