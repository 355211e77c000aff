// Stand-in for what the platform hands to each event of an operation: its key and its bills.
package kd.bos.entity.plugin.args;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class OperationEventArgs {
    private final String operationKey;
    private final List<ExtendedDataEntity> validExtDataEntities;
    private final DynamicObject[] dataEntities;

    public OperationEventArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.validExtDataEntities = validExtDataEntities;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public List<ExtendedDataEntity> getValidExtDataEntities() {
        return validExtDataEntities;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
