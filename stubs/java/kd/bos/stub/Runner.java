// The runner: plays the user at the platform's screens. It loads a JSON data file into the store, runs one
// command, prints the result and the bills it changed as JSON, and writes the store back to the data file.
//   op <entity> <opKey> [<id>…] [--rows <entryId>…] [--option k=v …]   with no id, the entity's unsaved bills of the
//   data file and its saved bills as edited ("edit"); --rows selects entry rows of the bills for an entry-row operation (row close and the like)
//   push <source> <target> <id>… [--rows <entryId>…] [--option k=v …] [--save]
package kd.bos.stub;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.botp.runtime.args.PushArgsFactory;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class Runner {
    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: <data file> op <entity> <opKey> [<id>…] [--option k=v …] | push <source> <target> <id>… [--rows <entryId>…] [--option k=v …] [--save]");
            System.exit(2);
        }
        File file = new File(args[0]);
        Store store = Store.load(file);
        Map<String, Map<Long, String>> before = store.dump();
        List<String> words = new ArrayList<>(Arrays.asList(args).subList(2, args.length));
        OperateOption option = OperateOption.create();
        List<String> ids = new ArrayList<>();
        List<Long> rows = new ArrayList<>();
        boolean save = false;
        for (int i = 0; i < words.size(); i++) {
            if ("--rows".equals(words.get(i))) {
                while (i + 1 < words.size() && !words.get(i + 1).startsWith("--")) {
                    rows.add(Long.valueOf(words.get(++i)));
                }
            } else if ("--save".equals(words.get(i))) {
                save = true;
            } else if ("--option".equals(words.get(i))) {
                while (i + 1 < words.size() && !words.get(i + 1).startsWith("--")) {
                    String[] pair = words.get(++i).split("=", 2);
                    option.setVariableValue(pair[0], pair.length > 1 ? pair[1] : "");
                }
            } else {
                ids.add(words.get(i));
            }
        }
        Map<String, Object> output = new LinkedHashMap<>();
        switch (args[1]) {
            case "op":
                if (!rows.isEmpty()) {
                    option.setVariableValue(OperationServiceHelper.SELECTED_ROWS, SerializationUtils.toJsonString(selectedRows(ids, rows)));
                }
                output.put("result", toJson(op(store, ids, option)));
                break;
            case "push":
                output.put("result", push(store, ids, rows, option, save));
                break;
            case "upgrade":
                output.put("result", upgrade(ids.get(0), ids.size() > 1 ? ids.get(1) : "pur"));
                break;
            default:
                System.err.println("unknown command: " + args[1]);
                System.exit(2);
        }
        output.putAll(changes(before, store.dump()));
        System.out.println(Store.toJsonText(output));
        store.write(file);
    }

    private static OperationResult op(Store store, List<String> words, OperateOption option) {
        String entity = words.get(0);
        String opKey = words.get(1);
        List<String> ids = words.subList(2, words.size());
        if (ids.isEmpty()) {
            return OperationServiceHelper.executeOperate(opKey, entity, store.takeDrafts(entity).toArray(new DynamicObject[0]), option);
        }
        return OperationServiceHelper.executeOperate(opKey, entity, ids.stream().map(Long::valueOf).toArray(), option);
    }

    /** the selected entry rows, as the list hands them over: each with the id of the bill (of ids' entity) that holds it */
    private static ListSelectedRowCollection selectedRows(List<String> words, List<Long> rows) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        // Only the entity is read from the words and the bill ids play no part, so a listed row id
        // is picked from any bill of the entity that holds it.
        for (DynamicObject bill : Store.get().select(words.get(0), null)) {
            for (DynamicProperty property : bill.getDynamicObjectType().getProperties().values()) {
                if (property.isEntry()) {
                    bill.getDynamicObjectCollection(property.getName()).stream().filter(row -> rows.contains((Long) row.getPkValue()))
                            .forEach(row -> selected.add(OperationServiceHelper.selectedRow(bill.getPkValue(), property.getName(), row.getPkValue())));
                }
            }
        }
        return selected;
    }

    /** push <source> <target> <id>…: the selected bills, or with --rows only those of their entry rows; prints the
     *  report of each source bill (the rows left out with their messages) and the target bills, or with --save
     *  the result of the target's save operation */
    private static Map<String, Object> push(Store store, List<String> words, List<Long> rows, OperateOption option, boolean save) {
        PushArgs args = PushArgsFactory.newInstances();
        args.setSourceEntityNumber(words.get(0));
        args.setTargetEntityNumber(words.get(1));
        args.setAutoSave(save);
        args.getCustomParams().putAll(option.getVariables());
        for (String id : words.subList(2, words.size())) {
            DynamicObject bill = store.find(words.get(0), id);
            List<ListSelectedRow> selected = new ArrayList<>();
            if (bill == null) {
                args.getSelectedRows().add(new ListSelectedRow(Long.valueOf(id)));
                continue;
            }
            bill.getDynamicObjectType().getProperties().values().stream().filter(DynamicProperty::isEntry).forEach(entry ->
                    bill.getDynamicObjectCollection(entry.getName()).stream().filter(row -> rows.contains((Long) row.getPkValue())).forEach(row -> {
                        ListSelectedRow one = new ListSelectedRow(bill.getPkValue());
                        one.setEntryEntityKey(entry.getName());
                        one.setEntryPrimaryKeyValue(row.getPkValue());
                        selected.add(one);
                    }));
            if (rows.isEmpty()) {
                selected.add(new ListSelectedRow(bill.getPkValue()));
            }
            args.getSelectedRows().addAll(selected);
        }
        ConvertOperationResult result = ConvertServiceHelper.push(args);
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", result.isSuccess());
        json.put("message", result.getMessage());
        List<Object> reports = new ArrayList<>();
        for (SourceBillReport report : result.getBillReports()) {
            Map<String, Object> one = new LinkedHashMap<>();
            one.put("billId", report.getBillId());
            one.put("billno", report.getBillNo());
            one.put("success", report.isSuccess());
            one.put("leftOut", report.getLeftOutRows());
            reports.add(one);
        }
        json.put("reports", reports);
        if (result.getSaveResult() != null) {
            json.put("save", toJson(result.getSaveResult()));
        } else {
            List<Object> targets = new ArrayList<>();
            result.getTargets().forEach(bill -> targets.add(Store.toJson(bill)));
            json.put("targets", targets);
        }
        return json;
    }

    /** upgrade <service class> [dbKey]: as the platform's upgrade runs a service, before the upgrade's SQL, then
     *  after it, on the H2 database of the setting "dbUrl"; a thrown error ends it */
    private static Map<String, Object> upgrade(String serviceClass, String dbKey) throws Exception {
        kd.bos.service.upgrade.IUpgradeService service = (kd.bos.service.upgrade.IUpgradeService) Class.forName(serviceClass).getDeclaredConstructor().newInstance();
        Map<String, Object> json = new LinkedHashMap<>();
        try {
            // The platform's upgrade passes the version, iteration and SQL file name and runs the
            // SQL between the two calls; here those three are empty strings and no SQL runs in
            // between.
            json.put("before", toJson(service.beforeExecuteSqlWithResult("", "", dbKey, "")));
            json.put("after", toJson(service.afterExecuteSqlWithResult("", "", dbKey, "")));
        } catch (kd.bos.exception.KDBizException e) {
            json.put("exception", e.getMessage());
        }
        return json;
    }

    private static Map<String, Object> toJson(kd.bos.service.upgrade.UpgradeResult result) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", result.isSuccess());
        json.put("el", result.getEl());
        json.put("log", result.getLog());
        json.put("errorInfo", result.getErrorInfo());
        return json;
    }

    private static Map<String, Object> toJson(OperationResult result) {
        Map<String, Object> json = new LinkedHashMap<>();
        json.put("success", result.isSuccess());
        json.put("successPkIds", result.getSuccessPkIds());
        json.put("message", result.getMessage());
        List<Object> errors = new ArrayList<>();
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            Map<String, Object> error = new LinkedHashMap<>();
            error.put("pk", info.getPkValue());
            error.put("billno", info.getTitle());
            error.put("level", info.getLevel());
            error.put("message", info.getMessage());
            errors.add(error);
        }
        json.put("errors", errors);
        return json;
    }

    /** the bills that a command added or changed, and the ids of those it deleted, by entity */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> changes(Map<String, Map<Long, String>> before, Map<String, Map<Long, String>> after) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> changed = new LinkedHashMap<>();
        Map<String, Object> deleted = new LinkedHashMap<>();
        after.forEach((entity, bills) -> bills.forEach((id, text) -> {
            if (!text.equals(before.getOrDefault(entity, Map.of()).get(id))) {
                try {
                    ((List<Object>) changed.computeIfAbsent(entity, k -> new ArrayList<>())).add(mapper.readValue(text, Map.class));
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        }));
        before.forEach((entity, bills) -> bills.keySet().forEach(id -> {
            if (!after.getOrDefault(entity, Map.of()).containsKey(id)) {
                ((List<Object>) deleted.computeIfAbsent(entity, k -> new ArrayList<>())).add(id);
            }
        }));
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("changed", changed);
        result.put("deleted", deleted);
        return result;
    }
}
