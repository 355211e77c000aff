/*
 * Runs sales-out operations and checks bill status, numbering, lots, and the order quantities tied
 * to each sales-out row. SalOutFixture.op works on whole bills and rowOp on selected rows. set
 * with row -1 changes a header field, as the header billdate is read back from the bill; a row
 * index changes that row. Tests read back rows of both pur_saloutstock and pur_order.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.OrderFixture.errors;
import static kd.scm.pur.opplugin.SalOutFixture.find;
import static kd.scm.pur.opplugin.SalOutFixture.op;
import static kd.scm.pur.opplugin.SalOutFixture.row;
import static kd.scm.pur.opplugin.SalOutFixture.rowOp;
import static kd.scm.pur.opplugin.SalOutFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** submit, generate lots, row close and row unclose of sales-outs (pur_saloutstock) */
class PurSalOutStockJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        SalOutFixture.load();
    }

    @Test
    void submitNumbersTheBillAndSetsModifierAndBasicQuantities() {
        set("pur_saloutstock", 860, -1, "billdate", null);
        set("pur_saloutstock", 860, -1, "delidate", null);
        // Submit fills the emptied bill date, numbers the bill XSCK-1, and sets modifier 1 and the
        // modify time.
        OperationResult result = op("pur_saloutstock", "submit", 860);
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject bill = find("pur_saloutstock", 860);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("XSCK-1", bill.getString("billno"));
        assertEquals(1L, bill.getLong("modifier_id"));
        assertNotNull(bill.getDate("modifytime"));
        assertNotNull(bill.getDate("billdate"));
        // Submit computes row 1's basic quantity, 24.
        assertEquals(0, new BigDecimal(24).compareTo(row("pur_saloutstock", 860, 1).getBigDecimal("basicqty")));
        // Submitting again keeps XSCK-1, so an existing number is not replaced.
        assertTrue(op("pur_saloutstock", "submit", 860).isSuccess());
        assertEquals("XSCK-1", find("pur_saloutstock", 860).getString("billno"));
    }

    @Test
    void submitIsRefusedWithEachValidatorsMessage() {
        // Each step below removes the previous cause so the next validator's message shows; bill
        // 870 gives its message twice.
        assertEquals("订单（编号：PO-2）不是已确认状态，请确认订单后再发货。|订单（编号：PO-2）不是已确认状态，请确认订单后再发货。|",
                errors(op("pur_saloutstock", "submit", 870)));
        set("pur_saloutstock", 860, 0, "duedate", "2026-12-02");
        // A due date past the material's shelf life is refused.
        assertEquals("第1行，“到期日期”超出物料保质期。|", errors(op("pur_saloutstock", "submit", 860)));
        set("pur_saloutstock", 860, 0, "duedate", "2026-10-30");
        // A due date earlier than the production date is refused.
        assertEquals("第1行，“生产日期”应早于或等于“到期日期”。|", errors(op("pur_saloutstock", "submit", 860)));
        set("pur_saloutstock", 860, 0, "duedate", "2026-11-30");
        set("pur_saloutstock", 860, -1, "delidate", "2026-11-30");
        OperationResult result = op("pur_saloutstock", "submit", 860);
        // An expected delivery date before the business date is refused, and the bill stays in
        // status A.
        assertEquals("“预计到货日期”须晚于或等于“业务日期”。|", errors(result));
        assertFalse(result.isSuccess());
        assertEquals("A", find("pur_saloutstock", 860).getString("billstatus"));
    }

    @Test
    void generateLotsFillsEachRowsLot() {
        assertTrue(op("pur_saloutstock", "generatelot", 860).isSuccess());
        // generatelot gives each row its own lot, LOT1 and LOT2.
        assertEquals("LOT1", row("pur_saloutstock", 860, 0).getString("lot1"));
        assertEquals("LOT2", row("pur_saloutstock", 860, 1).getString("lot1"));
    }

    @Test
    void rowCloseLowersTheOrdersRelatedOutStockQtyByThePartNotReceived() {
        // Closing row 861, the first row, takes its unreceived part off order 1001 row 0, leaving
        // 5. The second sales-out row stays A.
        OperationResult result = rowOp("pur_saloutstock", "rowclose", 860, 861L);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("B", row("pur_saloutstock", 860, 0).getString("entrystatus"));
        assertEquals("A", row("pur_saloutstock", 860, 1).getString("entrystatus"));
        DynamicObject orderRow = row("pur_order", 1001, 0);
        assertEquals(0, new BigDecimal(5).compareTo(orderRow.getBigDecimal("relateoutstockqty")));
        assertEquals(0, new BigDecimal(5).compareTo(orderRow.getBigDecimal("relateoutstockbaseqty")));
        assertEquals(0, new BigDecimal(2).compareTo(row("pur_order", 1001, 1).getBigDecimal("relateoutstockqty")));
    }

    @Test
    void rowUncloseBringsTheOrdersQtyBackOrIsRefusedWhereTheOrderCantTakeIt() {
        assertTrue(rowOp("pur_saloutstock", "rowclose", 860, 861L).isSuccess());
        OperationResult result = rowOp("pur_saloutstock", "rowunclose", 860, 861L);
        assertTrue(result.isSuccess(), errors(result));
        assertEquals("A", row("pur_saloutstock", 860, 0).getString("entrystatus"));
        // Unclose restores 20 on both fields, so the close had taken 15 off.
        assertEquals(0, new BigDecimal(20).compareTo(row("pur_order", 1001, 0).getBigDecimal("relateoutstockqty")));
        assertEquals(0, new BigDecimal(20).compareTo(row("pur_order", 1001, 0).getBigDecimal("relateoutstockbaseqty")));
        assertTrue(rowOp("pur_saloutstock", "rowclose", 860, 861L).isSuccess());
        set("pur_order", 1001, 0, "relateoutstockqty", 90);
        // With relateoutstockqty raised to 90, giving the 15 back would pass the order quantity.
        // Unclose is refused, the row stays closed and 90 stays.
        OperationResult refused = rowOp("pur_saloutstock", "rowunclose", 860, 861L);
        assertEquals("“销售出库单”第“1”行，发货数量将超出订单数量，不能反关闭。|", errors(refused));
        assertEquals("B", row("pur_saloutstock", 860, 0).getString("entrystatus"));
        assertEquals(0, new BigDecimal(90).compareTo(row("pur_order", 1001, 0).getBigDecimal("relateoutstockqty")));
    }

    @Test
    void rowCloseThenUncloseOfAnAuditedRowTakesOffAndRestoresTheOrdersShippedQty() {
        // An audited bill (C) also touches sumoutstockqty. Every order quantity field is 40, and
        // the sales-out row ships 40 with 10 received.
        OrderFixture.set("pur_saloutstock", 860, "billstatus", "C");
        for (String field : new String[] {"qty", "basicqty", "relateoutstockqty", "relateoutstockbaseqty", "sumoutstockqty", "sumoutstockbaseqty"}) {
            set("pur_order", 1001, 0, field, 40);
        }
        set("pur_saloutstock", 860, 0, "qty", 40);
        set("pur_saloutstock", 860, 0, "basicqty", 40);
        set("pur_saloutstock", 860, 0, "sumreceiptqty", 10);
        assertTrue(rowOp("pur_saloutstock", "rowclose", 860, 861L).isSuccess());
        // Close takes off the 30 not received: 40 - 30 = 10.
        assertEquals(0, new BigDecimal(10).compareTo(row("pur_order", 1001, 0).getBigDecimal("sumoutstockqty")));
        OperationResult result = rowOp("pur_saloutstock", "rowunclose", 860, 861L);
        assertTrue(result.isSuccess(), errors(result));
        // Unclose puts the 30 back on both shipped fields.
        assertEquals(0, new BigDecimal(40).compareTo(row("pur_order", 1001, 0).getBigDecimal("sumoutstockqty")));
        assertEquals(0, new BigDecimal(40).compareTo(row("pur_order", 1001, 0).getBigDecimal("sumoutstockbaseqty")));
    }
}
