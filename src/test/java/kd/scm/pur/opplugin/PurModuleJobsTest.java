/*
 * Tests save and push on module lists and save and unaudit on module deliveries, using data that
 * SalOutFixture loads before each test. Saves are checked through the success ids of the operation
 * result and by reading stored bills back with find. The push goes through PushFixture and
 * inspects its targets. Several tests change one stored field or remove one link row with set or
 * Store, then run the operation again, so each assertion pair compares behaviour before and after
 * that single change.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.OrderFixture.errors;
import static kd.scm.pur.opplugin.SalOutFixture.find;
import static kd.scm.pur.opplugin.SalOutFixture.opDrafts;
import static kd.scm.pur.opplugin.SalOutFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.stub.Store;

/** module lists (pur_modulelist): save, push to module deliveries; module deliveries (pur_moduledelivery): save, unaudit */
class PurModuleJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        // Runs before every test. The tests below rewrite stored fields and links, so each one
        // relies on starting from what this load puts in place.
        SalOutFixture.load();
    }

    @Test
    void moduleListSaveTakesTheOrderEntrysIdNumberOrgAndPartner() {
        OperationResult result = opDrafts("pur_modulelist", "save");
        assertTrue(result.isSuccess(), errors(result));
        // Two drafts save in this order. Lists 1002 and 1003 both carry order PO-1, and list 1002
        // also takes org 100 and partner 300.
        assertEquals(List.of(1002L, 1003L), result.getSuccessPkIds());
        DynamicObject list = find("pur_modulelist", 1002);
        assertEquals("PO-1", list.getString("pobillno"));
        assertEquals(100L, list.getLong("org_id"));
        assertEquals(300L, list.getLong("bizpartner_id"));
        assertEquals("PO-1", find("pur_modulelist", 1003).getString("pobillno"));
        // A count of two shows that the save stored only the drafts and added no further lists.
        assertEquals(2, QueryServiceHelper.query("pur_modulelist", "id", null).size());
        // saved alone with its order number cleared, the list takes it back from its order row
        set("pur_modulelist", 1003, -1, "pobillno", "");
        // Only list 1003 is saved, so its number must come from its own order row and not from
        // another bill in the batch.
        assertTrue(SalOutFixture.op("pur_modulelist", "save", 1003).isSuccess());
        assertEquals("PO-1", find("pur_modulelist", 1003).getString("pobillno"));
    }

    @Test
    void moduleDeliverySaveSetsPartnersAndWithXkTheContactAndDeliveredQty() {
        OperationResult result = opDrafts("pur_moduledelivery", "save");
        assertTrue(result.isSuccess(), errors(result));
        DynamicObject bill = find("pur_moduledelivery", (Long) result.getSuccessPkIds().get(0));
        assertEquals(300L, bill.getLong("bizpartner_id"));
        assertEquals(300L, bill.getLong("outbizpartner_id"));
        assertEquals(960L, bill.getLong("contacter_id"));
        assertEquals(970L, bill.getDynamicObjectCollection("materialentry").get(1).getLong("recwarehouse_id"));
        // The delivery save writes a delivered quantity of 7 back onto list 1003. compareTo is
        // used so that scale does not affect the check.
        assertEquals(0, new BigDecimal(7).compareTo(find("pur_modulelist", 1003).getBigDecimal("deliveryqty")));
    }

    @Test
    void moduleDeliverySaveWithoutXkLeavesContactAndDeliveredQty() throws Exception {
        set("scm_jointchannel", 950, -1, "channeltype", "eas");
        OperationResult result = opDrafts("pur_moduledelivery", "save");
        DynamicObject bill = find("pur_moduledelivery", (Long) result.getSuccessPkIds().get(0));
        assertEquals(300L, bill.getLong("bizpartner_id"));
        assertEquals(0L, bill.getLong("contacter_id"));
        assertEquals(0, BigDecimal.ZERO.compareTo(find("pur_modulelist", 1003).getBigDecimal("deliveryqty")));
    }

    @Test
    void pushOfTheModuleListFillsTheContactAndClearsLotsOfMaterialsWithoutLots() {
        ConvertOperationResult result = PushFixture.push("pur_modulelist", "pur_moduledelivery", false, List.of(1003L));
        DynamicObject delivery = result.getTargets().get(0);
        assertEquals(960L, delivery.getLong("contacter_id"));
        // The first material carries no lot, so its supplier lot ends up null.
        assertNull(delivery.getDynamicObjectCollection("materialentry").get(0).getString("suplot"));
        set("pur_modulelist", 1003, -1, "material", 400);
        result = PushFixture.push("pur_modulelist", "pur_moduledelivery", false, List.of(1003L));
        assertEquals("S-7", result.getTargets().get(0).getDynamicObjectCollection("materialentry").get(0).getString("suplot"));
    }

    @Test
    void unauditIsRefusedWhereADownstreamBillIsLinked() {
        OperationResult refused = SalOutFixture.op("pur_moduledelivery", "unaudit", 890);
        // Delivery 890 is linked downstream through botp_link row 895, so unaudit is refused and
        // its status stays C.
        assertEquals("存在下游单据，不允许反审核。|", errors(refused));
        assertEquals("C", find("pur_moduledelivery", 890).getString("billstatus"));
        // Removing that link row is the only change before the retry, which then succeeds and
        // returns the status to A.
        Store.get().remove("botp_link", 895L);
        assertTrue(SalOutFixture.op("pur_moduledelivery", "unaudit", 890).isSuccess());
        assertEquals("A", find("pur_moduledelivery", 890).getString("billstatus"));
    }
}
