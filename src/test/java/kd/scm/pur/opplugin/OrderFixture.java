/*
 * Test helpers over the stub store loaded from pur_order_fixture.json. Purchase-order operations
 * run through OperationServiceHelper, either by id or on the drafts the store hands out. Records
 * are read and changed through Store and BusinessDataServiceHelper, and param finds a parameter by
 * name before changing it by primary key. runEdited writes a changed copy of a fixture file and
 * passes it to the stub Runner. Recorded outside calls and operation errors are turned into
 * strings for assertions.
 */
package kd.scm.pur.opplugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Runner;
import kd.bos.stub.Store;

/** the purchase-order fixture (orders, base data, parameters, outside systems' data) and short ways into it */
final class OrderFixture {
    private OrderFixture() {
    }

    static void load() throws Exception {
        Store.load(new File(OrderFixture.class.getResource("/pur_order_fixture.json").toURI()));
    }

    /** as a user runs it: the runner's op with no id on a copy of the fixture whose "edit" holds its saved bill
     *  without one row (the drafts go with it); the store is then the runner's */
    @SuppressWarnings("unchecked")
    static void runEdited(String fixture, String entity, long id, String entry, int removedRow, String opKey) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> root = mapper.readValue(OrderFixture.class.getResource(fixture), Map.class);
        // The bill is found by numeric id in the fixture's data list for the entity and
        // deep-copied by a JSON round trip, so removing a row leaves the data list intact.
        // orElseThrow fails the test when no bill has that id.
        Map<String, Object> bill = mapper.readValue(mapper.writeValueAsString(((Map<String, List<Map<String, Object>>>) root.get("data")).get(entity)
                .stream().filter(one -> one.get("id") != null && ((Number) one.get("id")).longValue() == id).findFirst().orElseThrow()), Map.class);
        ((List<Object>) bill.get(entry)).remove(removedRow);
        root.put("edit", Map.of(entity, List.of(bill)));
        File file = File.createTempFile("edited", ".json");
        file.deleteOnExit();
        mapper.writeValue(file, root);
        // The temp file is deleted at JVM exit. Runner receives the file path, the op command, the
        // entity and the operation key.
        Runner.main(new String[] {file.getPath(), "op", entity, opKey});
    }

    static OperationResult op(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "pur_order", ids, OperateOption.create());
    }

    static OperationResult opDrafts(String opKey, OperateOption option) {
        return OperationServiceHelper.executeOperate(opKey, "pur_order", Store.get().takeDrafts("pur_order").toArray(new DynamicObject[0]), option);
    }

    static DynamicObject order(long id) {
        return Store.get().find("pur_order", id);
    }

    static DynamicObject one(String entity, String field, Object value) {
        return BusinessDataServiceHelper.loadSingle(entity, "", new QFilter(field, "=", value).toArray());
    }

    /** sets a stored record's field */
    static void set(String entity, long id, String field, Object value) {
        DynamicObject bill = Store.get().find(entity, id);
        bill.set(field, value);
        // put is called after set so the store holds the record with the new value, whether or not
        // find handed out a copy.
        Store.get().put(bill);
    }

    static void param(String name, String value) {
        DynamicObject param = one("scm_param", "name", name);
        set("scm_param", (Long) param.getPkValue(), "value", value);
    }

    /** the requests an outside system stand-in received by this method */
    static List<String> calls(String system, String method) {
        List<String> requests = new ArrayList<>();
        QueryServiceHelper.query("outside_call", "request", new QFilter("system", "=", system).and("method", "=", method).toArray())
                .forEach(call -> requests.add(call.getString("request")));
        return requests;
    }

    static String errors(OperationResult result) {
        StringBuilder text = new StringBuilder();
        // Each message is followed by a bar, so one error reads as its message plus a trailing
        // bar, and no errors give an empty string.
        result.getAllErrorInfo().forEach(info -> text.append(info.getMessage()).append('|'));
        return text.toString();
    }
}
