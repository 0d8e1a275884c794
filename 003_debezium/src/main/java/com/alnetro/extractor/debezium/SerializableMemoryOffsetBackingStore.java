/*
 * Keeps Kafka Connect source offsets in the inherited in-memory map and carries them across runs
 * as bytes: start restores entries from DebeziumExtractor.initialRestartLSNStream, flush moves
 * pending offsets from the writer into the map, and serialize writes the count-then-pairs layout
 * start reads. One JsonConverter serves the reader, the writer and connectorPartitions, so keys
 * are decoded in the form the writer stores them.
 */
package com.alnetro.extractor.debezium;

import com.alnetro.utils.StdHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.connect.json.JsonConverter;
import org.apache.kafka.connect.storage.MemoryOffsetBackingStore;
import org.apache.kafka.connect.storage.OffsetStorageReader;
import org.apache.kafka.connect.storage.OffsetStorageReaderImpl;
import org.apache.kafka.connect.storage.OffsetStorageWriter;

/**
 * An in-memory offset store whose contents travel in the extractor cookie. serialize writes a
 * count followed by each key and value as length-prefixed bytes; start reads exactly that back
 * from DebeziumExtractor.initialRestartLSNStream when a cookie was restored.
 */
public class SerializableMemoryOffsetBackingStore extends MemoryOffsetBackingStore {
  private static final String NAMESPACE = "debezium";

  private final JsonConverter converter = new JsonConverter();
  private final OffsetStorageReader reader;
  private final OffsetStorageWriter writer;

  public SerializableMemoryOffsetBackingStore() {
    // Schemas off keeps keys and values as bare JSON; true configures it as a key converter.
    converter.configure(Map.of("schemas.enable", "false"), true);
    reader = new OffsetStorageReaderImpl(this, NAMESPACE, converter, converter);
    writer = new OffsetStorageWriter(this, NAMESPACE, converter, converter);
  }

  @Override
  public void start() {
    super.start();
    // The cookie is read from a static field at start time, so it must be set before the store
    // starts; null means starting with no offsets.
    InputStream cookie = DebeziumExtractor.initialRestartLSNStream;
    if (cookie == null) {
      return;
    }
    try {
      long count = StdHelper.readInt(cookie);
      for (long i = 0; i < count; i++) {
        ByteBuffer key = ByteBuffer.wrap(StdHelper.readBytes(cookie));
        data.put(key, ByteBuffer.wrap(StdHelper.readBytes(cookie)));
      }
    } catch (Exception e) {
      throw new RuntimeException("Failed to restore offsets from the cookie", e);
    }
  }

  public OffsetStorageReader getOffsetStorageReader() {
    return reader;
  }

  public OffsetStorageWriter getOffsetStorageWriter() {
    return writer;
  }

  /**
   * Moves the offsets the writer holds into the store and waits until they are there.
   */
  public void flush() {
    try {
      // beginFlush returns false when no offsets are pending, so nothing is written; get blocks
      // until the write to the map completes.
      if (writer.beginFlush()) {
        writer.doFlush((error, result) -> {}).get();
      }
    } catch (Exception e) {
      // cancelFlush hands the in-flight offsets back to the writer so a later flush can try them
      // again.
      writer.cancelFlush();
      throw new RuntimeException("Failed to flush offsets", e);
    }
  }

  public void serialize(OutputStream out) throws IOException {
    try {
      StdHelper.outputInt(data.size(), out);
      for (Map.Entry<ByteBuffer, ByteBuffer> entry : data.entrySet()) {
        StdHelper.outputBytes(toBytes(entry.getKey()), out);
        StdHelper.outputBytes(toBytes(entry.getValue()), out);
      }
    } catch (IOException e) {
      throw e;
    } catch (Exception e) {
      throw new IOException(e);
    }
  }

  private static byte[] toBytes(ByteBuffer buffer) {
    byte[] bytes = new byte[buffer.remaining()];
    // Copying through a duplicate leaves the stored buffer's position untouched, so repeated
    // serialize calls see the full bytes.
    buffer.duplicate().get(bytes);
    return bytes;
  }

  /**
   * Keys are stored as the JSON array [namespace, partition].
   */
  @Override
  public Set<Map<String, Object>> connectorPartitions(String connectorName) {
    Set<Map<String, Object>> partitions = new HashSet<>();
    for (ByteBuffer key : data.keySet()) {
      List<?> parts = (List<?>) converter.toConnectData(NAMESPACE, toBytes(key)).value();
      // For example a key ["debezium", {"server":"s1"}] yields {"server":"s1"} when connectorName
      // is debezium; keys of other namespaces are skipped.
      if (connectorName.equals(parts.get(0))) {
        partitions.add((Map<String, Object>) parts.get(1));
      }
    }
    return partitions;
  }
}
