/*
 * Runs blueprint operations through OperationServiceHelper on a store that is reset before each
 * test, with userId 10 in its context. The tests then check the sort numbers, bill status and
 * audit fields left on stored records. Blueprints are built from maps holding a group, sort and
 * lastsort, and run asserts success before returning the saved ids.
 */
package kd.scm.pur.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PurBluePrintOpTest {
    private static final String ENTITY = "pur_blueprint";

    @BeforeEach
    void setUp() {
        Store.reset().context().put("userId", 10);
    }

    private static DynamicObject blueprint(String group, int sort, int lastSort) {
        return Store.fromJson(EntityMetadataCache.getDataEntityType(ENTITY), Map.of("group", group, "sort", sort, "lastsort", lastSort));
    }

    private static DynamicObject stored(Object id) {
        return Store.get().find(ENTITY, id);
    }

    private static Object[] run(String opKey, DynamicObject... bills) {
        // A null option is passed, and the result message becomes the assertion message when the
        // operation fails.
        OperationResult result = OperationServiceHelper.executeOperate(opKey, ENTITY, bills, null);
        assertTrue(result.isSuccess(), result.getMessage());
        return result.getSuccessPkIds().toArray();
    }

    @Test
    void saveNumbersNewBlueprintsWithinTheirGroups() {
        // Numbering is per group, so the two A blueprints get 1 and 2 in id order while the single
        // B blueprint gets 1.
        Object[] ids = run("save", blueprint("A", 0, 0), blueprint("B", 0, 0), blueprint("A", 0, 0));
        assertEquals(1, stored(ids[0]).getInt("sort"));
        assertEquals(1, stored(ids[1]).getInt("sort"));
        assertEquals(2, stored(ids[2]).getInt("sort"));
        assertEquals("A", stored(ids[0]).getString("billstatus"));
    }

    @Test
    void submitKeepsAHandSetNumberAndRenumbersTheGroupAroundIt() {
        Object[] ids = run("save", blueprint("A", 0, 0), blueprint("A", 0, 0), blueprint("A", 0, 0));
        DynamicObject third = stored(ids[2]);
        // With sort set to 1 while lastsort stays 3, the key is 0.5, ahead of the first
        // blueprint's 1, so the other two shift to 2 and 3.
        third.set("sort", 1);
        run("submit", third);
        assertEquals(2, stored(ids[0]).getInt("sort"));
        assertEquals(3, stored(ids[1]).getInt("sort"));
        assertEquals(1, stored(ids[2]).getInt("sort"));
        assertEquals("B", stored(ids[2]).getString("billstatus"));
    }

    @Test
    void auditSetsAuditorAndDateAndMovesAHandSetNumberDown() {
        Object[] ids = run("save", blueprint("A", 0, 0), blueprint("A", 0, 0), blueprint("A", 0, 0));
        DynamicObject first = stored(ids[0]);
        // With sort set to 2 while lastsort is 1, the key is 2.5, after the second blueprint's 2,
        // so the two swap places.
        first.set("sort", 2);
        run("audit", first);
        DynamicObject audited = stored(ids[0]);
        assertEquals("C", audited.getString("billstatus"));
        // The auditor must be 10, the userId put into the context in setUp.
        assertEquals(10L, audited.getLong("auditor"));
        assertNotNull(audited.getDate("auditdate"));
        assertEquals(1, stored(ids[1]).getInt("sort"));
        assertEquals(2, audited.getInt("sort"));
        assertEquals(3, stored(ids[2]).getInt("sort"));
    }

    @Test
    void aNewBlueprintWithATypedNumberGoesBeforeItsHolderAndGapsClose() {
        Object[] ids = run("save", blueprint("A", 0, 0), blueprint("A", 0, 0));
        // After the removal the remaining blueprint keeps key 2. The new blueprint typed as 1 with
        // lastsort 0 gets key 0.5, so the group renumbers to 1 for the new one and 2 for the
        // survivor.
        Store.get().remove(ENTITY, ids[0]);
        Object[] added = run("save", blueprint("A", 1, 0));
        assertEquals(1, stored(added[0]).getInt("sort"));
        assertEquals(2, stored(ids[1]).getInt("sort"));
    }
}
