// Stand-in for the platform's validator: checks the bills of an operation before it runs; a bill with an
// error drops out of the operation.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {
    protected ExtendedDataEntity[] dataEntities;
    private String entityKey;
    private String operateKey;
    private String operateType;
    private OperateOption option;
    private final List<IOperateInfo> messages = new ArrayList<>();

    public abstract void validate();

    public Set<String> preparePropertys() {
        return new HashSet<>();
    }

    /** the platform's start: the bills to check, on which entity and operation */
    public void initialize(ExtendedDataEntity[] dataEntities, String entityKey, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.option = option;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    /** what is under check by entity key: the bills by their entity, and their entries' rows by entry */
    public ExtendedDataEntitySet getExtendedDataEntitySet() {
        ExtendedDataEntitySet set = new ExtendedDataEntitySet();
        for (ExtendedDataEntity bill : dataEntities) {
            DynamicObject obj = bill.getDataEntity();
            set.add(obj.getDynamicObjectType().getName(), bill);
            for (DynamicProperty property : obj.getDynamicObjectType().getProperties().values()) {
                if (property.isEntry()) {
                    DynamicObjectCollection rows = obj.getDynamicObjectCollection(property.getName());
                    for (int i = 0; i < rows.size(); i++) {
                        set.add(property.getName(), new ExtendedDataEntity(rows.get(i), bill.getDataEntityIndex(), i));
                    }
                }
            }
        }
        return set;
    }

    public void setDataEntities(ExtendedDataEntity[] dataEntities) {
        this.dataEntities = dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    /** the type of the operation (save, submit, audit, statusconvert, …), from the metadata */
    public String getOperateType() {
        return operateType;
    }

    public void setOperateType(String operateType) {
        this.operateType = operateType;
    }

    public OperateOption getOption() {
        return option;
    }

    public List<IOperateInfo> getMessages() {
        return messages;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getBillNo(), message, ErrorLevel.Error.name()).setDataEntityIndex(dataEntity.getDataEntityIndex()));
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getBillNo(), message, ErrorLevel.FatalError.name()).setDataEntityIndex(dataEntity.getDataEntityIndex()));
    }

    public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        messages.add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getBillNo(), message, ErrorLevel.Warning.name()).setDataEntityIndex(dataEntity.getDataEntityIndex()));
    }

    public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        messages.add(new OperateErrorInfo(dataEntity.getBillPkId(), dataEntity.getBillNo(), message, level.name()).setDataEntityIndex(dataEntity.getDataEntityIndex()));
    }
}
