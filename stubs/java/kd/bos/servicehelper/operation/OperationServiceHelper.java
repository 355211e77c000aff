// Stand-in for the platform's operation service: runs what an entity's metadata binds to an operation key,
// in the platform's order, on the in-memory store. A failure inside the transaction rolls the store back.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bec.BizEventCenter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.bos.stub.WriteBack;

public class OperationServiceHelper {
    /** the option variable that carries the entry rows selected for an entry-row operation */
    public static final String SELECTED_ROWS = "bos_listselectedrowcollection";

    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        return executeOperate(operationKey, entity, BusinessDataServiceHelper.load(ids, EntityMetadataCache.getDataEntityType(entity)), option);
    }

    @SuppressWarnings("unchecked")
    public static OperationResult executeOperate(String operationKey, String entity, DynamicObject[] bills, OperateOption option) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entity);
        Map<String, Object> operation = (Map<String, Object>) type.getSection("operations").get(operationKey);
        OperationResult result = new OperationResult();
        if (operation == null) {
            return fail(result, null, "实体" + entity + "没有操作" + operationKey);
        }
        OperateOption opOption = option == null ? OperateOption.create() : option;
        // an entry-row operation (the metadata names its entry) runs on the selected rows, all rows where none are
        String entry = (String) operation.get("entry");
        if (entry != null && opOption.getVariableValue(SELECTED_ROWS, "").isEmpty()) {
            opOption.setVariableValue(SELECTED_ROWS, SerializationUtils.toJsonString(allRows(bills, entry)));
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        for (String name : (List<String>) operation.getOrDefault("plugins", List.of())) {
            AbstractOperationServicePlugIn plugin = (AbstractOperationServicePlugIn) create(name);
            plugin.setContext(type, opOption, result);
            plugin.initialize(new InitOperationArgs(operationKey));
            plugins.add(plugin);
        }
        PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
        plugins.forEach(plugin -> plugin.onPreparePropertys(prepare));

        List<AbstractValidator> validators = new ArrayList<>();
        for (String name : (List<String>) operation.getOrDefault("validators", List.of())) {
            validators.add((AbstractValidator) create(name));
        }
        AddValidatorsEventArgs addValidators = new AddValidatorsEventArgs(validators);
        plugins.forEach(plugin -> plugin.onAddValidators(addValidators));

        Map<Integer, ExtendedDataEntity> valid = new LinkedHashMap<>();
        for (int i = 0; i < bills.length; i++) {
            valid.put(i, new ExtendedDataEntity(bills[i], i, 0));
        }
        for (AbstractValidator validator : validators) {
            if (validator.getEntityKey() == null) {
                validator.setEntityKey(entity);
            }
            validator.setOperateType((String) operation.get("type"));
            validator.initialize(entitiesOf(type, validator.getEntityKey(), valid.values()), validator.getEntityKey(), operationKey, opOption);
            validator.validate();
            for (IOperateInfo info : validator.getMessages()) {
                result.addErrorInfo(info);
                if (!ErrorLevel.Warning.name().equals(info.getLevel())) {
                    valid.remove(((OperateErrorInfo) info).getDataEntityIndex());
                }
            }
        }
        DynamicObject[] passed = valid.values().stream().map(ExtendedDataEntity::getDataEntity).toArray(DynamicObject[]::new);
        List<ExtendedDataEntity> extended = entry == null ? new ArrayList<>(valid.values()) : selectedRows(valid, entry, opOption);
        if (passed.length == 0) {
            result.setSuccess(false);
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, extended, passed);
        Map<String, LinkedHashMap<Long, DynamicObject>> snapshot = Store.get().snapshot();
        try {
            for (AbstractOperationServicePlugIn plugin : plugins) {
                plugin.beforeExecuteOperationTransaction(before);
                if (before.isCancel()) {
                    return fail(result, null, before.getCancelMessage());
                }
            }
            // a bill that a plugin took out of the valid ones drops out of the operation
            Set<Integer> kept = extended.stream().map(ExtendedDataEntity::getDataEntityIndex).collect(Collectors.toSet());
            passed = valid.keySet().stream().filter(kept::contains).map(i -> bills[i]).toArray(DynamicObject[]::new);
            if (passed.length == 0) {
                result.setSuccess(false);
                return result;
            }
            if ("save".equals(operation.get("type"))) {
                for (DynamicObject bill : passed) {
                    Store.get().assignIds(bill);
                }
            }
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, extended, passed);
            plugins.forEach(plugin -> plugin.beginOperationTransaction(begin));
            if (begin.isCancelOperation()) {
                return result;
            }
            Map<String, Set<Long>> writeBackSources = WriteBack.before(type, (String) operation.get("type"), passed);
            act(type, operation, passed, extended);
            WriteBack.after(type, (String) operation.get("type"), passed, writeBackSources);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, extended, passed);
            plugins.forEach(plugin -> plugin.endOperationTransaction(end));
        } catch (RuntimeException e) {
            Store.get().restore(snapshot);
            return fail(result, null, e.getMessage() == null ? e.toString() : e.getMessage());
        }
        for (DynamicObject bill : passed) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        AfterOperationArgs after = new AfterOperationArgs(operationKey, extended, passed);
        plugins.forEach(plugin -> plugin.afterExecuteOperationTransaction(after));
        BizEventCenter.publish(entity, operationKey, (List<String>) operation.getOrDefault("events", List.of()), result.getSuccessPkIds(), opOption);
        result.setSuccess(result.getAllErrorInfo().stream().allMatch(info -> ErrorLevel.Warning.name().equals(info.getLevel())));
        return result;
    }

    /** the platform's own action of an operation type */
    private static void act(MainEntityType type, Map<String, Object> operation, DynamicObject[] bills, List<ExtendedDataEntity> rows) {
        String opType = (String) operation.get("type");
        if ("rowclose".equals(opType) || "rowunclose".equals(opType)) {
            rows.forEach(row -> row.getDataEntity().set("entrystatus", "rowclose".equals(opType) ? "B" : "A"));
        }
        // an entry-row status conversion sets the field ("entry.field") on the selected rows only
        boolean rowStatus = "statusconvert".equals(opType) && operation.get("entry") != null;
        if (rowStatus) {
            String[] path = ((String) operation.get("field")).split("\\.");
            rows.forEach(row -> row.getDataEntity().set(path[path.length - 1], operation.get("value")));
        }
        for (DynamicObject bill : bills) {
            switch (opType) {
                case "rowclose":
                case "rowunclose": break;
                case "save":
                    if (bill.containsProperty("billstatus") && bill.getString("billstatus").isEmpty()) {
                        bill.set("billstatus", "A");
                    }
                    break;
                case "submit": bill.set("billstatus", "B"); break;
                case "audit": bill.set("billstatus", "C"); break;
                case "unaudit": bill.set("billstatus", "A"); break;
                case "statusconvert":
                    if (!rowStatus) {
                        setStatus(bill, (String) operation.get("field"), operation.get("value"));
                    }
                    break;
                case "delete": Store.get().remove(type.getName(), bill.getPkValue()); continue;
                case "donothing": continue;
                // Operation types not listed here end in an error that rolls the store back,
                // whereas the platform has further built-in operation types, such as unsubmit.
                default: throw new IllegalStateException("不支持的操作类型：" + opType);
            }
            Store.get().put(bill);
        }
    }

    private static ListSelectedRowCollection allRows(DynamicObject[] bills, String entry) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        for (DynamicObject bill : bills) {
            bill.getDynamicObjectCollection(entry).forEach(row -> selected.add(selectedRow(bill.getPkValue(), entry, row.getPkValue())));
        }
        return selected;
    }

    /** an entry row as a list hands it over */
    public static ListSelectedRow selectedRow(Object billId, String entry, Object entryId) {
        ListSelectedRow row = new ListSelectedRow(billId);
        row.setEntryEntityKey(entry);
        row.setEntryPrimaryKeyValue(entryId);
        return row;
    }

    /** the selected rows of the valid bills, each with its bill's place in the batch */
    private static List<ExtendedDataEntity> selectedRows(Map<Integer, ExtendedDataEntity> valid, String entry, OperateOption option) {
        Set<Object> ids = new HashSet<>();
        SerializationUtils.fromJsonString(option.getVariableValue(SELECTED_ROWS), ListSelectedRowCollection.class)
                .forEach(row -> ids.add(row.getEntryPrimaryKeyValue()));
        List<ExtendedDataEntity> rows = new ArrayList<>();
        valid.forEach((index, bill) -> {
            List<DynamicObject> entryRows = bill.getDataEntity().getDynamicObjectCollection(entry);
            for (int i = 0; i < entryRows.size(); i++) {
                if (ids.contains(entryRows.get(i).getPkValue())) {
                    rows.add(new ExtendedDataEntity(entryRows.get(i), index, i));
                }
            }
        });
        return rows;
    }

    /** a status conversion's fields (comma-separated); "entry.field" is set on every row of the entry */
    private static void setStatus(DynamicObject bill, String fields, Object value) {
        for (String field : fields.split(",")) {
            String[] path = field.trim().split("\\.");
            if (path.length > 1) {
                bill.getDynamicObjectCollection(path[0]).forEach(row -> row.set(path[1], value));
            } else {
                bill.set(path[0], value);
            }
        }
    }

    /** what a validator checks: the bills, or the rows of the bills' entry that it names (a row-level validator) */
    private static ExtendedDataEntity[] entitiesOf(MainEntityType type, String entityKey, Collection<ExtendedDataEntity> bills) {
        DynamicProperty entry = type.getProperty(entityKey);
        if (entry == null || !entry.isEntry()) {
            return bills.toArray(new ExtendedDataEntity[0]);
        }
        List<ExtendedDataEntity> rows = new ArrayList<>();
        for (ExtendedDataEntity bill : bills) {
            DynamicObjectCollection entryRows = bill.getDataEntity().getDynamicObjectCollection(entityKey);
            for (int i = 0; i < entryRows.size(); i++) {
                rows.add(new ExtendedDataEntity(entryRows.get(i), bill.getDataEntityIndex(), i));
            }
        }
        return rows.toArray(new ExtendedDataEntity[0]);
    }

    private static Object create(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("无法创建插件" + className, e);
        }
    }

    private static OperationResult fail(OperationResult result, Object pk, String message) {
        result.setSuccess(false);
        result.setMessage(message);
        result.addErrorInfo(new OperateErrorInfo(pk, "", message, ErrorLevel.Error.name()));
        return result;
    }
}
