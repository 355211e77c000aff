/*
 * Runs pur_receipt operations and checks how their quantities are written back to order rows,
 * sales-out rows and logistics status. save and iscsave go straight through OperationServiceHelper
 * with drafts taken from the Store. audit, unaudit and delete go through ReceiptFixture.op by bill
 * id. Two tests first run the writeback upgrade, which switches audit to its update mode, so that
 * call must come before the operation.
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
import kd.scm.pur.opplugin.upgrade.PurRecOrInvWritebackUpdateUpgradeImpl;

/** pur_receipt save, integration save, audit, unaudit, delete */
class PurReceiptJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        ReceiptFixture.load();
    }

    @Test
    void saveRefusesRowOverWhatTheSalesOutStillAllows() {
        // The same drafts array is edited and saved again further down, so the first draft is kept
        // as an object rather than reloaded.
        DynamicObject[] drafts = Store.get().takeDrafts("pur_receipt").toArray(new DynamicObject[0]);
        OperationResult result = OperationServiceHelper.executeOperate("save", "pur_receipt", drafts, OperateOption.create());
        // sales-out row 3101 shipped 10, receipts RC-001 and RC-003 hold 6 and 3
        assertEquals("第1行：本次收货数量5超过可收数量1。（订单编号：PO-001；商品编码：G001）", OrderFixture.errors(result).replace("|", ""));
        // Only one draft is saved; the other is refused for its row.
        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("RC-NEW-2", Store.get().find("pur_receipt", result.getSuccessPkIds().get(0)).getString("billno"));
        // two rows of 1 each, on the 1 left: the second is refused
        DynamicObject first = drafts[0].getDynamicObjectCollection("materialentry").get(0);
        // The first row drops to 1, which fits the 1 left, but the added row on the same sales-out
        // row 3101 is checked against what the first already takes.
        first.set("qty", 1);
        DynamicObject second = drafts[0].getDynamicObjectCollection("materialentry").addNew();
        second.set("seq", 2);
        second.set("qty", 1);
        second.set("saloutentryid", 3101L);
        result = OperationServiceHelper.executeOperate("save", "pur_receipt", new DynamicObject[] {drafts[0]}, OperateOption.create());
        // The refusal shows an empty order number and goods code, because the added row has only
        // seq, qty and saloutentryid set.
        assertEquals("第2行：本次收货数量1超过可收数量0。（订单编号：；商品编码：）", OrderFixture.errors(result).replace("|", ""));
    }

    @Test
    void integrationSaveOfEasBillFillsItFromItsOrderAndSetsModifierToCreator() {
        DynamicObject[] drafts = Store.get().takeDrafts("pur_receipt").toArray(new DynamicObject[0]);
        // The second draft is kept to check both the stored bill and the in-memory draft after the
        // operation.
        DynamicObject eas = drafts[1];
        OperationResult result = OperationServiceHelper.executeOperate("iscsave", "pur_receipt", drafts, OperateOption.create());
        assertTrue(result.isSuccess(), OrderFixture.errors(result));
        DynamicObject saved = Store.get().find("pur_receipt", eas.getPkValue());
        // iscsave fills the row's order entry id 2002 and order id 1001 from its order.
        assertEquals("2002", saved.getDynamicObjectCollection("materialentry").get(0).getString("poentryid"));
        assertEquals("1001", saved.getDynamicObjectCollection("materialentry").get(0).getString("pobillid"));
        assertEquals("E", saved.getString("cfmstatus"));
        // modifier and bizpartner are read from the draft passed in, which the operation changes
        // in place.
        assertEquals(11L, eas.getLong("modifier"));
        assertEquals(300L, eas.getLong("bizpartner"));
        // Each isc hook runs once for the whole batch of drafts.
        assertEquals(1, OrderFixture.calls("isc", "PurReceiptSaveUtil.beforeAddEntity").size());
        assertEquals(1, OrderFixture.calls("isc", "PurReceiptSaveUtil.afterAddEntity").size());
    }

    @Test
    void auditAddsReceivedQtyFillsGoodsClosesFullSalesOutRowAndSendsMessage() {
        assertTrue(op("pur_receipt", "audit", 4001L).isSuccess());
        // Audit of 4001 adds its rows to order 1001: 6 and 5 received, with base quantity 50 for
        // 5, a factor of ten between the units.
        assertDecimal("6", row("pur_order", 1001, 0).get("sumreceiptqty"));
        assertDecimal("5", row("pur_order", 1001, 1).get("sumreceiptqty"));
        assertDecimal("50", row("pur_order", 1001, 1).get("sumreceiptbaseqty"));
        // Audit also fills the receipt row's goods (901) and goods description.
        assertEquals(901L, row("pur_receipt", 4001, 1).getLong("goods"));
        assertEquals("A4纸", row("pur_receipt", 4001, 1).getString("goodsdesc"));
        // Status B marks the sales-out row received in full and closed; the other row stays A.
        assertEquals("A", row("pur_saloutstock", 3001, 0).getString("entrystatus"));
        assertEquals("B", row("pur_saloutstock", 3001, 1).getString("entrystatus"));
        // The first message sent carries the sendmsgtosup key.
        assertTrue(OrderFixture.calls("msgcenter", "send").get(0).contains("sendmsgtosup"));
    }

    @Test
    void auditInUpdateModeConvertsBaseQtyAndWritesAmountOfAmountLines() {
        // Runs the upgrade with empty arguments except the app "pur", which turns on update mode
        // for the rest of this test.
        new PurRecOrInvWritebackUpdateUpgradeImpl().beforeExecuteSqlWithResult("", "", "pur", "");
        // the switch is the upgrade's parameter: no self channel is needed any more
        ReceiptFixture.setDefaultChannel(701L);
        assertTrue(op("pur_receipt", "audit", 4001L, 4002L).isSuccess());
        assertDecimal("5", row("pur_order", 1001, 1).get("sumreceiptqty"));
        assertDecimal("3", row("pur_order", 1002, 0).get("sumreceiptqty"));
        // Order 1002's second row gets 250, the amount written for an amount line rather than a
        // quantity.
        assertDecimal("250", row("pur_order", 1002, 1).get("sumreceiptqty"));
    }

    @Test
    void auditWithoutSwitchOrMallGateWritesNothingBack() {
        // The same channel without the upgrade: audit succeeds, and order 1002 still holds 0.
        ReceiptFixture.setDefaultChannel(701L);
        assertTrue(op("pur_receipt", "audit", 4002L).isSuccess());
        assertDecimal("0", row("pur_order", 1002, 0).get("sumreceiptqty"));
    }

    @Test
    void unauditTakesQtyBackReopensSalesOutAndRefreshesLogisticsStatus() {
        // 4003 is audited too, so the 3 left on row 0 after 4001's unaudit are 4003's.
        assertTrue(op("pur_receipt", "audit", 4001L, 4003L).isSuccess());
        assertTrue(op("pur_receipt", "unaudit", 4001L).isSuccess());
        assertDecimal("3", row("pur_order", 1001, 0).get("sumreceiptqty"));
        assertDecimal("0", row("pur_order", 1001, 1).get("sumreceiptbaseqty"));
        // Taking the quantity back reopens the closed sales-out row to A.
        assertEquals("A", row("pur_saloutstock", 3001, 1).getString("entrystatus"));
        // Row logistics status is recomputed to D, and the isc logistics status service is called
        // once.
        assertEquals("D", row("pur_order", 1001, 0).getString("rowlogstatus"));
        assertEquals(1, OrderFixture.calls("isc", "manualorderlogisticstatus").size());
    }

    @Test
    void deleteRecomputesRejectedQtyFromTheReceiptsLeft() {
        // Rejected quantity is recomputed from the bills that remain, not by subtracting 4001's
        // rows, as worked below.
        assertTrue(op("pur_receipt", "delete", 4001L).isSuccess());
        // left on sales-out row 3101 (10 shipped): RC-003 received 3, IN-001 took 6 in stock, so 4 were rejected
        assertDecimal("4", row("pur_order", 1001, 0).get("sumrejqty"));
        // row 3102 (5 shipped): IN-001 took 2
        assertDecimal("3", row("pur_order", 1001, 1).get("sumrejqty"));
    }
}
