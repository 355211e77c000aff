/*
 * Exercises the auto-check rule's lifecycle on a store reloaded from pur_check_fixture.json before
 * each test. Save, enable, disable and delete are checked through the enable flag of the linked
 * sch_schedule record. Execute is checked through the check bills it creates and the log it
 * writes, and retry through the log's success flag. Small helpers read a schedule's flag, run an
 * operation by entity and key, and load check bills by bill-number prefix.
 */
package kd.scm.pur.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** the auto-check rule (pur_autocheck) and its log (pur_autochecklog), on pur_check_fixture.json */
class PurAutocheckJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        Store.load(new File(PurAutocheckJobsTest.class.getResource("/pur_check_fixture.json").toURI()));
    }

    static OperationResult op(String entity, String opKey, Object... ids) {
        return OperationServiceHelper.executeOperate(opKey, entity, ids, OperateOption.create());
    }

    static String schedule(long id) {
        DynamicObject schedule = Store.get().find("sch_schedule", id);
        // Returns null for a missing schedule, so a deleted schedule can be asserted with
        // assertNull.
        return schedule == null ? null : schedule.getString("enable");
    }

    static DynamicObject[] checksOf(String prefix) {
        // The trailing percent sign makes like match every bill number that starts with the
        // prefix.
        return BusinessDataServiceHelper.load("pur_check", "", new QFilter("billno", "like", prefix + "%").toArray());
    }

    @Test
    void saveEnablesTheRulesSchedule() {
        DynamicObject[] drafts = Store.get().takeDrafts("pur_autocheck").toArray(new DynamicObject[0]);
        assertTrue(OperationServiceHelper.executeOperate("save", "pur_autocheck", drafts, OperateOption.create()).isSuccess());
        // Saving the fixture's rule drafts enables schedule 6002, while 6001, which follows rule
        // 4001 in the next test, stays disabled.
        assertEquals("1", schedule(6002));
        assertEquals("0", schedule(6001));
    }

    @Test
    void enableAndDisableDriveTheSchedule() {
        assertTrue(op("pur_autocheck", "enable", 4001L).isSuccess());
        assertEquals("1", schedule(6001));
        assertTrue(op("pur_autocheck", "disable", 4001L).isSuccess());
        assertEquals("0", schedule(6001));
        // Disable clears the rule's own enable flag as well as its schedule's.
        assertEquals("0", Store.get().find("pur_autocheck", 4001).getString("enable"));
    }

    @Test
    void deleteDeletesTheSchedule() {
        assertTrue(op("pur_autocheck", "delete", 4001L).isSuccess());
        assertNull(Store.get().find("pur_autocheck", 4001));
        assertNull(schedule(6001));
    }

    @Test
    void executeBuildsACheckBillForTheUncheckedRowsAndLogsIt() {
        assertTrue(op("pur_autocheck", "execute", 4001L).isSuccess());
        DynamicObject[] checks = checksOf("AC-1-S01-");
        // Exactly one bill under the AC-1-S01- prefix is expected, and it holds only source row
        // 2101.
        assertEquals(1, checks.length);
        DynamicObject row = checks[0].getDynamicObjectCollection("materialentry").get(0);
        assertEquals("2101", row.getString("srcentryid"));
        // toPlainString keeps the scale, so the unmatched amount must carry two decimals.
        assertEquals("45.20", row.getBigDecimal("unmatchamt").toPlainString());
        assertEquals(1, checks[0].getDynamicObjectCollection("materialentry").size());
        DynamicObject log = BusinessDataServiceHelper.loadSingle("pur_autochecklog", "", new QFilter("opdesc", "=", "生成对账单1张").toArray());
        assertEquals("1", log.getString("successflag"));
        // A second execute must not build another bill because the row is already checked, so the
        // count under the wider prefix AC-1- stays 1.
        assertTrue(op("pur_autocheck", "execute", 4001L).isSuccess());
        assertEquals(1, checksOf("AC-1-").length);
    }

    @Test
    void retryRunsAFailedLogAgainAndRefusesASuccessfulOne() {
        assertTrue(op("pur_autochecklog", "retry", 4501L).isSuccess());
        assertEquals("1", Store.get().find("pur_autochecklog", 4501).getString("successflag"));
        // Retrying failed log 4501 turns it successful and yields exactly one bill under its
        // prefix.
        assertEquals(1, checksOf("AC-1-S01-20261215").length);
        OperationResult refused = op("pur_autochecklog", "retry", 4502L);
        assertFalse(refused.isSuccess());
        // The expected text carries the trailing bar that OrderFixture.errors appends after each
        // message, so exactly one error is required.
        assertEquals("只有失败才需要重试。|", OrderFixture.errors(refused));
    }
}
