/*
 * Tests pushing purchase orders into sales-out, delivery schedule and receipt bills through
 * PushFixture. push takes the source and target entities, a flag, source ids or single rows, and
 * optional option strings. leftOut gives, for each order number, the refused entry ids with their
 * messages. qtys lists one field per target row as strings. setRow and stored rewrite or add
 * stored bills, so a test can change one condition and push again.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.PushFixture.leftOut;
import static kd.scm.pur.opplugin.PushFixture.push;
import static kd.scm.pur.opplugin.PushFixture.qtys;
import static kd.scm.pur.opplugin.PushFixture.targets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.stub.Store;

/** pushes of purchase orders to sales-out, delivery schedule and receipt */
class PurOrderPushTest {
    /**
     * The refusal message for a row whose quantity has already been fully shipped.
     */
    private static final String SHIPPED = "单据已全部发货。";

    @BeforeEach
    void setUp() throws Exception {
        PushFixture.load();
    }

    /**
     * Loads the stored order, changes one field on the row at index, and stores the order again so
     * that the next push reads the new value.
     */
    private static void setRow(long orderId, int index, String field, Object value) {
        DynamicObject order = Store.get().find("pur_order", orderId);
        order.getDynamicObjectCollection("materialentry").get(index).set(field, value);
        Store.get().put(order);
    }

    /**
     * Creates and stores a bill with one material row whose fields come from values, read as name
     * and value pairs two at a time. An odd count would fail on values[i + 1].
     */
    private static DynamicObject stored(String entity, String field, Object... values) {
        DynamicObject bill = BusinessDataServiceHelper.newDynamicObject(entity);
        DynamicObject row = bill.getDynamicObjectCollection("materialentry").addNew();
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        Store.get().put(bill);
        return bill;
    }

    @Test
    void salesOutLeavesOutTheShippedRowFillsDefaultsAndLinksWhenSaved() {
        ConvertOperationResult result = push("pur_order", "pur_saloutstock", true, List.of(2001L, 2011L));
        // Row 2003 of PO-1 is left out as already shipped, while the push with saving still
        // succeeds.
        assertEquals(Map.of("PO-1", Map.of(2003L, SHIPPED)), leftOut(result));
        assertTrue(result.getSaveResult().isSuccess());
        List<DynamicObject> bills = targets(result);
        // The first bill holds only the 10 of the unshipped row, and the second bill takes both
        // rows of order 2011.
        assertEquals(List.of("10"), qtys(bills.get(0), "materialentry", "qty"));
        assertEquals(List.of("8", "3"), qtys(bills.get(1), "materialentry", "qty"));
        DynamicObject first = Store.get().find("pur_saloutstock", bills.get(0).getPkValue());
        assertEquals(600L, first.getLong("contacter_id"));
        assertEquals(100L, first.getLong("settleorg_id"));
        DynamicObject row = first.getDynamicObjectCollection("materialentry").get(0);
        assertEquals(100L, row.getLong("entrysettleorg_id"));
        assertEquals(700L, row.getLong("materialinventory_id"));
        // A total of 1130.00 for one 10-unit row means 113 per unit.
        assertEquals("1130.00", first.getBigDecimal("sumtaxamount").toPlainString());
        Long targetId = (Long) first.getPkValue();
        // Links are recorded in both directions and at row level, down to source entry 2002.
        assertEquals(Map.of("pur_saloutstock", Set.of(targetId)), BFTrackerServiceHelper.findTargetBills("pur_order", new Long[] {2001L}));
        assertEquals(Map.of("pur_order", Set.of(2001L)), BFTrackerServiceHelper.findSourceBills("pur_saloutstock", new Long[] {targetId}));
        assertEquals(2002L, BFTrackerServiceHelper.loadSourceRowIds("pur_saloutstock", "materialentry", new Long[] {targetId},
                new Long[] {(Long) row.getPkValue()}, null).get(0).getSId().getEntryId());
    }

    @Test
    void salesOutWithStandardQuantitiesTakesTheAvailableOnesAndDropsZeroRows() {
        OrderFixture.param("orderToSalStandardQty", "true");
        // Marking 3 base units as shipped leaves the second row of order 2011 with nothing, so
        // that row is dropped and only 7.8 remains.
        setRow(2011L, 1, "relateoutstockbaseqty", 3);
        List<DynamicObject> bills = targets(push("pur_order", "pur_saloutstock", false, List.of(2001L, 2011L)));
        assertEquals(List.of("6"), qtys(bills.get(0), "materialentry", "qty"));
        assertEquals(List.of("7.8"), qtys(bills.get(1), "materialentry", "qty"));
        assertEquals("7.8", bills.get(1).getBigDecimal("sumqty").stripTrailingZeros().toPlainString());
        // with option variables a quantity only goes down: 12 available, 10 ordered
        setRow(2001L, 0, "sumrefundbaseqty", 6);
        // Adding 6 refunded to the 6 available gives 12, which is above the 10 ordered. Only the
        // push with an option variable caps it at 10.
        assertEquals(List.of("12"), qtys(targets(push("pur_order", "pur_saloutstock", false, List.of(2001L))).get(0), "materialentry", "qty"));
        assertEquals(List.of("10"), qtys(targets(push("pur_order", "pur_saloutstock", false, List.of(2001L), "x=1")).get(0), "materialentry", "qty"));
    }

    @Test
    void availableQuantitiesFollowTheUnitRatioExactly() {
        OrderFixture.param("orderToSalStandardQty", "true");
        setRow(2011L, 1, "qty", 7);
        setRow(2011L, 1, "basicqty", 3);
        // Only entry 2013 of order 2011 is pushed.
        List<Object> row = List.of(PushFixture.row(2011L, 2013L));
        // A ratio of 7 order units to 3 base units has no finite decimal, so a whole 7 shows the
        // conversion loses nothing.
        assertEquals(List.of("7"), qtys(targets(push("pur_order", "pur_deliveryschedule", false, row)).get(0), "materialentry", "qty"));
        setRow(2011L, 1, "relateoutstockbaseqty", 3);
        setRow(2011L, 1, "sumrejqty", 7);
        // 3 base units shipped equal the full 7, and 7 rejected come back, so 7 is available
        // again.
        assertEquals(List.of("7"), qtys(targets(push("pur_order", "pur_saloutstock", false, row)).get(0), "materialentry", "qty"));
    }

    @Test
    void salesOutRefusesScheduledRowsAndOrdersUnderChange() {
        // A stored schedule row pointing at entry 2013 blocks that row from sales-out unless
        // ignorechecksource=true is passed.
        stored("pur_deliveryschedule", "materialentry", "poentryid", "2013");
        String scheduled = "已创建交货计划，不允许通过订单直接发货。请进入交货计划发货。";
        assertEquals(Map.of("PO-2", Map.of(2013L, scheduled)), leftOut(push("pur_order", "pur_saloutstock", false, List.of(2011L))));
        assertEquals(Map.of(), leftOut(push("pur_order", "pur_saloutstock", false, List.of(2011L), "ignorechecksource=true")));
        ConvertOperationResult changing = push("pur_order", "pur_saloutstock", false, List.of(2021L));
        assertEquals(Map.of("PO-3", Map.of(2022L, "采购订单变更中")), leftOut(changing));
        assertTrue(changing.getTargets().isEmpty());
        // When pushed together with order 2021, row 2003 of PO-1 reports the change message rather
        // than the shipped one.
        assertEquals(Map.of("PO-1", Map.of(2003L, "采购订单变更中"), "PO-3", Map.of(2022L, "采购订单变更中")),
                leftOut(push("pur_order", "pur_saloutstock", false, List.of(2001L, 2021L))));
    }

    @Test
    void deliveryScheduleTakesAvailableQuantitiesAndTheSupplierContact() {
        ConvertOperationResult result = push("pur_order", "pur_deliveryschedule", true, List.of(2001L, 2011L, 2021L));
        // Unlike sales-out, the schedule does not refuse the shipped row 2003; only order 2021,
        // which is under change, is refused.
        assertEquals(Map.of("PO-3", Map.of(2022L, "采购订单变更中")), leftOut(result));
        List<DynamicObject> bills = targets(result);
        assertEquals(List.of("7", "5"), qtys(bills.get(0), "materialentry", "qty"));
        // The second row's 5 order units are 50 base units, a ratio of 10.
        assertEquals(List.of("7", "50"), qtys(bills.get(0), "materialentry", "basicqty"));
        assertEquals(List.of("9.8", "3"), qtys(bills.get(1), "materialentry", "qty"));
        assertEquals(601L, Store.get().find("pur_deliveryschedule", bills.get(0).getPkValue()).getLong("supplierlink_id"));
    }

    @Test
    void deliveryScheduleRefusesRowsShippedThroughTheOrder() {
        stored("pur_saloutstock", "materialentry", "poentryid", "2002");
        // This sales-out row carries a schedule entry id, so entry 2012 still reaches the
        // schedule, unlike entry 2002.
        stored("pur_saloutstock", "materialentry", "poentryid", "2012", "dsentryid", "9001");
        ConvertOperationResult result = push("pur_order", "pur_deliveryschedule", false, List.of(2001L, 2011L));
        assertEquals(Map.of("PO-1", Map.of(2002L, "已通过订单发货，不允许创建交货计划发货。")), leftOut(result));
        assertEquals(List.of("9.8", "3"), qtys(targets(result).get(1), "materialentry", "qty"));
    }

    @Test
    void receiptForGoodsPurchasingSplitsARowByItsSalesOutLines() {
        // Two sales-out lines for entry 2002, with keys suffixed by the entry id: 3 units from
        // SO-1 and 1 unit from SO-2.
        String lines = "2002=[{\"qty_2002\":\"3\",\"basicqty_2002\":\"3\",\"saloutNo_2002\":\"SO-1\",\"saloutId_2002\":\"5001\",\"saloutEntryId_2002\":\"5002\","
                + "\"proddate_2002\":\"2026-12-01 00:00:00\"},{\"qty_2002\":\"1\",\"basicqty_2002\":\"1\",\"saloutNo_2002\":\"SO-2\",\"saloutId_2002\":\"5011\",\"saloutEntryId_2002\":\"5012\"}]";
        DynamicObject receipt = targets(push("pur_order", "pur_receipt", false, List.of(2001L), "isAutoReceiveForGoodsPurchasing=true", "splitstrategy=splitrow", lines)).get(0);
        assertEquals(List.of("3", "1"), qtys(receipt, "materialentry", "qty"));
        assertEquals(List.of("3", "1"), qtys(receipt, "materialentry", "unmatchqty"));
        // At 113 per unit the split rows carry 339 and 113, a total of 452.
        assertEquals(List.of("339", "113"), qtys(receipt, "materialentry", "taxamount"));
        DynamicObject second = receipt.getDynamicObjectCollection("materialentry").get(1);
        // The second split row gets seq 2 and its own sales-out number and entry, but keeps source
        // entry 2002.
        assertEquals(List.of(2, "SO-2", 5012L, "2002"), List.of(second.getInt("seq"), second.getString("saloutnum"), second.getLong("saloutentryid"), second.getString("srcentryid")));
        assertEquals("452.00", receipt.getBigDecimal("sumtaxamount").toPlainString());
        // Without isAutoReceiveForGoodsPurchasing the same lines are ignored, and both order rows
        // keep 10 and 5.
        DynamicObject plain = targets(push("pur_order", "pur_receipt", false, List.of(2001L), "splitstrategy=splitrow", lines)).get(0);
        assertEquals(List.of("10", "5"), qtys(plain, "materialentry", "qty"));
    }
}
