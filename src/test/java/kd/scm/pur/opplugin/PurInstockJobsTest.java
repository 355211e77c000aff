/*
 * Runs the pur_instock operations iscsave, audit, unaudit and delete on data that
 * ReceiptFixture.load sets up before each test. Each test checks the quantities written back to
 * pur_order, pur_saloutstock and pur_request rows. ReceiptFixture supplies the by-id operation,
 * the entry row lookup and the by-value decimal comparison, and OrderFixture.calls counts recorded
 * outbound calls by service and name.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.ReceiptFixture.assertDecimal;
import static kd.scm.pur.opplugin.ReceiptFixture.op;
import static kd.scm.pur.opplugin.ReceiptFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** pur_instock integration save, audit, unaudit, delete */
class PurInstockJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        ReceiptFixture.load();
    }

    @Test
    void integrationSaveOfEasBillsCallsSaveUtilitySetsModifierToCreatorAndWritesReturnQty() {
        DynamicObject[] drafts = Store.get().takeDrafts("pur_instock").toArray(new DynamicObject[0]);
        // All pur_instock drafts are saved in one batch under the integration save key.
        OperationResult result = OperationServiceHelper.executeOperate("iscsave", "pur_instock", drafts, OperateOption.create());
        assertTrue(result.isSuccess(), OrderFixture.errors(result));
        // The modifier is read from the draft object passed in, not from the stored copy: 11 is
        // the value the operation set on that object.
        assertEquals(11L, drafts[0].getLong("modifier"));
        DynamicObject saved = Store.get().find("pur_instock", drafts[0].getPkValue());
        assertEquals("2003", saved.getDynamicObjectCollection("materialentry").get(0).getString("poentryid"));
        assertEquals("E", saved.getString("cfmstatus"));
        assertDecimal("45.2", saved.get("sumtaxamount"));
        assertEquals(1, OrderFixture.calls("isc", "PurInstockSaveUtil.beforeAddEntity").size());
        // The save utility's before- and after-add hooks are each recorded once for the whole
        // batch.
        assertEquals(1, OrderFixture.calls("isc", "PurInstockSaveUtil.afterAddEntity").size());
        // the EAS return in-stock writes its return quantity back
        assertDecimal("1", row("pur_order", 1002, 1).get("suminstockretqty"));
        assertDecimal("1", row("pur_order", 1002, 1).get("suminstockretbaseqty"));
    }

    @Test
    void auditAddsInstockQtyAndReturnQtyAndFinishesRefundApplication() {
        // In-stock bills 5001 and 5002 are audited together.
        assertTrue(op("pur_instock", "audit", 5001L, 5002L).isSuccess());
        assertDecimal("6", row("pur_order", 1001, 0).get("suminstockqty"));
        assertDecimal("2", row("pur_order", 1001, 1).get("suminstockqty"));
        // The same order row is raised by 2 in quantity and by 20 in base quantity.
        assertDecimal("20", row("pur_order", 1001, 1).get("suminstockbaseqty"));
        // IN-R01 is a replenishing return (replenishtype 1) of 2 and 1
        assertDecimal("2", row("pur_order", 1002, 0).get("suminstockretqty"));
        assertDecimal("2", row("pur_order", 1002, 0).get("suminstockretbaseqty"));
        assertDecimal("1", row("pur_order", 1002, 1).get("sumrefundqty"));
        assertDecimal("6", row("pur_saloutstock", 3001, 0).get("suminstockqty"));
        // Besides the order rows, audit raises sales-out 3001 row 0 to 6, moves request 8201 to
        // cfmstatus F and sends a message whose first recorded call contains sendmsgtosup.
        assertEquals("F", Store.get().find("pur_request", 8201L).getString("cfmstatus"));
        assertTrue(OrderFixture.calls("msgcenter", "send").get(0).contains("sendmsgtosup"));
    }

    @Test
    void unauditTakesQtyBackAndReturnsRefundApplicationToAutoConfirmed() {
        assertTrue(op("pur_instock", "audit", 5001L, 5002L).isSuccess());
        // Audit followed by unaudit has to bring every written quantity back to 0 and move request
        // 8201 to status G.
        assertTrue(op("pur_instock", "unaudit", 5001L, 5002L).isSuccess());
        assertDecimal("0", row("pur_order", 1001, 1).get("suminstockbaseqty"));
        assertDecimal("0", row("pur_order", 1002, 0).get("suminstockretqty"));
        assertDecimal("0", row("pur_order", 1002, 1).get("sumrefundbaseqty"));
        assertEquals("G", Store.get().find("pur_request", 8201L).getString("cfmstatus"));
        // Two manualorderlogisticstatus calls are recorded over the audit and the unaudit
        // together.
        assertEquals(2, OrderFixture.calls("isc", "manualorderlogisticstatus").size());
    }

    @Test
    void deleteRecomputesRejectedQtyWithoutTheDeletedBill() {
        assertTrue(op("pur_instock", "delete", 5001L).isSuccess());
        // sales-out row 3101 (10 shipped): receipts RC-001 and RC-003 hold 6 and 3
        assertDecimal("1", row("pur_order", 1001, 0).get("sumrejqty"));
        assertDecimal("0", row("pur_order", 1001, 1).get("sumrejqty"));
    }
}
