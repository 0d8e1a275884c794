package com.alnetro.extractor.debezium;

import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.connect.storage.Converter;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.apache.kafka.connect.storage.OffsetUtils;

/**
 * Per-task offset accessor backed by the connector offset store
 */
public class TaskOffsetAccessor implements OffsetStorageReader {

    /**
     * The serialized offsets of the last flush. Access is only under this map's own lock.
     */
    private final Map<String, String> updatedOffsets = new HashMap<>();
    /**
     * Pending offsets keyed by source partition, so the last update for a partition wins.
     */
    private final  Map<Map<String, Object>, Map<String, Object>> updates = new HashMap<>();
    private final Converter converter;
    private final ConnectorOffsetStore backingStore;

    public TaskOffsetAccessor(ConnectorOffsetStore backingStore, Converter converter) {
        this.converter = converter;
        this.backingStore = backingStore;
    }

    /*
     * Updates an offset in local hash map
     */
    public void updateOffset(Map<String, ?> partition, Map<String, ?> offset) {
        // The maps are stored as given, under the lock that flushToStore holds.
        synchronized (updates) {
            updates.put((Map<String, Object>)partition, (Map<String, Object>)offset);
        }
    }

    /**
     * Returns the updates (read only) for the specific task.
     * @return the updated offsets, serialized to strings.
     */
    public  Map<String, String> getUpdatedOffsets() {
        synchronized (updatedOffsets) {
            return Map.copyOf(updatedOffsets);
        }
    }

    /*
     * Clear pending offsets before the new batch of records is
     * added to the offset map
     */
    public  void prepareBatchProcess() {
        synchronized (updatedOffsets) {
            updatedOffsets.clear();
        }
    }
    /**
     * Save the cumulated updates to the backing store and notify the accessor about the updates.
     * After that `getUpdatedOffsets()` will contain the same information.
     * If nothing was changed - then the offsets won't be sent back to Alnetro
     */
    public void flushToStore() {
        // Any validation or conversion failure exits before the store is written, leaving the
        // pending updates in place. A null converter result becomes the string "null".
        Map<String, String> converted = new HashMap<>(updates.size());
        synchronized (updates) {
            for (Map.Entry<Map<String, Object>, Map<String, Object>> u : updates.entrySet()) {
                OffsetUtils.validateFormat(u.getKey());
                OffsetUtils.validateFormat(u.getValue());

                byte[] keyBytes = converter.fromConnectData("",
                        null, u.getKey());
                String key = keyBytes != null ? new String(keyBytes, StandardCharsets.UTF_8) : "null";
                byte[] valueBytes = converter.fromConnectData("", null, u.getValue());
                String value = valueBytes != null ? new String(valueBytes, StandardCharsets.UTF_8) : "null";
                converted.put(key, value);
            }
            // The store receives the unconverted maps. Pending updates are cleared only after
            // that.
            backingStore.set(updates);
            updates.clear();
        }
        synchronized (updatedOffsets) {
            // Replaced wholesale, so an empty flush leaves no reported offsets.
            updatedOffsets.clear();
            updatedOffsets.putAll(converted);
        }
    }

    @Override
    public <T> Map<String, Object> offset(Map<String, T> partition) {
        // Returns null when the store has no offset for the partition.
        return offsets(Collections.singletonList(partition)).get(partition);
    }

    /*
     * reads the offsets of the specified partitions from the backing store
     */
    @Override
    public <T> Map<Map<String, T>, Map<String, Object>> offsets(Collection<Map<String, T>> partitions) {
        var result = new HashMap<Map<String, T>, Map<String, Object>>(partitions.size());
        backingStore.get(partitions.stream().map(in->(Map<String, Object>)in).collect(Collectors.toList())).forEach((k, v)->result.put((Map<String, T>)k, v));
        return result;
    }
}
