package kd.scm.pur.opplugin;

import java.io.File;
import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** the sales-out fixture (orders, sales-outs, a delivery schedule, module lists and deliveries, base data) and short ways into it */
final class SalOutFixture {
    private SalOutFixture() {
    }

    static void load() throws Exception {
        Store.load(new File(SalOutFixture.class.getResource("/saloutstock_fixture.json").toURI()));
    }

    static OperationResult op(String entity, String opKey, long id) {
        return OperationServiceHelper.executeOperate(opKey, entity, new Object[] {id}, OperateOption.create());
    }

    /** an entry-row operation on these rows of the bill, as the runner's --rows hands them over */
    static OperationResult rowOp(String entity, String opKey, long id, Long... rows) {
        ListSelectedRowCollection selected = new ListSelectedRowCollection();
        Arrays.stream(rows).forEach(row -> selected.add(OperationServiceHelper.selectedRow(id, "materialentry", row)));
        OperateOption option = OperateOption.create();
        option.setVariableValue(OperationServiceHelper.SELECTED_ROWS, SerializationUtils.toJsonString(selected));
        return OperationServiceHelper.executeOperate(opKey, entity, new Object[] {id}, option);
    }

    static OperationResult opDrafts(String entity, String opKey) {
        return OperationServiceHelper.executeOperate(opKey, entity, Store.get().takeDrafts(entity).toArray(new DynamicObject[0]), OperateOption.create());
    }

    static DynamicObject find(String entity, long id) {
        return Store.get().find(entity, id);
    }

    /** the row of a stored bill's materialentry */
    static DynamicObject row(String entity, long id, int index) {
        return find(entity, id).getDynamicObjectCollection("materialentry").get(index);
    }

    /** sets a field of a stored bill, or of its row where index is not negative */
    static void set(String entity, long id, int index, String field, Object value) {
        DynamicObject bill = find(entity, id);
        (index < 0 ? bill : bill.getDynamicObjectCollection("materialentry").get(index)).set(field, value);
        Store.get().put(bill);
    }
}
