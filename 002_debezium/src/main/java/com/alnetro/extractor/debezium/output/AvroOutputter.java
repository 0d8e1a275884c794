/*
 * Writes Kafka Connect source records as Avro object container files, one container per batch,
 * each written to that batch's stream. When key or value output is enabled, the constructor
 * requires the expected schema name for that part, and every record is checked against these names
 * before it is written. The first record seen by the outputter fixes a single Avro record schema
 * built from the enabled fields. All later batches of the same outputter reuse that schema. Each
 * batch opens its container writer lazily on its first record, then converts every record into a
 * GenericRecord of that schema and appends it.
 */
package com.alnetro.extractor.debezium.output;

import io.confluent.connect.avro.AvroData;
import io.confluent.kafka.serializers.NonRecordContainer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.apache.avro.Schema;
import org.apache.avro.SchemaBuilder;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.kafka.connect.header.Headers;
import org.apache.kafka.connect.source.SourceRecord;

public class AvroOutputter extends BaseOutputter {
    /**
     * Config keys holding the expected Connect schema name of record keys and values, or the type
     * name, or the literal "null". Each key is required only when the matching part is output.
     */
    public static final String CONFIG_KEY_SCHEMA = "output.key.schema";
    public static final String CONFIG_VALUE_SCHEMA = "output.value.schema";

    private final String keySchemaName;
    private final String valueSchemaName;

    /**
     * Set once by initializeFromSample and shared by every AvroBatch from this outputter, so later
     * batches never rebuild it.
     */
    private Schema outputSchema;
    /**
     * Converts Connect schemas and data to Avro; the argument is the converter's schema cache
     * size.
     */
    private final AvroData avroConverter = new AvroData(32);
    /**
     * False until the first record reaches any batch of this outputter; it guards the single
     * assignment of outputSchema.
     */
    private boolean initialized = false;

    public AvroOutputter(Map<String, String> config) {
        super(config);
        // A misconfigured outputter fails here, before any record is seen. When a part is
        // disabled, its schema name may be absent and the field stays null, which checkRecord
        // never reads because it tests the flag first.
        if (outputKey && !config.containsKey(CONFIG_KEY_SCHEMA)) {
            throw new RuntimeException("Missing required config property " + CONFIG_KEY_SCHEMA);
        }
        if (outputValue && !config.containsKey(CONFIG_VALUE_SCHEMA)) {
            throw new RuntimeException("Missing required config property " + CONFIG_VALUE_SCHEMA);
        }

        keySchemaName = config.get(CONFIG_KEY_SCHEMA);
        valueSchemaName = config.get(CONFIG_VALUE_SCHEMA);
    }

    /**
     * Derives a name for each side of the record: the schema name, else the schema type name such
     * as STRUCT or STRING, else "null" when there is no schema. For example, no key schema and a
     * value schema named "db.users.Envelope" gives ("null","db.users.Envelope"). That passes only
     * if output.key is off or the key name is configured as "null". Only enabled parts are
     * compared, and any mismatch throws with both pairs.
     */
    void checkRecord(SourceRecord record) {
        String recordKeySchema = "null";
        if (record.keySchema() != null) {
            // schema name may be null; fall back to the type name
            recordKeySchema = Objects.requireNonNullElse(record.keySchema().name(), record.keySchema().type().name());
        }

        String recordValueSchema = "null";
        if (record.valueSchema() != null) {
            recordValueSchema = Objects.requireNonNullElse(record.valueSchema().name(), record.valueSchema().type().name());
        }

        boolean mismatch = outputKey && !keySchemaName.equals(recordKeySchema);
        if (outputValue && !valueSchemaName.equals(recordValueSchema)) {
            mismatch = true;
        }

        if (mismatch) {
            throw new RuntimeException(String.format("Got record with unexpected schema (%s,%s), expected (%s,%s)", recordKeySchema, recordValueSchema, keySchemaName, valueSchemaName));
        }
    }

    /**
     * Builds the shared schema from one record; later records are converted against it unchanged,
     * relying on checkRecord having matched their schema names.
     */
    void initializeFromSample(SourceRecord record) {
        outputSchema = generateBatchRecordSchema(record);
        initialized = true;
    }

    /**
     * Owns one output container per stream; the writer stays null until the first record or end()
     * creates it.
     */
    class AvroBatch implements Outputter.Batch {
        private DataFileWriter<GenericRecord> avroFileWriter = null;
        private final OutputStream output;

        public AvroBatch(OutputStream output) {
            this.output = output;
        }

        @Override
        public void outputRecord(SourceRecord record) throws IOException {
            // The check runs before initialization, so even the record that fixes the schema must
            // match the configured names.
            checkRecord(record);
            if (!initialized) {
                initializeFromSample(record);
            }

            // The container header, carrying outputSchema, reaches the stream only when the first
            // record arrives.
            if (avroFileWriter == null) {
                avroFileWriter = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(outputSchema));
                avroFileWriter.create(outputSchema, output);
            }

            GenericRecord r = generateAvroRecord(outputSchema, record);
            avroFileWriter.append(r);
        }

        @Override
        public void end() throws IOException {
            // A batch with no records still produces a container; its header declares the Avro
            // NULL schema and it holds no records.
            if (avroFileWriter == null) {
                Schema dummySchema = Schema.create(Schema.Type.NULL);
                avroFileWriter = new DataFileWriter<>(new GenericDatumWriter<GenericRecord>(dummySchema));
                avroFileWriter.create(dummySchema, output);
            }
            // Pushes buffered data to the stream but leaves the writer open; close() releases it.
            avroFileWriter.flush();
        }

        @Override
        public void close() throws IOException {
            // The stream is closed even when no writer was created, for example close() on an
            // empty batch without end().
            if (avroFileWriter != null) {
                avroFileWriter.close();
            }

            output.close();
        }
    }

    @Override
    public boolean requiresSampleForInfer() {
        return true;
    }

    @Override
    public boolean supportsSampleGeneration() {
        return false;
    }

    @Override
    public Batch startBatch(OutputStream output) {
        return new AvroBatch(output);
    }

    /**
     * Field order is topic, timestamp, value, key, headers, sourcePartition, sourceOffset;
     * generateAvroRecord fills them in another order, which works because values are put by name.
     * Topic is a required string and timestamp a nullable long. Headers, partition and offset are
     * nullable strings holding JSON text.
     */
    private Schema generateBatchRecordSchema(SourceRecord record) {
        org.apache.kafka.connect.data.Schema keySchema = record.keySchema();
        org.apache.kafka.connect.data.Schema valueSchema = record.valueSchema();

        ArrayList<Schema.Field> fields = new ArrayList<>();
        if (outputTopic) {
            fields.add(new Schema.Field("topic", Schema.create(Schema.Type.STRING), null, null));
        }
        if (outputTimestamp) {
            fields.add(new Schema.Field("timestamp", SchemaBuilder.nullable().longType(), null, null));
        }
        if (outputValue) {
            fields.add(new Schema.Field("value", avroConverter.fromConnectSchema(valueSchema), null, null));
        }
        if (outputKey) {
            Schema schema;
            // Applies only when both the key schema and the key are null; a schema-less non-null
            // key still goes to fromConnectSchema with a null schema.
            if (keySchema == null && record.key() == null) {
                // null key without a schema: use a nullable string schema
                schema = SchemaBuilder.nullable().stringType();
            } else {
                schema = avroConverter.fromConnectSchema(keySchema);
            }
            fields.add(new Schema.Field("key", schema, null, null));
        }
        if (outputHeaders) {
            fields.add(new Schema.Field("headers", SchemaBuilder.nullable().stringType(), null, null));
        }
        if (outputSourcePartition) {
            fields.add(new Schema.Field("sourcePartition", SchemaBuilder.nullable().stringType(), null, null));
        }
        if (outputSourceOffset) {
            fields.add(new Schema.Field("sourceOffset", SchemaBuilder.nullable().stringType(), null, null));
        }

        // The record is named "record", with no namespace, and is not an error type.
        return Schema.createRecord("record", null, null, false, fields);
    }

    /**
     * Reuses the JSON layout of printHeaders, for example {"k":"v"}, and decodes the bytes with
     * the platform default charset.
     */
    private String headersToJson(Headers headers) throws IOException {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        printHeaders(headers, stream);
        return stream.toString();
    }

    private Object unwrapPrimitive(Object o) {
        // AvroData wraps some primitives into NonRecordContainers; return the object inside
        if (o instanceof NonRecordContainer) {
            o = ((NonRecordContainer) o).getValue();
        }
        return o;
    }

    /**
     * Fills fields by name, so every put must match a field created by generateBatchRecordSchema;
     * both methods read the same final flags, so they agree for the outputter's lifetime.
     */
    private GenericRecord generateAvroRecord(Schema s, SourceRecord r) throws IOException {
        GenericRecord avroRecord = new GenericData.Record(s);
        if (outputTopic) {
            avroRecord.put("topic", r.topic());
        }
        if (outputKey) {
            avroRecord.put("key", unwrapPrimitive(avroConverter.fromConnectData(r.keySchema(), r.key())));
        }
        if (outputValue) {
            avroRecord.put("value", unwrapPrimitive(avroConverter.fromConnectData(r.valueSchema(), r.value())));
        }
        if (outputTimestamp) {
            avroRecord.put("timestamp", r.timestamp());
        }
        if (outputHeaders) {
            avroRecord.put("headers", headersToJson(r.headers()));
        }
        if (outputSourcePartition) {
            String partition = null;
            if (r.sourcePartition() != null) {
                // jsonConverter has schemas disabled, so the map becomes plain JSON text such as
                // {"server":"db1"}; a null map leaves the nullable field null.
                partition = new String(jsonConverter.fromConnectData(r.topic(), null, r.sourcePartition()));
            }
            avroRecord.put("sourcePartition", partition);
        }
        if (outputSourceOffset) {
            String offset = null;
            if (r.sourceOffset() != null) {
                offset = new String(jsonConverter.fromConnectData(r.topic(), null, r.sourceOffset()));
            }
            avroRecord.put("sourceOffset", offset);
        }
        
        return avroRecord;
    }
}
