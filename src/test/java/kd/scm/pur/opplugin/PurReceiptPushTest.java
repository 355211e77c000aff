/*
 * Pushes the receipt through the BOTP conversion with PushFixture.push and checks the return and
 * public reimbursement bills it generates. Custom options keyed by row id, such as qty_3002,
 * replenishtype_3001 or a JSON map of actual check amounts per row, override what the conversion
 * takes from the source rows. The reimbursement is pushed once saved and read back from Store, and
 * once unsaved in the bill's own currency with a different org.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.PushFixture.push;
import static kd.scm.pur.opplugin.PushFixture.qtys;
import static kd.scm.pur.opplugin.PushFixture.row;
import static kd.scm.pur.opplugin.PushFixture.targets;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** pushes of a receipt to a return and to a public reimbursement */
class PurReceiptPushTest {
    /**
     * Actual check amounts for receipt row 3002, passed as an option keyed by the row id: 400 plus
     * tax 52 gives 452.
     */
    private static final String ROW_3002 = "3002={\"actchecktaxamount\":\"452\",\"actchecktax\":\"52\",\"actcheckamount\":\"400\"}";
    /**
     * Actual check amounts for row 3003: 20 plus 2.6 gives 22.6.
     */
    private static final String ROW_3003 = "3003={\"actchecktaxamount\":\"22.6\",\"actchecktax\":\"2.6\",\"actcheckamount\":\"20\"}";

    @BeforeEach
    void setUp() throws Exception {
        PushFixture.load();
    }

    @Test
    void returnTakesTheQuantityAndReplenishTypeOfTheOptions() {
        // Only row 3002 of bill 3001 is pushed. Its option quantity -3 becomes 3 on qty and
        // basicqty, while unmatchqty keeps -3. taxamount 339 is 3 at 113 each.
        DynamicObject ret = targets(push("pur_receipt", "pur_receipt_return", false, List.of(row(3001L, 3002L)), "qty_3002=-3", "replenishtype_3001=1")).get(0);
        assertEquals("1", ret.getString("replenishtype"));
        assertEquals(List.of("3"), qtys(ret, "materialentry", "qty"));
        assertEquals(List.of("3"), qtys(ret, "materialentry", "basicqty"));
        assertEquals(List.of("-3"), qtys(ret, "materialentry", "unmatchqty"));
        assertEquals(List.of("339"), qtys(ret, "materialentry", "taxamount"));
        assertEquals("339.00", ret.getBigDecimal("sumtaxamount").toPlainString());
        // Pushing the whole bill without options brings both rows with their own quantities, 4 and
        // 2, and leaves replenishtype null.
        DynamicObject whole = targets(push("pur_receipt", "pur_receipt_return", false, List.of(3001L))).get(0);
        assertEquals(List.of("4", "2"), qtys(whole, "materialentry", "qty"));
        assertNull(whole.get("replenishtype"));
    }

    @Test
    void reimbursementConvertsTheRowAmountsByTheRateAndSumsTheHeader() {
        // Saved push: the bill amounts are kept, and each converted amount is 7.1 times them, as
        // 452 x 7.1 = 3209.2, 22.6 x 7.1 = 160.46, 400 x 7.1 = 2840 and 3209.2 + 160.46 = 3369.66.
        DynamicObject bill = targets(push("pur_receipt", "er_publicreimbursebill", true, List.of(3001L), ROW_3002, ROW_3003)).get(0);
        DynamicObject stored = Store.get().find("er_publicreimbursebill", bill.getPkValue());
        assertEquals(100L, stored.getLong("company_id"));
        assertEquals(List.of("452", "22.6"), qtys(stored, "expenseentryentity", "expenseamount"));
        assertEquals(List.of("3209.2", "160.46"), qtys(stored, "expenseentryentity", "currexpenseamount"));
        assertEquals(List.of("2840", "142"), qtys(stored, "expenseentryentity", "curprice"));
        assertEquals(List.of("52", "2.6"), qtys(stored, "expenseentryentity", "approvetax"));
        assertEquals("3369.66", stored.getBigDecimal("reimburseamount").toPlainString());
        assertEquals("3369.66", stored.getBigDecimal("notpayamount").toPlainString());
    }

    @Test
    void reimbursementInTheBillsCurrencyKeepsAmountsAndTakesTheOrgsCompany() {
        DynamicObject receipt = Store.get().find("pur_receipt", 3001L);
        // Currency 1 and org 120 are set, and the org is marked as not a company, to see where
        // company_id then comes from.
        receipt.set("curr", 1L);
        receipt.set("org", 120L);
        Store.get().put(receipt);
        DynamicObject org = Store.get().find("bos_org", 120L);
        org.set("iscompany", false);
        Store.get().put(org);
        DynamicObject bill = targets(push("pur_receipt", "er_publicreimbursebill", false, List.of(3001L), ROW_3002, ROW_3003)).get(0);
        assertEquals(120L, bill.getLong("company_id"));
        // In the bill's currency the amounts pass unconverted, and payamount is their sum: 452 +
        // 22.6 = 474.6.
        assertEquals(List.of("452", "22.6"), qtys(bill, "expenseentryentity", "currexpenseamount"));
        assertEquals("474.6", bill.getBigDecimal("payamount").toPlainString());
    }
}
