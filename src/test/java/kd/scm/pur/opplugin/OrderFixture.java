package kd.scm.pur.opplugin;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** the purchase-order fixture (orders, base data, parameters, outside systems' data) and short ways into it */
final class OrderFixture {
    private OrderFixture() {
    }

    static void load() throws Exception {
        Store.load(new File(OrderFixture.class.getResource("/pur_order_fixture.json").toURI()));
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
        result.getAllErrorInfo().forEach(info -> text.append(info.getMessage()).append('|'));
        return text.toString();
    }
}
