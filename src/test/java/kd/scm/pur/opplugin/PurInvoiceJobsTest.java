/*
 * Runs the pur_invoice operations against a store loaded from pur_invoice_fixture.json before each
 * test: save, submit, audit, unaudit and delete; row, deduction and whole-bill cancel; cloud
 * confirm; saveacttax, updateinvoice and upgrade; and the push from a claim. Helpers read stored
 * bills and rows (bill, row), render decimal fields as one slash-joined string (amounts), rewrite
 * and store a row field (setRow), and run an operation on one selected row of invoice 2011
 * (onRow). Assertions cover write-backs to orders, check bills, claims, the mall order and
 * statement data, the invoice cloud record and data-trace copies, as well as the exact refusal
 * text.
 */
package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.OrderFixture.calls;
import static kd.scm.pur.opplugin.OrderFixture.errors;
import static kd.scm.pur.opplugin.OrderFixture.set;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** the purchase invoice jobs, on two invoices (one from order rows of a mall order, one from a check bill) and a new one */
class PurInvoiceJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        Store.load(new File(getClass().getResource("/pur_invoice_fixture.json").toURI()));
    }

    static OperationResult op(String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, "pur_invoice", ids, OperateOption.create());
    }

    static OperationResult saveNew(String opKey) {
        // The pur_invoice drafts are saved under the given key. Callers read the first success id
        // to reach the new invoice.
        return OperationServiceHelper.executeOperate(opKey, "pur_invoice", Store.get().takeDrafts("pur_invoice").toArray(new DynamicObject[0]), OperateOption.create());
    }

    static DynamicObject bill(String entity, long id) {
        return Store.get().find(entity, id);
    }

    static DynamicObject row(String entity, long id, String entry, int index) {
        return bill(entity, id).getDynamicObjectCollection(entry).get(index);
    }

    /** the decimal fields of a stored row, as plain numbers joined by "/" */
    static String amounts(String entity, long id, String entry, int index, String... fields) {
        // index is a zero-based position in the named entry collection of the stored bill.
        DynamicObject row = row(entity, id, entry, index);
        StringBuilder text = new StringBuilder();
        for (String field : fields) {
            // stripTrailingZeros and toPlainString make 565.00 read as "565" and zero read as "0",
            // with "/" only between values. For example, relateinvqty 5 and relateinvamount 565
            // give "5/565".
            text.append(text.length() == 0 ? "" : "/").append(row.getBigDecimal(field).stripTrailingZeros().toPlainString());
        }
        return text.toString();
    }

    /** an entry-row operation on one row of invoice 2011, selected as the list hands it over */
    static OperationResult onRow(String opKey, String entry, long rowId) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        // The row is addressed by its entry primary key (such as 2012 or 2014), not by index. The
        // selection is serialized to JSON under SELECTED_ROWS, and only bill 2011 is passed as the
        // operated id.
        rows.add(OperationServiceHelper.selectedRow(2011L, entry, rowId));
        OperateOption option = OperateOption.create();
        option.setVariableValue(OperationServiceHelper.SELECTED_ROWS, SerializationUtils.toJsonString(rows));
        return OperationServiceHelper.executeOperate(opKey, "pur_invoice", new Object[] {2011L}, option);
    }

    static void setRow(long id, String entry, int index, String field, Object value) {
        DynamicObject bill = bill("pur_invoice", id);
        bill.getDynamicObjectCollection(entry).get(index).set(field, value);
        // The change is put back into the store so the operation run afterwards reads it.
        Store.get().put(bill);
    }

    @Test
    void saveOfANewInvoiceWritesTheRelatedAmountsAndMarksTheMallData() {
        OperationResult result = saveNew("save");
        assertTrue(result.isSuccess(), errors(result));
        // The new invoice relates 5 at 565, which is 5 × 113, to order 1001 row 0, and writes its
        // number INV-3 onto statement data 1202.
        assertEquals("5/565", amounts("pur_order", 1001, "materialentry", 0, "relateinvqty", "relateinvamount"));
        assertEquals("INV-3", bill("mal_statement_data", 1202).getString("purinvoiceno"));
    }

    @Test
    void saveOfAnEditedInvoiceTakesBackTheRemovedRowAndClearsItsMallData() throws Exception {
        DynamicObject edited = bill("pur_invoice", 2001);
        // Row 0 is removed from the stored invoice and saved directly, which clears statement
        // 1201's invoice number.
        edited.getDynamicObjectCollection("entryentity1").remove(0);
        assertTrue(OperationServiceHelper.executeOperate("save", "pur_invoice", new DynamicObject[] {edited}, OperateOption.create()).isSuccess());
        assertEquals(null, bill("mal_statement_data", 1201).getString("purinvoiceno"));

        OrderFixture.runEdited("/pur_invoice_fixture.json", "pur_invoice", 2001, "entryentity1", 0, "save");
        assertEquals(1, bill("pur_invoice", 2001).getDynamicObjectCollection("entryentity1").size());
        // After runEdited removes and saves the same row starting from the fixture file, one row
        // remains and order 1001 row 0 is related for 3 at 339, which is 3 × 113.
        assertEquals("3/339", amounts("pur_order", 1001, "materialentry", 0, "relateinvqty", "relateinvamount"));
        assertEquals(null, bill("mal_statement_data", 1201).getString("purinvoiceno"));
    }

    @Test
    void saveRefusesRowsOverTheSourceAmountGoodsRowsWithoutQuantityAndAnInvoiceWithoutRows() {
        DynamicObject draft = Store.get().takeDrafts("pur_invoice").get(0);
        // The draft's row 0 is given 1000 while invoice 2011 is saved in the same batch. The
        // message counts the total as 1226 = 1000 + the 226 already related, against the source's
        // 1130.
        draft.getDynamicObjectCollection("entryentity1").get(0).set("taxamount1", 1000);
        OperationResult refused = OperationServiceHelper.executeOperate("save", "pur_invoice", new DynamicObject[] {bill("pur_invoice", 2011), draft}, OperateOption.create());
        assertEquals("源单PO-1第1行：关联开票含税金额1226超出源单含税金额1130。|", errors(refused));

        draft.getDynamicObjectCollection("entryentity1").get(0).set("taxamount1", 339);
        draft.getDynamicObjectCollection("entryentity1").get(0).set("qty1", 0);
        refused = OperationServiceHelper.executeOperate("save", "pur_invoice", new DynamicObject[] {draft}, OperateOption.create());
        assertEquals("发票INV-3第1行：物料类行的数量不能为0。|", errors(refused));
        // The refused saves wrote nothing, so the order row keeps the fixture's 2 at 226.
        assertEquals("2/226", amounts("pur_order", 1001, "materialentry", 0, "relateinvqty", "relateinvamount"));

        draft.getDynamicObjectCollection("entryentity1").clear();
        refused = OperationServiceHelper.executeOperate("save", "pur_invoice", new DynamicObject[] {draft}, OperateOption.create());
        assertEquals("请至少保留一条“开票明细”分录行数据。|", errors(refused));
    }

    @Test
    void saveAndSubmitRefuseAWrongPhoneEmailOrDivision() {
        set("pur_invoice", 2001, "revphone", "12345");
        set("pur_invoice", 2001, "email", "zs@");
        set("pur_invoice", 2001, "admindivision", 42L);
        // The three checks report in this order, and save and submit return the same text. The
        // invoice stays in status A.
        String messages = "“联系方式”填写有误，请重新填写您的手机号码或固定电话。|“邮箱”格式不正确。|请填写完整“省/市/区”。|";
        assertEquals(messages, errors(op("save", 2001L)));
        assertEquals(messages, errors(op("submit", 2001L)));
        assertEquals("A", bill("pur_invoice", 2001).getString("billstatus"));
    }

    @Test
    void submitOfAMallInvoiceSendsItToTheMallOrShowsTheMallsRefusal() {
        setRow(2001, "entryentity1", 1, "ecorderno1", "JD-X");
        OperationResult refused = op("submit", 2001L);
        // The mall rejects the unknown order JD-X, so the submit fails and the invoice keeps
        // status A.
        assertEquals("调用电商提交发票接口失败。订单JD-X不存在。|", errors(refused));
        assertEquals("A", bill("pur_invoice", 2001).getString("billstatus"));

        setRow(2001, "entryentity1", 1, "ecorderno1", "JD-7001");
        Object plain = saveNew("save").getSuccessPkIds().get(0);
        // Mall invoice 2001 and a plain new invoice are submitted together and both reach status
        // B. Only 2001 gets mall state "2" and a markid ending in its mall order number.
        assertTrue(op("submit", 2001L, plain).isSuccess());
        DynamicObject invoice = bill("pur_invoice", 2001);
        assertEquals("B/B", invoice.getString("billstatus") + "/" + bill("pur_invoice", (Long) plain).getString("billstatus"));
        assertEquals("2", invoice.getString("ecinvoicestate"));
        assertTrue(invoice.getString("markid").endsWith("-JD-7001"));
        // Two mall submit calls are recorded over the whole test.
        assertEquals(2, calls("mal", "submitEcInvoiceByPurInvoiceInfo").size());
    }

    @Test
    void auditAddsTheInvoicedAmountsToOrderAndCheckRowsAndTellsTheMall() {
        assertTrue(op("audit", 2001L, 2011L).isSuccess());
        assertEquals("2/226", amounts("pur_order", 1001, "materialentry", 0, "invoiceqty", "invoiceamt"));
        // The invoiced amounts land on order 1001 row 0 from 2001, and on order 1011 row 0 and
        // check 1101 row 1 from 2011. The mall order row gets 226, and the cloud invoice 1601 is
        // bound to INV-1.
        assertEquals("2/200", amounts("pur_order", 1011, "materialentry", 0, "invoiceqty", "invoiceamt"));
        assertEquals("1/100", amounts("pur_check", 1101, "materialentry", 1, "suminvqty", "suminvamount"));
        assertEquals("226", row("mal_order", 700, "entryentity", 0).getBigDecimal("suminvamt").toPlainString());
        assertEquals("INV-1", bill("invcloud_invoice", 1601).getString("billno"));
    }

    @Test
    void auditIsRefusedWhenTheInvoiceCloudKeepsTheInvoiceForAnotherBill() {
        set("invcloud_invoice", 1601, "billno", "INV-9");
        OperationResult refused = op("audit", 2001L);
        assertEquals("发票F-1已被单据INV-9使用。|", errors(refused));
        assertEquals("A", bill("pur_invoice", 2001).getString("billstatus"));
        assertEquals("0", amounts("pur_order", 1001, "materialentry", 0, "invoiceqty"));
    }

    @Test
    void unauditTakesTheInvoicedAmountsBackAndResetsAMallInvoiceWithAWarning() {
        assertTrue(op("audit", 2001L, 2011L).isSuccess());
        set("pur_invoice", 2001, "ecinvoicestate", "4");
        set("pur_invoice", 2001, "billno", "INV-1(已打回)");
        // The warning comes because 2001's mall state is "4", and unaudit still succeeds for both
        // bills.
        OperationResult result = op("unaudit", 2001L, 2011L);
        assertEquals("电商已开票成功的开票单若未经电商协商同意，反审核后将无法重新开票，请谨慎操作。|", errors(result));
        assertTrue(result.isSuccess());
        assertEquals("0/0", amounts("pur_order", 1011, "materialentry", 0, "invoiceqty", "invoiceamt"));
        assertEquals("0/0", amounts("pur_check", 1101, "materialentry", 1, "suminvqty", "suminvamount"));
        assertEquals("0", row("mal_order", 700, "entryentity", 0).getBigDecimal("suminvamt").toPlainString());
        DynamicObject invoice = bill("pur_invoice", 2001);
        // Unaudit strips the trailing suffix from the number, resets the mall state to "1" and the
        // status to A, and empties the entryentity detail collection.
        assertEquals("INV-1/1/A/0", invoice.getString("billno") + "/" + invoice.getString("ecinvoicestate") + "/"
                + invoice.getString("billstatus") + "/" + invoice.getDynamicObjectCollection("entryentity").size());
    }

    @Test
    void deleteTakesTheAmountsBackClearsTheMallDataAndItsEventUnconfirmsTheCheck() {
        assertTrue(op("delete", 2011L, 2001L).isSuccess());
        // Deleting both invoices zeroes the related amounts on check 1101's goods and deduction
        // rows, on claim 1301 and on order 1001. It also clears statement 1201's invoice number
        // and marks cloud invoice 1601 deleted.
        assertEquals("0/0", amounts("pur_check", 1101, "materialentry", 0, "relateinvqty", "relateinvamount"));
        assertEquals("0", amounts("pur_check", 1101, "deductentry", 0, "relateinvamountde"));
        assertEquals("0", bill("pur_claim", 1301).getBigDecimal("relateinvamount").toPlainString());
        assertEquals("0/0", amounts("pur_order", 1001, "materialentry", 0, "relateinvqty", "relateinvamount"));
        assertEquals(null, bill("mal_statement_data", 1201).getString("purinvoiceno"));
        assertEquals("deleted", bill("invcloud_invoice", 1601).getString("status"));
        // After the delete, check 1101 is back to cfmstatus A; the next test shows that with
        // enable_auto_ecinvoice false it keeps B.
        assertEquals("A", bill("pur_check", 1101).getString("cfmstatus"));
    }

    @Test
    void theDeleteEventLeavesTheCheckWhenAutomaticMallInvoicingIsOff() {
        OrderFixture.param("enable_auto_ecinvoice", "false");
        assertTrue(op("delete", 2011L).isSuccess());
        assertEquals("B", bill("pur_check", 1101).getString("cfmstatus"));
    }

    @Test
    void rowCancelIsRefusedOverAnUnwrittenOffPayableElseGivesTheRowsAmountsBackAndSpreadsTheDeductionOverTheRest() {
        // Row 2012 of invoice 2011 is linked to a payable that is not written off, so the
        // single-row cancel is refused.
        assertEquals("已关联财务应付单（未冲销），不允许作废。|", errors(onRow("cancelbiz", "entryentity1", 2012)));
        setRow(2011, "entryentity1", 1, "entrypaybillno", "ER-1");
        setRow(2011, "entryentity1", 1, "entrypaytype", "2");
        // Once row 1 carries a payable bill number and type, cancelling 2001 and 2011 together is
        // refused as a whole, and row 1 stays uncancelled.
        assertEquals("已关联财务应付单（未冲销），不允许作废。|", errors(op("cancelbiz", 2001L, 2011L)));
        assertEquals("", row("pur_invoice", 2011, "entryentity1", 1).getString("entrystatus1"));

        set("ap_finapbill", 1401, "hadwrittenoff", true);
        assertTrue(op("audit", 2011L).isSuccess());
        // After payable 1401 is written off and 2011 audited, cancelling row 2012 marks only row 0
        // E. This shows that 2012 is the first row.
        assertTrue(onRow("cancelbiz", "entryentity1", 2012).isSuccess());
        assertEquals("E/", row("pur_invoice", 2011, "entryentity1", 0).getString("entrystatus1") + "/"
                + row("pur_invoice", 2011, "entryentity1", 1).getString("entrystatus1"));
        assertEquals("0/0/0/0", amounts("pur_check", 1101, "materialentry", 0, "relateinvqty", "relateinvamount", "suminvqty", "suminvamount"));
        assertEquals("0/0", amounts("pur_order", 1011, "materialentry", 0, "invoiceqty", "invoiceamt"));
        // Order 1011 row 0 and check 1101 row 0 are zeroed, while order row 1 keeps 1 at 100.
        assertEquals("1/100", amounts("pur_order", 1011, "materialentry", 1, "invoiceqty", "invoiceamt"));
        // The remaining row 1 now bears the deduction: 50 actual tax amount = 45 amount + 5 tax.
        assertEquals("50/5/45/5", amounts("pur_invoice", 2011, "entryentity1", 1, "actchecktaxamount", "actchecktax", "actcheckamount", "afterdeducttax"));
    }

    @Test
    void deductionRowCancelReleasesTheClaimAndTheChecksDeductionAndTheGoodsRowsTakeTheirWholeAmount() {
        // Cancelling deduction row 2014 is refused while goods row 0 still names a payable bill.
        // Clearing that number lets it through.
        assertEquals("已关联财务应付单的入库/收货明细未作废，不允许作废索赔明细。|", errors(onRow("cancelbizdeduct", "deductentry", 2014)));
        setRow(2011, "entryentity1", 0, "entrypaybillno", "");
        assertTrue(onRow("cancelbizdeduct", "deductentry", 2014).isSuccess());
        assertEquals("E", row("pur_invoice", 2011, "deductentry", 0).getString("entrystatusde"));
        assertEquals("0", bill("pur_claim", 1301).getBigDecimal("relateinvamount").toPlainString());
        assertEquals("0", amounts("pur_check", 1101, "deductentry", 0, "relateinvamountde"));
        // With the deduction gone, goods row 0 takes its whole 200 with 20 tax, and check 1101 row
        // 0 is related for 2 at 200.
        assertEquals("200/20", amounts("pur_invoice", 2011, "entryentity1", 0, "actchecktaxamount", "actchecktax"));
        assertEquals("2/200", amounts("pur_check", 1101, "materialentry", 0, "relateinvqty", "relateinvamount"));
    }

    @Test
    void wholeBillCancelIsRefusedOverAnUnwrittenOffPayableElseCancelsTheRows() {
        setRow(2011, "entryentity1", 1, "entrypaybillno", "ER-1");
        setRow(2011, "entryentity1", 1, "entrypaytype", "2");
        // The whole-bill cancel is refused for both invoices, and 2011's row 0 also stays
        // uncancelled.
        assertEquals("已关联财务应付单（未冲销），不允许作废。|", errors(op("billcancelbiz", 2001L, 2011L)));
        assertEquals("", row("pur_invoice", 2011, "entryentity1", 0).getString("entrystatus1"));

        set("ap_finapbill", 1401, "hadwrittenoff", true);
        assertTrue(op("audit", 2011L).isSuccess());
        assertTrue(op("billcancelbiz", 2011L).isSuccess());
        assertEquals("E/E", row("pur_invoice", 2011, "entryentity1", 1).getString("entrystatus1") + "/"
                + row("pur_invoice", 2011, "deductentry", 0).getString("entrystatusde"));
        assertEquals("0/0/0/0", amounts("pur_check", 1101, "materialentry", 0, "relateinvqty", "relateinvamount", "suminvqty", "suminvamount"));
        assertEquals("0/0", amounts("pur_order", 1011, "materialentry", 0, "invoiceqty", "invoiceamt"));
        assertEquals("0", bill("pur_claim", 1301).getBigDecimal("relateinvamount").toPlainString());
        // After the cancel, the data-trace record for INV-2 holds the rows with status E.
        assertTrue(OrderFixture.one("scm_storedatatrace", "billno", "INV-2").getString("data").contains("\"entrystatus1\":\"E\""));
    }

    @Test
    void cloudConfirmSignsAPassingInvoiceAndFillsItsFieldsOrCancelsWithTheCheckMessage() {
        setRow(2001, "entryentity", 0, "invno", "F-2");
        setRow(2001, "entryentity", 0, "invcode", "011002");
        // The check of invoice F-2 / 011002 fails and the whole message is compared with line
        // separators removed. The cfmstatus stays A.
        assertEquals("单据编号为INV-1的发票明细查验不通过。发票代码：F-2,失败原因：发票已作废。|", errors(op("confirm", 2001L)).replace(System.lineSeparator(), ""));
        assertEquals("A", bill("pur_invoice", 2001).getString("cfmstatus"));

        setRow(2001, "entryentity", 0, "invno", "F-1");
        setRow(2001, "entryentity", 0, "invcode", "011001");
        assertTrue(op("confirm", 2001L).isSuccess());
        DynamicObject detail = row("pur_invoice", 2001, "entryentity", 0);
        // A passing check fills the detail with check status 1, serial number, cloud id, the
        // amount 339 and both company names. It also moves the invoice to cfmstatus B and marks
        // cloud invoice 1601 signed.
        assertEquals("1/SN-1/CC1/339/采购公司/供应商一", detail.getString("invcheckstatus") + "/" + detail.getString("invserialnum") + "/"
                + detail.getString("invid") + "/" + detail.getBigDecimal("invamount").stripTrailingZeros().toPlainString() + "/"
                + detail.getString("reccompany") + "/" + detail.getString("invcompany"));
        assertEquals("B", bill("pur_invoice", 2001).getString("cfmstatus"));
        assertEquals("signed", bill("invcloud_invoice", 1601).getString("status"));
    }

    @Test
    void saveActualTaxKeepsADataTraceCopy() {
        setRow(2011, "entryentity1", 0, "actchecktax", 18);
        assertTrue(op("saveacttax", 2011L).isSuccess());
        // The trace copy is matched as JSON text, so 18 appears unquoted.
        assertTrue(OrderFixture.one("scm_storedatatrace", "billno", "INV-2").getString("data").contains("\"actchecktax\":18"));
        assertEquals("18", amounts("pur_invoice", 2011, "entryentity1", 0, "actchecktax"));
    }

    @Test
    void fetchingTheMallsResultAuditsInvoicedBillsAndUnsubmitsFailedOnes() {
        assertTrue(op("submit", 2001L).isSuccess());
        // The mall record is found by sourcedataid "2001", which holds the invoice id as text, and
        // its state is then rewritten directly.
        DynamicObject mall = OrderFixture.one("mal_ecinvoice", "sourcedataid", "2001");
        long mallId = (Long) mall.getPkValue();
        set("mal_ecinvoice", mallId, "invoicestate", "8");
        assertTrue(op("updateinvoice", 2001L).isSuccess());
        // Mall state 8 sends the invoice back to status A with ecinvoicestate 8.
        assertEquals("A/8", bill("pur_invoice", 2001).getString("billstatus") + "/" + bill("pur_invoice", 2001).getString("ecinvoicestate"));

        assertTrue(op("submit", 2001L).isSuccess());
        set("mal_ecinvoice", mallId, "invoicestate", "4");
        set("mal_ecinvoice", mallId, "invoiceid", "E-9001");
        set("mal_ecinvoice", mallId, "invoicedate", "2026-12-16 10:00:00");
        set("mal_ecinvoice", mallId, "invoiceamount", 339);
        // Mall state 4 with an invoice id, date and 339 amount audits 2001 (C/B/4) and fills
        // entryentity row 1. Invoice 2011 in the same call does not block it.
        assertTrue(op("updateinvoice", 2011L, 2001L).isSuccess());
        DynamicObject invoice = bill("pur_invoice", 2001);
        assertEquals("C/B/4", invoice.getString("billstatus") + "/" + invoice.getString("cfmstatus") + "/" + invoice.getString("ecinvoicestate"));
        DynamicObject detail = invoice.getDynamicObjectCollection("entryentity").get(1);
        assertEquals("E-9001/339/采购公司/伙伴一", detail.getString("invno") + "/" + detail.getBigDecimal("invamount").toPlainString() + "/"
                + detail.getString("reccompany") + "/" + detail.getString("invcompany"));
        // The audit triggered by the fetch writes 2 at 226 to order 1001 row 0.
        assertEquals("2/226", amounts("pur_order", 1001, "materialentry", 0, "invoiceqty", "invoiceamt"));
    }

    @Test
    void fetchingTheMallsResultRefusesInvoicesOfTwoPlatforms() {
        set("pur_invoice", 2011, "platform", "3");
        // Invoice 2011 is moved to platform 3, so fetching it together with 2001 is refused.
        assertEquals("请选择同一个电商平台的数据。|", errors(op("updateinvoice", 2001L, 2011L)));
    }

    @Test
    void theUpgradeOperationSetsThePlatformAndMallOrderOfAdmittedSuppliersAndTypeThreeOfTheRest() {
        set("pur_invoice", 2001, "srcinvtype", "");
        set("pur_invoice", 2001, "origin", "1");
        set("pur_invoice", 2011, "srcinvtype", "");
        set("pur_invoice", 2011, "supplier", 210L);
        setRow(2011, "entryentity1", 0, "entryjdorder", 50L);
        setRow(2011, "entryentity1", 1, "entryjdorder", 51L);
        // The plain new invoice is saved and then has its srcinvtype blanked, like the two fixture
        // invoices.
        long plain = (Long) saveNew("save").getSuccessPkIds().get(0);
        set("pur_invoice", plain, "srcinvtype", "");
        assertTrue(op("upgrade", 2001L, 2011L, plain).isSuccess());
        DynamicObject admitted = bill("pur_invoice", 2011);
        DynamicObject entry = admitted.getDynamicObjectCollection("entryentity1").get(0);
        // The expected text starts with "/" because 2011 keeps an empty srcinvtype. It gains
        // platform 1, and its row 0 gets 88001, mall order JD-7001 and id 700.
        assertEquals("/1/88001/JD-7001/700", admitted.getString("srcinvtype") + "/" + admitted.getString("platform") + "/"
                + entry.getString("ecorderno1") + "/" + entry.getString("malorderno1") + "/" + entry.getLong("malorderid1"));
        // Invoice 2001 and the plain invoice both get srcinvtype 3.
        assertEquals("3/3", bill("pur_invoice", 2001).getString("srcinvtype") + "/" + bill("pur_invoice", plain).getString("srcinvtype"));
    }

    @Test
    void pushOfAClaimMakesAClaimRowOfASavedInvoiceAndWritesTheClaimsRelatedAmount() {
        // Claim 1311 is pushed with auto-save and the draw=1 parameter. The saved invoice's first
        // entryentity1 row points to the claim and carries its 30, which is also written to the
        // claim's related invoice amount.
        ConvertOperationResult result = PushFixture.push("pur_claim", "pur_invoice", true, List.of(1311L), "draw=1");
        assertTrue(result.getSaveResult().isSuccess(), errors(result.getSaveResult()));
        DynamicObject invoice = bill("pur_invoice", (Long) result.getSaveResult().getSuccessPkIds().get(0));
        DynamicObject claimRow = invoice.getDynamicObjectCollection("entryentity1").get(0);
        assertEquals("pur_claim/1311/30", claimRow.getString("srcbilltype1") + "/" + claimRow.getString("srcbillid1") + "/"
                + claimRow.getBigDecimal("taxamount1").toPlainString());
        assertEquals("30", bill("pur_claim", 1311).getBigDecimal("relateinvamount").toPlainString());
    }
}
