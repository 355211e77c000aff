package kd.scm.pur.opplugin;

import static kd.scm.pur.opplugin.ReceiptFixture.assertDecimal;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

/** pur_instock integration save, audit, unaudit, delete */
class PurInstockJobsTest {

    @BeforeEach
    void setUp() throws Exception {
        ReceiptFixture.load();
    }

    @Test
    void integrationSaveOfEasBillCallsSaveUtilityAndSetsModifierToCreator() {
        DynamicObject[] drafts = Store.get().takeDrafts("pur_instock").toArray(new DynamicObject[0]);
        OperationResult result = OperationServiceHelper.executeOperate("iscsave", "pur_instock", drafts, OperateOption.create());
        assertTrue(result.isSuccess(), OrderFixture.errors(result));
        assertEquals(11L, drafts[0].getLong("modifier"));
        DynamicObject saved = Store.get().find("pur_instock", drafts[0].getPkValue());
        assertEquals("2003", saved.getDynamicObjectCollection("materialentry").get(0).getString("poentryid"));
        assertEquals("E", saved.getString("cfmstatus"));
        assertDecimal("45.2", saved.get("sumtaxamount"));
        assertEquals(1, OrderFixture.calls("isc", "PurInstockSaveUtil.beforeAddEntity").size());
        assertEquals(1, OrderFixture.calls("isc", "PurInstockSaveUtil.afterAddEntity").size());
    }
}
