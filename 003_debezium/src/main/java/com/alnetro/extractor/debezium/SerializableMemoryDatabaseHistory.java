/*
 * Keeps Debezium schema history records in a static in-memory list guarded by one read-write lock,
 * so every instance in the JVM shares the same history. configure restores the list from the
 * extractor's restart cookie stream when one is present. The connector appends records through
 * storeRecord and replays them through recoverRecords, and serialize writes all records as a
 * gzip-compressed document under a history key that deserialize reads back. getLatestTableDef
 * scans the records for the newest definition of one table and attaches the DDL statement that
 * produced it.
 */
package com.alnetro.extractor.debezium;

import io.debezium.annotation.ThreadSafe;
import io.debezium.config.Configuration;
import io.debezium.document.Array;
import io.debezium.document.Document;
import io.debezium.document.DocumentReader;
import io.debezium.document.DocumentWriter;
import io.debezium.document.Value;
import io.debezium.relational.TableId;
import io.debezium.relational.history.AbstractSchemaHistory;
import io.debezium.relational.history.HistoryRecord;
import io.debezium.relational.history.HistoryRecordComparator;
import io.debezium.relational.history.SchemaHistoryListener;
import io.debezium.util.FunctionalReadWriteLock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.kafka.connect.errors.ConnectException;

/**
 * A schema history implementation that keeps its state in memory, so it can be saved in and
 * restored from the extractor cookie.
 */
@ThreadSafe
public final class SerializableMemoryDatabaseHistory extends AbstractSchemaHistory {
  private static final DocumentWriter writer = DocumentWriter.defaultWriter();
  private static final DocumentReader reader = DocumentReader.defaultReader();

  /**
   * Static, so every instance in the JVM shares one list. Restoring from the cookie replaces its
   * contents.
   */
  private static final List<HistoryRecord> records = new ArrayList<>();
  private static final FunctionalReadWriteLock lock = FunctionalReadWriteLock.reentrant();

  /**
   * Set by each configure call and used to parse table ids in getLatestTableDef; it is shared
   * across instances, like the list.
   */
  private static boolean useCatalogBeforeSchema;

  @Override
  public void configure(
      Configuration config,
      HistoryRecordComparator comparator,
      SchemaHistoryListener listener,
      boolean useCatalogBeforeSchema) {
    super.configure(config, comparator, listener, useCatalogBeforeSchema);
    SerializableMemoryDatabaseHistory.useCatalogBeforeSchema = useCatalogBeforeSchema;

    // A null stream means there is nothing to restore, so the list keeps whatever it already
    // holds.
    InputStream cookie = DebeziumExtractor.initialRestartLSNStream;
    if (cookie == null) {
      return;
    }

    deserialize(cookie);
  }

  @Override
  protected void storeRecord(HistoryRecord record) {
    lock.write(() -> records.add(record));
  }

  @Override
  protected void recoverRecords(Consumer<HistoryRecord> records) {
    // Replays the records to the consumer in stored order; the parameter shadows the static field,
    // so the field needs its qualified name.
    lock.write(() -> SerializableMemoryDatabaseHistory.records.forEach(records));
  }

  @Override
  public boolean storageExists() {
    // Storage always counts as present, whereas exists is true only once at least one record has
    // been stored or restored.
    return true;
  }

  @Override
  public boolean exists() {
    return !records.isEmpty();
  }

  @Override
  public String toString() {
    return "memory";
  }

  public Document getLatestTableDef(String tableName) {
    // The last entry whose parsed id identifier equals tableName wins, together with the ddl of
    // the record that contains it. If no entry matches, requireNonNull throws
    // NullPointerException. The ddl is set on the returned table document under the ddl key, where
    // the extractor reads it back.
    return lock.read(
        () -> {
          Document retLocal = null;
          var ddl = "";
          for (var h : records) {
            Array tableChanges = h.document().getArray("tableChanges");
            for (var e : tableChanges) {
              var entryDoc = e.getValue().asDocument();
              var entryId =
                  TableId.parse(entryDoc.getString("id"), useCatalogBeforeSchema).identifier();
              if (!Objects.equals(entryId, tableName)) {
                continue;
              }
              logger.info("Found entry: {}", entryId);
              retLocal = entryDoc.getDocument("table");
              ddl = h.document().getString("ddl");
            }
          }

          Objects.requireNonNull(retLocal).setString("ddl", ddl);
          return retLocal;
        });
  }

  public void serialize(OutputStream out) {
    // Writes the records in order as an array under the history key, gzip-compressed onto out,
    // while holding the write lock so no record is added mid-write; I/O failures surface as
    // ConnectException.
    lock.write(
        () -> {
          try {
            Array a = Array.create();
            for (var r : records) {
              a.add(r.document());
            }
            GZIPOutputStream gzipOut = new GZIPOutputStream(out);
            writer.write(Document.create("history", a), gzipOut);
          } catch (IOException ex) {
            throw new ConnectException(ex);
          }
        });
  }

  private void deserialize(InputStream in) {
    lock.write(
        () -> {
          try {
            // A stream reporting no available bytes leaves the current records untouched.
            // Otherwise the list is cleared and refilled from the stored array, so restored
            // records replace the existing ones rather than merging with them.
            if (in.available() == 0) {
              return;
            }
            GZIPInputStream gzipIn = new GZIPInputStream(in);
            Document d = reader.read(gzipIn);
            Array a = d.get("history").asArray();
            records.clear();
            for (Value v : a.values()) {
              HistoryRecord r = new HistoryRecord(v.asDocument());
              records.add(r);
            }
          } catch (IOException ex) {
            throw new ConnectException(ex);
          }
        });
  }
}
