/*
 * Runs purchase order operations (unaudit, unconfirm, delete, autocreatemodulelist) through
 * OrderFixture.op and checks three things: the operation result, the stored bills, and the calls
 * recorded per service. setUp calls OrderFixture.load before each test. Each test then changes
 * fixture data through OrderFixture.set, Store or its settings, so that one operation can be seen
 * refused and then allowed. The expected error text ends every message with a bar, one message per
 * refused bill.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.OrderFixture.calls;
import static kd.scm.pur.opplugin.OrderFixture.one;
import static kd.scm.pur.opplugin.OrderFixture.op;
import static kd.scm.pur.opplugin.OrderFixture.order;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.stub.Store;

/** unaudit, unconfirm, delete and create module lists on purchase orders */
class PurOrderStatusJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        OrderFixture.load();
    }

    @Test
    void unauditRefusesReceivedInStockAndRejectedOrders() {
        // Orders 1001 and 1011 get logistics statuses F and H, so three of the four ids below are
        // refused and only 1101 is unaudited back to A.
        OrderFixture.set("pur_order", 1001, "logstatus", "F");
        OrderFixture.set("pur_order", 1011, "logstatus", "H");
        // Several ids go in one call, and the result holds a message for each refused bill and
        // lists only the bills that went through.
        OperationResult result = op("unaudit", 1201L, 1001L, 1011L, 1101L);
        assertEquals("单据已入库，不允许撤销。|单据已拒收，不允许撤销。|单据已收货，不允许撤销。|", OrderFixture.errors(result));
        assertEquals(List.of(1101L), result.getSuccessPkIds());
        assertEquals("A", order(1101).getString("billstatus"));
        // 1201 was refused as a received order, so its audited status C is untouched.
        assertEquals("C", order(1201).getString("billstatus"));
    }

    @Test
    void unauditOfAPartlyReceivedOrderFollowsTheAutoReceiveParameters() {
        // Without the autoreceiptbill parameter, status E is refused like a received order.
        OrderFixture.set("pur_order", 1201, "logstatus", "E");
        assertEquals("单据已收货，不允许撤销。|", OrderFixture.errors(op("unaudit", 1201L)));
        // With the parameter on, the same partly received order is unaudited back to A.
        OrderFixture.param("autoreceiptbill", "true");
        assertTrue(op("unaudit", 1201L).isSuccess());
        assertEquals("A", order(1201).getString("billstatus"));
    }

    @Test
    void unconfirmRefusesAnOrderWithADownstreamSalesOut() {
        OperationResult result = op("unconfirm", 1101L);
        assertFalse(result.isSuccess());
        assertEquals("存在下游单据“销售出库单”,不能反确认。销售出库单SO001|", OrderFixture.errors(result));
        assertEquals("B", order(1101).getString("cfmstatus"));
    }

    @Test
    void unconfirmClearsLogisticsAndUpdatesTheMallOrder() {
        // Removing sales-out 860 takes away the downstream bill that blocks unconfirm in the test
        // above.
        Store.get().remove("pur_saloutstock", 860);
        OperationResult result = op("unconfirm", 1101L);
        assertTrue(result.isSuccess(), OrderFixture.errors(result));
        DynamicObject bill = order(1101);
        assertEquals("A", bill.getString("cfmstatus"));
        // Unconfirm clears the header logistics status and the row statuses to empty strings; the
        // check here is on the second row.
        assertEquals("", bill.getString("logstatus"));
        assertEquals("", bill.getDynamicObjectCollection("materialentry").get(1).getString("rowlogstatus"));
        // Mall order 700, linked to the order, is set back to A and its row status cleared in the
        // same operation.
        DynamicObject malOrder = Store.get().find("mal_order", 700);
        assertEquals("A", malOrder.getString("cfmstatus"));
        assertEquals("", malOrder.getDynamicObjectCollection("entryentity").get(0).getString("rowlogstatus"));
        // The joint service gets one call whose argument is a JSON map from order id to bill
        // number.
        assertEquals(List.of("{\"1101\":\"PO-SELF-1\"}"), calls("joint", "executeOrderUnConfirm"));
    }

    @Test
    void deleteRemovesTheOutsourcingListsOrIsRefusedWithTheAppsMessage() {
        // Auditing 1001 creates its module list, which is found by its mftorderentryid MFT-1.
        assertTrue(op("audit", 1001L).isSuccess());
        DynamicObject list = one("pur_modulelist", "mftorderentryid", "MFT-1");
        // A delivered quantity on the list makes delete fail with the message of the supplier
        // collaboration app, and the order stays.
        OrderFixture.set("pur_modulelist", (Long) list.getPkValue(), "deliveryqty", 1);
        OperationResult refused = op("delete", 1001L);
        assertFalse(refused.isSuccess());
        assertEquals("调用供应商协同应用提供的“删除委外清单接口”失败。委外清单PO-ERP-1-1已发货，不能删除。|", OrderFixture.errors(refused));
        assertNotNull(order(1001));

        // Setting the delivered quantity back to 0 lets delete remove both the order and the list
        // it found by order number.
        OrderFixture.set("pur_modulelist", (Long) list.getPkValue(), "deliveryqty", 0);
        assertTrue(op("delete", 1001L).isSuccess());
        assertNull(order(1001));
        assertNull(one("pur_modulelist", "pobillno", "PO-ERP-1"));
    }

    @Test
    void createModuleListsOnlyOverXkCloudAndForTheModesBusinessType() {
        // With the data as loaded, the operation succeeds but makes no isc call.
        assertTrue(op("autocreatemodulelist", 1001L).isSuccess());
        assertTrue(calls("isc", "manualautocreatemodulelist").isEmpty());

        DynamicObject bill = order(1001);
        // After every row gets data channel 851 and order id 1001 and modeType is set to 2, the
        // list MFT-2 is created locally.
        bill.getDynamicObjectCollection("materialentry").forEach(row -> {
            row.set("jointdatachannelid", 851L);
            row.set("pobillid", "1001");
        });
        Store.get().put(bill);
        Store.get().settings().put("modeType", 2);
        assertTrue(op("autocreatemodulelist", 1001L).isSuccess());
        assertNotNull(one("pur_modulelist", "mftorderentryid", "MFT-2"));

        // Business type 500 with modeType 1 sends the creation through isc instead, giving one
        // recorded call.
        OrderFixture.set("pur_order", 1001, "businesstype", 500L);
        Store.get().settings().put("modeType", 1);
        assertTrue(op("autocreatemodulelist", 1001L).isSuccess());
        assertEquals(1, calls("isc", "manualautocreatemodulelist").size());
    }
}
