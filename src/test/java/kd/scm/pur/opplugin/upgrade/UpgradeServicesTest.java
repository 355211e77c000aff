/*
 * Checks what each purchase upgrade service leaves in the database. seed() gives a test a fresh
 * store and a uniquely named H2 memory database with its seed SQL. run() calls the service's
 * before-SQL and after-SQL steps in that order, and rows() reads the result back for comparison
 * with an expected list. The permission test instead fills perm_roleperm rows in the stub store
 * and reads them back from there.
 */
package kd.scm.pur.opplugin.upgrade;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.stub.Store;
import kd.scm.pur.opplugin.PurCheckInvStatusUpgradePlugin;
import kd.scm.pur.opplugin.PurOrderQtyUpgradePlugin;

/** each upgrade service run as the runner runs it, on a new in-memory H2 database seeded with a few rows */
class UpgradeServicesTest {
    /**
     * A random UUID in the URL gives each call its own H2 memory database, so the second seed in
     * the write-back test starts without the first run's changes.
     */
    private static void seed(String... seeds) {
        Store.reset().settings().put("dbUrl", "jdbc:h2:mem:" + UUID.randomUUID());
        Store.get().settings().put("dbSeed", List.of(seeds));
    }

    /** before, then after the SQL, as the runner does; the result of the step the service works in */
    private static UpgradeResult run(IUpgradeService service) {
        // Both steps always run; the before result is returned only when its getEl() is set, and
        // otherwise the after result is returned.
        UpgradeResult before = service.beforeExecuteSqlWithResult("", "", "pur", "");
        UpgradeResult after = service.afterExecuteSqlWithResult("", "", "pur", "");
        return before.getEl() != null ? before : after;
    }

    /** the rows of a query, each as its columns a and b joined by "|" */
    private static List<String> rows(String sql) {
        List<String> rows = new ArrayList<>();
        try (DataSet ds = DB.queryDataSet("test", DBRoute.of("pur"), sql)) {
            // getString gives null for a null column, and concatenation turns it into the text
            // "null", which expected values such as "14|null" rely on.
            ds.forEach(row -> rows.add(row.getString("a") + "|" + row.getString("b")));
        }
        return rows;
    }

    @Test
    void checkInvoicingStatusIsBOnlyWhenFullyInvoiced() {
        // Check 1 has rows 11 (10 of 10) and 12 (6 of 5) invoiced in full, so it is expected to
        // become B. Check 2's row 21 has 8 of 10 and stays A. Check 3 starts at B with no rows and
        // is expected to end as A.
        seed("insert into T_PUR_CHECK (fid, finvstatus) values (1, 'A'), (2, 'A'), (3, 'B')",
                "insert into T_PUR_CHECKENTRY2 (fid, fentryid, finqty) values (1, 11, 10), (1, 12, 5), (2, 21, 10)",
                "insert into T_PUR_CHECKENTRY2_A (fentryid, FSumInvQty) values (11, 10), (12, 6), (21, 8)");
        assertEquals(true, run(new PurCheckInvStatusUpgradePlugin()).isSuccess());
        assertEquals(List.of("1|B", "2|A", "3|A"), rows("select fid a, finvstatus b from T_PUR_CHECK order by fid"));
    }

    @Test
    void orderBaseSumsAreCopiedWhereTheUnitIsTheBasicUnitAndConvertedElsewhere() {
        // Row 11's unit 7 is its basic unit, so its sums are copied as they are. Row 12's unit 8
        // converts to 7 at 12/1, so 5 becomes 60 and 1 becomes 12. The expected error info is the
        // service's progress line with the total count 2.
        seed("insert into t_pur_orderentry (fid, fentryid, fmaterialid, funitid) values (1, 11, 500, 7), (1, 12, 500, 8)",
                "insert into t_pur_orderentry_a (fid, fentryid, fbasicunitid, fsumoutstockqty, fsumreceiptqty, fsuminstockqty, fsumrecretqty, fsuminstockretqty)"
                        + " values (1, 11, 7, 5, 4, 3, 2, 1), (1, 12, 7, 5, 4, 3, 2, 1)");
        Store.get().put(Store.fromJson(EntityMetadataCache.getDataEntityType("bd_measureunits"), Map.of("id", 7, "precisionaccount", "1")));
        Store.get().put(Store.fromJson(EntityMetadataCache.getDataEntityType("bd_measureunitconv"),
                Map.of("id", 20, "material", 500, "srcunit", 8, "desunit", 7, "numerator", 12, "denominator", 1)));
        assertEquals("获取总数据量。2\n", run(new PurOrderQtyUpgradePlugin()).getErrorInfo());
        assertEquals(List.of("11|5,5,4,3,2,1", "12|60,60,48,36,24,12"), rows("select fentryid a, case when fsumoutstockbaseqty is null then null else concat_ws(',',"
                + " cast(fsumoutstockbaseqty as int), cast(frelateoutstockbaseqty as int), cast(fsumreceiptbaseqty as int), cast(fsuminstockbaseqty as int),"
                + " cast(fsumrecretbaseqty as int), cast(fsuminstockretbaseqty as int)) end b from t_pur_orderentry_a order by fentryid"));
    }

    @Test
    void invoiceRowsPaidByRowGetPayTypeOneWhenBlank() {
        // Rows 11 (null) and 12 (a single space) are paid by row and get 1. Row 13 keeps its 2.
        // Row 14 is not paid by row and stays null.
        seed("insert into T_PUR_INVOICENTRY2_A (fentryid, fisentrypay, fentrypaytype) values (11, '1', null), (12, '1', ' '), (13, '1', '2'), (14, '0', null)");
        run(new PurInvioceEntryPayTypeUpgradePluginImpl());
        assertEquals(List.of("11|1", "12|1", "13|2", "14|null"), rows("select fentryid a, fentrypaytype b from T_PUR_INVOICENTRY2_A order by fentryid"));
    }

    @Test
    void checkRowsWithoutActualTaxGetIt() {
        // A tax of 0 or null is filled as tax-included amount minus amount: 113 − 100 = 13 and
        // 56.5 − 50 = 6.5. Row 13's 9 is kept.
        seed("insert into T_PUR_CHECKENTRY2 (fentryid, factcheckamount, factchecktax, factchecktaxamount) values (11, 100, 0, 113), (12, 50, null, 56.5), (13, 100, 9, 113)");
        run(new PurCheckActchecktaxUpgradePluginImpl());
        assertEquals(List.of("11|13.0000000000", "12|6.5000000000", "13|9.0000000000"), rows("select fentryid a, factchecktax b from T_PUR_CHECKENTRY2 order by fentryid"));
    }

    @Test
    void checkRowsWithoutRelatedInvoiceQtyGetTheInvoicedSums() {
        // Rows whose related values are 0 or null take the invoiced sums (10/113 and 2/22.6); row
        // 13 keeps 4/90.
        seed("insert into T_PUR_CHECKENTRY2_A (fentryid, FSumInvQty, FSumInvAmount, frelateinvqty, frelateinvamount) values (11, 10, 113, 0, 0), (12, 2, 22.6, null, null), (13, 10, 226, 4, 90)");
        run(new PurCheckRelateInvoiceQtyUpgradePluginImpl());
        assertEquals(List.of("11|10/113.0", "12|2/22.6", "13|4/90.0"),
                rows("select fentryid a, concat(cast(frelateinvqty as int), '/', cast(frelateinvamount as decimal(10,1))) b from T_PUR_CHECKENTRY2_A order by fentryid"));
    }

    @Test
    void oldMessageParamIsSavedOnceOnATenantWithOrders() {
        // The service runs twice here, yet only the root org 100000 gains issendoldmsg, and only
        // once; org 200000's data stays {}.
        seed("insert into t_pur_order (fid) values (1)",
                "insert into T_BAS_SYSPARAMETER (fid, forgid, fparamid, fviewtypeid, fdata) values (1, 100000, '03MIT72ROKNP', '15', '{\"a\":1}'), (2, 200000, '03MIT72ROKNP', '15', '{}')");
        Store.get().context().put("rootOrgId", 100000);
        run(new MessageParamUpgradeImpl());
        run(new MessageParamUpgradeImpl());
        assertEquals(List.of("1|{\"a\":1,\"issendoldmsg\":true}", "2|{}"), rows("select fid a, fdata b from T_BAS_SYSPARAMETER order by fid"));
    }

    @Test
    void multiLanguageRowsAreInsertedOnce() {
        seed("insert into T_PUR_SUPPLIERCOLLINFO (fid, fname) values (1, 'A'), (2, 'B')",
                "insert into T_PUR_SUPPLIERCOLLINFO_L (FPKID, fid, FLOCALEID, fname) values (900, 1, 'zh_CN', 'A')",
                "insert into T_PUR_CHECK_MAPPING (fid, fname) values (3, 'C')", "insert into T_PUR_CHECK_GROUP_CONFIG (fid, fname) values (4, 'D')");
        // Rows 2, 3 and 4 get zh_CN name rows, and row 1 keeps its existing one. The second run
        // adds no duplicates, so exactly four rows come back.
        run(new PurDbUpGradeInsertDataService());
        run(new PurDbUpGradeInsertDataService());
        assertEquals(List.of("1|A", "2|B", "3|C", "4|D"), rows("select fid a, fname b from T_PUR_SUPPLIERCOLLINFO_L where flocaleid = 'zh_CN'"
                + " union all select fid, fname from T_PUR_CHECK_MAPPING_L union all select fid, fname from T_PUR_CHECK_GROUP_CONFIG_L order by a"));
    }

    @Test
    void autoReceiveIsSyncedAndLockedAtTheRootOrgWhenTrue() {
        // Only the root org's row is changed: its config gains an entry in selectedParams and
        // isautoreceive in syncParams, and flockfields takes the data's JSON. Org 200000 keeps
        // null in both columns.
        seed("insert into T_BAS_SYSPARAMETER (fid, forgid, fparamid, fviewtypeid, fdata, fparamconfig) values"
                + " (1, 100000, '03MIT72ROKNP', '15', '{\"isautoreceive\":true}', '{\"order\":2,\"selectedParams\":[\"x\"],\"syncParams\":{\"y\":false}}'),"
                + " (2, 200000, '03MIT72ROKNP', '15', '{\"isautoreceive\":true}', null)");
        Store.get().context().put("rootOrgId", 100000);
        run(new PurIsautoreceiveParamUpgradeImpl());
        assertEquals(List.of("{\"order\":2,\"selectedParams\":[\"x\",\"l6u1pRaj84\"],\"syncParams\":{\"y\":false,\"isautoreceive\":true}}|{\"isautoreceive\":true}", "null|null"),
                rows("select fparamconfig a, flockfields b from T_BAS_SYSPARAMETER order by fid"));
    }

    @Test
    void writeBackParamBecomesYOnlyWithoutOrders() {
        // The long-id row turns Y only while t_pur_order is empty; row 1 stays N in both runs, so
        // only that id is touched.
        String config = "insert into t_pur_updateparamconfig (FID, FPARAMVALUE) values (2178990697569332224, 'N'), (1, 'N')";
        seed(config);
        run(new PurRecOrInvWritebackUpdateUpgradeImpl());
        assertEquals(List.of("1|N", "2178990697569332224|Y"), rows("select FID a, FPARAMVALUE b from t_pur_updateparamconfig order by FID"));
        seed(config, "insert into t_pur_order (fid) values (1)");
        run(new PurRecOrInvWritebackUpdateUpgradeImpl());
        assertEquals(List.of("1|N", "2178990697569332224|N"), rows("select FID a, FPARAMVALUE b from t_pur_updateparamconfig order by FID"));
    }

    @Test
    void rolesWithInvoicePermissionGetTheMallItem() {
        // Role 10 holds view on pur_invoice and gains the item. Role 20 already has it and gains
        // no second row. Role 30 has only pur_order rights and gets nothing.
        Store.reset();
        Object[][] perms = {{10L, "pur_invoice", "view"}, {20L, "pur_invoice", "view"}, {20L, "pur_invoice", "UUPIH+47DAK"}, {30L, "pur_order", "view"}};
        for (Object[] perm : perms) {
            DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("perm_roleperm"));
            row.set("role", perm[0]);
            row.set("app", "eae607fb000143ac");
            row.set("entity", perm[1]);
            row.set("permitem", perm[2]);
            Store.get().put(row);
        }
        assertEquals(true, run(new PurUpdatePermUpgradeService()).isSuccess());
        List<String> holders = new ArrayList<>();
        Store.get().flatRows("perm_roleperm", List.of("role", "permitem"), null).stream().filter(row -> "UUPIH+47DAK".equals(row.get("permitem")))
                .forEach(row -> holders.add(row.get("role").toString()));
        assertEquals(List.of("20", "10"), holders);
    }
}
