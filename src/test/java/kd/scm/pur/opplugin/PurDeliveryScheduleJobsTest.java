/*
 * Covers confirm, rowclose, rowunclose and the push to scp_saloutstock for delivery schedule 880
 * and its rows 881 and 882, on data that SalOutFixture.load sets up before each test. Row
 * operations go through SalOutFixture.rowOp with the bill id and the entry ids they act on. Each
 * test checks the schedule rows' status fields and the scheduled quantities written back to
 * pur_order 1011, read through scheduleQty.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.OrderFixture.errors;
import static kd.scm.pur.opplugin.SalOutFixture.find;
import static kd.scm.pur.opplugin.SalOutFixture.row;
import static kd.scm.pur.opplugin.SalOutFixture.rowOp;
import static kd.scm.pur.opplugin.SalOutFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** confirm, row close, row unclose and push to the supplier's sales-out of delivery schedules (pur_deliveryschedule) */
class PurDeliveryScheduleJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        SalOutFixture.load();
    }

    private static BigDecimal scheduleQty(int index) {
        // index 0 and 1 are order 1011's materialentry rows. Schedule row 881 feeds order row 0
        // with 20 (closing it moves 50 to 30), and row 882 feeds order row 1.
        return row("pur_order", 1011, index).getBigDecimal("scheduleqty");
    }

    @Test
    void confirmMarksRowsThatDontMeetAndAgreesTheSourceOrder() {
        // Rows 881 and 882 are confirmed together: the first is marked as meeting (status A), and
        // the second is marked as not meeting (status D).
        OperationResult result = rowOp("pur_deliveryschedule", "confirm", 880, 881L, 882L);
        assertTrue(result.isSuccess(), errors(result));
        assertTrue(row("pur_deliveryschedule", 880, 0).getBoolean("ismeets"));
        assertEquals("A", row("pur_deliveryschedule", 880, 0).getString("promisestatus"));
        assertFalse(row("pur_deliveryschedule", 880, 1).getBoolean("ismeets"));
        assertEquals("D", row("pur_deliveryschedule", 880, 1).getString("promisestatus"));
        assertEquals(0, new BigDecimal(50).compareTo(scheduleQty(0)));
        // Confirming lowers order row 1 from the 20 it holds before confirm to 15, in both
        // scheduleqty and schedulebaseqty, while order row 0 keeps 50.
        assertEquals(0, new BigDecimal(15).compareTo(scheduleQty(1)));
        assertEquals(0, new BigDecimal(15).compareTo(row("pur_order", 1011, 1).getBigDecimal("schedulebaseqty")));
        assertEquals("B", find("scp_order", 1011).getString("cfmstatus"));
        assertEquals("B", find("pur_order", 1011).getString("cfmstatus"));
        // Exactly one message is sent, to receiver 200 with the confirmsendmsg scene, naming bill
        // DS-1.
        assertEquals(List.of("{\"entity\":\"pur_deliveryschedule\",\"billId\":880,\"billno\":\"DS-1\",\"receiver\":200,\"tplScene\":\"confirmsendmsg\"}"),
                OrderFixture.calls("msgcenter", "send"));
    }

    @Test
    void confirmOnlyValidatingChangesNothing() {
        OperateOption option = OperateOption.create();
        // With isOnlyValidator set, confirm runs its checks only. The row status, the order row's
        // 20 and the order's cfmstatus A all stay unchanged, and the result itself is not
        // asserted.
        option.setVariableValue("isOnlyValidator", "true");
        OperationServiceHelper.executeOperate("confirm", "pur_deliveryschedule", new Object[] {880L}, option);
        assertEquals("A", row("pur_deliveryschedule", 880, 1).getString("promisestatus"));
        assertEquals(0, new BigDecimal(20).compareTo(scheduleQty(1)));
        assertEquals("A", find("pur_order", 1011).getString("cfmstatus"));
    }

    @Test
    void rowCloseAndUncloseWriteTheScheduleQtyBack() {
        assertTrue(rowOp("pur_deliveryschedule", "rowclose", 880, 881L).isSuccess());
        assertEquals("B", row("pur_deliveryschedule", 880, 0).getString("entrystatus"));
        // Closing row 881 takes its 20 off order row 0 (50 to 30) and leaves order row 1 at 20.
        // Reopening adds it back (30 to 50).
        assertEquals(0, new BigDecimal(30).compareTo(scheduleQty(0)));
        assertEquals(0, new BigDecimal(20).compareTo(scheduleQty(1)));
        assertTrue(rowOp("pur_deliveryschedule", "rowunclose", 880, 881L).isSuccess());
        assertEquals("A", row("pur_deliveryschedule", 880, 0).getString("entrystatus"));
        assertEquals(0, new BigDecimal(50).compareTo(scheduleQty(0)));
    }

    @Test
    void rowUncloseIsRefusedWhereTheOrderCantTakeTheQty() {
        assertTrue(rowOp("pur_deliveryschedule", "rowclose", 880, 881L).isSuccess());
        set("pur_order", 1011, 0, "scheduleqty", 40);
        // After the close the order row is set to 40, so reopening would take it to 60. The whole
        // operation fails, and both the row status B and the 40 stay as they were.
        OperationResult result = rowOp("pur_deliveryschedule", "rowunclose", 880, 881L);
        assertFalse(result.isSuccess());
        assertEquals("关联交货计划数量已超出数量，反关闭失败。|", errors(result));
        assertEquals("B", row("pur_deliveryschedule", 880, 0).getString("entrystatus"));
        assertEquals(0, new BigDecimal(40).compareTo(scheduleQty(0)));
    }

    @Test
    void rowUncloseReopensOnlyTheRowsTheirOrderCanTake() {
        assertTrue(rowOp("pur_deliveryschedule", "rowclose", 880, 881L, 882L).isSuccess());
        set("pur_order", 1011, 0, "scheduleqty", 40);
        // With both rows closed and order row 0 set to 40, unclose still reports success. Only 882
        // reopens and brings order row 1 back to 20, while 881 stays closed and order row 0 keeps
        // 40.
        assertTrue(rowOp("pur_deliveryschedule", "rowunclose", 880, 881L, 882L).isSuccess());
        assertEquals("B", row("pur_deliveryschedule", 880, 0).getString("entrystatus"));
        assertEquals("A", row("pur_deliveryschedule", 880, 1).getString("entrystatus"));
        assertEquals(0, new BigDecimal(40).compareTo(scheduleQty(0)));
        assertEquals(0, new BigDecimal(20).compareTo(scheduleQty(1)));
    }

    @Test
    void pushToTheSuppliersSalesOutSplitsRowsAndCarriesOrderPricesAndLinks() {
        // Rows 881 and 882 are pushed with auto-save. The parameters split 881 into two lines of
        // 10 and 5 against order entry 1012, each with unit 10, and give the order entry ids the
        // push may use.
        ConvertOperationResult result = PushFixture.push("pur_deliveryschedule", "scp_saloutstock", true, List.of(PushFixture.row(880, 881), PushFixture.row(880, 882)),
                "srcOrderEntryIds=[1012]", "881=[{\"entryid_881\":\"1012\",\"matchorderbasicqty_881\":\"10\",\"unit_881\":\"10\"},"
                        + "{\"entryid_881\":\"1012\",\"matchorderbasicqty_881\":\"5\",\"unit_881\":\"10\"}]");
        assertTrue(result.getSaveResult().isSuccess(), errors(result.getSaveResult()));
        DynamicObject bill = find("scp_saloutstock", (Long) result.getSaveResult().getSuccessPkIds().get(0));
        // row 882 has no split parameters and is kept after the split rows
        assertEquals(List.of("10", "5", "20"), PushFixture.qtys(bill, "materialentry", "qty"));
        // The header sum is 10 + 5 + 20 = 35.
        assertEquals(0, new BigDecimal(35).compareTo(bill.getBigDecimal("sumqty")));
        DynamicObject split = bill.getDynamicObjectCollection("materialentry").get(1);
        assertEquals(2, split.getInt("seq"));
        assertEquals("1012", split.getString("srcentryid"));
        assertEquals("PO-2", split.getString("pobillno"));
        assertEquals(0, new BigDecimal("11.3").compareTo(split.getBigDecimal("taxprice")));
        // The second split line is numbered 2, links to order entry 1012 of PO-2 and takes the
        // order's 11.3 tax price, so its tax amount is 5 × 11.3 = 56.5.
        assertEquals(0, new BigDecimal("56.5").compareTo(split.getBigDecimal("taxamount")));
        // Schedule row 881 gets one botp_link per split line to the sales-out bill, two in all.
        assertEquals(2, Store.get().select("botp_link", new QFilter("sentryid", "=", 881L).and("tentity", "=", "scp_saloutstock").toArray()).size());
    }
}
