/*
 * Saves pur_summaryconfig bills through the save operation and checks the default flag across the
 * stored configs. setUp resets Store and stores plans 1 and 2, plus two defaults under plan 1: 11
 * with ecommerce false and 12 with ecommerce true.
 */
package kd.scm.pur.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.stub.Store;

class PurSummaryConfigSaveOpTest {
    private static final String ENTITY = "pur_summaryconfig";

    @BeforeEach
    void setUp() {
        Store.reset();
        put("pur_summaryplan", Map.of("id", 1L));
        put("pur_summaryplan", Map.of("id", 2L));
        put(ENTITY, Map.of("id", 11L, "summaryplan", 1L, "ecommerce", false, "default", true));
        put(ENTITY, Map.of("id", 12L, "summaryplan", 1L, "ecommerce", true, "default", true));
    }

    private static DynamicObject bill(String entity, Map<String, Object> values) {
        // Builds an unsaved bill from a field map using the entity's metadata.
        return Store.fromJson(EntityMetadataCache.getDataEntityType(entity), values);
    }

    private static void put(String entity, Map<String, Object> values) {
        Store.get().put(bill(entity, values));
    }

    private static boolean isDefault(Object id) {
        return Store.get().find(ENTITY, id).getBoolean("default");
    }

    private static Object save(Map<String, Object> values) {
        // Runs save with null options and returns the first saved id; get(0) throws when nothing
        // was saved.
        return OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] {bill(ENTITY, values)}, null).getSuccessPkIds().get(0);
    }

    @Test
    void aNewDefaultIsTheOnlyDefaultOfItsKind() {
        // A new default under plan 2 with ecommerce false clears 11, though 11 is under plan 1,
        // while 12 with ecommerce true keeps its default.
        Object id = save(Map.of("summaryplan", 2L, "ecommerce", false, "default", true));
        assertTrue(isDefault(id));
        assertFalse(isDefault(11L));
        assertTrue(isDefault(12L));
    }

    @Test
    void aConfigNotMarkedDefaultOrWithoutPlanChangesNoOther() {
        // A non-default config and then a default without a plan leave 11 default, so two defaults
        // of one kind exist and 2 + 2 = 4 configs are stored.
        save(Map.of("summaryplan", 2L, "ecommerce", false, "default", false));
        Object id = save(Map.of("ecommerce", false, "default", true));
        assertTrue(isDefault(11L));
        assertTrue(isDefault(id));
        assertEquals(4, Store.get().select(ENTITY, null).size());
    }
}
