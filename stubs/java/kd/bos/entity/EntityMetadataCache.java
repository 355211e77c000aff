// Stand-in for the platform's metadata cache: reads metadata/<entity>.json from the class path once.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.fasterxml.jackson.databind.ObjectMapper;

public class EntityMetadataCache {
    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    public static MainEntityType getDataEntityType(String entity) {
        return CACHE.computeIfAbsent(entity, EntityMetadataCache::read);
    }

    @SuppressWarnings("unchecked")
    private static MainEntityType read(String entity) {
        // Reads the entity's metadata from a JSON resource on the class path, unlike the platform,
        // which loads it from its own metadata store; computeIfAbsent keeps the first read for
        // every later call.
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/" + entity + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("没有实体" + entity + "的元数据");
            }
            return new MainEntityType(new ObjectMapper().readValue(in, Map.class));
        } catch (IOException e) {
            throw new IllegalStateException("实体" + entity + "的元数据无法读取", e);
        }
    }
}
