/*
 * Audits and unaudits receipt returns, audits pur_return, and checks what follows: the pushed
 * scp_salreturn, the pur_checkrelation rows, the return quantities on order rows and related
 * request statuses. all loads every stored bill of an entity so counts can show bills created and
 * deleted. The last test runs the writeback upgrade first, which turns on update mode. In that
 * mode audit writes quantities without pushing a sales return.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.ReceiptFixture.assertDecimal;
import static kd.scm.pur.opplugin.ReceiptFixture.op;
import static kd.scm.pur.opplugin.ReceiptFixture.row;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.stub.Store;
import kd.scm.pur.opplugin.upgrade.PurRecOrInvWritebackUpdateUpgradeImpl;

/** pur_receipt_return audit and unaudit, pur_return audit */
class PurReturnJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        ReceiptFixture.load();
    }

    /**
     * Loads with an empty field list and no filter, and wraps the array in a list for size and
     * index checks.
     */
    private static List<DynamicObject> all(String entity) {
        return List.of(BusinessDataServiceHelper.load(entity, "", null));
    }

    @Test
    void receiptReturnAuditPushesAuditedSalesReturnWithRelationsAndReturnQty() {
        // Audit of 6001 pushes one sales return, already audited (C), whose second row points back
        // to source row 6102.
        assertTrue(op("pur_receipt_return", "audit", 6001L).isSuccess());
        List<DynamicObject> salReturns = all("scp_salreturn");
        assertEquals(1, salReturns.size());
        assertEquals("C", salReturns.get(0).getString("billstatus"));
        assertEquals("6102", salReturns.get(0).getDynamicObjectCollection("materialentry").get(1).getString("srcentryid"));
        // Two relations are created, and the first comes from pur_receipt row 6101.
        List<DynamicObject> relations = all("pur_checkrelation");
        assertEquals(2, relations.size());
        assertEquals("pur_receipt", relations.get(0).getString("srcentity"));
        assertEquals("6101", relations.get(0).getString("srcentryid"));
        // RR-001 is a replenishing return (replenishtype 1)
        assertDecimal("2", row("pur_order", 1002, 0).get("sumrecretqty"));
        assertDecimal("1", row("pur_order", 1002, 1).get("sumrefundbaseqty"));
        // The first message sent carries the sendretmsgtosup key.
        assertTrue(OrderFixture.calls("msgcenter", "send").get(0).contains("sendretmsgtosup"));
    }

    @Test
    void receiptReturnWithAmountControlledLineIsPushedButWritesNoReturnQtyNorTakesItBack() {
        DynamicObject bill = Store.get().find("pur_receipt_return", 6001L);
        // Line type 801 is set on the second row. The bill is still pushed, but order 1002 gets no
        // return quantity on audit and none is taken back on unaudit.
        bill.getDynamicObjectCollection("materialentry").get(1).set("linetype", 801L);
        Store.get().put(bill);
        assertTrue(op("pur_receipt_return", "audit", 6001L).isSuccess());
        assertEquals(1, all("scp_salreturn").size());
        assertDecimal("0", row("pur_order", 1002, 0).get("sumrecretqty"));
        assertTrue(op("pur_receipt_return", "unaudit", 6001L).isSuccess());
        assertDecimal("0", row("pur_order", 1002, 0).get("sumrecretqty"));
    }

    @Test
    void receiptReturnUnauditUnauditsAndDeletesSalesReturnAndTakesQtyBack() {
        assertTrue(op("pur_receipt_return", "audit", 6001L).isSuccess());
        // Unaudit reverses the audit: the sales return and the relations are gone, quantities are
        // back to 0, and mall return request 8101 gets status G.
        assertTrue(op("pur_receipt_return", "unaudit", 6001L).isSuccess());
        assertEquals(0, all("scp_salreturn").size());
        assertEquals(0, all("pur_checkrelation").size());
        assertDecimal("0", row("pur_order", 1002, 0).get("sumrecretqty"));
        assertDecimal("0", row("pur_order", 1002, 1).get("sumrefundqty"));
        assertEquals("G", Store.get().find("mal_returnreq", 8101L).getString("cfmstatus"));
    }

    @Test
    void returnAuditFinishesRefundApplicationPushesSalesReturnAndWritesReturnQty() {
        assertTrue(op("pur_return", "audit", 7001L).isSuccess());
        // Audit sets refund application 8201 to F.
        assertEquals("F", Store.get().find("pur_request", 8201L).getString("cfmstatus"));
        assertEquals(1, all("scp_salreturn").size());
        assertEquals("pur_return", all("pur_checkrelation").get(0).getString("srcentity"));
        assertDecimal("1", row("pur_order", 1001, 0).get("suminstockretqty"));
        // 10 pcs back in the order's boxes of 10
        assertDecimal("10", row("pur_order", 1001, 1).get("suminstockretbaseqty"));
        assertDecimal("1", row("pur_order", 1001, 1).get("suminstockretqty"));
        assertTrue(OrderFixture.calls("msgcenter", "send").get(0).contains("\"pur_return\""));
    }

    @Test
    void updateModeWritesEachReturnKindItsOwnQtyWithoutPush() {
        // In update mode neither audit pushes a sales return. Each kind writes its own field, and
        // sumrefundqty holds both: 2 + 2 = 4.
        new PurRecOrInvWritebackUpdateUpgradeImpl().beforeExecuteSqlWithResult("", "", "pur", "");
        assertTrue(op("pur_receipt_return", "audit", 6001L).isSuccess());
        assertTrue(op("pur_instock", "audit", 5002L).isSuccess());
        assertEquals(0, all("scp_salreturn").size());
        assertDecimal("2", row("pur_order", 1002, 0).get("sumrecretqty"));
        assertDecimal("2", row("pur_order", 1002, 0).get("suminstockretqty"));
        assertDecimal("4", row("pur_order", 1002, 0).get("sumrefundqty"));
    }
}
