/*
 * Helpers for the receipt tests. load() must run first to fill the stub store from the classpath
 * JSON. After that, tests run operations by entity and operation key, read a stored bill's
 * materialentry rows and compare decimals.
 */
package kd.scm.pur.opplugin;

import java.io.File;
import java.math.BigDecimal;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** the receipt fixture: two orders of two rows, their sales-out, receipts, in-stocks and returns; the write-back switch off */
final class ReceiptFixture {
    private ReceiptFixture() {
    }

    static void load() throws Exception {
        Store.load(new File(ReceiptFixture.class.getResource("/pur_receipt_fixture.json").toURI()));
        // Clears the value on every row of the table, not on one parameter by id.
        DB.execute(new DBRoute("pur"), "update t_pur_updateparamconfig set FPARAMVALUE = 'N'");
    }

    static OperationResult op(String entity, String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create());
    }

    /** makes the joint channel the default one (700 self, 701 EAS) */
    static void setDefaultChannel(long id) {
        // Both channels are written, so 700 or 701 leaves exactly one default, and any other id
        // leaves none.
        OrderFixture.set("scm_jointchannel", 700L, "isdefault", id == 700L);
        OrderFixture.set("scm_jointchannel", 701L, "isdefault", id == 701L);
    }

    static DynamicObject row(String entity, long billId, int index) {
        return Store.get().find(entity, billId).getDynamicObjectCollection("materialentry").get(index);
    }

    static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so "1.50" matches 1.5000; an actual that is not a BigDecimal
        // throws ClassCastException.
        org.junit.jupiter.api.Assertions.assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }
}
