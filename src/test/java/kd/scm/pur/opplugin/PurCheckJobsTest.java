/*
 * Runs the pur_check operations (save, submit, audit, unaudit, agreecheck, delete and cancelbiz)
 * against the store and checks what each one writes back to order, in-stock, order-check, claim,
 * invoice and mall statement rows. The store is loaded from pur_check_fixture.json before every
 * test. Operations run by id through op or over the fixture's drafts through saveDrafts. Results
 * are read back with src or Store.find and compared by value with assertDecimal. The tests that
 * depend on enable_auto_ecinvoice set it with OrderFixture.param before the operation runs.
 */
package kd.scm.pur.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** the check bill's jobs (pur_check) and its write-back to the mall statement data, on pur_check_fixture.json */
class PurCheckJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        // The fixture is loaded before each test, so the ids used below (3001, 3002, 1001, 2001,
        // 7001, 5001, 5002) name the fixture's bills whatever an earlier test did.
        Store.load(new File(PurCheckJobsTest.class.getResource("/pur_check_fixture.json").toURI()));
    }

    /**
     * Each call gets a fresh default option, and the ids are passed as boxed longs such as 3001L.
     * The result carries both the success ids and the messages, so a warning can coexist with
     * success.
     */
    static OperationResult op(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "pur_check", ids, OperateOption.create());
    }

    static OperationResult saveDrafts() {
        // All the pur_check drafts the fixture holds are saved as one batch. A refused draft and
        // the accepted ones are therefore judged in the same call and reported in the same result.
        return OperationServiceHelper.executeOperate("save", "pur_check", Store.get().takeDrafts("pur_check").toArray(new DynamicObject[0]), OperateOption.create());
    }

    /** a source row's field */
    static Object src(String entity, long billId, int row, String field) {
        // row is a zero-based index into the stored bill's materialentry collection, not an entry
        // id.
        return Store.get().find(entity, billId).getDynamicObjectCollection("materialentry").get(row).get(field);
    }

    static void assertDecimal(String expected, Object actual) {
        // compareTo ignores scale, so "22.60" matches a stored 22.6. The cast means the field must
        // hold a BigDecimal, otherwise the assertion ends in a ClassCastException.
        assertEquals(0, new BigDecimal(expected).compareTo((BigDecimal) actual), expected + " <> " + actual);
    }

    @Test
    void saveRefusesABillWithoutRowsAndWritesTheOthersBackToTheirSources() {
        // The batch holds the draft CK-NEW-1, which has no rows and is refused with the message
        // below, and one draft that is saved; the first success id is that saved bill.
        OperationResult result = saveDrafts();
        assertEquals("“对账明细”不能为空。（单据编号：CK-NEW-1）|", OrderFixture.errors(result));
        DynamicObject saved = Store.get().find("pur_check", result.getSuccessPkIds().get(0));
        assertDecimal("22.60", saved.getDynamicObjectCollection("materialentry").get(0).get("unmatchamt"));
        assertDecimal("4", src("pur_instock", 2001, 0, "relatecheckqty"));
        assertDecimal("113", src("pur_order", 1001, 0, "relatecheckamount"));
        DynamicObject orderCheck = Store.get().find("pur_ordercheck", 7001);
        assertEquals("B", orderCheck.getString("checkstatus"));
        // The saved bill's write-back shows on three sources: in-stock 2001 row 0 and order 1001
        // row 0 gain their related check quantity and amount, and order-check 7001 moves to status
        // B with four entry rows.
        assertEquals(4, orderCheck.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void submitTakesTheChangedAvailableQuantityWithAWarning() {
        // Submit still succeeds although it reports a message, so both isSuccess and the message
        // text are asserted.
        OperationResult result = op("submit", 3001L);
        assertTrue(result.isSuccess());
        assertEquals("第2行：可开票数量已从5变成3。|", OrderFixture.errors(result));
        DynamicObject row = Store.get().find("pur_check", 3001).getDynamicObjectCollection("materialentry").get(1);
        // The second row (index 1) takes the new available quantity of 3 from the message, and its
        // unmatched amount becomes 33.90.
        assertDecimal("3", row.get("unmatchqty"));
        assertDecimal("33.90", row.get("unmatchamt"));
        assertEquals("B", Store.get().find("pur_check", 3001).getString("billstatus"));
    }

    @Test
    void auditConfirmsAndRefreshesTheSourcesCheckStatus() {
        assertTrue(op("audit", 3001L).isSuccess());
        assertEquals("A", Store.get().find("pur_check", 3001).getString("cfmstatus"));
        assertEquals("B", src("pur_order", 1001, 1, "checkstatus"));
        assertEquals("B", src("pur_instock", 2001, 1, "checkstatus"));
        // The data-handle call is recorded once with a JSON array that holds the audited bill
        // number.
        assertEquals(List.of("[\"CK-1\"]"), OrderFixture.calls("scdatahandle", "purcheckaudit"));
    }

    @Test
    void unauditClearsTheConfirmStatusAndTheRejectedSuffix() {
        DynamicObject check = Store.get().find("pur_check", 3002);
        // The number is given a trailing suffix in parentheses and stored. The parentheses already
        // inside "CK(2)-2" must survive, so only the suffix is stripped.
        check.set("billno", "CK(2)-2(已打回)");
        Store.get().put(check);
        assertTrue(op("unaudit", 3002L).isSuccess());
        check = Store.get().find("pur_check", 3002);
        // After unaudit the confirm status is a single space, not an empty string.
        assertEquals(" ", check.getString("cfmstatus"));
        assertEquals("CK(2)-2", check.getString("billno"));
        assertEquals("A", check.getString("billstatus"));
        assertEquals(List.of("[\"CK(2)-2\"]"), OrderFixture.calls("scdatahandle", "purcheckunaudit"));
    }

    @Test
    void withAutoEcInvoiceTheUnauditEventDeletesTheElectronicStatementCheck() {
        OrderFixture.param("enable_auto_ecinvoice", "true");
        // Both checks are unaudited in one call with automatic mall invoicing on. Check 3002 is
        // then gone from the store, while 3001 is only returned to status A.
        assertTrue(op("unaudit", 3001L, 3002L).isSuccess());
        assertNull(Store.get().find("pur_check", 3002));
        assertEquals("A", Store.get().find("pur_check", 3001).getString("billstatus"));
        assertEquals("A", Store.get().find("mal_statement_data", 5002).getString("checkstatus"));
    }

    @Test
    void withAutoEcInvoiceAgreeCheckPushesTheElectronicStatementCheckToASavedInvoice() {
        OrderFixture.param("enable_auto_ecinvoice", "true");
        // agreecheck of both checks produces exactly one pur_invoice. Its second entryentity1 row
        // comes from check row 3202 with 22.6 tax amount. Check 3002 is marked cfmstatus B and its
        // row 1 gains a related invoice quantity of 2.
        assertTrue(op("agreecheck", 3001L, 3002L).isSuccess());
        DynamicObject[] invoices = BusinessDataServiceHelper.load("pur_invoice", "", null);
        assertEquals(1, invoices.length);
        DynamicObject row = invoices[0].getDynamicObjectCollection("entryentity1").get(1);
        assertEquals("3202", row.getString("srcentryid1"));
        assertDecimal("22.6", row.get("taxamount1"));
        assertEquals("B", Store.get().find("pur_check", 3002).getString("cfmstatus"));
        assertDecimal("2", Store.get().find("pur_check", 3002).getDynamicObjectCollection("materialentry").get(1).get("relateinvqty"));
    }

    /** a deduction row of the check that names only the claim bill */
    static DynamicObject deduct(DynamicObject check, DynamicObject claim, int amount) {
        // The row carries only the claim's type and id, with no claim entry id. The amount is set
        // as an int and read back as a decimal.
        DynamicObject deduction = check.getDynamicObjectCollection("deductentry").addNew();
        deduction.set("srcbilltypede", "pur_claim");
        deduction.set("srcbillidde", claim.getPkValue().toString());
        deduction.set("deducttaxamount", amount);
        return deduction;
    }

    @Test
    void checksDeductingAClaimAtBillLevelWriteItsRelatedCheckAmountAndDeleteTakesItsShareBack() {
        DynamicObject claim = BusinessDataServiceHelper.newDynamicObject("pur_claim");
        Store.get().put(claim);
        DynamicObject first = Store.get().find("pur_check", 3001);
        // first is stored check 3001 and second is the second unsaved draft, so the save handles
        // an existing bill and a new one together.
        DynamicObject second = Store.get().takeDrafts("pur_check").get(1);
        deduct(first, claim, 30);
        deduct(second, claim, 20);
        OperationResult result = OperationServiceHelper.executeOperate("save", "pur_check", new DynamicObject[] {first, second}, OperateOption.create());
        assertTrue(result.isSuccess(), OrderFixture.errors(result));
        // The claim's related check amount is the sum over both checks: 30 + 20 = 50. Deleting the
        // second check takes its 20 back and leaves 30.
        assertDecimal("50", Store.get().find("pur_claim", claim.getPkValue()).get("relatecheckamount"));
        assertTrue(op("delete", second.getPkValue()).isSuccess());
        assertDecimal("30", Store.get().find("pur_claim", claim.getPkValue()).get("relatecheckamount"));
    }

    @Test
    void withAutoEcInvoiceAgreeCheckCarriesTheChecksClaimDeductionIntoTheInvoice() {
        OrderFixture.param("enable_auto_ecinvoice", "true");
        DynamicObject claim = BusinessDataServiceHelper.newDynamicObject("pur_claim");
        Store.get().put(claim);
        DynamicObject check = Store.get().find("pur_check", 3002);
        DynamicObject deduction = deduct(check, claim, 10);
        // The check is stored with its new deduction row before agreecheck, so the operation reads
        // the deduction from the store.
        Store.get().put(check);
        assertTrue(op("agreecheck", 3002L).isSuccess());
        DynamicObject row = BusinessDataServiceHelper.load("pur_invoice", "", null)[0].getDynamicObjectCollection("deductentry").get(0);
        // The invoice's first deduction row points back to the claim by type and id, and to the
        // check's deduction row through upstreamentryidde.
        assertEquals("pur_claim/" + claim.getPkValue() + "/" + deduction.getPkValue(), row.getString("srcbilltypede") + "/"
                + row.getString("srcbillidde") + "/" + row.getString("upstreamentryidde"));
        // Both ends of the link record the invoiced 10: the check's deduction row and the claim
        // header.
        assertDecimal("10", Store.get().find("pur_check", 3002).getDynamicObjectCollection("deductentry").get(0).get("relateinvamountde"));
        assertDecimal("10", Store.get().find("pur_claim", claim.getPkValue()).get("relateinvamount"));
    }

    @Test
    void deleteTakesTheRelatedAmountsBackAndUnchecksTheOrder() {
        // Deleting 3001 removes it from the store. It also zeroes the related quantity on order
        // 1001 row 1 and the related amount on in-stock 2001 row 1, and returns order-check 7001
        // to status A.
        assertTrue(op("delete", 3001L).isSuccess());
        assertNull(Store.get().find("pur_check", 3001));
        assertDecimal("0", src("pur_order", 1001, 1, "relatecheckqty"));
        assertDecimal("0", src("pur_instock", 2001, 1, "relatecheckamount"));
        assertEquals("A", Store.get().find("pur_ordercheck", 7001).getString("checkstatus"));
    }

    @Test
    void cancelbizCancelsTheRowsAndUnchecksTheMallStatementData() {
        assertTrue(op("cancelbiz", 3002L).isSuccess());
        // cancelbiz leaves the bill in the store but marks its row E. It releases in-stock 2002
        // row 0, returns statement 5002 to status A and clears its purcheckno to null.
        assertEquals("E", Store.get().find("pur_check", 3002).getDynamicObjectCollection("materialentry").get(0).getString("entrystatus"));
        assertDecimal("0", src("pur_instock", 2002, 0, "relatecheckqty"));
        DynamicObject statement = Store.get().find("mal_statement_data", 5002);
        assertEquals("A", statement.getString("checkstatus"));
        assertNull(statement.getString("purcheckno"));
    }

    @Test
    void submitOfAnEditedCheckGivesTheRemovedRowsSourceAndMallStatementDataBack() throws Exception {
        // runEdited gets the fixture, check 3002, its materialentry, row index 0 and the submit
        // key. The assertions show that row 0's source (in-stock 2002 row 0) and statement 5001
        // are released, while statement 5002 keeps status B.
        OrderFixture.runEdited("/pur_check_fixture.json", "pur_check", 3002, "materialentry", 0, "submit");
        assertEquals("B", Store.get().find("pur_check", 3002).getString("billstatus"));
        assertDecimal("0", src("pur_instock", 2002, 0, "relatecheckqty"));
        assertDecimal("0", src("pur_instock", 2002, 0, "relatecheckamount"));
        assertEquals("A", Store.get().find("mal_statement_data", 5001).getString("checkstatus"));
        // Here the released statement's purcheckno reads as an empty string, whereas after
        // cancelbiz above it reads as null.
        assertEquals("", Store.get().find("mal_statement_data", 5001).getString("purcheckno"));
        assertEquals("B", Store.get().find("mal_statement_data", 5002).getString("checkstatus"));
    }

    @Test
    void relatedTaxAmountAboveTheSourceOrDeductionAboveTheCheckIsRefused() {
        List<DynamicObject> drafts = Store.get().takeDrafts("pur_check");
        // The draft's row 1 is given a tax amount of 120 against source PO-1 row 1, whose tax
        // amount is 113, so the related amount would exceed the source.
        drafts.get(1).getDynamicObjectCollection("materialentry").get(1).set("taxamount", 120);
        DynamicObject[] batch = {Store.get().find("pur_check", 3001), drafts.get(1)};
        OperationResult result = OperationServiceHelper.executeOperate("save", "pur_check", batch, OperateOption.create());
        assertEquals("源单PO-1第1行：关联对账含税金额120超出源单含税金额113。" + System.lineSeparator() + "|", OrderFixture.errors(result));
        // Only the stored 3001 is saved. The draft is refused by itself, and order 1001 row 0
        // still shows a related check quantity of 0.
        assertEquals(List.of(3001L), result.getSuccessPkIds());
        assertDecimal("0", src("pur_order", 1001, 0, "relatecheckqty"));

        DynamicObject check = Store.get().find("pur_check", 3001);
        // A 200 deduction is added to a check whose tax total is 113.0 and stored. Submit then
        // refuses 3001 and lets 3002 through in the same batch.
        check.getDynamicObjectCollection("deductentry").addNew().set("deducttaxamount", 200);
        Store.get().put(check);
        OperationResult refused = op("submit", 3002L, 3001L);
        assertEquals(List.of(3002L), refused.getSuccessPkIds());
        // endsWith pins only the last message line, which ends with the platform line separator
        // before the "|".
        assertTrue(OrderFixture.errors(refused).endsWith("单据CK-1：扣款价税合计200超过对账价税合计113.0。" + System.lineSeparator() + "|"));
    }
}
