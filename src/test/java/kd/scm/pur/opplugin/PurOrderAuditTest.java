/*
 * Tests the purchase order audit against OrderFixture data, using JD order 1011 and ERP order
 * 1001. The first test audits both in one call and checks statuses, the confirmed JD api order,
 * child order mapping, self references, the EAS order and messages. The second test covers the two
 * refusals, and the third switches parameters one at a time. calls lists the recorded requests by
 * service and method, so empty or counted lists show which integrations ran.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.OrderFixture.calls;
import static kd.scm.pur.opplugin.OrderFixture.one;
import static kd.scm.pur.opplugin.OrderFixture.op;
import static kd.scm.pur.opplugin.OrderFixture.order;
import static kd.scm.pur.opplugin.OrderFixture.param;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

/** audit (PurOrderAuditOp + PurOrderValidator): statuses, the JD path, EAS, messages, module lists, and the parameter gates */
class PurOrderAuditTest {

    @BeforeEach
    void setUp() throws Exception {
        // Reloaded before every test, and reloaded again inside the gate test, because each audit
        // changes stored statuses.
        OrderFixture.load();
    }

    @Test
    void auditConfirmsTheJdOrderMapsChildOrdersAndCreatesTheEasOrder() {
        // Both orders go through one audit, so the JD and ERP paths are checked against the same
        // batch.
        OperationResult result = op("audit", 1011L, 1001L);
        assertTrue(result.isSuccess(), OrderFixture.errors(result));

        DynamicObject jd = order(1011);
        assertEquals("C", jd.getString("billstatus"));
        assertEquals("B", jd.getString("cfmstatus"));
        assertEquals("C", jd.getString("logstatus"));
        assertTrue(one("jd_apiorder", "jdorderid", "JD100").getBoolean("confirmed"));
        DynamicObject child1 = one("mal_jdorder", "jdorderid", "JD101");
        DynamicObject child2 = one("mal_jdorder", "jdorderid", "JD102");
        // Child JD101 gets local JD order 800 as its parent. This is the same order whose removal
        // blocks the audit in the next test.
        assertEquals(800L, child1.getLong("parent"));
        assertEquals("RC100", child2.getString("remittancecode"));
        DynamicObject row1 = jd.getDynamicObjectCollection("materialentry").get(0);
        assertEquals("C", row1.getString("rowlogstatus"));
        assertEquals(child1.getPkValue(), row1.getLong("jdorder"));
        assertEquals(child2.getPkValue(), jd.getDynamicObjectCollection("materialentry").get(1).getLong("jdorder"));
        // These are the self references: pobillid and poentryid hold order id 1011 and entry id
        // 1012 as text.
        assertEquals("1011", row1.getString("pobillid"));
        assertEquals("1012", row1.getString("poentryid"));
        assertEquals("2", row1.getBigDecimal("reavailableqty").stripTrailingZeros().toPlainString());
        assertEquals("S01", one("eas_purorder", "billno", "PO-JD-1").getString("supplier"));
        // Only the JD order yields an EAS order; the ERP order in the same audit gets none.
        assertNull(one("eas_purorder", "billno", "PO-ERP-1"));

        DynamicObject erp = order(1001);
        // The ERP order keeps confirmation status A while the JD order moves to B.
        assertEquals("A", erp.getString("cfmstatus"));
        assertEquals(1, calls("msgcenter", "send").stream().filter(m -> m.contains("purorderconfirm")).count());
        assertEquals(2, calls("msgcenter", "send").stream().filter(m -> m.contains("sendmsgtosup")).count());
        // outsourcing (116) order: one module list a row through the joint scene
        assertEquals(1, calls("isc", "manualautocreatemodulelist").size());
        assertNotNull(one("pur_modulelist", "mftorderentryid", "MFT-2"));
    }

    @Test
    void auditRefusesAnInvalidJdOrderAndOneWithoutItsLocalJdOrder() {
        // State 0 on JD api order 820 makes the audit fail with the expired-order message.
        OrderFixture.set("jd_apiorder", 820, "state", "0");
        OperationResult invalid = op("audit", 1011L);
        assertFalse(invalid.isSuccess());
        assertEquals("单据对应的京东订单JD100已经失效，请联系管理员。|", OrderFixture.errors(invalid));

        OrderFixture.set("jd_apiorder", 820, "state", "1");
        // With the state back to 1, removing local order 800 is the only fault left. The audit is
        // refused, the status stays B, and no confirmOrder call is made.
        kd.bos.stub.Store.get().remove("mal_jdorder", 800);
        OperationResult unconfirmed = op("audit", 1011L);
        assertFalse(unconfirmed.isSuccess());
        assertTrue(OrderFixture.errors(unconfirmed).contains("京东订单确认失败，请联系管理员。"));
        assertEquals("B", order(1011).getString("billstatus"));
        assertTrue(calls("jd", "confirmOrder").isEmpty());
    }

    @Test
    void parameterGatesTurnOffJdConfirmationEasAndSelfReferences() throws Exception {
        // With bizflow 3 the audit succeeds but skips JD confirmation and the EAS order, while
        // self references are still written.
        param("bizflow", "3");
        assertTrue(op("audit", 1011L).isSuccess());
        assertEquals("B", order(1011).getString("cfmstatus"));
        assertTrue(calls("jd", "confirmOrder").isEmpty());
        assertNull(one("eas_purorder", "billno", "PO-JD-1"));
        assertEquals("1012", order(1011).getDynamicObjectCollection("materialentry").get(0).getString("poentryid"));

        OrderFixture.load();
        // With api config 840 disabled, confirmation still runs once but no EAS order is created.
        OrderFixture.set("scm_apiconfig", 840, "enable", false);
        assertTrue(op("audit", 1011L).isSuccess());
        assertEquals(1, calls("jd", "confirmOrder").size());
        assertNull(one("eas_purorder", "billno", "PO-JD-1"));

        OrderFixture.load();
        // With defaultmalversion true, an invalid state 0 passes, the state check is skipped and
        // poentryid stays empty.
        param("defaultmalversion", "true");
        OrderFixture.set("jd_apiorder", 820, "state", "0");
        assertTrue(op("audit", 1011L).isSuccess());
        assertTrue(calls("jd", "checkOrderState").isEmpty());
        assertEquals("", order(1011).getDynamicObjectCollection("materialentry").get(0).getString("poentryid"));
        assertNull(one("eas_purorder", "billno", "PO-JD-1"));
    }
}
