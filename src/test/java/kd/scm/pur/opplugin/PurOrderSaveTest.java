/*
 * Tests order save with amount recalculation and self references, integration save with supplier
 * messages and channels, and the reavailable quantity rule. Saves run through OrderFixture, either
 * on its drafts or on stored ids; in the draft saves the first success id is the mall order and
 * the second is the ERP order. Results are read back with order, and decimals are compared by
 * value so that scale never fails a check.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.OrderFixture.calls;
import static kd.scm.pur.opplugin.OrderFixture.op;
import static kd.scm.pur.opplugin.OrderFixture.opDrafts;
import static kd.scm.pur.opplugin.OrderFixture.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;

/** save (PurOrderSaveOp, PurUpdateSaveOp) and integration save (PurOrderDefaultOp), with the amount and reavailable-quantity rules */
class PurOrderSaveTest {

    @BeforeEach
    void setUp() throws Exception {
        OrderFixture.load();
    }

    private static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so 1017 matches 1017.00. The message shows both values when
        // they differ.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void saveFillsPartnerReceiverProtocolAndSelfReferencesAndRecalculatesEveryBill() {
        OperateOption option = OperateOption.create();
        // Recalculation depends on this option; the next test saves without it and the ERP total
        // stays 0.
        option.setVariableValue("msbd_sync_target", "true");
        OperationResult result = opDrafts("save", option);
        assertTrue(result.isSuccess(), OrderFixture.errors(result));

        DynamicObject mall = order((Long) result.getSuccessPkIds().get(0));
        assertEquals(300L, mall.getLong("bizpartner"));
        DynamicObjectCollection rows = mall.getDynamicObjectCollection("materialentry");
        for (DynamicObject row : rows) {
            assertEquals("张三", row.getString("rcvpersonname"));
            assertEquals("13800000000", row.getString("rcvpersontel"));
            assertEquals("北京市海淀区一号", row.getString("deliaddr"));
            // For self references, each row stores its own bill id, its entry id and the bill
            // number, all as text.
            assertEquals(String.valueOf(mall.getPkValue()), row.getString("pobillid"));
            assertEquals(String.valueOf(row.getPkValue()), row.getString("poentryid"));
            assertEquals("PO-NEW-1", row.getString("pobillno"));
        }
        assertEquals("901", rows.get(0).getString("pcentryid"));
        assertEquals("902", rows.get(1).getString("pcentryid"));
        // discount rate 10 %: 10 x 113 x 0.9 = 1017.00 with 13 % tax
        assertDecimal("101.7", rows.get(0).get("acttaxprice"));
        assertDecimal("1017", rows.get(0).get("taxamount"));
        // Amount 900 is 1017 / 1.13, tax 117 is the rest, and the discount of 113 is 10 % of 10 x
        // 113.
        assertDecimal("900", rows.get(0).get("amount"));
        assertDecimal("117", rows.get(0).get("tax"));
        assertDecimal("113", rows.get(0).get("dctamount"));
        // The second row adds 22.6 taxed and 20 untaxed to the totals.
        assertDecimal("1039.6", mall.get("sumtaxamount"));
        assertDecimal("920", mall.get("sumamount"));

        // the second bill of the batch is recalculated too; an ERP order keeps its receiver and gets no self references
        DynamicObject erp = order((Long) result.getSuccessPkIds().get(1));
        DynamicObject unitDiscount = erp.getDynamicObjectCollection("materialentry").get(0);
        // A unit discount of 1.13 on 4 units gives 4.52. The price of 11.30 less 1.13 is 10.17,
        // and 4 x 10.17 is 40.68.
        assertDecimal("10.17", unitDiscount.get("acttaxprice"));
        assertDecimal("40.68", unitDiscount.get("taxamount"));
        assertDecimal("36", unitDiscount.get("amount"));
        assertDecimal("4.52", unitDiscount.get("dctamount"));
        assertDecimal("63.28", erp.get("sumtaxamount"));
        // Tax of 4.68 on this row plus 2.6 on a 22.6 row gives 7.28.
        assertDecimal("7.28", erp.get("sumtax"));
        assertEquals("", unitDiscount.getString("pobillid"));
        assertEquals("", unitDiscount.getString("rcvpersonname"));
    }

    @Test
    void saveWithoutSyncOptionKeepsAmountsAndMissingMallOrderLeavesReceiver() {
        OperationResult result = opDrafts("save", OperateOption.create());
        assertTrue(result.isSuccess());
        DynamicObject erp = order((Long) result.getSuccessPkIds().get(1));
        assertDecimal("0", erp.get("sumtaxamount"));

        // Source type 2 with source bill 799 refers to a mall order that is not stored, so the
        // save succeeds but fills no receiver.
        OrderFixture.set("pur_order", 1011, "srctype", "2");
        DynamicObject jd = order(1011);
        jd.getDynamicObjectCollection("materialentry").get(0).set("srcbillid", "799");
        kd.bos.stub.Store.get().put(jd);
        assertTrue(op("save", 1011L).isSuccess());
        assertEquals("", order(1011).getDynamicObjectCollection("materialentry").get(0).getString("rcvpersonname"));
    }

    @Test
    void integrationSaveSendsOnlyNewOrdersToTheSupplierOverTheDefaultEasChannel() {
        OperationResult result = opDrafts("iscsave", OperateOption.create());
        assertTrue(result.isSuccess(), OrderFixture.errors(result));
        // The first integration save of the drafts sends two supplier messages.
        assertEquals(2, calls("msgcenter", "send").size());
        assertTrue(calls("msgcenter", "send").get(0).contains("\"tplScene\":\"sendmsgtosup\""));
        DynamicObject saved = order((Long) result.getSuccessPkIds().get(0));
        assertEquals(300L, saved.getLong("bizpartner"));
        assertEquals("A", saved.getString("cfmstatus"));
        for (DynamicObject row : saved.getDynamicObjectCollection("materialentry")) {
            // Each row takes the default channel 850.
            assertEquals(850L, row.getLong("jointdatachannelid"));
            assertEquals(String.valueOf(row.getPkValue()), row.getString("poentryid"));
        }

        // Saving the same orders again sends nothing more, so the count stays at 2.
        assertTrue(op("iscsave", result.getSuccessPkIds().toArray()).isSuccess());
        assertEquals(2, calls("msgcenter", "send").size());
    }

    @Test
    void integrationSaveOverXkCloudSendsTheUpdateToXk() {
        // Making 851 the default sends one update to xkcloud, alongside the same two messages.
        OrderFixture.set("scm_jointchannel", 850, "isdefault", false);
        OrderFixture.set("scm_jointchannel", 851, "isdefault", true);
        assertTrue(opDrafts("iscsave", OperateOption.create()).isSuccess());
        assertEquals(1, calls("xkcloud", "updatePurOrders").size());
        assertEquals(2, calls("msgcenter", "send").size());

        OrderFixture.set("scm_jointchannel", 851, "isdefault", false);
        // With 851 no longer the default, saving 1001 again makes no further xkcloud call and
        // sends no further message.
        assertTrue(op("iscsave", 1001L).isSuccess());
        assertEquals(1, calls("xkcloud", "updatePurOrders").size());
        assertEquals(2, calls("msgcenter", "send").size());
    }

    @Test
    void reavailableQuantityIsCapLessTheLargestUseplusWhatCameBack() {
        // The integration save of orders 1001 and 1201 computes their reavailable quantities.
        assertTrue(op("iscsave", 1001L, 1201L).isSuccess());
        DynamicObjectCollection erp1 = order(1001).getDynamicObjectCollection("materialentry");
        // 10 ordered, 4 received
        assertDecimal("6", erp1.get(0).get("reavailableqty"));
        // 50 base (5 in the order unit), 20 shipped, 1 rejected (10 base) came back: 40 base, 4 in the order unit
        assertDecimal("40", erp1.get(1).get("basereavailableqty"));
        assertDecimal("4", erp1.get(1).get("reavailableqty"));
        DynamicObjectCollection erp2 = order(1201).getDynamicObjectCollection("materialentry");
        // controlled up to 12, schedule 5 is the largest use, 1 refunded
        assertDecimal("8", erp2.get(0).get("reavailableqty"));
        // more in stock than ordered: none left, never below 0
        assertDecimal("0", erp2.get(1).get("reavailableqty"));
    }
}
